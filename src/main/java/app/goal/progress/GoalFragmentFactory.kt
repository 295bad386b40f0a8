/*
 * Builds one goal's history page from the Goal passed through newInstance. The page holds a square
 * circle area sized from the screen width, the title, the latest rating's percentage, label and
 * stroke colour, the last edit date, and one row per saved rating. Ratings are read in list order:
 * the last element is taken as the latest, and the rows come from the reversed list.
 * getProgressLabelRes and getProgressColor turn each percentage into text and colour for both the
 * circle and the rows. The update button starts Act_edit_goal with the same Goal.
 */
package app.goal.progress

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView

import com.github.pavlospt.CircleView

import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_goals.Act_edit_goal
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Goal
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme

import java.text.DateFormat
import java.util.Locale

/**
 * One page of the goal history: the goal, its latest success rating and every rating saved,
 * newest first. Built through newInstance, which GoalsPagerAdapter calls for each goal.
 */
class GoalFragmentFactory : BaseFragment() {
    /**
     * Null when the fragment has no arguments or was given a null goal. The page then keeps only
     * its inflated layout.
     */
    private var goal: Goal? = null

    companion object {
        fun newInstance(goal: Goal?): GoalFragmentFactory {
            val args = Bundle()
            // The goal travels as a Serializable under "goal", which onCreate reads back.
            args.putSerializable("goal", goal)

            val fragment = GoalFragmentFactory()
            fragment.arguments = args

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // Cast to Goal?, so a missing key gives null rather than an exception.
            goal = arguments?.getSerializable("goal") as Goal?
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_goal_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A local copy, so the rest of the method works on a non-null Goal.
        val goal = this.goal ?: return

        // Square circle area of half the screen width, as on the goal edit screen.
        val circleContainer = requireView().findViewById<RelativeLayout>(ViewIds.goal_history_circle_container)
        circleContainer.layoutParams.width = CoachUtils.getRealScreenWidth(activity) / 2
        circleContainer.layoutParams.height = CoachUtils.getRealScreenWidth(activity) / 2

        requireView().findViewById<AppCompatTextView>(ViewIds.goal_history_txt_title).text = goal.content

        // A null list is treated as no ratings.
        val successes = goal.successes ?: ArrayList()
        val circle = requireView().findViewById<CircleView>(ViewIds.goal_history_circle)
        if (successes.isNotEmpty()) {
            // For example, ratings 20, 45 and 80 in that order show 80% with highly_succesful and
            // the bucket 8 colour.
            val last = successes[successes.size - 1].perc
            requireView().findViewById<AppCompatTextView>(ViewIds.goal_history_txt_percent).text = "$last%"
            requireView().findViewById<AppCompatTextView>(ViewIds.goal_history_txt_label).setText(getProgressLabelRes(last))
            circle.setStrokeColor(getProgressColor(last))
        } else {
            // Without ratings, the percentage and label keep their layout text and only the circle
            // turns dark grey.
            circle.setStrokeColor(Color.DKGRAY)
        }

        // Today in the device's time zone shows updated_today. Any other day shows the
        // last_updated text and the short locale date.
        if (DateUtils.isToday(goal.lastEdit)) {
            requireView().findViewById<AppCompatTextView>(ViewIds.goal_history_txt_last_update).setText(R.string.updated_today)
        } else {
            val formattedDate = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(goal.lastEdit)
            requireView().findViewById<AppCompatTextView>(ViewIds.goal_history_txt_last_update).text =
                    "${getString(R.string.last_updated)}: $formattedDate"
        }

        // Rows are rebuilt from scratch whenever the view is created again.
        val entries = requireView().findViewById<LinearLayout>(ViewIds.goal_history_layout_entries)
        entries.removeAllViews()
        val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
        // reversed() returns a new list, so the Goal's own order is left as it is.
        for (success in successes.reversed()) {
            val row = layoutInflater.inflate(R.layout.item_goal_history, entries, false)
            val date = dateFormat.format(success.date)
            val label = getString(getProgressLabelRes(success.perc))
            row.findViewById<AppCompatTextView>(ViewIds.item_goal_history_txt_date).text = date
            row.findViewById<AppCompatTextView>(ViewIds.item_goal_history_txt_perc).text = "${success.perc}%"
            row.findViewById<AppCompatTextView>(ViewIds.item_goal_history_txt_label).text = label
            row.findViewById<View>(ViewIds.item_goal_history_color_line).setBackgroundColor(getProgressColor(success.perc))
            // Read as one phrase: the date, for example "45%", then the some_success text.
            row.contentDescription = "$date ${success.perc}% $label"
            entries.addView(row)
        }

        val updateButton = requireView().findViewById<AppCompatButton>(ViewIds.goal_history_btn_update)
        LevelTheme.applyLevelButtonStyle(requireActivity(), updateButton)
        updateButton.setText(R.string.update_progress)
        updateButton.setOnClickListener {
            val intent = Intent(activity, Act_edit_goal::class.java)
            // The whole Goal travels as the "goal" extra.
            intent.putExtra("goal", goal)
            startActivity(intent)
        }
    }

    /**
     * Same labels as the goal edit screen: ranges of ten, and 100 (or anything outside 0..99)
     * gives completely_successful.
     */
    fun getProgressLabelRes(progress: Int): Int {
        // The ranges are closed, so 29 gives a_little_success and 30 gives some_success. 30..49
        // and 50..69 are twenty wide; the others are ten.
        return when (progress) {
            in 0..9 -> R.string.completely_unsuccessful
            in 10..19 -> R.string.tiny_success
            in 20..29 -> R.string.a_little_success
            in 30..49 -> R.string.some_success
            in 50..69 -> R.string.successful
            in 70..79 -> R.string.very_succesful
            in 80..99 -> R.string.highly_succesful
            else -> R.string.completely_successful
        }
    }

    /**
     * Same colours as the goal edit screen, bucketed by tens; 0..9 takes the colour of bucket 1.
     */
    fun getProgressColor(progress: Int): Int {
        // Integer division picks the bucket: 45 gives 4 and 100 gives 10. 105 also gives 10, while
        // anything below 20 and anything from 110 up fall to the else colour.
        return when (progress / 10) {
            2 -> Color.rgb(255, 103, 103)
            3 -> Color.rgb(255, 151, 103)
            4 -> Color.rgb(226, 220, 110)
            5 -> Color.rgb(132, 202, 98)
            6 -> Color.rgb(132, 224, 42)
            7 -> Color.rgb(68, 202, 82)
            8 -> Color.rgb(68, 176, 130)
            9 -> Color.rgb(68, 160, 162)
            10 -> Color.rgb(50, 124, 166)
            else -> Color.rgb(212, 82, 82)
        }
    }
}
