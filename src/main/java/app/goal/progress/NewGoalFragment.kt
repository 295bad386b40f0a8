/*
 * Keeps Act_new_goal's goalTitle and saveEnabled in step with the goal text field as the user
 * types. While resumed, it listens for the submit broadcast and moves to the next step through
 * showYourGoalFragment. The host is captured in onCreate and read throughout, so the fragment
 * works only inside Act_new_goal. The title is trimmed before it is stored, and a blank field
 * clears it. A cleared title both disables saving and makes the receiver ignore submit.
 */
package app.goal.progress

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat

import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_goals.Act_new_goal
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_goals.Act_new_goal_help
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment

/**
 * First step of a new goal: the user types the goal. The host's submit button sends
 * AppConstants.submitAction, which moves on to rating the goal's current success.
 */
class NewGoalFragment : BaseFragment() {
    /**
     * Non-null after onCreate; every !! read below relies on that.
     */
    private var goalActivity: Act_new_goal? = null
    private var receiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host must be Act_new_goal, which holds the title between the two steps.
        goalActivity = activity as Act_new_goal
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_new_goal, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val goalText = requireView().findViewById<AppCompatEditText>(ViewIds.new_goal_edt)
        // Coming back from the next step shows the title typed before.
        goalText.setText(goalActivity!!.goalTitle)
        goalText.setHint(R.string.type_your_goal)
        // The keyboard's action key becomes done.
        goalText.imeOptions = EditorInfo.IME_ACTION_DONE
        goalText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs on every change, so the host always holds the trimmed current text.
                updateGoalTitle(s?.toString())
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        // Losing focus hides the keyboard for this field.
        goalText.onFocusChangeListener = View.OnFocusChangeListener { v: View, hasFocus: Boolean ->
            if (!hasFocus) CoachUtils.hideKeyboard(requireActivity(), v)
        }

        val helpText = requireView().findViewById<TextViewClickable>(ViewIds.new_goal_txt_help)
        helpText.setText(R.string.need_help_writing_goal)
        helpText.setOnClickListener {
            // The help screen is opened on top, so this step and its text stay as they were.
            startActivity(Intent(activity, Act_new_goal_help::class.java))
        }

        // Syncs the host with the text restored above; for example, a title kept from the next
        // step re-enables saving.
        updateGoalTitle(goalText.text?.toString())
    }

    /**
     * Blank text (spaces only) counts as no goal, so the submit button stays disabled.
     */
    fun updateGoalTitle(text: String?) {
        // For example, "  walk daily " is stored as "walk daily", while "   " trims to "" and
        // clears the title.
        val title = text?.trim()
        if (title.isNullOrEmpty()) {
            goalActivity!!.goalTitle = null
            goalActivity!!.saveEnabled = false
        } else {
            goalActivity!!.goalTitle = title
            goalActivity!!.saveEnabled = true
        }
    }

    override fun onResume() {
        super.onResume()
        // A new receiver on every resume, removed again in onPause, so only the step on screen
        // reacts to the submit button.
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A null title, left by a blank field, makes submit do nothing, so the step does
                // not advance.
                if (intent.action == AppConstants.submitAction && goalActivity!!.goalTitle != null) {
                    // The keyboard is hidden before the next step is shown.
                    CoachUtils.hideKeyboard(requireActivity(), requireView().findViewById<AppCompatEditText>(ViewIds.new_goal_edt))
                    goalActivity!!.showYourGoalFragment()
                }
            }
        }
        // Not exported, so only this app's submitAction broadcasts reach it.
        ContextCompat.registerReceiver(requireActivity(), receiver, IntentFilter(AppConstants.submitAction),
                ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onPause() {
        // Unregistered before super.onPause. Clearing the field makes a later pause do nothing.
        receiver?.let { requireActivity().unregisterReceiver(it) }
        receiver = null
        super.onPause()
    }
}
