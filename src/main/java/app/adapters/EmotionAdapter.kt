/*
 * Lists emotion ratings in a RecyclerView, one row per Rating with its primary emotion, its level
 * as a percentage, a sentiment icon and the time it was recorded. Rows are sized once in the view
 * holder and filled in onBindViewHolder. A tap opens Act_emotion_detector_detail with the Rating
 * passed as an intent extra. The items list must be non-null because every access uses !!.
 */
package app.adapters

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.model.Rating
import de.hdodenhof.circleimageview.CircleImageView
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_emotion_detector.Act_emotion_detector_detail
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachContent
import gov.va.mobilehealth.ncptsd.couplescoach.R

class EmotionAdapter(val activity: Activity, private val items: ArrayList<Rating>?) : RecyclerView.Adapter<EmotionAdapter.EmotionViewHolder>() {

    /**
     * The formatters are kept per adapter and reused for every row, and they follow the device's
     * default locale and time zone.
     */
    private val dateFormat = java.text.SimpleDateFormat("MM/dd")
    private val timeFormat = java.text.SimpleDateFormat("hh:mm aa")


    inner class EmotionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val layout: LinearLayout = itemView.findViewById(R.id.item_emotion_detector_layout)
        val percLayout: RelativeLayout = itemView.findViewById(R.id.item_emotion_detector_layout_perc)
        val nameText: AppCompatTextView = itemView.findViewById(R.id.item_emotion_detector_txt_name)
        val dateText: AppCompatTextView = itemView.findViewById(R.id.item_emotion_detector_txt_date)
        val percText: AppCompatTextView = itemView.findViewById(R.id.item_emotion_detector_txt_perc)
        val image: CircleImageView = itemView.findViewById(R.id.item_emotion_detector_img)

        init {
            // Integer division gives a sixth of the screen width, e.g. 1080 px gives 180 px, and
            // the same size is applied to both the icon and the percentage box.
            val size = CoachUtils.getRealScreenWidth(activity) / 6
            image.layoutParams.width = size
            image.layoutParams.height = size

            percLayout.layoutParams.width = size
            percLayout.layoutParams.height = size
        }
    }

    override fun getItemCount(): Int {
        return items!!.size
    }

    override fun onBindViewHolder(holder: EmotionViewHolder, i: Int) {
        val item = items!![i]

        holder.nameText.text = item.primary
        holder.percText.text = item.level.toString() + "%"
        holder.image.setImageResource(CoachContent.getSentimentIcon(item.primary))

        // The visible date line is MM/dd, then the localized "at" string, then hh:mm with an AM/PM
        // marker.
        val dateTime = StringBuilder(dateFormat.format(item.timestamp))
        dateTime.append(" ").append(activity.getString(R.string.at)).append(" ").append(timeFormat.format(item.timestamp))

        holder.dateText.text = dateTime
        CoachUtils.setDescription(activity, holder.layout, dateTime.toString())

        // A second description is built with CoachUtils.formatDateTime and combines emotion, level
        // and time, e.g. level 40 appears as 40%. It is set after the date-only description.
        val desc = StringBuilder(item.primary).append(" ").append(item.level.toString() + "%").append(" ").append(activity.getString(R.string.at)).append(" ").append(CoachUtils.formatDateTime(item.timestamp))
        CoachUtils.setDescription(activity, holder.layout, desc.toString())

        holder.layout.setOnClickListener { openEmotionDetail(item, it) }
    }

    private fun openEmotionDetail(item: Rating, view: View) {
        val intent = Intent(activity, Act_emotion_detector_detail::class.java)
        // Passing the whole Rating under the key "emotion" needs Rating to be Serializable or
        // Parcelable for this putExtra overload, and the detail screen must read the same key.
        intent.putExtra("emotion", item)
        activity.startActivity(intent)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): EmotionViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_emotion_detector, viewGroup, false)
        return EmotionViewHolder(view)
    }


}
