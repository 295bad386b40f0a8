/*
 * Lets the user record how successful they were on one goal today, using a seek bar, a coloured
 * circle and a text label. When the view is created, updateGoalStatus checks whether the goal was
 * already edited today. If so, it loads the last success percentage and sets hasProgress, so the
 * update button overwrites that entry instead of adding a new one. Each seek bar change stores
 * progress and redraws the percent label, the button state, the circle colour and the
 * accessibility text. The update button saves the goal through UserDataDbHelper and then finishes
 * the host activity, either at once or when the streak dialog closes.
 */
package app.goal.progress

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import app.res.ViewIds
import com.github.pavlospt.CircleView
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_goals.Act_edit_goal
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_goals.Act_edit_goal_txt
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeTracker
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Goal
import gov.va.mobilehealth.ncptsd.couplescoach.Data.GoalSuccess
import gov.va.mobilehealth.ncptsd.couplescoach.R
import java.text.DateFormat
import java.util.Calendar
import java.util.Locale

class EditGoalProgressFragment: BaseFragment(), View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Set only by updateGoalStatus when the goal's lastEdit falls on today; onClick then replaces
     * the last GoalSuccess instead of appending one.
     */
    private var hasProgress: Boolean = false
    /**
     * -1 means no value has been chosen yet; refreshProgressViews disables the update button while
     * it stays -1.
     */
    private var progress = -1
    private var goal: Goal? = null
    private var editActivity: Act_edit_goal? = null
    /**
     * Passed to startActivityForResult in openEditText and matched again in onActivityResult.
     */
    private val editTextRequestCode = 10

    companion object {
        /**
         * The goal goes into the arguments as a Serializable under the "goal" key, which onCreate
         * reads back.
         */
        fun newInstance(goal: Goal?): EditGoalProgressFragment {
            val args = Bundle()
            args.putSerializable("goal", goal)

            val fragment = EditGoalProgressFragment()
            fragment.arguments = args

            return fragment
        }
    }

    /**
     * For days = 3 the message reads "<you_updated_goal> 3 <days_in_a_row_streak>". Both the OK
     * button and dismissal finish the host activity.
     */
    fun showStreakDialog(days: Int) {
        val message = "${getString(R.string.you_updated_goal)} $days ${getString(R.string.days_in_a_row_streak)}"

        CoachUtils.createAlertDialog(requireActivity(), message)
                .setPositiveButton(R.string.ok) { dialog, which -> finishOnOkClick(dialog, which) }
                .setOnDismissListener { finishOnDismiss(it) }
                .create().show()
    }

    private fun finishOnOkClick(dialogInterface: DialogInterface, which: Int) {
        activity?.finish()
    }

    private fun finishOnDismiss(dialogInterface: DialogInterface) {
        activity?.finish()
    }


    /**
     * Acts only on this fragment's request code with RESULT_OK. The "content" extra is required by
     * the !! operators; the new text is shown and saved straight away.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == editTextRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                goal?.content = data!!.getStringExtra("content")!!
                requireView().findViewById<AppCompatTextView>(ViewIds.mainGoalLbl).text = goal?.content

                val db = UserDataDbHelper(requireActivity())
                db.updateGoal(goal!!)
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast throws unless the host is Act_edit_goal; onProgressChanged reports unsaved
        // changes through this reference.
        editActivity = activity as Act_edit_goal

        if (arguments != null) {
            goal = arguments?.getSerializable("goal") as Goal
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.frag_edit_goal_progress, container, false)

        return rootView
    }


    override fun onClick(view: View) {
        if (view.id == requireView().findViewById<AppCompatButton>(ViewIds.updateProgressBtn).id) {
            // Stays true unless the streak dialog is shown. When it is false, the dialog's OK or
            // dismiss handler finishes the activity instead of this method.
            var fromConsecutive = true

            if (hasProgress) {
                // Overwrites today's entry, which exists because updateGoalStatus set hasProgress
                // only after reading the last element of successes.
                goal?.successes!![goal!!.successes!!.size - 1].perc = progress
                goal?.successes!![goal!!.successes!!.size - 1].date = System.currentTimeMillis()
            } else {
                val newSuccess = GoalSuccess(date = System.currentTimeMillis(),
                             perc = progress)

                // The streak is counted before newSuccess is added to the list. Any result above
                // 1, such as 2 consecutive days, shows the dialog.
                val consecutiveDays = CoachHelpers.countConsecutiveDays(goal!!, newSuccess)

                if (consecutiveDays > 1) {
                    showStreakDialog(consecutiveDays)

                    fromConsecutive = false
                }

                goal?.successes!!.add(newSuccess)
                // The second argument is true exactly when the streak dialog was shown.
                BadgeTracker.trackGoalsAddedOrUpdated(activity, !fromConsecutive, false)
            }

            // Both branches refresh lastEdit, so reopening the screen on the same day goes down
            // the overwrite path.
            goal?.lastEdit = System.currentTimeMillis()

            val db = UserDataDbHelper(requireActivity())
            db.updateGoal(goal!!)

            // If we have to handle the Finish action here
            if (fromConsecutive) {
                activity?.finish()
            }
        }
    }


    /**
     * Every change marks the host activity as changed, whether or not fromUser is set, and the
     * value is read from seekBar.progress.
     */
    override fun onProgressChanged(seekBar: SeekBar, newProgress: Int, fromUser: Boolean) {
        editActivity?.setHasChanges(true)

        progress = seekBar.progress

        refreshProgressViews()
    }


    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }


    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }

    /**
     * For example, 45 falls in 30..49 and gives some_success. 100, and any value outside 0..99
     * including -1, falls to the else branch and gives completely_successful.
     */
    fun getProgressLabelRes(progress: Int): Int {
        return when (progress) {
            in 0..9 -> R.string.completely_unsuccessful
            in 10..19 -> R.string.tiny_success
            in 20..29 -> R.string.a_little_success
            in 30..49 -> R.string.some_success
            in 50..69 -> R.string.successful
            in 70..79 -> R.string.very_succesful
            in 80..89, in 90..99 -> R.string.highly_succesful
            else -> R.string.completely_successful
        }
    }

    /**
     * The animator interpolates ARGB colours as Int, so animatedValue is cast to Int before it is
     * applied as the stroke colour.
     */
    private fun updateStrokeColor(valueAnimator: ValueAnimator) {
        val myCircleView = requireView().findViewById<CircleView>(ViewIds.progressCircle)
        myCircleView.setStrokeColor(valueAnimator.animatedValue as Int)
    }

    /**
     * Fades the circle stroke from colorFrom to colorTo over 150 ms. Each frame goes through
     * updateStrokeColor.
     */
    fun animateStrokeColor(colorFrom: Int, colorTo: Int) {
        val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), colorFrom, colorTo)
        colorAnimation.duration = 150 // milliseconds

        colorAnimation.addUpdateListener { animator -> updateStrokeColor(animator) }

        colorAnimation.start()
    }


    /**
     * Every animated branch starts from the circle's fillColor rather than its current stroke
     * colour. The colour is chosen by tens: 47 / 10 = 4 gives rgb(226, 220, 110), and 100 gives
     * bucket 10.
     */
    fun updateProgressColor(progress: Int) {
        requireView().findViewById<AppCompatTextView>(ViewIds.progressDescriptionLbl).setText(getProgressLabelRes(progress))

        // -1 means nothing is selected, so the stroke fades to light grey.
        if (progress == -1) {
            animateStrokeColor(requireView().findViewById<CircleView>(ViewIds.progressCircle).fillColor, Color.rgb(226, 226, 226))
        } else {
            when (progress /10) {
                1 -> animateStrokeColor(requireView().findViewById<CircleView>(ViewIds.progressCircle).fillColor, Color.rgb(212, 82, 82))
                2 -> animateStrokeColor(requireView().findViewById<CircleView>(ViewIds.progressCircle).fillColor, Color.rgb(255, 103, 103))
                3 -> animateStrokeColor(requireView().findViewById<CircleView>(ViewIds.progressCircle).fillColor, Color.rgb(255, 151, 103))
                4 -> animateStrokeColor(requireView().findViewById<CircleView>(ViewIds.progressCircle).fillColor, Color.rgb(226, 220, 110))
                5 -> animateStrokeColor(requireView().findViewById<CircleView>(ViewIds.progressCircle).fillColor, Color.rgb(132, 202, 98))
                6 -> animateStrokeColor(requireView().findViewById<CircleView>(ViewIds.progressCircle).fillColor, Color.rgb(132, 224, 42))
                7 -> animateStrokeColor(requireView().findViewById<CircleView>(ViewIds.progressCircle).fillColor, Color.rgb(68, 202, 82))
                8 -> animateStrokeColor(requireView().findViewById<CircleView>(ViewIds.progressCircle).fillColor, Color.rgb(68, 176, 130))
                9 -> animateStrokeColor(requireView().findViewById<CircleView>(ViewIds.progressCircle).fillColor, Color.rgb(68, 160, 162))
                10 -> animateStrokeColor(requireView().findViewById<CircleView>(ViewIds.progressCircle).fillColor, Color.rgb(50, 124, 166))
                else -> {
                    // Values 0..9 give bucket 0 and land here, which sets red at once without
                    // animating.
                    requireView().findViewById<CircleView>(ViewIds.progressCircle).setStrokeColor(Color.rgb(212, 82, 82))
                }
            }
        }

        // For 45 this produces "45  <some_success label> <slider hint>" for accessibility
        // services.
        requireView().findViewById<AppCompatSeekBar>(ViewIds.progressSeekBar).contentDescription = "$progress  ${getString(getProgressLabelRes(progress))} ${getString(R.string.slider_selecting_value_0_100)}"
    }


    fun openEditText() {
        val goalIntent = Intent(activity, Act_edit_goal_txt::class.java)

        goalIntent.putExtra("content", goal?.content)
        // The edited text comes back through onActivityResult.
        startActivityForResult(goalIntent, editTextRequestCode)
    }


    /**
     * The percent label, the button state and the circle are all derived from the current progress
     * field.
     */
    fun refreshProgressViews() {
        requireView().findViewById<AppCompatTextView>(ViewIds.progressPercentLbl).text = "$progress%"

        val finishButton = requireView().findViewById<AppCompatButton>(ViewIds.updateProgressBtn)

        // The button is enabled only once a value has been chosen. The text colour below then
        // follows that enabled state.
        finishButton.isEnabled = progress != -1

        if (finishButton.isEnabled) {
            finishButton.setTextColor(Color.WHITE)
        } else {
            finishButton.setTextColor(ContextCompat.getColor(requireActivity(), R.color.black))
        }

        updateProgressColor(progress)
    }


    /**
     * Two different checks are used here. CoachUtils.isSameDay decides whether today's progress is
     * preloaded, and DateUtils.isToday picks the wording of the last-updated label.
     */
    fun updateGoalStatus() {
        val today = Calendar.getInstance()
        val goalDate = Calendar.getInstance()

        goalDate.timeInMillis = goal!!.lastEdit

        if (CoachUtils.isSameDay(today, goalDate)) {
            // Reads the most recent success, which is assumed to belong to today's edit.
            progress = goal?.successes!![goal?.successes!!.size - 1].perc
            // This runs before onViewCreated registers the seek bar listener, so preloading the
            // value does not call setHasChanges.
            requireView().findViewById<AppCompatSeekBar>(ViewIds.progressSeekBar).progress = progress

            refreshProgressViews()

            hasProgress = true
        } else {
            val myCircleView = requireView().findViewById<CircleView>(ViewIds.progressCircle)
            // With no edit today, progress stays -1 and the circle shows dark grey.
            myCircleView.setStrokeColor(Color.DKGRAY)
        }

        if (DateUtils.isToday(goal!!.lastEdit)) {
            requireView().findViewById<AppCompatTextView>(ViewIds.lastUpdatedLbl).setText(R.string.updated_today)
        } else {
            // Older edits show a short, locale-dependent date after the last_updated text.
            val formattedDate = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(
                goal?.lastEdit
            )
            requireView().findViewById<AppCompatTextView>(ViewIds.lastUpdatedLbl).text = "${getString(R.string.last_updated)}: $formattedDate"
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both the width and the height are set to half the real screen width, which keeps the
        // circle container square.
        val layoutParams = requireView().findViewById<RelativeLayout>(ViewIds.circleContainer).layoutParams
        layoutParams.width = CoachUtils.getRealScreenWidth(activity) / 2
        requireView().findViewById<RelativeLayout>(ViewIds.circleContainer).layoutParams.height = CoachUtils.getRealScreenWidth(activity) / 2

        requireView().findViewById<AppCompatTextView>(ViewIds.mainGoalLbl).text = goal?.content

        // Must run before the listeners below are attached, so that seeding the seek bar is not
        // counted as a user change.
        updateGoalStatus()

        requireView().findViewById<AppCompatButton>(ViewIds.updateProgressBtn).setOnClickListener(this)

        // Attached last so that from here on, every progress change refreshes the views and marks
        // the activity as changed.
        requireView().findViewById<AppCompatSeekBar>(ViewIds.progressSeekBar).setOnSeekBarChangeListener(this)
    }
}
