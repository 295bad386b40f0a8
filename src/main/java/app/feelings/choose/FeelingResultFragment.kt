/*
 * Shows the stress percentage with its label and colour, then one row per chosen feelings group.
 * Only for a new log hosted by Act_new_feeling does it turn the host's next button into an enabled
 * done button and listen for the broadcast action while resumed. Arguments are written by
 * newInstance and read in onCreate, before any view work. The receiver registered in onResume is
 * removed either in onPause or by saveFeeling. saveFeeling stores the log, runs the badge and
 * check-in calls for the my-feelings tool, then finishes the activity. Any other host or number
 * leaves the screen read-only.
 */
package app.feelings.choose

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

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import app.model.FeelingGroup
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_my_feelings.Act_new_feeling
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeTracker
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme

/**
 * Last step of a feelings log: the stress level and the feelings chosen. A new log (number -1)
 * hosted by Act_new_feeling is saved when the host's next button, now "done", sends the
 * broadcast action. Any other number shows a stored log only, as the recap screen does.
 */
class FeelingResultFragment : BaseFragment() {
  /**
   * -1 marks a log not stored yet, and it is the only value that enables saving.
   */
  private var number: Int = -1
  private var progress: Int = 0
  /**
   * Set only from arguments in onCreate, so the fragment must be built with newInstance; without
   * arguments the first read throws.
   */
  lateinit var feelings: ArrayList<FeelingGroup>
  /**
   * Non-null only while a new log is on screen in Act_new_feeling, between onResume and onPause or
   * saveFeeling.
   */
  private var receiver: BroadcastReceiver? = null

  companion object {
    /**
     * @param number -1 for a log not saved yet
     * @param feelings the chosen groups with their selected sub-feelings
     * @param progress the stress level, 0 to 100
     */
    fun newInstance(number: Int, feelings: ArrayList<FeelingGroup>, progress: Int): FeelingResultFragment {
      val fragment = FeelingResultFragment()
      val args = Bundle()
      args.putInt("number", number)
      // Stored as a Serializable, so the groups and their sub-feelings must be serializable to
      // survive the bundle.
      args.putSerializable("feelings", feelings)
      args.putInt("progress", progress)
      fragment.arguments = args
      return fragment
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    arguments?.let {
      // The defaults match the field defaults, so a missing key behaves like a new log at 0%.
      number = it.getInt("number", -1)
      @Suppress("UNCHECKED_CAST")
      feelings = it.getSerializable("feelings") as ArrayList<FeelingGroup>
      progress = it.getInt("progress", 0)
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.frag_my_feelings_result, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    LevelTheme.applyLevelViewColor(requireActivity(),
      requireView().findViewById<AppCompatTextView>(ViewIds.my_feelings_result_txt_heading))

    requireView().findViewById<AppCompatTextView>(ViewIds.my_feelings_result_txt_percent).text = "$progress%"
    // For example, 47% gives bucket 4, so the mild_stress label and the bucket 4 colour.
    requireView().findViewById<AppCompatTextView>(ViewIds.my_feelings_result_txt_stress).setText(labelForPercent(progress))
    requireView().findViewById<View>(ViewIds.my_feelings_result_color_line).setBackgroundColor(colorForPercent(progress))
    requireView().findViewById<LinearLayout>(ViewIds.my_feelings_result_layout_stress).contentDescription =
      "$progress%\n${getString(labelForPercent(progress))}"

    // One row per chosen group: its name, then its selected sub-feelings separated by commas.
    val feelingsLayout = requireView().findViewById<LinearLayout>(ViewIds.my_feelings_result_layout_feelings)
    // Clears the layout first, so it holds only the rows built in this loop.
    feelingsLayout.removeAllViews()
    for (group in feelings) {
      val row = layoutInflater.inflate(R.layout.item_feeling, feelingsLayout, false)
      // A group with "calm" and "glad" selected shows "calm, glad". A null sub-feeling text
      // becomes an empty entry, and a group with nothing selected still gets a row with an empty
      // second line.
      val subs = group.subfeelings.filter { it.isSelected }.joinToString(", ") { it.text ?: "" }
      row.findViewById<AppCompatTextView>(ViewIds.feeling_txt_name).text = group.name
      row.findViewById<AppCompatTextView>(ViewIds.feeling_txt_feelings).text = subs
      row.contentDescription = "${group.name}; $subs"
      feelingsLayout.addView(row)
    }

    (activity as? Act_new_feeling)?.let { act ->
      if (number == -1) {
        act.nextButton.setText(R.string.done)
        act.nextButton.isEnabled = true
        act.nextButton.setTextColor(ContextCompat.getColor(act, android.R.color.white))
      }
    }
  }

  override fun onResume() {
    super.onResume()
    // Outside Act_new_feeling, or for a stored log, no receiver is registered and nothing can be
    // saved.
    val act = activity as? Act_new_feeling ?: return
    if (number != -1) return
    receiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        // The filter already limits the action, and this check ties saveFeeling to that one action
        // as well.
        if (intent.action == AppConstants.broadcastAction()) {
          saveFeeling(act)
        }
      }
    }
    // Not exported, so only broadcasts from this app reach it.
    ContextCompat.registerReceiver(act, receiver, IntentFilter(AppConstants.broadcastAction()),
      ContextCompat.RECEIVER_NOT_EXPORTED)
  }

