/*
 * Lets the user choose how long a time-out lasts and passes that length on to the countdown
 * screen. Tapping the time text opens TimePickerDialog3. Its callback folds days, hours and
 * minutes into one minute count in timeoutMillis, then refreshes the label and the host activity's
 * action. While the fragment is resumed, a local broadcast receiver waits for
 * AppConstants.broadcastAction(). On receipt it asks the host to show TimeOutTimerFragment with
 * the chosen minutes. The host action is set with true only after a value other than -1 has been
 * stored.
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

import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_time_out.Act_time_out_do
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.TimePickerDialog3

import java.util.concurrent.TimeUnit

class TimeOutRoundsFragment2 : BaseFragment() {

    /**
     * Host activity, cast in onCreate; the cast throws if the fragment is attached to any other
     * activity type.
     */
    lateinit var act: Act_time_out_do
    // Selected time-out length in minutes, -1 while nothing has been picked
    var timeoutMillis: Long = -1
    /**
     * Built anew in each onResume and unregistered in onPause, so the receiver is only live while
     * this screen is resumed.
     */
    lateinit var bRec : BroadcastReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        act = activity as Act_time_out_do
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_time_out_do_4, container, false)
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(bRec)
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter(AppConstants.broadcastAction())
        bRec = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == AppConstants.broadcastAction()) {
                    // The minute count is narrowed to Int and handed to the timer screen; for
                    // example, a pick of 1 h 30 min arrives there as 90.
                    act.showFragment(TimeOutTimerFragment.newInstance(timeoutMillis.toInt()), getString(R.string.time_out_now))
                }
            }
        }
        // Reapplied on every resume so the host action matches the current pick after returning to
        // this screen.
        if (timeoutMillis != -1L) {
            act.setNameAction(true, getString(R.string.next))
        } else {
            act.setNameAction(false, getString(R.string.next))
        }
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(bRec, filter)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val dateText = requireView().findViewById<AppCompatTextView>(ViewIds.time_out_do_4_txt_date)
        LevelTheme.applyLevelButtonBackground(act, dateText)
        dateText.setOnClickListener {
            val dialog = TimePickerDialog3(requireActivity())
            // Example: days = 1, hourOfDay = 2, minute = 30 gives 2*60 + 30 = 150, plus 1440 for
            // the day, so 1590 minutes.
            dialog.setTitleAndListener(
                getString(R.string.select_time)
            ) { days, hourOfDay, minute ->
                timeoutMillis = (hourOfDay * 60 + minute).toLong() + TimeUnit.DAYS.toMinutes(days.toLong())
                updateTimeText()
            }
            // Dismiss and cancel both hand accessibility announcement and focus back to the
            // fragment view, whichever way the dialog closes.
            dialog.setOnDismissListener {
                CoachUtils2.scheduleAnnounceAndFocus(view)
            }
            dialog.setOnCancelListener {
                CoachUtils2.scheduleAnnounceAndFocus(view)
            }
            dialog.show()
        }
        updateStepIndicator()
    }

    fun updateTimeText() {
        // Receives a count of minutes, or -1 before anything has been picked.
        val timeText = CoachUtils.formatDuration(timeoutMillis)
        requireView().findViewById<AppCompatTextView>(ViewIds.time_out_do_4_txt_date).text = timeText
        if (timeoutMillis != -1L) {
            act.setNameAction(true, getString(R.string.next))
        } else {
            act.setNameAction(false, getString(R.string.next))
        }
    }
    /**
     * Tints the progress group and fills the first three dots for this stage.
     */
    fun updateStepIndicator() {
        val viewGroup = requireView().findViewById<LinearLayout>(ViewIds.top_timeout_rounds_layout)

        LevelTheme.applyLevelGroupColor(requireActivity(), viewGroup)

        val seventh = requireView().findViewById<View>(ViewIds.top_timeout_rounds_dot_1)
        seventh.setBackgroundResource(R.drawable.round_white_stroke_full)

        val eighth = requireView().findViewById<View>(ViewIds.top_timeout_rounds_dot_2)
        eighth.setBackgroundResource(R.drawable.round_white_stroke_full)

        val ninth = requireView().findViewById<View>(ViewIds.top_timeout_rounds_dot_3)
        ninth.setBackgroundResource(R.drawable.round_white_stroke_full)

        val seventhLbl = requireView().findViewById<LinearLayout>(ViewIds.top_timeout_rounds_layout)
        // Screen readers hear the whole group as "step 4 out of 9" instead of the individual dots.
        seventhLbl.contentDescription =  getString(R.string.step)+" 4 " + getString(R.string.out_of) + " 9"
    }
}
