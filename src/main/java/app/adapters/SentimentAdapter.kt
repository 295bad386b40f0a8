/*
 * Renders each Category as a circular image with its father text as the label, and uses isExpanded
 * as the selected flag. Binding gives the expanded entry a thicker themed border and a spoken
 * description that ends with the selected string. Other entries get a thin neutral border. The
 * expanded row is also passed to CoachUtils2 to be announced and focused. A tap enables the
 * activity's next button, marks the tapped entry expanded, clears the flag on entries whose father
 * differs, and redraws every row. Every method dereferences the list with !!, so it must be
 * non-null once the adapter is in use.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.model.content.Category
import de.hdodenhof.circleimageview.CircleImageView
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_love_notes.Act_sentiments
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme

/**
 * Sentiment selection adapter; selecting one sentiment clears the others.
 */
class SentimentAdapter(
    val activity: Act_sentiments,
    private val sentiments: ArrayList<Category>?
) : RecyclerView.Adapter<SentimentAdapter.SentimentViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SentimentViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_sentiment, parent, false)
        return SentimentViewHolder(view)
    }

    override fun onBindViewHolder(holder: SentimentViewHolder, position: Int) {
        // Throws if the list is null, as getItemCount does.
        val item = sentiments!![position]
        holder.label.text = item.father
        holder.image.setImageResource(CoachUtils.getDrawableResourceId(activity, item.image))
        if (item.isExpanded) {
            // The border is padding_x_small divided by 1.5 and truncated; for example, 12 px gives
            // 8 px.
            holder.image.setBorderWidth((activity.resources.getDimensionPixelSize(R.dimen.padding_x_small) / 1.5).toInt())
            holder.image.setBorderColor(
                ContextCompat.getColor(activity, LevelTheme.getLevelBgColor(activity))
            )
            CoachUtils.setDescription(activity, holder.layout, item.father + " " + activity.getString(R.string.selected))
        } else {
            // This is integer division, so 4 px gives 1 px, and any dimension under 3 px gives a
            // zero-width border.
            holder.image.setBorderWidth(activity.resources.getDimensionPixelSize(R.dimen.padding_xx_small) / 3)
            holder.image.setBorderColor(ContextCompat.getColor(activity, R.color.btn_border))
            CoachUtils.setDescription(activity, holder.layout, item.father)
        }
        // This runs on every bind of the expanded row, including the refresh after a tap, so the
        // newly chosen item is announced.
        if (item.isExpanded) {
            CoachUtils2.scheduleAnnounceAndFocus(holder.layout)
        }
        holder.layout.setOnClickListener {
            activity.enableNextButton()
            item.isExpanded = true
            // Entries are compared by father, so any entry that shares the tapped entry's father
            // keeps its current flag.
            for (sentiment in sentiments!!) {
                if (sentiment.father != item.father) {
                    sentiment.isExpanded = false
                }
            }
            // A full refresh is needed because the cleared entries elsewhere in the list must
            // redraw their borders and descriptions.
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return sentiments!!.size
    }

    inner class SentimentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val layout: LinearLayout = itemView.findViewById(R.id.item_sentiment_layout)
        val image: CircleImageView = itemView.findViewById(R.id.item_sentiment_img)
        val label: AppCompatTextView = itemView.findViewById(R.id.item_sentiment_txt)

        init {
            // Keep the avatar size responsive to screen width.
            val size = (CoachUtils.getRealScreenWidth(activity) / 4.2).toInt()
            image.layoutParams.width = size
            image.layoutParams.height = size
        }
    }
}
