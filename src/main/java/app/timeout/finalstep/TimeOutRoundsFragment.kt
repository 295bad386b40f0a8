/*
 * First time-out screen: shows the warning-sign rounds held in the host's ws list in a
 * RecyclerView, and moves to TimeOutChoiceFragment when the activity broadcasts. Next is enabled
 * as soon as the screen resumes. addRound appends the latest stored record from WarningSignDb to
 * act.ws and redraws the list. updateRounds rebuilds the adapter over that shared list and
 * restyles the step header and first progress bar.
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.WarningSignAdapter2
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_time_out.Act_time_out_do
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.WarningSignDb

class TimeOutRoundsFragment : BaseFragment() {

    lateinit var act: Act_time_out_do



    lateinit var bRec: BroadcastReceiver



    override fun onCreate(savedInstanceState: Bundle?) {



        super.onCreate(savedInstanceState)
        // The cast throws if the host is not Act_time_out_do, whose ws list the rounds come from.
        act = activity as Act_time_out_do



    }



    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_time_out_do_1, container, false)
    }



    override fun onPause() {
        super.onPause()
        // Unregisters the receiver created in onResume, so navigation happens only while this
        // screen is in the foreground.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(bRec)
    }



    override fun onResume() {
        super.onResume()



        val f = IntentFilter(AppConstants.broadcastAction())



        // On the activity's broadcast, move on to the next time-out step
        bRec = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == AppConstants.broadcastAction()) {

                    act.showFragment(TimeOutChoiceFragment(), getString(R.string.time_out_now))
                }
            }
        }



        // Unlike the choice screen, this step has no condition, so Next is always enabled.
        act.setNameAction(true, getString(R.string.next))



        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(bRec, f)
    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {



        super.onViewCreated(view, savedInstanceState)



        requireView().findViewById<RecyclerView>(ViewIds.time_out_rounds_list).setLayoutManager(LinearLayoutManager(activity))



        // setHasFixedSize tells RecyclerView that item changes do not alter the list's own size.
        requireView().findViewById<RecyclerView>(ViewIds.time_out_rounds_list).setHasFixedSize(true)



        // The first fill does not scroll, so the list opens at its top.
        updateRounds(false)
    }

    fun addRound() {



        // getLast returns the most recent stored record. Marking it expanded makes the new round
        // show open in the list.
        val t = WarningSignDb(act).getLast()
        t.isExpanded = true
        act.ws.add(t)


        // Scrolling is requested so the round just appended at the end is brought into view.
        updateRounds(true)
    }



    fun updateRounds(scroll: Boolean) {



        val rGroup = requireView().findViewById<LinearLayout>(ViewIds.top_timeout_rounds_layout)
        LevelTheme.applyLevelGroupColor(requireActivity(), rGroup)

        val bar = requireView().findViewById<View>(ViewIds.top_timeout_step_1)
        bar.setBackgroundResource(R.drawable.round_white_stroke_full)



        // A new WarningSignAdapter2 over act.ws is set on every call instead of notifying the old
        // one. It also receives this fragment.
        requireView().findViewById<RecyclerView>(ViewIds.time_out_rounds_list).setAdapter(
            WarningSignAdapter2(
            act,
            this,
            act.ws
        ))



        // The accessibility label is built from the step and out_of strings with the fixed numbers
        // 1 and 9.
        rGroup.contentDescription = getString(R.string.step) + " " + "1" + " " + getString(R.string.out_of) + " " + "9"
        if (scroll) {
            // Scrolls to the last index; for example, with 3 rounds in ws it scrolls to position
            // 2.
            requireView().findViewById<RecyclerView>(ViewIds.time_out_rounds_list).scrollToPosition(act.ws.size - 1)
        }
    }

}
