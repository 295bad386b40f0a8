/*
 * Runs step 3 of the problem-solving flow, where the user types possible solutions while a
 * five-minute countdown runs. Arguments packed by newInstance are read back in onCreate, and the
 * text watcher turns the activity's Next control on or off as the edit box fills or empties. While
 * the fragment is resumed, a local broadcast receiver waits for the app's broadcast action and
 * opens the step 4 fragment, passing the edit box text as the possible solutions and the other
 * values unchanged. The play/pause button, the lifecycle callbacks and the CountDownTimer
 * callbacks share the timer state in running, remainingMillis and countDownTimer.
 */
package app.coach.problemsolving.steps

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_problem_solving.Act_problem_solving_flow
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import java.util.concurrent.TimeUnit

class Step3Fragment : BaseFragment(), TextWatcher {

    /**
     * Set in onCreate by casting the host activity, so hosting this fragment in any other activity
     * throws ClassCastException.
     */
    lateinit var act : Act_problem_solving_flow
    private var possibleSolutions : String? = null
    var solution : String? = null
        private set
    lateinit var problem : String
    var untilDate : Long = -1
        private set
    var checkinDate : Long = -1
        private set

    /**
     * A new receiver is built in each onResume and unregistered in onPause, so it is registered
     * only while the fragment is resumed.
     */
    lateinit var bRec: BroadcastReceiver

    /**
     * These getters look the view up on every access through requireView(), so they throw if read
     * before onCreateView or after the view is destroyed.
     */
    private val play_pause: ImageView get() = requireView().findViewById(R.id.play_pause)
    private val edit_solution: EditText get() = requireView().findViewById(R.id.edit_solution)
    private val problem_solving_step3_layout_time: ViewGroup get() = requireView().findViewById(R.id.problem_solving_step3_layout_time)
    private val txt_timer: TextView get() = requireView().findViewById(R.id.txt_timer)

    companion object {
        // Uses the same Bundle keys that onCreate reads, so each value comes back under the name
        // it was stored with.
        fun newInstance(
            problem : String?,
            possibleSolutions : String?,
            solution: String?,
            untilDate : Long,
            checkinDate : Long
        ): Step3Fragment {
            val f = Step3Fragment()
            val b = Bundle()
            b.putString("problem", problem)
            b.putString("possible_solutions", possibleSolutions)
            b.putString("solution", solution)
            b.putLong("until_date", untilDate)
            b.putLong("checkin_date", checkinDate)
            f.arguments = b
            return f
        }
    }

