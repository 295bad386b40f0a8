/*
 * Lists Rating entries as single-line search rows, showing and announcing each entry's primary
 * text. Every row has the same view type and layout. Tapping a row opens the emotion detail screen
 * with the tapped Rating attached to the intent. The list must be non-null, since every access
 * uses !!.
 */
package app.adapters

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.model.Rating
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_emotion_detector.Act_emotion_detector_detail
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils

class SearchLearnAdapter(private val act: Activity,
                         private val items: ArrayList<Rating>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val itemViewType = 1

    override fun getItemCount(): Int {
        return items!!.size
    }

    override fun getItemViewType(position: Int): Int {
        return itemViewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // RecyclerView keeps position below getItemCount, so indexing stays in range as long as
        // the list is not changed without notifying the adapter.
        val item = items!![position]

        if (holder is SearchLearnViewHolder) {
            holder.textView.text = item.primary

            CoachUtils.setDescription(act, holder.layout, item.primary)
            holder.layout.setOnClickListener { openLearnDetail(item, it) }
        }
    }

    private fun openLearnDetail(item: Rating, view: View) {
        val intent = Intent(act, Act_emotion_detector_detail::class.java)
        // The rating is sent under the key "emotion", and the detail screen must read it with the
        // same key; Rating must be Serializable or Parcelable for this overload.
        intent.putExtra("emotion", item)
        act.startActivity(intent)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(act).inflate(R.layout.item_search_learn, parent, false)
        return SearchLearnViewHolder(view)
    }

    inner class SearchLearnViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * These are the same ids as the other search row holders use, because they all inflate
         * item_search_learn.
         */
        val layout = itemView!!.findViewById<LinearLayout>(R.id.item_learn_layout)!!
        val textView = itemView!!.findViewById<AppCompatTextView>(R.id.item_learn_txt)!!
    }

}
