/*
 * Runs step six of the time out flow, showing the location held by the host activity and marking
 * the progress rounds for this step. act is set in onCreate, then bindViews fills the views in
 * onViewCreated. A receiver is registered in onResume and removed in onPause, so only the resumed
 * step reacts to the host's Next broadcast. No input is asked for here, so every Next advances to
 * TimeOutStepSevenFragment.
 */
package app.timeout.finalstep

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_time_out.Act_time_out_do
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.R

class TimeOutStepSixFragment : BaseFragment() {
    /**
     * Host activity, cast in onCreate and read for its location in bindViews.
     */
    lateinit var act: Act_time_out_do
    /**
     * Replaced with a new receiver in each onResume.
     */
    lateinit var bRec: BroadcastReceiver

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.frag_time_out_do_6, container, false)
    }

    fun bindViews() {
        // act.location is read once, when the view is created, so a later change to it shows only
        // after the view is rebuilt.
        requireView().findViewById<AppCompatTextView>(ViewIds.time_out_do_6_text_location).text =
            "${getString(R.string.location)}: ${act.location}"

        // Rounds 1 to 5 get the full drawable, one fewer than step seven sets, matching "6 out of
        // 9" below.
        LevelTheme.applyLevelGroupColor(requireActivity(), requireView().findViewById(ViewIds.top_timeout_rounds_layout))
        requireView().findViewById<View>(ViewIds.top_timeout_round_1).setBackgroundResource(R.drawable.round_white_stroke_full)
        requireView().findViewById<View>(ViewIds.top_timeout_round_2).setBackgroundResource(R.drawable.round_white_stroke_full)
        requireView().findViewById<View>(ViewIds.top_timeout_round_3).setBackgroundResource(R.drawable.round_white_stroke_full)
        requireView().findViewById<View>(ViewIds.top_timeout_round_4).setBackgroundResource(R.drawable.round_white_stroke_full)
        requireView().findViewById<View>(ViewIds.top_timeout_round_5).setBackgroundResource(R.drawable.round_white_stroke_full)
        requireView().findViewById<LinearLayout>(ViewIds.top_timeout_rounds_layout).contentDescription =
            getString(R.string.step) + " 6 " + getString(R.string.out_of) + " 9"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before onViewCreated, since bindViews reads act.location.
        act = activity as Act_time_out_do
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Called here because bindViews looks up views through requireView, which needs the
        // inflated view.
        bindViews()
    }

    override fun onResume() {
        super.onResume()
        val rIntentFilter = IntentFilter()
        rIntentFilter.addAction(AppConstants.broadcastAction())
        // Moves on to the next step when the activity broadcasts the next action
        bRec = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == AppConstants.broadcastAction()) {
                    // Nothing has to be chosen on this step, so each matching broadcast moves
                    // straight on to step seven.
                    act.showFragment(TimeOutStepSevenFragment(), getString(R.string.time_out_now))
                }
            }
        }
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(bRec, rIntentFilter)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, so no receiver is left behind when this step is
        // replaced.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(bRec)
    }
}
