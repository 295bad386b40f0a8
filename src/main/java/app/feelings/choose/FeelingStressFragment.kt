/*
 * Lets the user choose a stress level on a seek bar inside the Act_new_feeling host, then hands
 * that level and the feelings list on to FeelingResultFragment. newInstance puts the feelings in
 * the arguments bundle and onCreate reads them back. Each seek bar change updates the percent
 * text, the stress label, the accessibility description, the circle's stroke colour and the host's
 * next button. While the fragment is resumed, a receiver registered on the host waits for
 * AppConstants.broadcastAction() and then shows the result fragment with the current progress.
 */
package app.feelings.choose

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar

import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.github.pavlospt.CircleView

import app.model.FeelingGroup
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_my_feelings.Act_new_feeling
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme

class FeelingStressFragment :
  BaseFragment(),
  SeekBar.OnSeekBarChangeListener {

  /**
   * -1 means no level has been chosen yet, which keeps the next button disabled; only
   * onProgressChanged changes it.
   */
  var progress: Int = - 1
    private set
  /**
   * Assigned in onCreate only when arguments exist; the receiver reads it, so an instance made
   * without newInstance throws when the broadcast arrives.
   */
  lateinit var feelings: ArrayList<FeelingGroup>

  /**
   * A new receiver is created on every onResume and removed in onPause, so those two calls must
   * stay paired.
   */
  lateinit var receiver: BroadcastReceiver
  /**
   * Set by casting the host in onCreate, so hosting this fragment in any other activity throws
   * ClassCastException.
   */
  lateinit var act: Act_new_feeling

  companion object {
    /**
     * Creates a new instance of this fragment for the given feelings.
     *
     * @return A new instance of FeelingStressFragment.
     */
    fun newInstance(feelings: ArrayList<FeelingGroup>): FeelingStressFragment {
      val fragment = FeelingStressFragment()
      val args: Bundle = Bundle()
      // The key must match the one read back in onCreate.
      args.putSerializable("feelings", feelings)
      fragment.arguments = args
      return fragment
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      act = (activity as Act_new_feeling)

      arguments?.let {
        feelings = it.getSerializable("feelings") as ArrayList<FeelingGroup>
      }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(
      R.layout.frag_my_feelings_stress,
      container,
      false
    )
  }

  override fun onPause() {
      // Removes the receiver registered in onResume before the fragment stops being visible.
      act.unregisterReceiver(receiver)
      super.onPause()
  }

  override fun onResume() {
      super.onResume()
      val filter = IntentFilter(AppConstants.broadcastAction())
      // progress is read when the broadcast arrives, not when the receiver is built, so the result
      // fragment gets the latest slider value.
      receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
          if (intent.action == AppConstants.broadcastAction()) {
            // show the result fragment
            act.showFragment(FeelingResultFragment.newInstance(-1, feelings, progress), "")

          }
        }
      }
      // An IllegalArgumentException from registration is caught and ignored, so the fragment still
      // resumes.
      try {
        act.registerReceiver(receiver, filter)
      } catch (e: IllegalArgumentException) {
      }
  }

  /**
   * This runs for every change, whether or not the user made it, because b is not checked. For
   * example, i = 37 shows "37%", announces the slightly_upset label and moves the circle to the
   * 30s colour.
   */
  override fun onProgressChanged(seekBar: SeekBar?, i: Int, b: Boolean) {
    progress = i
    val stressSliderText = requireView().findViewById<AppCompatTextView>(ViewIds.my_feelings_stress_percent_txt)
    stressSliderText.announceForAccessibility(getString(getStressLabelRes(progress)))
    stressSliderText.text = "$progress%"
    updateStressLevel(progress)
    updateNextButton()
  }

  override fun onStartTrackingTouch(seekBar: SeekBar?) {}
  /**
   * The label is announced again when the user lifts their finger, so the final value is spoken.
   */
  override fun onStopTrackingTouch(seekBar: SeekBar?) {
    val stressSliderText = requireView().findViewById<AppCompatTextView>(ViewIds.my_feelings_stress_percent_txt)
    stressSliderText.announceForAccessibility(getString(getStressLabelRes(progress)))
  }

  override fun onViewCreated(
    view: View,
    savedInstanceState: Bundle?
  ) {
    super.onViewCreated(view, savedInstanceState)
    val viewFontColor = requireView().findViewById<View>(ViewIds.my_feelings_stress_txt) as AppCompatTextView
    LevelTheme.applyLevelViewColor(
      requireActivity(),
      viewFontColor
    )

    val screenHeight = CoachUtils.getScreenHeight(activity).toDouble()
    // The circle area's height is the screen height divided by 1.4; for example, a 1920 px screen
    // gives (1920 / 1.4).toInt() = 1371 px.
    requireView().findViewById<RelativeLayout>(ViewIds.my_feelings_stress_circle_container).layoutParams.height = (screenHeight / 1.4).toInt()

    (requireView().findViewById<View>(ViewIds.my_feelings_stress_seekbar) as AppCompatSeekBar).setOnSeekBarChangeListener(this)
      // On first creation progress is still -1, so the next button starts disabled and grey.
      updateNextButton()
    // Starts the circle's stroke at light grey, animating from its current fill colour.
    animateCircleColor(requireView().findViewById<CircleView>(ViewIds.my_feelings_stress_circle).fillColor, Color.rgb(226, 226, 226))
    act.nextButton.setText(R.string.next)
  }

  fun animateCircleColor(fromColor: Int, toColor: Int) {
    val colorAnimation =
      ValueAnimator.ofObject(ArgbEvaluator(), fromColor, toColor)
    // The same 150 ms fade is used for every colour change.
    colorAnimation.duration = 150 // milliseconds
    colorAnimation.addUpdateListener { animator: ValueAnimator ->
      val circle = view?.findViewById<CircleView>(ViewIds.my_feelings_stress_circle) ?: return@addUpdateListener
      val animTargetColor = animator.animatedValue as Int
      circle.setStrokeColor(animTargetColor)
    }
    colorAnimation.start()
  }

  fun updateNextButton() {
    if (progress != -1) { // a stress level has been chosen
        act.nextButton.setEnabled(true)
        act.nextButton.setTextColor(
        ContextCompat.getColor(
          act,
          android.R.color.white
        )
      )
    } else {
        act.nextButton.setEnabled(false)
        act.nextButton.setTextColor(
        ContextCompat.getColor(
          act, android.R.color.darker_gray
        )
      )
    }
  }

  /**
   * Returns the label text that was shown, after setting the label and starting the colour
   * animation.
   */
  fun updateStressLevel(level: Int): String {
    val stressText = requireView().findViewById<AppCompatTextView>(ViewIds.my_feelings_stress_level_txt)
    val stressLevel = getStressLabelRes(level)
    stressText.setText(stressLevel)
    val containerLayout = requireView().findViewById<LinearLayout>(ViewIds.my_feelings_stress_level_layout)
    // The percent comes from the progress field, not from level; onProgressChanged sets both to
    // the same value first.
    containerLayout.contentDescription = "$progress%\n${getString(getStressLabelRes(level))}"
    when (level) {
      -1 -> {
        animateCircleColor(requireView().findViewById<CircleView>(ViewIds.my_feelings_stress_circle).fillColor, Color.rgb(226, 226, 226))
      }
      else -> {
        // Integer division groups levels by tens: 37 gives 3 and rgb(68, 202, 82), 100 gives 10,
        // and 0 to 9 give 0, which falls to the else colour.
        val stressType = level / 10
        when (stressType) {
          1 -> animateCircleColor(requireView().findViewById<CircleView>(ViewIds.my_feelings_stress_circle).fillColor, Color.rgb(68, 160, 162))
          2 -> animateCircleColor(requireView().findViewById<CircleView>(ViewIds.my_feelings_stress_circle).fillColor, Color.rgb(68, 176, 130))
          3 -> animateCircleColor(requireView().findViewById<CircleView>(ViewIds.my_feelings_stress_circle).fillColor, Color.rgb(68, 202, 82))
          4 -> animateCircleColor(requireView().findViewById<CircleView>(ViewIds.my_feelings_stress_circle).fillColor, Color.rgb(132, 224, 42))
          5 -> animateCircleColor(requireView().findViewById<CircleView>(ViewIds.my_feelings_stress_circle).fillColor, Color.rgb(132, 202, 98))
          6 -> animateCircleColor(requireView().findViewById<CircleView>(ViewIds.my_feelings_stress_circle).fillColor, Color.rgb(226, 220, 110))
          7 -> animateCircleColor(requireView().findViewById<CircleView>(ViewIds.my_feelings_stress_circle).fillColor, Color.rgb(255, 151, 103))
          8 -> animateCircleColor(requireView().findViewById<CircleView>(ViewIds.my_feelings_stress_circle).fillColor, Color.rgb(255, 103, 103))
          9 -> animateCircleColor(requireView().findViewById<CircleView>(ViewIds.my_feelings_stress_circle).fillColor, Color.rgb(212, 82, 82))
          10 -> animateCircleColor(requireView().findViewById<CircleView>(ViewIds.my_feelings_stress_circle).fillColor, Color.rgb(151, 19, 19))
          else -> animateCircleColor(requireView().findViewById<CircleView>(ViewIds.my_feelings_stress_circle).fillColor, Color.rgb(50, 124, 166))
        }
      }
    }

    return getString(stressLevel)
  }

  fun getStressLabelRes(level: Int): Int {
    // Uses the same groups of ten as updateStressLevel. Kotlin division truncates toward zero, so
    // -1 / 10 is 0 and the "no choice" value also maps to peace_serenity. Only levels of 110 or
    // more, or -10 or less, reach none.
    val stressLabelRes = when (level / 10) {
      0 -> R.string.peace_serenity
      1 -> R.string.relaxed_no_stressed
      2 -> R.string.bit_upset
      3 -> R.string.slightly_upset
      4 -> R.string.mild_stress
      5 -> R.string.mild_to_moderate_stress
      6 -> R.string.moderate_stress
      7 -> R.string.moderate_high
      8 -> R.string.high_stress
      9 -> R.string.high_to_extreme_stress
      10 -> R.string.extreme_stress
      else -> R.string.none
    }
    return stressLabelRes
  }

}
