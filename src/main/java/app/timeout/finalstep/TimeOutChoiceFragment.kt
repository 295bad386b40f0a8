/*
 * Second time-out screen: asks whether the code word was used, shows the host's codeWord, and
 * enables Next only when yes or no is checked. While resumed it waits for the activity's local
 * broadcast and then shows TimeOutRoundsFragment2. bindViews tints the step header through
 * LevelTheme, fills the first two progress bars and gives the header a "step 2 of 9" content
 * description. The host must be Act_time_out_do, because onCreate casts to it without a check.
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
import android.widget.RadioGroup
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_time_out.Act_time_out_do
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme

class TimeOutChoiceFragment : BaseFragment() {

    lateinit var act: Act_time_out_do



    lateinit var bRec: BroadcastReceiver



    /**
     * Both answers lead to the same refresh. Any other id, such as the -1 that RadioGroup reports
     * when the check is cleared, changes nothing.
     */
    private fun onRadioChecked(group: RadioGroup, checkedId: Int) {
        if (checkedId == requireView().findViewById<AppCompatRadioButton>(ViewIds.code_word_yes_radio).id) {
            updateNextButton()
        } else if (checkedId == requireView().findViewById<AppCompatRadioButton>(ViewIds.code_word_no_radio).id) {

            updateNextButton()
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {



        super.onCreate(savedInstanceState)
        // The cast throws if the fragment is attached to a different activity.
        act = activity as Act_time_out_do



    }



    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_time_out_do_2, container, false)
    }



    override fun onPause() {
        super.onPause()
        // Unregisters the receiver that onResume creates, so the broadcast is ignored while the
        // screen is not in the foreground.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(bRec)
    }



    override fun onResume() {
        super.onResume()



        val f = IntentFilter(AppConstants.broadcastAction())



        // On the activity's broadcast, move on to the next time-out step
        bRec = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == AppConstants.broadcastAction()) {

                    act.showFragment(TimeOutRoundsFragment2(), getString(R.string.time_out_now))
                }
            }
        }



        // Recomputes Next on every resume, so its state matches the radio buttons even when no
        // check change has fired since the screen came back.
        updateNextButton()



        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(bRec, f)
    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {



        super.onViewCreated(view, savedInstanceState)



        // The listener is set here because requireView needs the view, which exists only from
        // onViewCreated onward.
        requireView().findViewById<RadioGroup>(ViewIds.code_word_radio_group).setOnCheckedChangeListener { group, checkedId ->
            onRadioChecked(group, checkedId)
        }



        bindViews()
    }

    // Next is enabled only once one of the answers is checked
    fun updateNextButton() {



        // Neither button checked disables Next; either one checked enables it. The label is Next
        // in both cases.
        if (!(requireView().findViewById<AppCompatRadioButton>(ViewIds.code_word_yes_radio).isChecked || requireView().findViewById<AppCompatRadioButton>(ViewIds.code_word_no_radio).isChecked)) {

            act.setNameAction(false, getString(R.string.next))
        } else {

            act.setNameAction(true, getString(R.string.next))
        }
    }

    fun bindViews() {



        // The line reads the did_you_use_code_word text, a line break, the literal "Code Word: ",
        // then the activity's current codeWord.
        requireView().findViewById<AppCompatTextView>(ViewIds.code_word_question_text).text = getString(R.string.did_you_use_code_word) + "\n" + "Code Word" + ": " + act.codeWord



        val rGroup = requireView().findViewById<LinearLayout>(ViewIds.top_timeout_rounds_layout)
        LevelTheme.applyLevelGroupColor(requireActivity(), rGroup)

        // Two filled bars mark step 2; TimeOutRoundsFragment fills only the first.
        val bar1 = requireView().findViewById<View>(ViewIds.top_timeout_step_1)
        bar1.setBackgroundResource(R.drawable.round_white_stroke_full)
        val bar2 = requireView().findViewById<View>(ViewIds.top_timeout_step_2)
        bar2.setBackgroundResource(R.drawable.round_white_stroke_full)



        // The accessibility label is built from the step and out_of strings with the fixed numbers
        // 2 and 9.
        rGroup.contentDescription = getString(R.string.step) + " " + "2" + " " + getString(R.string.out_of) + " " + "9"
    }

}
