/*
 * Lists behavior assessments in a RecyclerView, showing entries whose three scores are all -1 as
 * header rows and every other entry as a dated score row. For each score row,
 * findPreviousAssessment looks up the entry that precedes it in the list returned by
 * UserDataDbHelper. With no predecessor the row shows a single summary text; otherwise it shows a
 * trend view comparing the positive and negative scores to that predecessor. Tapping a score row
 * starts the results activity with the assessment attached. The adapter reads items but never
 * changes it.
 */
package app.adapters

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_behavior.Act_assessment_behavior_results
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.Data.AssessmentBehavior
import gov.va.mobilehealth.ncptsd.couplescoach.R
import java.text.SimpleDateFormat

class AssessmentBehaviorAdapter(
    private val act: Activity,
    private val items: ArrayList<AssessmentBehavior>?
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes shared by getItemViewType and onCreateViewHolder; any code other than
     * itemViewType gets the header layout.
     */
    private val headerViewType = 0
    private val itemViewType = 1

    /**
     * Store built with the activity as context; findPreviousAssessment reads all behaviors from it
     * again on every bind of a score row.
     */
    private val assessmentStore = UserDataDbHelper(act)

    override fun getItemCount() = items!!.size

    // An entry whose scores are all -1 is shown as a header
    override fun getItemViewType(position: Int): Int {
        // For example, scores (-1, -1, -1) give a header, while (-1, 4, -1) still give a score row
        // because one score differs from -1.
        return if (items!![position].score_total != -1 || items[position].score_positive != -1 || items[position].score_negative != -1) {
            itemViewType
        } else {
            headerViewType
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items!![position]
        // Header holders also reach this method but get no binding here.
        if (holder is BehaviorViewHolder) {
            val previousAssessment = findPreviousAssessment(item.date)

            holder.dateText.text = CoachUtils.capitalize(formatDate(item.date))

            // Each branch sets both visibilities, because a recycled holder may still show the
            // layout chosen for a different item.
            if (previousAssessment == null) {
                holder.multipleScoreLayout.visibility = View.GONE
                holder.singleScoreText.visibility = View.VISIBLE

                // -1 is passed as both previous scores, the same value this adapter uses for
                // absent scores, since there is no earlier assessment to compare with.
                holder.singleScoreText.text = CoachHelpers.Helpers.getProgressSummary(
                    score = item.score_total,
                    positive = item.score_positive,
                    negative = item.score_negative,
                    prevPositiveScore = -1,
                    prevNegativeScore = -1
                )

                // The accessibility text repeats the summary, prefixed by the localized "on" word
                // and the date from CoachUtils.formatDate rather than this adapter's own
                // formatDate.
                CoachUtils.setDescription(
                    context = act,
                    v = holder.layout,
                    desc = (act.getString(R.string.on) + " " + CoachUtils.formatDate(
                        item.date
                    ) + " " +
                            CoachHelpers.Helpers.getProgressSummary(
                                score = item.score_total,
                                positive = item.score_positive,
                                negative = item.score_negative,
                                prevPositiveScore = -1,
                                prevNegativeScore = -1
                            ))
                )

            } else {
                holder.multipleScoreLayout.visibility = View.VISIBLE
                holder.singleScoreText.visibility = View.GONE

                // Receives the current and previous positive and negative scores and fills the two
                // text and image pairs; the total score is not passed to it.
                CoachHelpers.Helpers.bindHealthTrend(
                    positiveText = holder.healthyText,
                    negativeText = holder.unhealthyText,
                    positiveImage = holder.healthyImage,
                    negativeImage = holder.unhealthyImage,
                    positiveScore = item.score_positive,
                    negativeScore = item.score_negative,
                    prevPositiveScore = previousAssessment.score_positive,
                    prevNegativeScore = previousAssessment.score_negative
                )

                CoachUtils.setDescription(
                    context = act,
                    v = holder.layout,
                    desc = (act.getString(R.string.on) + " " + CoachUtils.formatDate(
                        item.date
                    ) + " " +
                            CoachHelpers.Helpers.getProgressSummary(
                                score = item.score_total,
                                positive = item.score_positive,
                                negative = item.score_negative,
                                prevPositiveScore = previousAssessment.score_positive,
                                prevNegativeScore = previousAssessment.score_negative
                            ))
                )
            }

            // The listener is set again on every bind, so a recycled row opens the assessment it
            // now shows.
            holder.layout.setOnClickListener {
                openResults(item, it)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Inflating with attachToRoot false takes layout params from parent but leaves attaching
        // the view to RecyclerView.
        return if (viewType == itemViewType) {
            val view = LayoutInflater.from(act)
                .inflate(R.layout.item_assessment_behavior, parent, false)
            BehaviorViewHolder(view)
        } else {
            val view = LayoutInflater.from(act)
                .inflate(R.layout.item_assessment_satisfaction_header, parent, false)
            HeaderViewHolder(view)
        }

    }

    // Returns the stored assessment just before the one with the given date, if any
    fun findPreviousAssessment(date: Long): AssessmentBehavior? {
        // Matching is by exact date value, and the first match wins. If the match is at index 0
        // the result is null; if it is at index 3 the result is the entry at index 2. No match
        // also gives null.
        val assessments = assessmentStore.getAllBehaviors()

        assessments.forEachIndexed { index, eachAssessment ->
            if (eachAssessment.date == date) {
                return if (index == 0) {
                    null
                } else {
                    assessments[index - 1]
                }
            }
        }

        return null
    }

    @SuppressLint("SimpleDateFormat")
    fun formatDate(date: Long): String {
        // The pattern gives the abbreviated month name and the two-digit day in the default
        // locale; a new formatter is made on each call.
        val sdf = SimpleDateFormat("MMM dd")
        return sdf.format(date)
    }

    /**
     * Views are looked up once when the holder is created and reused on every bind.
     */
    inner class BehaviorViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val layout: LinearLayout = itemView.findViewById(R.id.item_behavior_layout)
        val dateText: AppCompatTextView = itemView.findViewById(R.id.item_behavior_txt_date)

        val singleScoreText: AppCompatTextView =
            itemView.findViewById(R.id.item_behavior_txt_single_score)

        val multipleScoreLayout: LinearLayout =
            itemView.findViewById(R.id.item_behavior_layout_multiple_score)

        val healthyText: AppCompatTextView = itemView.findViewById(R.id.item_behavior_txt_healthy)
        val unhealthyText: AppCompatTextView =
            itemView.findViewById(R.id.item_behavior_txt_unhealthy)

        val healthyImage: AppCompatImageView = itemView.findViewById(R.id.item_behavior_img_healthy)
        val unhealthyImage: AppCompatImageView =
            itemView.findViewById(R.id.item_behavior_img_unhealthy)
    }

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    }

    private fun openResults(assessment: AssessmentBehavior, v: View) {
        val intent = Intent(act, Act_assessment_behavior_results::class.java)
        // The assessment goes under the "result" key; this putExtra call compiles only because
        // AssessmentBehavior is Serializable or Parcelable.
        intent.putExtra("result", assessment)
        act.startActivity(intent)
    }

}