  override fun onPause() {
    // Unregisters from the activity it was registered on. After saveFeeling the field is null, so
    // this does nothing.
    receiver?.let { requireActivity().unregisterReceiver(it) }
    receiver = null
    super.onPause()
  }

  /**
   * Saves once: the receiver is dropped first, so a second tap cannot store the log twice.
   */
  fun saveFeeling(act: Act_new_feeling) {
    receiver?.let { act.unregisterReceiver(it) }
    receiver = null
    // The log is stored before the tool and goal check-ins run. finish comes last, so the activity
    // is still alive for every call.
    ChangeRepository(act.applicationContext).addFeeling(feelings, progress)
    BadgeTracker.trackAddedToolContent(act.applicationContext, ToolIds.myFeelings())
    CoachHelpers.processToolCheckIns(act.application, act.applicationContext, ToolIds.myFeelings())
    CoachHelpers.processGoalCheckIns(act.application, act.applicationContext)
    act.finish()
  }

  /**
   * Same colours as the feelings history, bucketed by tens.
   */
  fun colorForPercent(percent: Int): Int {
    // Integer division buckets by tens: 73 gives 7 and 100 gives 10. 105 also gives 10, while 110
    // and above fall to the else colour shared with 0..9.
    return when (percent / 10) {
      10 -> Color.rgb(151, 19, 19)
      9 -> Color.rgb(212, 82, 82)
      8 -> Color.rgb(255, 103, 103)
      7 -> Color.rgb(255, 151, 103)
      6 -> Color.rgb(226, 220, 110)
      5 -> Color.rgb(132, 202, 98)
      4 -> Color.rgb(132, 224, 42)
      3 -> Color.rgb(68, 202, 82)
      2 -> Color.rgb(68, 176, 130)
      1 -> Color.rgb(68, 160, 162)
      else -> Color.rgb(50, 124, 166)
    }
  }

  /**
   * Same labels as the stress step and the feelings history.
   */
  fun labelForPercent(percent: Int): Int {
    // For example, 100 gives extreme_stress and 5 gives peace_serenity. 110 and above, or -10 and
    // below, reach none because their bucket is outside 0..10; -5 still divides to 0.
    return when (percent / 10) {
      10 -> R.string.extreme_stress
      9 -> R.string.high_to_extreme_stress
      8 -> R.string.high_stress
      7 -> R.string.moderate_high
      6 -> R.string.moderate_stress
      5 -> R.string.mild_to_moderate_stress
      4 -> R.string.mild_stress
      3 -> R.string.slightly_upset
      2 -> R.string.bit_upset
      1 -> R.string.relaxed_no_stressed
      0 -> R.string.peace_serenity
      else -> R.string.none
    }
  }
}
