/*
 * Shows a list of satisfaction assessments in a RecyclerView. Any entry whose score is -1 is drawn
 * as a static header row, and every other entry as a tappable row with its date and score.
 * getItemViewType picks the row kind from the score, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder fills only assessment rows. Tapping a row starts the results screen
 * with that assessment attached to the intent. The list passed in must be non-null, since every
 * lookup dereferences it with !!.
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
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_satisfaction.Act_assessment_satisfaction_results
import gov.va.mobilehealth.ncptsd.couplescoach.Data.AssessmentSatisfaction
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import java.text.SimpleDateFormat

class AssessmentSatisfactionAdapter(private val act: Activity, private val items: ArrayList<AssessmentSatisfaction>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val itemViewType = 1
    private val headerViewType = 0

    override fun getItemCount(): Int {
        return items!!.size
    }

    /**
     * A score of -1 marks a header entry: a score of 7 gives itemViewType (1), and a score of -1
     * gives headerViewType (0).
     */
    override fun getItemViewType(position: Int): Int {
        return if (items!![position].score == -1) headerViewType else itemViewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items!![position]
        // Header holders hold no views, so nothing is bound for them.
        if (holder is AssessmentViewHolder) {
            CoachUtils.setDescription(act, holder.layout, act.getString(R.string.on) + " " + CoachUtils.formatDate(item.date)+ item.score + " " + act.getString(R.string.score))
            holder.dateView.text = CoachUtils.capitalize(formatDate(item.date))
            holder.scoreView.text =  item.score.toString()

            // The listener captures this position's item, so rebinding a recycled holder replaces
            // it with the newly bound item.
            holder.layout.setOnClickListener { openSatisfactionResults(item, it) }
        }
    }

    private fun openSatisfactionResults(item: AssessmentSatisfaction, view: View) {
        val intent = Intent(act, Act_assessment_satisfaction_results::class.java)
        // The assessment is stored under the key "result", and the results screen must read it
        // with the same key; this putExtra overload requires the type to be Serializable or
        // Parcelable.
        intent.putExtra("result", item)
        act.startActivity(intent)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any type other than itemViewType falls through to the header layout.
        return if (viewType == itemViewType) {
            val view = LayoutInflater.from(act).inflate(R.layout.item_assessment_satisfaction, parent, false)
            AssessmentViewHolder(view)
        } else {
            val view = LayoutInflater.from(act).inflate(R.layout.item_assessment_satisfaction_header, parent, false)
            HeaderViewHolder(view)
        }
    }

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    }

    inner class AssessmentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The !! makes construction fail at once if the assessment layout lacks any of these ids.
         */
        val layout = itemView.findViewById<LinearLayout>(R.id.item_satisfaction_layout)!!
        val dateView = itemView.findViewById<AppCompatTextView>(R.id.item_satisfaction_txt_date)!!
        val scoreView = itemView.findViewById<AppCompatTextView>(R.id.item_satisfaction_txt_score)!!
    }

    /**
     * Formats with the pattern "MMM dd" in the device's default locale and time zone, so a March 5
     * timestamp gives "Mar 05"; onBindViewHolder then capitalizes the result.
     */
    fun formatDate(millis: Long): String {
        val formattedDate = SimpleDateFormat("MMM dd").format(millis).toString()
        return formattedDate
    }

}
