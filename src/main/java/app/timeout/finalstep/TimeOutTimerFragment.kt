/*
 * Runs the time-out countdown, starting from the minute count passed in through newInstance
 * arguments. onViewCreated turns the minutes into remainingMillis and starts a CountDownTimer at
 * once. Each tick saves the time left, so pausing with the play button, or stopping and restarting
 * with onStop/onStart, picks up where it left off. When the timer finishes, or the host's local
 * broadcast arrives, the host is asked to show TimeOutStepSixFragment. The running flag is shared
 * by the button, lifecycle methods, receiver and timer callbacks, and the timer callbacks do
 * nothing once it is false.
 */
package app.timeout.finalstep

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.res.ViewIds

import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.LinearLayoutClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_time_out.Act_time_out_do
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ToolDataStore
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds

import java.util.concurrent.TimeUnit

class TimeOutTimerFragment : BaseFragment() {

    lateinit var act: Act_time_out_do
    lateinit var bRec : BroadcastReceiver
    /**
     * Length taken from the "time" argument; stays 0 when the fragment has no arguments.
     */
    var timeoutMinutes = 0
    /**
     * Time left in milliseconds; frozen while paused and reset to the full length on finish.
     */
    var remainingMillis = 0L
    /**
     * Null whenever no countdown is scheduled; onStart relies on this to tell whether a new timer
     * is needed.
     */
    var timer: CountDownTimer? = null
    var running = false
    /**
     * Tracks whether the timer text currently holds accessibility focus, updated by the delegate
     * set in onViewCreated.
     */
    var accessibilityFocused = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        act = activity as Act_time_out_do
        arguments?.let {
            timeoutMinutes = it.getInt("time")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_time_out_do_5, container, false)
    }

    companion object {
        fun newInstance(minutes: Int): TimeOutTimerFragment {
            val fragment = TimeOutTimerFragment()
            val bundle = Bundle()
            bundle.putInt("time", minutes)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onDestroy() {
        timer?.cancel()
        timer = null
        super.onDestroy()
    }

    /**
     * Cancels the timer but leaves running unchanged, so onStart can resume from remainingMillis.
     */
    override fun onStop() {
        timer?.cancel()
        timer = null
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
        // Restarts only a countdown that was running when the fragment stopped; a paused or
        // finished one stays put.
        if (running && timer == null) {
            startCountdown()
        }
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
                    act.showFragment(TimeOutStepSixFragment(), getString(R.string.time_out_now))
                    // Flips the flag; if the countdown was running, it becomes false, so any tick
                    // already queued returns early.
                    running = !running
                    timer?.cancel()
                    requireView().findViewById<ImageView>(ViewIds.time_out_do_5_btn_play).setImageResource(R.drawable.icon_play)
                    requireView().findViewById<ImageView>(ViewIds.time_out_do_5_btn_play).contentDescription = getString(R.string.play_timer)
                }
            }
        }
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(bRec, filter)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<LinearLayoutClickable>(ViewIds.time_out_do_5_tool_1).setOnClickListener {
            ToolDataStore.launchTool(requireActivity(), ToolIds.ninthAudioTool())
        }
        requireView().findViewById<LinearLayoutClickable>(ViewIds.time_out_do_5_tool_2).setOnClickListener {
            ToolDataStore.launchTool(requireActivity(), ToolIds.tenthAudioTool())
        }
        requireView().findViewById<LinearLayoutClickable>(ViewIds.time_out_do_5_tool_3).setOnClickListener {
            ToolDataStore.launchTool(requireActivity(), ToolIds.seatedPractice())
        }
        // Mirrors the view's enabled state into its accessibility node and records focus gained or
        // cleared before the event is passed on.
        requireView().findViewById<AppCompatTextView>(ViewIds.time_out_do_5_txt_timer).accessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.isEnabled = host.isEnabled
            }

            override fun sendAccessibilityEvent(host: View, eventType: Int) {
                when (eventType) {
                    AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED -> accessibilityFocused = true
                    AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED -> accessibilityFocused = false
                }
                super.sendAccessibilityEvent(host, eventType)
            }

        }

        // Pausing does not cancel the timer; later ticks and onFinish return early because running
        // is false, which leaves remainingMillis at its last value. Playing again goes through
        // startCountdown, which cancels the old timer and starts a fresh one from that value.
        requireView().findViewById<ImageView>(ViewIds.time_out_do_5_btn_play).setOnClickListener {
            running = !running
            if (!running) {
                requireView().findViewById<ImageView>(ViewIds.time_out_do_5_btn_play).setImageResource(R.drawable.icon_play)
                requireView().findViewById<ImageView>(ViewIds.time_out_do_5_btn_play).contentDescription = getString(R.string.play_timer)
            } else {
                requireView().findViewById<ImageView>(ViewIds.time_out_do_5_btn_play).setImageResource(R.drawable.icon_pause)
                requireView().findViewById<ImageView>(ViewIds.time_out_do_5_btn_play).contentDescription = getString(R.string.pause_timer)
                startCountdown()
            }
        }
        // Example: 5 minutes gives 300000 ms as the starting point.
        remainingMillis = TimeUnit.MINUTES.toMillis(timeoutMinutes.toLong())
        act.setNameAction(true, getString(R.string.next))
        // The countdown starts on its own as soon as the view exists, so the button first shows
        // the pause icon.
        running = true
        requireView().findViewById<ImageView>(ViewIds.time_out_do_5_btn_play).setImageResource(R.drawable.icon_pause)
        requireView().findViewById<ImageView>(ViewIds.time_out_do_5_btn_play).contentDescription = getString(R.string.pause_timer)
        startCountdown()
        updateStepIndicator()
    }

    /**
     * Cancelling first keeps at most one timer from this fragment ticking. Ticks arrive once per
     * second from remainingMillis down to zero.
     */
    fun startCountdown() {
        timer?.cancel()
        running = true
        timer = object : CountDownTimer(remainingMillis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // A tick from a paused countdown is dropped, so the stored time does not move on.
                if (!running) return
                remainingMillis = millisUntilFinished
                // Returns when the view is already gone, such as after the fragment's view has
                // been destroyed.
                val timeView = view?.findViewById<AppCompatTextView>(ViewIds.time_out_do_5_txt_timer) ?: return
                val display = CoachUtils2.formatDuration(remainingMillis)
                timeView.text = display
            }

            override fun onFinish() {
                if (!running) return
                val timeView = view?.findViewById<AppCompatTextView>(ViewIds.time_out_do_5_txt_timer) ?: return
                // Resets to the full length, so the screen shows the starting duration again
                // rather than zero.
                remainingMillis = TimeUnit.MINUTES.toMillis(timeoutMinutes.toLong())
                timeView.text = CoachUtils2.formatDuration(remainingMillis)
                requireView().findViewById<ImageView>(ViewIds.time_out_do_5_btn_play).setImageResource(R.drawable.icon_play)
                requireView().findViewById<ImageView>(ViewIds.time_out_do_5_btn_play).contentDescription = getString(R.string.play_timer)
                // The final label uses minutes-and-seconds formatting, and the content description
                // gives screen readers a spoken form of the remaining time.
                timeView.text = CoachUtils2.formatMinutesSeconds(remainingMillis)
                timeView.contentDescription = CoachUtils2.formatRemainingTime(requireActivity(), remainingMillis)
                act.showFragment(TimeOutStepSixFragment(), getString(R.string.time_out_now))
                // Clearing both fields stops onStart from restarting a countdown that has already
                // finished.
                timer = null
                running = false
            }
        }
        timer?.start()
    }
    /**
     * Shows the chosen location, tints the progress group, fills the first four dots and labels
     * the group as step 5 out of 9.
     */
    fun updateStepIndicator() {
        requireView().findViewById<AppCompatTextView>(ViewIds.time_out_do_5_txt_location).text =
            getString(R.string.go_to_your_location) + " " + act.location

        val viewGroup = requireView().findViewById<LinearLayout>(ViewIds.top_timeout_rounds_layout)

        LevelTheme.applyLevelGroupColor(requireActivity(), viewGroup)

        val seventh = requireView().findViewById<View>(ViewIds.top_timeout_rounds_dot_1)
        seventh.setBackgroundResource(R.drawable.round_white_stroke_full)

        val eighth = requireView().findViewById<View>(ViewIds.top_timeout_rounds_dot_2)
        eighth.setBackgroundResource(R.drawable.round_white_stroke_full)

        val ninth = requireView().findViewById<View>(ViewIds.top_timeout_rounds_dot_3)
        ninth.setBackgroundResource(R.drawable.round_white_stroke_full)

        val tenth = requireView().findViewById<View>(ViewIds.top_timeout_rounds_dot_4)
        tenth.setBackgroundResource(R.drawable.round_white_stroke_full)

        val seventhLbl = requireView().findViewById<LinearLayout>(ViewIds.top_timeout_rounds_layout)
        seventhLbl.contentDescription =  getString(R.string.step)+" 5 " + getString(R.string.out_of) + " 9"
    }
}
