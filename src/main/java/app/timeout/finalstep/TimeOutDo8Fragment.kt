/*
 * Shows one step of a time-out flow where the user picks one of two options: going back to the
 * discussion or agreeing on another time. Tapping a row checks its radio button, and the
 * checked-change listeners clear the other button and update the host activity's next action.
 * While the fragment is resumed, a local broadcast receiver waits for the shared action and
 * replaces this fragment with the step that matches the current choice. The host activity is cast
 * in onCreate and then used for navigation, the next action and accessibility descriptions, so
 * this fragment must be hosted by that activity type.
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
import android.widget.CompoundButton
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatRadioButton

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_time_out.Act_time_out_do
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme

class TimeOutDo8Fragment : BaseFragment() {
    /**
     * Set in onCreate by casting the host activity; a host of any other type throws
     * ClassCastException there.
     */
    lateinit var act: Act_time_out_do
    /**
     * A new receiver is built on every onResume and unregistered in onPause, so at most one is
     * registered at a time, and only while the fragment is resumed.
     */
    lateinit var bRec: BroadcastReceiver

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_time_out_do_8, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate runs before onViewCreated and onResume, so act is ready when those methods call
        // setDescription and setNameAction.
        act = activity as Act_time_out_do
    }

    override fun onPause() {
        super.onPause()
        // onPause always follows an onResume, so bRec has been initialized by the time it is
        // unregistered here.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(bRec)
    }

    override fun onResume() {
        super.onResume()
        val intentFilter = IntentFilter(AppConstants.broadcastAction())
        // Moves on to the step matching the chosen option
        bRec = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == AppConstants.broadcastAction()) {
                    if (requireView().findViewById<AppCompatRadioButton>(R.id.time_out_do_8_check_return).isChecked) {
                        val nextFragment: BaseFragment = TimeOutDoFragment2()
                        val timeOutNowTitle = getString(R.string.time_out_now)
                        act.showFragment(nextFragment, timeOutNowTitle)
                    } else {
                        // This branch runs when the agree option is checked and also when neither
                        // option is checked.
                        val nextFragment: BaseFragment = TimeOutDoFragment()
                        val timeOutNowTitle = getString(R.string.time_out_now)
                        act.showFragment(nextFragment, timeOutNowTitle)
                    }
                }
            }
        }
        // Runs before the receiver is registered so the next action matches the check state the
        // view has when it resumes. For example, it is disabled when both buttons are unchecked.
        updateNextButton()
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(bRec, intentFilter)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A row click only checks its button; the checked-change listeners below clear the other
        // button and refresh the next action.
        requireView().findViewById<LinearLayout>(R.id.time_out_do_8_layout_return).setOnClickListener {
            onReturnClicked(it)
        }
        requireView().findViewById<LinearLayout>(R.id.time_out_do_8_layout_agree).setOnClickListener {
            onAgreeClicked(it)
        }
        // Checking return sets agree to false. That fires agree's listener with isChecked false,
        // so the listener only calls updateNextButton again and does not loop.
        requireView().findViewById<AppCompatRadioButton>(R.id.time_out_do_8_check_return).setOnCheckedChangeListener { buttonView, isChecked ->
            onReturnCheckedChanged(buttonView, isChecked)
        }
        requireView().findViewById<AppCompatRadioButton>(R.id.time_out_do_8_check_agree).setOnCheckedChangeListener { buttonView, isChecked ->
            onAgreeCheckedChanged(buttonView, isChecked)
        }
        // Gives each row a spoken description with its label text.
        CoachUtils.setDescription(act, requireView().findViewById(R.id.time_out_do_8_layout_return), getString(R.string.return_to_discussion))
        CoachUtils.setDescription(act, requireView().findViewById(R.id.time_out_do_8_layout_agree), getString(R.string.agree_on_another_time_visit))
        setupStepIndicator()
    }

    private fun onReturnClicked(view: View?) {
        // The button is set only when it is unchecked, so tapping the same row again keeps the
        // choice rather than toggling it off.
        if (!requireView().findViewById<AppCompatRadioButton>(R.id.time_out_do_8_check_return).isChecked) {
            requireView().findViewById<AppCompatRadioButton>(R.id.time_out_do_8_check_return).isChecked = true
        }
        // Passes the button's current state, which is true after the step above, so the row is
        // described as selected. The other row's description is not refreshed here.
        CoachUtils.setSelectedDescription(
            act,
            requireView().findViewById(R.id.time_out_do_8_layout_return),
            getString(R.string.return_to_discussion),
            requireView().findViewById<AppCompatRadioButton>(R.id.time_out_do_8_check_return).isChecked
        )
    }

    private fun onAgreeClicked(view: View?) {
        if (!requireView().findViewById<AppCompatRadioButton>(R.id.time_out_do_8_check_agree).isChecked) {
            requireView().findViewById<AppCompatRadioButton>(R.id.time_out_do_8_check_agree).isChecked = true
        }
        CoachUtils.setSelectedDescription(
            act,
            requireView().findViewById(R.id.time_out_do_8_layout_agree),
            getString(R.string.agree_on_another_time_visit),
            requireView().findViewById<AppCompatRadioButton>(R.id.time_out_do_8_check_agree).isChecked
        )
    }

    /**
     * An unchecked event does nothing to the other button; either way the next action is
     * recomputed.
     */
    private fun onReturnCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            requireView().findViewById<AppCompatRadioButton>(R.id.time_out_do_8_check_agree).isChecked = false
        }
        updateNextButton()
    }

    private fun onAgreeCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            requireView().findViewById<AppCompatRadioButton>(R.id.time_out_do_8_check_return).isChecked = false
        }
        updateNextButton()
    }

    // The next button is enabled only once one of the options is chosen
    fun updateNextButton() {
        // Example: return is checked and agree is not, so the condition is false and the else
        // branch enables next.
        if (!requireView().findViewById<AppCompatRadioButton>(R.id.time_out_do_8_check_return).isChecked &&
            !requireView().findViewById<AppCompatRadioButton>(R.id.time_out_do_8_check_agree).isChecked
        ) {
            act.setNameAction(false, getString(R.string.next))
        } else {
            act.setNameAction(true, getString(R.string.next))
        }
    }

    fun setupStepIndicator() {
        val ct: Context = requireActivity()
        // Colors the step indicator row according to the current level theme.
        LevelTheme.applyLevelGroupColor(ct, requireView().findViewById(R.id.top_timeout_rounds_layout))
        // Steps 1 to 7 get the filled drawable to mark them done, while steps 8 and 9 keep
        // whatever background the layout gives them.
        requireView().findViewById<View>(R.id.top_timeout_rounds_step_1).setBackgroundResource(R.drawable.round_white_stroke_full)
        requireView().findViewById<View>(R.id.top_timeout_rounds_step_2).setBackgroundResource(R.drawable.round_white_stroke_full)
        requireView().findViewById<View>(R.id.top_timeout_rounds_step_3).setBackgroundResource(R.drawable.round_white_stroke_full)
        requireView().findViewById<View>(R.id.top_timeout_rounds_step_4).setBackgroundResource(R.drawable.round_white_stroke_full)
        requireView().findViewById<View>(R.id.top_timeout_rounds_step_5).setBackgroundResource(R.drawable.round_white_stroke_full)
        requireView().findViewById<View>(R.id.top_timeout_rounds_step_6).setBackgroundResource(R.drawable.round_white_stroke_full)
        requireView().findViewById<View>(R.id.top_timeout_rounds_step_7).setBackgroundResource(R.drawable.round_white_stroke_full)
        // Builds the spoken text as the step string, then 8, then the out-of string, then 9. This
        // matches the seven filled steps above.
        requireView().findViewById<LinearLayout>(R.id.top_timeout_rounds_layout)
            .contentDescription = getString(R.string.step) + " 8 " + getString(R.string.out_of) + " 9"
    }
}
