/*
 * Runs step seven of the time out flow inside Act_time_out_do, where the user answers yes or no by
 * tapping one of two rows that each wrap a radio button. Each row's click checks its radio button.
 * The radio listeners then clear the other button and ask updateNextButton to set the host's Next
 * action. While resumed, a local broadcast of AppConstants.broadcastAction() is read as Next. The
 * answer picked decides whether TimeOutDo8Fragment is shown or the activity finishes.
 * populateViews fills the tip text and the progress rounds once the view exists.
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
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_time_out.Act_time_out_do
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.R

class TimeOutStepSevenFragment : BaseFragment() {
    /**
     * Host activity, cast in onCreate; the cast throws if the fragment is attached to any other
     * activity.
     */
    lateinit var act: Act_time_out_do
    /**
     * Built anew in each onResume and dropped in onPause, so each registration has a matching
     * unregister.
     */
    lateinit var bRec: BroadcastReceiver

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.frag_time_out_do_7, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set here so act is ready before onViewCreated and the click handlers use it.
        act = activity as Act_time_out_do
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val linyes = requireView().findViewById<LinearLayout>(ViewIds.time_out_do_7_layout_yes)
        // A row click only ever checks its radio button and never unchecks it, so tapping a chosen
        // row again keeps the answer.
        linyes.setOnClickListener { view ->
            val rb = requireView().findViewById<AppCompatRadioButton>(ViewIds.time_out_do_7_radio_yes)
            if (!rb.isChecked) {
                rb.isChecked = true
            }
            // rb.isChecked is always true at this point because of the guard above.
            CoachUtils.setSelectedDescription(act, requireView().findViewById(ViewIds.time_out_do_7_layout_yes), getString(R.string.yes), rb.isChecked)
        }

        val linno = requireView().findViewById<LinearLayout>(ViewIds.time_out_do_7_layout_no)
        linno.setOnClickListener { view ->
            val rb = requireView().findViewById<AppCompatRadioButton>(ViewIds.time_out_do_7_radio_no)
            if (!rb.isChecked) {
                rb.isChecked = true
            }
            CoachUtils.setSelectedDescription(act, requireView().findViewById(ViewIds.time_out_do_7_layout_no), getString(R.string.no), rb.isChecked)
        }

        // The yes and no buttons exclude each other
        requireView().findViewById<AppCompatRadioButton>(ViewIds.time_out_do_7_radio_yes).setOnCheckedChangeListener { compoundButton, b ->
            if (b) {
                // Only the check event clears the other button. For example, tapping "no" while
                // "yes" is set makes "no" true, which clears "yes". The "yes" listener then runs
                // with false and refreshes Next, and the "no" listener refreshes it again.
                requireView().findViewById<AppCompatRadioButton>(ViewIds.time_out_do_7_radio_no).isChecked = false
            }
            updateNextButton()
        }

        requireView().findViewById<AppCompatRadioButton>(ViewIds.time_out_do_7_radio_no).setOnCheckedChangeListener { compoundButton, b ->
            if (b) {
                requireView().findViewById<AppCompatRadioButton>(ViewIds.time_out_do_7_radio_yes).isChecked = false
            }
            updateNextButton()
        }

        // Gives both rows their base accessibility descriptions before any answer is chosen.
        CoachUtils.setDescription(act, linyes, getString(R.string.yes))
        CoachUtils.setDescription(act, linno, getString(R.string.no))
        // Runs here, not in onCreate, because populateViews reads views through requireView.
        populateViews()
    }

    override fun onResume() {
        super.onResume()
        val rIntentFilter = IntentFilter()
        rIntentFilter.addAction(AppConstants.broadcastAction())
        // On next: "yes" goes on to the next step, "no" leaves the time out
        bRec = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == AppConstants.broadcastAction()) {
                    // The radio state is read when the broadcast arrives. Anything other than
                    // "yes" being checked, including no answer at all, leads to finish().
                    if (requireView().findViewById<AppCompatRadioButton>(ViewIds.time_out_do_7_radio_yes).isChecked) {
                        act.showFragment(TimeOutDo8Fragment(), getString(R.string.time_out_now))
                    } else {
                        act.finish()
                    }
                }
            }
        }

        // Refreshes Next on every resume, so a step shown again with a kept answer does not leave
        // Next stuck on its previous state.
        updateNextButton()
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(bRec, rIntentFilter)
    }

    override fun onPause() {
        super.onPause()
        // Once unregistered, Next broadcasts sent while this step is paused are not acted on here.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(bRec)
    }

    fun populateViews() {
        // The tip string is passed through CoachUtils.fromHtml, so markup in the resource is
        // rendered rather than shown as text.
        requireView().findViewById<AppCompatTextView>(ViewIds.time_out_do_7_text_tip).text = CoachUtils.fromHtml(getString(R.string.tip_returning_to_convo))
        LevelTheme.applyLevelGroupColor(requireActivity(), requireView().findViewById(ViewIds.top_timeout_rounds_layout))
        // Rounds 1 to 6 get the full drawable here, while step six sets only 1 to 5, so the count
        // tracks the step number minus one.
        requireView().findViewById<View>(ViewIds.top_timeout_round_1).setBackgroundResource(R.drawable.round_white_stroke_full)
        requireView().findViewById<View>(ViewIds.top_timeout_round_2).setBackgroundResource(R.drawable.round_white_stroke_full)
        requireView().findViewById<View>(ViewIds.top_timeout_round_3).setBackgroundResource(R.drawable.round_white_stroke_full)
        requireView().findViewById<View>(ViewIds.top_timeout_round_4).setBackgroundResource(R.drawable.round_white_stroke_full)
        requireView().findViewById<View>(ViewIds.top_timeout_round_5).setBackgroundResource(R.drawable.round_white_stroke_full)
        requireView().findViewById<View>(ViewIds.top_timeout_round_6).setBackgroundResource(R.drawable.round_white_stroke_full)
        // Builds a phrase such as "Step 7 out of 9" from localized words, with the two numbers
        // fixed in code.
        requireView().findViewById<LinearLayout>(ViewIds.top_timeout_rounds_layout).contentDescription =
            getString(R.string.step) + " 7 " + getString(R.string.out_of) + " 9"
    }

    // Next is only enabled once an answer has been picked
    fun updateNextButton() {
        // Next is turned off only when neither button is checked; either single answer turns it
        // on.
        if (!requireView().findViewById<AppCompatRadioButton>(ViewIds.time_out_do_7_radio_yes)?.isChecked!! &&
            !requireView().findViewById<AppCompatRadioButton>(ViewIds.time_out_do_7_radio_no)?.isChecked!!
        ) {
            act.setNameAction(false, getString(R.string.next))
        } else {
            act.setNameAction(true, getString(R.string.next))
        }
    }
}
