/*
 * Runs the last step of creating a goal, where the user picks a success rating for the goal on a
 * seek bar. The host Act_new_goal holds the shared state: goalTitle is shown as the heading, and
 * pendingIndex holds the chosen rating, which starts out read as -1 for "nothing chosen". Each
 * seek bar change writes pendingIndex, then refreshViews updates the percent text, label, circle
 * color, accessibility text and submit button from it. Pressing submit saves a Goal with one
 * GoalSuccess entry, records badge progress and closes the host activity. onCreate must cache the
 * host before onViewCreated reads goalTitle.
 */
package app.goal.progress

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.SeekBar

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.github.pavlospt.CircleView

import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_goals.Act_new_goal
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeTracker
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Goal
import gov.va.mobilehealth.ncptsd.couplescoach.Data.GoalSuccess
import gov.va.mobilehealth.ncptsd.couplescoach.R

import java.util.ArrayList

class CreateGoalProgressFragment : BaseFragment(), View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private var goalActivity: Act_new_goal? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the fragment is hosted by any activity other than Act_new_goal, so
        // the !! uses below depend on this running first.
        goalActivity = activity as Act_new_goal
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_create_goal_progress, container, false)
    }

    override fun onClick(view: View?) {
        // Checks the click by comparing against the submit button's id, so only that button saves.
        if (view != null && view.id == requireView().findViewById<AppCompatButton>(ViewIds.create_goal_btn_submit).id) {
            if (activity != null) {
                val db = UserDataDbHelper(
                    requireActivity())
                // The new goal starts with exactly one success record: the current time paired
                // with the rating the user chose.
                val successList = ArrayList<GoalSuccess>()
                successList.add(
                    GoalSuccess(
                        System.currentTimeMillis(),
                        goalActivity!!.pendingIndex))
                db.insertGoal(Goal(goalActivity!!.goalTitle!!, successList))
                BadgeTracker.trackGoalAdded(
                    activity)
                BadgeTracker.trackGoalsAddedOrUpdated(
                    activity, false, true)
                // Finishing the host activity ends the goal-creation flow once the goal is stored
                // and badges are tracked.
                activity?.finish()
            }
        }
    }

    /**
     * fromUser is ignored, so a programmatic change to the seek bar also overwrites pendingIndex
     * and turns saveEnabled on.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        goalActivity!!.pendingIndex = progress
        goalActivity!!.saveEnabled = true
        refreshViews()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Makes the rating container square, each side half the real screen width, by editing its
        // layout params before the first layout pass.
        val layoutParams: ViewGroup.LayoutParams = requireView().findViewById<RelativeLayout>(
                ViewIds.rate_container).layoutParams
        layoutParams.width = CoachUtils.getRealScreenWidth(activity) / 2
        requireView().findViewById<RelativeLayout>(
                ViewIds.rate_container).layoutParams.height = CoachUtils.getRealScreenWidth(
            activity) / 2

        requireView().findViewById<CircleView>(ViewIds.rate_circle).setStrokeColor(
                Color.DKGRAY)
        // Starts the circle at the same neutral color that updateColorForValue uses for -1 (no
        // rating yet).
        animateColor(requireView().findViewById<CircleView>(ViewIds.rate_circle).fillColor,
                     Color.rgb(226, 226, 226))
        val saveButton = requireView().findViewById<AppCompatButton>(ViewIds.create_goal_btn_submit)
        LevelTheme.applyLevelButtonStyle(
            requireActivity(), saveButton)
        // The fragment itself handles the submit click, and onClick filters by id.
        requireView().findViewById<AppCompatButton>(ViewIds.create_goal_btn_submit).setOnClickListener(this)

        requireView().findViewById<AppCompatSeekBar>(ViewIds.rate_seekbar).setOnSeekBarChangeListener(this)
        requireView().findViewById<AppCompatTextView>(ViewIds.create_goal_txt_title).text =
                goalActivity!!.goalTitle
    }
    /* Create goal methods ------------------------------------*/

    /**
     * Set up a color animator to be used with the rate widget
     **/
    fun animateColor(colorFrom: Int, colorTo: Int) {
        // ArgbEvaluator blends each color channel separately, so every frame of the 150 ms run is
        // a valid color. The animation starts from the circle's fill color but is written to the
        // stroke color.
        val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(),
                                                    colorFrom,
                                                    colorTo)
        colorAnimation.duration = 150
        // On every animation frame the interpolated color is pushed to the circle's stroke.
        colorAnimation.addUpdateListener { updateStrokeColor(colorAnimation) }
        colorAnimation.start()
    }

    /**
     * Looks up the circle again on each frame instead of keeping a reference.
     */
    private fun updateStrokeColor(colorAnimation: ValueAnimator) {
        val circleView = requireView().findViewById<CircleView>(
                ViewIds.rate_circle)
        circleView.setStrokeColor((colorAnimation.animatedValue as Int))
    }

    /**
     * Animates view color based on rating value selected by user
     **/
    fun updateColorForValue(i: Int) {
        //update value
        requireView().findViewById<AppCompatTextView>(ViewIds.rate_txt_label).setText(
                getSuccessLabel(i))
        val circleView = requireView().findViewById<CircleView>(
                ViewIds.rate_circle)
        //update color
        if (i == -1) {
            animateColor(circleView.fillColor, Color.rgb(226, 226, 226))
        } else {
            // Picks one color per block of ten. For example, 47 / 10 = 4 gives the fourth color
            // and 100 / 10 = 10 gives the last one. Values 0 to 9 give 0, so they fall to the else
            // branch.
            when (i / 10) {
                1 -> {
                    animateColor(circleView.fillColor, Color.rgb(212, 82, 82))
                }
                2 -> {
                    animateColor(circleView.fillColor, Color.rgb(255, 103, 103))
                }
                3 -> {
                    animateColor(circleView.fillColor, Color.rgb(255, 151, 103))
                }
                4 -> {
                    animateColor(circleView.fillColor, Color.rgb(226, 220, 110))
                }
                5 -> {
                    animateColor(circleView.fillColor, Color.rgb(132, 202, 98))
                }
                6 -> {
                    animateColor(circleView.fillColor, Color.rgb(132, 224, 42))
                }
                7 -> {
                    animateColor(circleView.fillColor, Color.rgb(68, 202, 82))
                }
                8 -> {
                    animateColor(circleView.fillColor, Color.rgb(68, 176, 130))
                }
                9 -> {
                    animateColor(circleView.fillColor, Color.rgb(68, 160, 162))
                }
                10 -> {
                    animateColor(circleView.fillColor, Color.rgb(50, 124, 166))
                }
                else -> {
                    // This branch sets the stroke color at once, with no animation, so it covers
                    // ratings 0 to 9.
                    circleView.setStrokeColor(Color.rgb(212, 82, 82))
                }
            }
        }

        //Update accessibility strings
        requireView().findViewById<AppCompatSeekBar>(ViewIds.rate_seekbar).setContentDescription(
                i.toString() + "  " + getString(getSuccessLabel(i)) + " " + getString(
                    R.string.slider_selecting_value_0_100))

    }

    /**
     * No work is needed when a drag starts or stops, because onProgressChanged already handles
     * every value change.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}

    /**
     * Updates all visual elements on this fragment
     **/
    fun refreshViews() {
        //Update number value -----------------------------------
        requireView().findViewById<AppCompatTextView>(ViewIds.rate_txt_value).text =
                goalActivity!!.pendingIndex.toString() + "%"
        // cancelButton actually holds the submit button, which refreshViews enables or disables.
        val cancelButton: AppCompatButton = requireView().findViewById<AppCompatButton>(
                ViewIds.create_goal_btn_submit)
        //Only enable the button if the value has been changed from -1
        if (goalActivity!!.pendingIndex == -1) {
            // Keeps saving blocked while pendingIndex is still -1, meaning no rating has been
            // chosen. The text color is changed only in the enabled branch.
            cancelButton.isEnabled = false
        } else {
            cancelButton.isEnabled = true
            cancelButton.setTextColor(ContextCompat.getColor(
                requireActivity(), android.R.color.white));

        }


        //Update color for value -------------------------------------
        updateColorForValue(goalActivity!!.pendingIndex)
    }

    /* Screen methods ------------------------------------*/

    override fun onDestroyView() {
        // Only calls the superclass, and adds no cleanup.
        super.onDestroyView()
    }

    /**
     * Maps a rating to a label string resource in blocks of ten. Some labels cover two blocks: 35
     * and 45 both give some_success, and 85 and 95 both give highly_succesful. Anything outside 0
     * to 99 (for example 100) gives completely_successful.
     */
    fun getSuccessLabel(selectionVal: Int): Int {
        // This starting value is always overwritten, because every branch below assigns stringId.
        var stringId = R.string.highly_succesful
        if (selectionVal in 0..9) {
            stringId = R.string.completely_unsuccessful
        } else if (selectionVal in 10..19) {
            stringId = R.string.tiny_success
        } else if (selectionVal in 20..29) {
            stringId = R.string.a_little_success
        } else if (selectionVal in 30..39 || selectionVal in 40..49) {
            stringId = R.string.some_success
        } else if (selectionVal in 50..59 || selectionVal in 60..69) {
            stringId = R.string.successful

        } else if (selectionVal in 70..79) {
            stringId = R.string.very_succesful

        } else if (selectionVal in 80..89 || selectionVal in 90..99) {
            stringId = R.string.highly_succesful
        } else {
            stringId = R.string.completely_successful
        }
        return stringId
    }

}