    var countDownTimer : CountDownTimer? = null
    var running : Boolean = false
    var accessibilityFocused : Boolean = false
    /**
     * Five minutes is 300000 ms. remainingMillis starts here and is reset to this value when a
     * countdown finishes while running.
     */
    val defaultDuration : Long = TimeUnit.MINUTES.toMillis(5)
    var remainingMillis : Long = defaultDuration

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        act = activity as Act_problem_solving_flow
        arguments?.let {
            // problem is required: the !! throws if the argument is null.
            problem = it.getString("problem")!!
            possibleSolutions = it.getString("possible_solutions")
            solution = it.getString("solution")
            untilDate = it.getLong("until_date")
            checkinDate = it.getLong("checkin_date")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.frag_problem_solving_step3, container, false)
    }

    override fun onDestroy() {
        // Cancelling stops later ticks from reaching the view getters once the fragment is gone.
        countDownTimer?.cancel()
        super.onDestroy()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    /**
     * Next is enabled only while the box holds text. For example, deleting the last character
     * disables it again.
     */
    override fun afterTextChanged(s: Editable?) {
        if (s!!.isEmpty())
            act.setNextEnabled(false)
        else {
            act.setNextEnabled(true)
        }
    }

    override fun onPause() {
        super.onPause()
        // Clearing running makes pending ticks skip their updates, so remainingMillis keeps its
        // last value. The timer object is not cancelled here, and the icon shows play so a later
        // press restarts the countdown.
        running = false
        play_pause.setImageResource(R.drawable.icon_play)
        play_pause.contentDescription = getString(R.string.play_timer)
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(bRec)
    }

    override fun onResume() {
        super.onResume()
        act.setTitleResource(R.string.next)

        val theFilter = IntentFilter(AppConstants.broadcastAction())

        //Map the intent filter to the receiver
        bRec = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == AppConstants.broadcastAction()) {
                    val nextFragment = ProblemSolvingStep4Fragment.newInstance(
                        problem,
                        edit_solution.text.toString(),
                        solution,
                        untilDate,
                        checkinDate
                    )
                    act.openFragment(nextFragment, getString(R.string.step_4))
                }
            }
        }
        act.setTitleResource(R.string.next)
        //Map the intent filter to the receiver
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(bRec, theFilter)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        edit_solution.addTextChangedListener(this)
        LevelTheme.applyLevelGroupColor(requireActivity(), problem_solving_step3_layout_time)
        txt_timer.setAccessibilityDelegate(object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(
                host: View,
                info: AccessibilityNodeInfo
            ) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.isEnabled = host.isEnabled
            }

            // Records whether a screen reader has focus on the timer text, and onTick checks this
            // before announcing.
            override fun sendAccessibilityEvent(host: View, eventType: Int) {
                when (eventType) {
                    AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED -> {
                        accessibilityFocused = true
                    }
                    AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED -> {
                        accessibilityFocused = false
                    }
                }
                super.sendAccessibilityEvent(host, eventType)
            }
        })
        play_pause.setOnClickListener(::onPlayPauseClick)
        // Next starts disabled. Because the text watcher was attached above, the setText below
        // fires afterTextChanged and enables Next again when the prefilled text is non-empty.
        act.setNextEnabled(false)
        if (possibleSolutions != null) {
            edit_solution.setText(possibleSolutions)
        }
        // The countdown starts on its own as soon as the view is created, with the pause icon
        // showing.
        running = true
        play_pause.setImageResource(R.drawable.icon_pause)
        play_pause.contentDescription = getString(R.string.pause_timer)
        startTimer()
    }

    /**
     * Pausing only flips the flag and the icon, and the running CountDownTimer's callbacks then
     * ignore their ticks. Playing calls startTimer, which resumes from remainingMillis. For
     * example, pausing at 3:20 and pressing play starts a new 200000 ms countdown.
     */
    private fun onPlayPauseClick(v : View) {
        running = !running
        if (!running) {
            play_pause.setImageResource(R.drawable.icon_play)
            play_pause.contentDescription = getString(R.string.play_timer)
        } else {
            play_pause.setImageResource(R.drawable.icon_pause)
            play_pause.contentDescription = getString(R.string.pause_timer)
            startTimer()
        }
    }

    fun startTimer() {
        // Cancels any earlier timer so that only one countdown drives the display.
        if (countDownTimer != null)
            countDownTimer!!.cancel()
        running = true
        // Counts down from the current remainingMillis, ticking every 1000 ms.
        countDownTimer = object : CountDownTimer(remainingMillis, 1000) {
            override fun onFinish() {
                // When the countdown finishes while running, the timer resets to 5:00, shows the
                // play icon and drops its timer reference, so the next press starts a full
                // countdown. If it finishes while paused, remainingMillis keeps the value it had
                // when paused.
                if (running) {
                    remainingMillis = defaultDuration
                    txt_timer.text = CoachUtils2.formatMinutesSeconds(remainingMillis)
                    txt_timer.contentDescription = CoachUtils2.formatRemainingTime(requireActivity(), remainingMillis)
                    play_pause.setImageResource(R.drawable.icon_play)
                    play_pause.contentDescription = getString(R.string.play_timer)
                    txt_timer.text = CoachUtils2.formatMinutesSeconds(remainingMillis)
                    txt_timer.contentDescription = CoachUtils2.formatRemainingTime(requireActivity(), remainingMillis)
                    countDownTimer = null
                    running = false
                }
            }

            override fun onTick(millisUntilFinished: Long) {
                if (running) {
                    remainingMillis = millisUntilFinished
                    txt_timer.text = CoachUtils2.formatMinutesSeconds(remainingMillis)
                    val remainingTimeText = CoachUtils2.formatRemainingTime(requireActivity(), remainingMillis)
                    txt_timer.contentDescription = remainingTimeText
                    // Speaks the remaining time only while the timer text has accessibility focus,
                    // and only on ticks that CoachUtils2.isTenSecondTick accepts, so a screen
                    // reader is not prompted every second.
                    if (accessibilityFocused && CoachUtils2.isTenSecondTick(remainingMillis)) {
                        txt_timer.announceForAccessibility(remainingTimeText)
                    }
                }
            }

        }.start()
    }
}
