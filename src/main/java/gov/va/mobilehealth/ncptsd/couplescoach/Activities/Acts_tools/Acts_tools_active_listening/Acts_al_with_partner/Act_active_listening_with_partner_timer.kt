/*
 * Runs a five minute countdown for one speaking turn and keeps the screen on while it runs. The
 * user can pause, resume, open tips or end the turn early. startCountDown builds a CountDownTimer
 * from remainingMillis. The running flag is shared by the play/pause button, onPause and the timer
 * callbacks; while it is false the callbacks change neither the display nor remainingMillis.
 * Resuming cancels the old timer and starts a new one from the stored remainingMillis. Ending the
 * turn opens the end-of-timer screen with the same phase; if that screen returns RESULT_OK, this
 * screen forwards it and finishes.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_active_listening.Acts_al_with_partner

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import java.util.concurrent.TimeUnit

class Act_active_listening_with_partner_timer: BaseBadgeActivity() {

     /**
      * True while the countdown should update the display. It becomes false on a pause, in
      * onPause, and after onFinish has reset the time.
      */
     var running = false

    /**
     * Holds the current timer. startCountDown cancels the previous timer before replacing it, and
     * onFinish sets this to null after a full run.
     */
    var countDownTimer: CountDownTimer? = null


    /**
     * Updated by the time view's accessibility delegate when a screen reader focuses or leaves
     * that view; onTick announces the time only while this is true.
     */
    var accessibilityFocused = false



    private val requestCode = 4416

    private var phase = 1


    /**
     * Five minutes, which is 300000 ms. remainingMillis starts at this value and is set back to it
     * when a running countdown finishes.
     */
    val totalDurationMillis = TimeUnit.MINUTES.toMillis(5)
    var remainingMillis = totalDurationMillis


    private fun openEndTimer(view: View) {

        val intent = Intent(this.applicationContext, Act_active_listening_end_timer::class.java)
        intent.putExtra("phase", phase)
        startActivityForResult(intent, requestCode)
    }

    private fun onPlayPauseClick(view: View) {
        // Pausing only flips running and swaps the icon. The old timer keeps ticking, but its
        // callbacks skip all work, so remainingMillis keeps the last value it handled. For
        // example, after a pause at 183000 ms, pressing play calls startCountDown and counts down
        // from 183000 ms again.
        running = !running
        if(!running){
            findViewById<ImageView>(ViewIds.partnerTimerPlayPause).setImageResource(R.drawable.icon_play)
            findViewById<ImageView>(ViewIds.partnerTimerPlayPause).contentDescription = getString(R.string.play_timer)
        }else{
            findViewById<ImageView>(ViewIds.partnerTimerPlayPause).setImageResource(R.drawable.icon_pause)
            findViewById<ImageView>(ViewIds.partnerTimerPlayPause).contentDescription = getString(R.string.pause_timer)
            startCountDown()
        }
    }

    private fun openTips(view: View) {
        // Tips are started without asking for a result, so they never close this screen. Leaving
        // for them runs onPause, which pauses the countdown.
        startActivity(Intent(this.applicationContext, Act_active_listening_with_partner_tips::class.java))
    }


    fun startCountDown() {

        // Cancelling first leaves at most one live timer, so two timers never write
        // remainingMillis at the same time.
        countDownTimer?.cancel()
        running = true

        // Ticks every 1000 ms, starting from whatever remainingMillis holds when this is called.
        countDownTimer = object : CountDownTimer(remainingMillis, 1000) {

            override fun onTick(millisUntilFinished: Long) {

                if(running){
                    // Saving each tick's value is what lets a later resume continue from this
                    // point rather than from the start.
                    remainingMillis = millisUntilFinished

                    findViewById<AppCompatTextView>(ViewIds.partnerTimerTime).text =
                        CoachUtils2.formatMinutesSeconds(remainingMillis)

                    val remainingText =
                        CoachUtils2.formatRemainingTime(
                            this@Act_active_listening_with_partner_timer,
                            remainingMillis
                        )

                    findViewById<AppCompatTextView>(ViewIds.partnerTimerTime).contentDescription =
                        remainingText

                    // Spoken only while a screen reader focuses the time view, and only on the
                    // ticks that CoachUtils2.isTenSecondTick accepts, so the full announcement
                    // does not repeat every second.
                    if(accessibilityFocused && CoachUtils2.isTenSecondTick(remainingMillis)){
                        findViewById<AppCompatTextView>(ViewIds.partnerTimerTime).announceForAccessibility(remainingText)
                    }
                }
            }

            override fun onFinish() {
                // When time runs out during a run, the display and remainingMillis go back to the
                // full five minutes and the play icon returns, so the next press starts a fresh
                // turn.
                if(running){
                    remainingMillis = totalDurationMillis

                findViewById<AppCompatTextView>(ViewIds.partnerTimerTime).text =
                    CoachUtils2.formatMinutesSeconds(remainingMillis)

                findViewById<AppCompatTextView>(ViewIds.partnerTimerTime).contentDescription =
                    CoachUtils2.formatRemainingTime(
                        this@Act_active_listening_with_partner_timer,
                        remainingMillis
                    )

                    findViewById<ImageView>(ViewIds.partnerTimerPlayPause).setImageResource(R.drawable.icon_play)
                    findViewById<ImageView>(ViewIds.partnerTimerPlayPause).contentDescription = getString(R.string.play_timer)

                findViewById<AppCompatTextView>(ViewIds.partnerTimerTime).text =
                    CoachUtils2.formatMinutesSeconds(remainingMillis)
                val remainingText =
                    CoachUtils2.formatRemainingTime(
                        this@Act_active_listening_with_partner_timer,
                        remainingMillis
                    )

                    findViewById<AppCompatTextView>(ViewIds.partnerTimerTime).contentDescription =
                        remainingText
                    // With both the reference and running cleared, the next play press sets
                    // running to true and calls startCountDown with the full duration.
                    countDownTimer = null
                    running = false
                }
            }
        }

        countDownTimer?.start()
    }


     override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The end screen returns RESULT_OK when its own child screen does; this screen then passes
        // the result up and closes.
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            setResult(RESULT_OK)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keep screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Started without extras, the screen closes before any timer is created.
        if (intent.extras == null) {
            finish()
            return
        }

        phase = intent.getIntExtra("phase", 1)


        setContentView(R.layout.act_active_listening_with_partner_timer)

        // Level colors
        val toolbar = findViewById<Toolbar>(ViewIds.partnerTimerToolbar)
        LevelTheme.applyLevelToolbarColor (applicationContext, toolbar)

        val rootView = findViewById<LinearLayout>(ViewIds.partnerTimerLayout)
        LevelTheme.applyUserLevelBackground(applicationContext, rootView)

        // Deal with translucent status bar margins
        val params = findViewById<Toolbar>(ViewIds.partnerTimerToolbar).layoutParams as LinearLayout.LayoutParams
        params.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        // Level colors
        val lineView = findViewById<LinearLayout>(ViewIds.partnerTimerLayoutTimer)
         // Colours the group that holds the timer with the darker level colour.
         LevelTheme.applyLevelGroupDarkColor (applicationContext, lineView)


         // Accessibility Focus Listener
        findViewById<AppCompatTextView>(ViewIds.partnerTimerTime).accessibilityDelegate = object: View.AccessibilityDelegate(){
            override fun onInitializeAccessibilityNodeInfo(host: View, info:
            AccessibilityNodeInfo
            ) {
                 super.onInitializeAccessibilityNodeInfo(host, info)
                // Report the view's own enabled state
                info.isEnabled = host.isEnabled
            }


            override fun sendAccessibilityEvent(host: View, eventType: Int) {
                when (eventType) {
                    // These two event types switch the flag on and off. All other event types pass
                    // through without changing it.
                    AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED -> {
                        accessibilityFocused = true
                    }

                    AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED -> {
                        accessibilityFocused = false
                        }
                }
                // Calling super afterwards means every event is still sent, whichever branch
                // matched.
                super.sendAccessibilityEvent(host, eventType)
            }
        }

        // End timer button click
        val stopButton = findViewById<TextViewClickable>(ViewIds.partnerTimerEnd)
        stopButton.setOnClickListener { view -> openEndTimer(view) }

        // Pause button
        val pauseButton = findViewById<ImageView>(ViewIds.partnerTimerPlayPause)

        pauseButton.setOnClickListener { view -> onPlayPauseClick(view) }

        // Tips button click
        val tipsButton = findViewById<AppCompatButton>(ViewIds.partnerTimerTips)
        tipsButton.setOnClickListener { view -> openTips(view) }


        // The countdown starts as soon as the screen opens, and the pause icon is set to match
        // running being true.
        running = true
        findViewById<ImageView>(ViewIds.partnerTimerPlayPause).setImageResource(R.drawable.icon_pause)
        findViewById<ImageView>(ViewIds.partnerTimerPlayPause).contentDescription = getString(R.string.pause_timer)
        startCountDown()

        setSupportActionBar(findViewById(ViewIds.partnerTimerToolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Leaving this screen, including for tips or the end screen, pauses the countdown just as
        // the button does. On return, the user must press play to resume.
        running = false
        findViewById<ImageView>(ViewIds.partnerTimerPlayPause).setImageResource(R.drawable.icon_play)
        findViewById<ImageView>(ViewIds.partnerTimerPlayPause).contentDescription = getString(R.string.play_timer)
    }

    override fun onDestroy() {
        // Cancelled before super so that no further tick or finish callback arrives after the
        // activity is destroyed.
        countDownTimer?.cancel()
        super.onDestroy()
    }

}
