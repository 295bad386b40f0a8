/*
 * Runs a timed seated-practice session: a countdown of the minutes given in the launching intent,
 * shown over a looping video drawn on a TextureView, with a play/pause button and a stop button.
 * Each available SurfaceTexture goes to attachSurface, which rebuilds the MediaPlayer in
 * preparePlayer; the prepared callback scales the video, seeks to the saved position and then
 * either starts it or, on the first prepare without touch exploration, presses play itself.
 * onClick drives the player and the countdown through shared flags (prepared, playRequested,
 * timerRunning, finished), while the startTimer callbacks update the time text and speak it for
 * accessibility. onPause releases the player and remembers its position, and onResume hands the
 * surviving texture back so playback resumes; the released flag keeps late prepared callbacks away
 * from the views.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_seated_practice

import android.content.res.ColorStateList
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.google.android.material.floatingactionbutton.FloatingActionButton

import app.res.ViewIds

import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeTracker
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds

import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Serves as the click listener for both floating buttons and as the surface listener for the video
 * view, so onClick and the four surface callbacks below are all reached through this one instance,
 * wired in onCreate.
 */
class Act_s_p_timer : BaseBadgeActivity(), View.OnClickListener, TextureView.SurfaceTextureListener {

    /**
     * Rebuilt by every preparePlayer call and set to null by onPause and onDestroy; while it is
     * null, a play press in the unfinished state changes neither the video nor the countdown.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Set only inside the prepared listener, and cleared by stop and by onPause. While it is
     * false, a play press rebuilds the player instead of calling start().
     */
    private var prepared = false
    /**
     * Read in the prepared listener: true starts playback as soon as it is ready, false leaves the
     * first-prepare auto-click to decide.
     */
    private var playRequested = false
    /**
     * True while the countdown should advance and show; onTick and onFinish return early while it
     * is false, which is how a pause takes effect without cancelling the CountDownTimer.
     */
    var timerRunning = false

    /**
     * Replaced on every startTimer call after the previous instance is cancelled; resetTimer, the
     * stop button and onDestroy also cancel it.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Switched by the accessibility delegate on the time text: true while that text holds
     * accessibility focus, so onTick speaks the time only when a screen-reader user is on it.
     */
    var announceTime = false
    /**
     * Milliseconds left in the current countdown; onTick copies each tick into it so a later
     * startTimer continues from there. Example: minutes = 5 gives 300000, and a pause at 183400
     * restarts the countdown from 183400.
     */
    var remainingMillis: Long = 0
    private var totalMillis: Long = 0
    /**
     * Set by any play press; the stop button resets the countdown when either this or timerRunning
     * is true, so a paused countdown can still be reset.
     */
    private var userStarted = false
    /**
     * Captured from currentPosition in onPause and passed to seekTo on every later prepare, so
     * the video resumes where it was left.
     */
    private var savedPosition = 0
    /**
     * Session length from the launching intent, 5 when the extra is absent; every reset rebuilds
     * remainingMillis from it.
     */
    var minutes = 0
    /**
     * Intent extra passed to CoachHelpers.playAudioFile when the countdown ends.
     */
    var tone: String? = null

    /**
     * Wraps the current SurfaceTexture; preparePlayer gives it to each new MediaPlayer as its
     * video output.
     */
    private var surface: Surface? = null
    /**
     * Set in onPause and onDestroy so a prepared callback that arrives after the player is dropped
     * returns before touching views. onResume clears it.
     */
    private var released = false

    /**
     * Set by onFinish so the next play press restarts only the countdown; onClick clears it after
     * every play or stop press.
     */
    var finished = false

    /**
     * A new Surface is made before preparePlayer runs, because preparePlayer passes the surface
     * field to setSurface.
     */
    fun attachSurface(surfaceTexture: SurfaceTexture) {
        surface = Surface(surfaceTexture)
        preparePlayer()
    }

    /**
     * Scales the TextureView content with a matrix so the video fits the view; the branch taken
     * depends on whether the video is larger than the view in both dimensions, smaller in both, or
     * mixed.
     */
    private fun applyVideoScale(videoW: Int, videoH: Int, viewW: Int, viewH: Int) {
        val scaleXLocal: Float
        val scaleYLocal: Float

        // Larger in both dimensions: each axis scales by its own video-to-view ratio, so a
        // 1920x1080 video in a 960x540 view gives 2 on both axes.
        if (videoW > viewW && videoH > viewH) {
            scaleXLocal = videoW.toFloat() / viewW
            scaleYLocal = videoH.toFloat() / viewH
        } else if (videoW < viewW && videoH < viewH) {
            scaleXLocal = viewH.toFloat() / videoH.toFloat()
            scaleYLocal = viewW.toFloat() / videoW.toFloat()
        } else {
            if (viewW > videoW) {
                scaleXLocal = 1f
                scaleYLocal = (viewW.toFloat() / videoW
                        / (viewH.toFloat() / videoH))
            } else {
                scaleXLocal = if (viewH > videoH) {
                    ((viewH.toFloat() / videoH).toInt()
                            / (viewW.toFloat() / videoW))
                } else {
                    1f
                }
                scaleYLocal = 1f
            }
        }

        // Shifting right by one halves each size, so the pivot is the view centre; for a 1080x1920
        // view it is (540, 960), and scaling keeps that point fixed.
        val pivotX = viewW shr 1
        val pivotY = viewH shr 1

        val matrix = Matrix()
        matrix.setScale(scaleXLocal, scaleYLocal, pivotX.toFloat(), pivotY.toFloat())
        findViewById<TextureView>(ViewIds.s_p_timer_video_sview).setTransform(matrix)

        // Fixes the view at the measured width and height that were passed in, so the transform
        // applies to a view of that size.
        findViewById<TextureView>(ViewIds.s_p_timer_video_sview)
            .setLayoutParams(RelativeLayout.LayoutParams(viewW, viewH))
    }



    /**
     * Cleared after the first onSurfaceTextureAvailable call; that method attaches the surface in
     * either case.
     */
    private var firstSurface = true
    /**
     * Lets the prepared listener auto-press play only once per activity instance; later prepares
     * after resume, stop or completion wait for playRequested.
     */
    private var firstPrepare = true

    /**
     * Listeners are registered before prepareAsync() so they are in place when it runs.
     */
    fun preparePlayer() {
        // Drops any earlier player before creating the next one, so mediaPlayer always refers to
        // the newest player.
        mediaPlayer?.release()
        mediaPlayer = MediaPlayer()

        // The video is obtained through CoachHelpers.copyCloudsVideo on every prepare, and its
        // result becomes the data source.
        val data = CoachHelpers.copyCloudsVideo(applicationContext)
        val source = data

        try {
            mediaPlayer!!.setDataSource(source)
            // Plays the video's audio at 40 percent volume on both channels.
            mediaPlayer!!.setVolume(0.4f, 0.4f)

            // When prepared: scale then start/seek
            mediaPlayer!!.setOnPreparedListener { player ->
                if (player == null || released) return@setOnPreparedListener
                // Scale the video to the view
                val videoW = player.videoWidth
                val videoH = player.videoHeight
                // Uses the TextureView's current width and height, so the scale matches the view
                // as laid out when preparation finishes.
                applyVideoScale(
                    videoW, videoH,
                    findViewById<TextureView>(ViewIds.s_p_timer_video_sview).width,
                    findViewById<TextureView>(ViewIds.s_p_timer_video_sview).height
                )

                // Seek to resume position (if any)
                player.seekTo(savedPosition)

                // If user explicitly pressed play during prepare, start immediately
                if (playRequested) {
                    // A play press made during preparation set playRequested, so playback begins
                    // without another press.
                    player.start()
                } else {
                    // Without touch exploration, start automatically on the first prepare
                    val isTouchExplorationEnabled = CoachUtils2.isTouchExplorationActive(applicationContext)
                    // The auto-press is skipped under touch exploration so a screen-reader user
                    // starts the session themselves.
                    if (!isTouchExplorationEnabled && firstPrepare) {
                        // Posted 200 ms later rather than run at once, so it lands after prepared
                        // is set true below; onClick then calls player.start() instead of
                        // rebuilding the player, and it starts the countdown too.
                        Handler().postDelayed({
                            findViewById<FloatingActionButton>(ViewIds.s_p_timer_play_fab).callOnClick()
                        }, 200)
                    }

                }
                // Cleared after the branch above, so only the first prepared callback can trigger
                // the auto-press.
                firstPrepare = false
                // Set last, after scaling and seeking, so a play press only calls start() on a
                // player that has finished this setup.
                prepared = true
            }

            // On completion: stop, release and prepare again to loop the video
            mediaPlayer!!.setOnCompletionListener { player ->
                player.stop()
                // Releases the finished player, after which preparePlayer builds and prepares a
                // fresh one.
                player.release()

                preparePlayer()
            }


            // On error: show toast instead of crashing
            mediaPlayer!!.setOnErrorListener(object : MediaPlayer.OnErrorListener {
                // Returning true marks the error as handled; under the MediaPlayer contract the
                // completion listener is then not called for this error.
                override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
                    Toast.makeText(
                        this@Act_s_p_timer,
                        getString(R.string.this_file_cant_be_played),
                        Toast.LENGTH_LONG
                    ).show()
                    return true
                }
            })

            mediaPlayer!!.setLooping(true)
            // Sends the video frames to the surface wrapped in attachSurface.
            mediaPlayer!!.setSurface(surface)
            // Prepares in the background; the prepared listener above runs when it finishes.
            mediaPlayer!!.prepareAsync()

        } catch (e: IOException) {
            // When the data source cannot be set, prepareAsync is never reached, so the new player
            // is not prepared and its prepared listener does not run.
            e.printStackTrace()
        }
    }


    /**
     * Starts a countdown from remainingMillis that ticks once per second, and switches the play
     * button to its pause state.
     */
    fun startTimer() {
        // Cancels any earlier countdown, including one left running by a pause, so two timers
        // never both write remainingMillis and the text.
        countDownTimer?.cancel()
        timerRunning = true

        // The second argument is the tick interval, so onTick fires about once per second with the
        // time left.
        countDownTimer = object : CountDownTimer(remainingMillis, 1000) {
            override fun onFinish() {
                // A countdown paused by clearing timerRunning still reaches onFinish, but this
                // check keeps it from ending the session.
                if (timerRunning) {
                    // The tone plays unless the intent extra holds the text "null".
                    if(tone !="null"){
                        CoachHelpers.playAudioFile(this@Act_s_p_timer,tone!!)
                    }
                    // Refills the countdown to the full length so the next play press runs a whole
                    // session again; minutes = 10 gives 600000 ms.
                    remainingMillis = TimeUnit.MINUTES.toMillis(minutes.toLong())
                    findViewById<FloatingActionButton>(ViewIds.s_p_timer_play_fab)
                        .setImageResource(R.drawable.icon_play)
                    findViewById<FloatingActionButton>(ViewIds.s_p_timer_play_fab)
                        .setContentDescription(getString(R.string.play_timer))

                    findViewById<AppCompatTextView>(ViewIds.s_p_timer_text)
                        .setText(CoachUtils2.formatMinutesSeconds(remainingMillis))
                    val formattedTime = CoachUtils2.formatRemainingTime(applicationContext, remainingMillis)
                    findViewById<AppCompatTextView>(ViewIds.s_p_timer_text).setContentDescription(formattedTime)

                    // Marks the session as ended so the next play press takes the finished branch
                    // of onClick.
                    finished = true

                    timerRunning = false
                }
            }

            override fun onTick(millisUntilFinished: Long) {
                // Same guard as onFinish: ticks from a paused timer change neither remainingMillis
                // nor the text.
                if (timerRunning) {
                    remainingMillis = millisUntilFinished
                    findViewById<AppCompatTextView>(ViewIds.s_p_timer_text)
                        .setText(CoachUtils2.formatMinutesSeconds(millisUntilFinished))
                    val formattedTime = CoachUtils2.formatRemainingTime(applicationContext, millisUntilFinished)

                    // Speaks only while the time text holds accessibility focus, and then only on
                    // ticks that CoachUtils2.isTenSecondTick accepts, so the reader is not
                    // interrupted every second.
                    if (announceTime) {
                        if (CoachUtils2.isTenSecondTick(millisUntilFinished)) {
                            findViewById<AppCompatTextView>(ViewIds.s_p_timer_text).setContentDescription(formattedTime)
                            findViewById<AppCompatTextView>(ViewIds.s_p_timer_text).announceForAccessibility(formattedTime)
                        }
                    }
                }
            }
        }.start()

        // The button turns into pause and announces it, so screen-reader users hear the new
        // action.
        findViewById<FloatingActionButton>(ViewIds.s_p_timer_play_fab)
            .setImageResource(R.drawable.icon_pause)
        findViewById<FloatingActionButton>(ViewIds.s_p_timer_play_fab)
            .setContentDescription(getString(R.string.pause_timer))
        findViewById<FloatingActionButton>(ViewIds.s_p_timer_play_fab)
            .announceForAccessibility(getString(R.string.pause_timer))

        timerRunning = true
    }


    /**
     * Cleared for 300 ms by debounceControls; onClick ignores every press while it is false.
     */
    private var controlsEnabled = true

    /**
     * Blocks the play and stop buttons for 300 ms so a fast double press cannot toggle the player
     * and countdown twice.
     */
    fun debounceControls() {
        controlsEnabled = false
        Handler().postDelayed({
            controlsEnabled = true
        }, 300)
    }

    /**
     * Restores the full session length on screen and cancels the countdown, leaving timerRunning
     * and the player unchanged; onCreate calls it once the views are set up.
     */
    fun resetTimer() {
        // Reset remaining time to full duration set by user
        remainingMillis = TimeUnit.MINUTES.toMillis(minutes.toLong())

        // Update UI text
        findViewById<AppCompatTextView>(ViewIds.s_p_timer_text)
            .setText(CoachUtils2.formatMinutesSeconds(remainingMillis))

        // Update content description
        val formattedTime = CoachUtils2.formatRemainingTime(applicationContext, remainingMillis)
        findViewById<AppCompatTextView>(ViewIds.s_p_timer_text).setContentDescription(formattedTime)

        // Cancel any running timer
        countDownTimer?.cancel()

        // Update play/pause button icon and content description
        findViewById<FloatingActionButton>(ViewIds.s_p_timer_play_fab)
            .setContentDescription(getString(R.string.play_timer))
        findViewById<FloatingActionButton>(ViewIds.s_p_timer_play_fab)
            .setImageResource(R.drawable.icon_play)
    }


    /**
     * Handles both floating buttons; the branch is picked by comparing the clicked view's id with
     * each button's id.
     */
    override fun onClick(v: View?) {
        // Presses within 300 ms of the last debounced press are dropped.
        if (!controlsEnabled) return // debounce protection

        // Play/Pause button
        if (v != null && v.id == findViewById<FloatingActionButton>(ViewIds.s_p_timer_play_fab).id) {
            // onFinish does not touch the player, so this branch restarts only the countdown and
            // leaves the video as it is.
            if (finished) {
                // Timer finished, just start again
                userStarted = true

                if (timerRunning) {
                    findViewById<FloatingActionButton>(ViewIds.s_p_timer_play_fab)
                        .setImageResource(R.drawable.icon_play)
                    findViewById<FloatingActionButton>(ViewIds.s_p_timer_play_fab)
                        .setContentDescription(getString(R.string.play_timer))
                    findViewById<FloatingActionButton>(ViewIds.s_p_timer_play_fab)
                        .announceForAccessibility(getString(R.string.play_timer))

                    timerRunning = false
                } else {
                    findViewById<FloatingActionButton>(ViewIds.s_p_timer_play_fab)
                        .setImageResource(R.drawable.icon_pause)
                    findViewById<FloatingActionButton>(ViewIds.s_p_timer_play_fab)
                        .setContentDescription(getString(R.string.pause_timer))
                    findViewById<FloatingActionButton>(ViewIds.s_p_timer_play_fab)
                        .announceForAccessibility(getString(R.string.pause_timer))

                    timerRunning = true
                    startTimer()
                }

                // Enable stop fab
                findViewById<FloatingActionButton>(ViewIds.s_p_timer_stop_fab)
                    .setBackgroundTintList(
                        ColorStateList.valueOf(
                            ContextCompat.getColor(applicationContext, android.R.color.white)
                        )
                    )
                findViewById<FloatingActionButton>(ViewIds.s_p_timer_stop_fab).isEnabled = true
            } else {
                // Timer running or paused
                val player = mediaPlayer
                // With no player, the press changes neither the video nor the countdown.
                if (player != null) {
                    // The video is toggled by its own isPlaying state and the countdown by
                    // timerRunning below, both on the same press.
                    if (player.isPlaying) {
                        playRequested = false
                        player.pause() // pause
                    } else {
                        playRequested = true
                        // When the player is not prepared yet, playRequested makes the prepared
                        // listener start playback once preparation finishes.
                        if (!prepared) preparePlayer() else player.start()
                    }

                    // Recorded on any press, so the stop button will later reset the countdown
                    // even while it is paused.
                    userStarted = true

                    // Pausing clears timerRunning without cancelling the CountDownTimer; it keeps
                    // going with its callbacks doing nothing until startTimer replaces it.
                    if (timerRunning) {
                        findViewById<FloatingActionButton>(ViewIds.s_p_timer_play_fab)
                            .setImageResource(R.drawable.icon_play)
                        findViewById<FloatingActionButton>(ViewIds.s_p_timer_play_fab)
                            .setContentDescription(getString(R.string.play_timer))
                        findViewById<FloatingActionButton>(ViewIds.s_p_timer_play_fab)
                            .announceForAccessibility(getString(R.string.play_timer))

                        timerRunning = false
                    } else {
                        findViewById<FloatingActionButton>(ViewIds.s_p_timer_play_fab)
                            .setImageResource(R.drawable.icon_pause)
                        findViewById<FloatingActionButton>(ViewIds.s_p_timer_play_fab)
                            .setContentDescription(getString(R.string.pause_timer))
                        findViewById<FloatingActionButton>(ViewIds.s_p_timer_play_fab)
                            .announceForAccessibility(getString(R.string.pause_timer))

                        timerRunning = true
                        startTimer()
                    }

                    // Enable stop fab
                    findViewById<FloatingActionButton>(ViewIds.s_p_timer_stop_fab)
                        .setBackgroundTintList(
                            ColorStateList.valueOf(
                                ContextCompat.getColor(applicationContext, android.R.color.white)
                            )
                        )
                    findViewById<FloatingActionButton>(ViewIds.s_p_timer_stop_fab).isEnabled = true
                }

                // Called only in this path, so presses in the finished branch are not debounced.
                debounceControls() // prevent rapid toggle clicks
            }

            // Cleared after either play branch, so only the press right after onFinish takes the
            // finished branch.
            finished = false // reset finished flag for next cycle
        }

        // Stop button
        if (v != null && v.id == findViewById<FloatingActionButton>(ViewIds.s_p_timer_stop_fab).id) {
            val player = mediaPlayer
            // Ignored unless the player is prepared, so a stop press during preparation or after a
            // release changes neither the video nor the countdown.
            if (player != null && prepared) {
                playRequested = false
                if (player.isPlaying) {
                    player.stop() // stop
                    // MediaPlayer must be prepared again after stop(), so the next play press sees
                    // prepared false and calls preparePlayer, which seeks to savedPosition.
                    prepared = false
                }

                // Reset timer
                if (timerRunning || userStarted) {
                    // Unlike a pause, this cancels the CountDownTimer and returns remainingMillis
                    // to the full length.
                    timerRunning = false
                    countDownTimer?.cancel()
                    remainingMillis = TimeUnit.MINUTES.toMillis(minutes.toLong())

                    findViewById<FloatingActionButton>(ViewIds.s_p_timer_play_fab)
                        .setImageResource(R.drawable.icon_play)
                    findViewById<FloatingActionButton>(ViewIds.s_p_timer_play_fab)
                        .setContentDescription(getString(R.string.play_timer))
                    findViewById<AppCompatTextView>(ViewIds.s_p_timer_text)
                        .setText(CoachUtils2.formatMinutesSeconds(remainingMillis))
                    findViewById<FloatingActionButton>(ViewIds.s_p_timer_stop_fab)
                        .announceForAccessibility(getString(R.string.timer_stopped))

                    // Disable stop fab
                    findViewById<FloatingActionButton>(ViewIds.s_p_timer_stop_fab)
                        .setBackgroundTintList(
                            ColorStateList.valueOf(
                                ContextCompat.getColor(applicationContext, android.R.color.darker_gray)
                            )
                        )
                    // The stop button stays grey and disabled until a play press enables it again.
                    findViewById<FloatingActionButton>(ViewIds.s_p_timer_stop_fab).isEnabled = false
                }
            }

            finished = false // reset finished flag
            debounceControls() // prevent double-click issues
        }
    }


    /**
     * Builds the screen from the intent's minutes and tone, sets up spoken time for the time text,
     * and connects the buttons and the video surface to this activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // Closes at once when launched without extras, before any view is inflated.
        if (intent.extras == null) {
            finish()
            return
        }

        minutes = intent.getIntExtra("minutes", 5)
        tone = intent.getStringExtra("tone")    //Tone to play once timer completed


        setContentView(R.layout.act_s_p_timer)

        // Keeps the display awake while this activity's window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        //Set toolbar color based on level
        LevelTheme.applyLevelToolbarColor(applicationContext, findViewById<Toolbar>(ViewIds.s_p_timer_toolbar))

        //Set background color based on level
        LevelTheme.applyUserLevelBackground(applicationContext, findViewById<LinearLayout>(ViewIds.s_p_timer_layout))

        //Get height of status bar and add it as the toolbar's top margin
        val params = findViewById<Toolbar>(ViewIds.s_p_timer_toolbar).layoutParams as LinearLayout.LayoutParams
        // Pushes the toolbar below the status bar by setting its top margin to the bar's height.
        params.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        // Custom delegate to override TextView accessibility behavior
        findViewById<AppCompatTextView>(ViewIds.s_p_timer_text).accessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // Report the view's enabled state to accessibility services
                info.isEnabled = host.isEnabled
            }

            // Watches focus events on the time text to switch spoken time updates on and off.
            override fun sendAccessibilityEvent(host: View, eventType: Int) {
                when (eventType) {
                    AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED -> {
                        // Rebuilt from remainingMillis on focus, because onTick refreshes the
                        // description only on announced ticks and the reader would otherwise speak
                        // an old value.
                        val formattedTime = CoachUtils2.formatRemainingTime(applicationContext, remainingMillis)
                        findViewById<AppCompatTextView>(ViewIds.s_p_timer_text).contentDescription = formattedTime
                        // allow timer announcements
                        announceTime = true
                    }
                    AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED -> {
                        // suppress timer announcements while not focused
                        announceTime = false
                    }
                }
                // The event is still passed on after the flag changes, so default accessibility
                // handling is kept.
                super.sendAccessibilityEvent(host, eventType)
            }
        }



        findViewById<FloatingActionButton>(ViewIds.s_p_timer_play_fab).setOnClickListener(this)
        findViewById<FloatingActionButton>(ViewIds.s_p_timer_stop_fab).setOnClickListener(this)

        //start from the selected duration
        remainingMillis = TimeUnit.MINUTES.toMillis(minutes.toLong())
        totalMillis = TimeUnit.MINUTES.toMillis(minutes.toLong())

        //display timer
        findViewById<AppCompatTextView>(ViewIds.s_p_timer_text).text =
            CoachUtils2.formatMinutesSeconds(remainingMillis)
        //set content  description
        val formattedTime = CoachUtils2.formatRemainingTime(applicationContext, remainingMillis)
        findViewById<AppCompatTextView>(ViewIds.s_p_timer_text).contentDescription = formattedTime

        //disable stop fab
        findViewById<FloatingActionButton>(ViewIds.s_p_timer_stop_fab).backgroundTintList =
            ColorStateList.valueOf(
                ContextCompat.getColor(
                    applicationContext,
                    android.R.color.darker_gray
                )
            )
        // Stop starts disabled because nothing is running before the first play press.
        findViewById<FloatingActionButton>(ViewIds.s_p_timer_stop_fab).isEnabled = false

        // Registering the listener lets onSurfaceTextureAvailable start the first player once the
        // view's texture exists.
        findViewById<TextureView>(ViewIds.s_p_timer_video_sview).surfaceTextureListener = this

        resetTimer()

        //Use the toolbar as action bar without title or home button
        this@Act_s_p_timer.setSupportActionBar(findViewById<Toolbar>(ViewIds.s_p_timer_toolbar))
        val toolbar = this@Act_s_p_timer.supportActionBar
        // Hides the title and the home and up buttons, so the toolbar shows only the menu.
        toolbar?.setDisplayShowTitleEnabled(false)
        toolbar?.setDisplayHomeAsUpEnabled(false)
        toolbar?.setDisplayShowHomeEnabled(false)


    }

    /**
     * Inflates the menu holding the done action handled in onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.act_menu_audio_tool, menu)
        return true
    }

    override fun onDestroy() {
        // Cancels the countdown before the player is released; super.onDestroy runs last.
        countDownTimer?.cancel()
        mediaPlayer?.let {
            // Set before stop() and release() so a pending prepared callback sees it and returns.
            released = true // prevent prepare listener from firing after destroy
            if (it.isPlaying) it.stop()
            it.release()
            mediaPlayer = null
            findViewById<TextureView>(ViewIds.s_p_timer_video_sview).destroyDrawingCache()
        }
        super.onDestroy()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Done closes the intro screen through its static getActivity, runs goal check-ins and
            // badge tracking for this tool, then closes this screen.
            R.id.action_audio_tool_done -> {
                //Close exercise
                Act_seated_practice_intro.getActivity()?.finish()

                //Process goal check-ins
                CoachHelpers.processGoalCheckIns(application, applicationContext)

                //Check for badge(s)
               BadgeTracker.trackAddedToolContent(
                    applicationContext,
                    ToolIds.seatedPractice())

                finish()
            }

            android.R.id.home -> finish()
            else -> return super.onOptionsItemSelected(item)
        }
        // Both handled items report the event as consumed.
        return true
    }

    /**
     * Saves the playback position and releases the player; the countdown is not cancelled here, so
     * it keeps running while the activity is paused.
     */
    override fun onPause() {
        mediaPlayer?.let {
            released = true
            savedPosition = it.currentPosition
            if (it.isPlaying) it.stop()
            it.release()
            mediaPlayer = null
            prepared = false

            // Detaching the listener and hiding the view keep surface callbacks from rebuilding
            // the player while paused; onResume undoes both.
            findViewById<TextureView>(ViewIds.s_p_timer_video_sview).surfaceTextureListener =
                null
            findViewById<TextureView>(ViewIds.s_p_timer_video_sview).visibility = View.GONE
        }
        super.onPause()
    }



    /**
     * Re-attaches this activity as the surface listener and, if the texture survived the pause,
     * passes it to onSurfaceTextureAvailable directly, since setting the listener does not report
     * a texture that already exists.
     */
    override fun onResume() {
        // Cleared first so the prepared callback of the rebuilt player is not ignored.
        released = false
        findViewById<TextureView>(ViewIds.s_p_timer_video_sview).visibility = View.VISIBLE
        findViewById<TextureView>(ViewIds.s_p_timer_video_sview)
            .surfaceTextureListener = this
        // On the first resume after onCreate the view has no texture yet, so this is skipped and
        // the listener starts the player later.
        if (findViewById<TextureView>(ViewIds.s_p_timer_video_sview).surfaceTexture != null) {

            val surfaceTexture =
                findViewById<TextureView>(ViewIds.s_p_timer_video_sview).surfaceTexture

            onSurfaceTextureAvailable(
                surfaceTexture!!,
                findViewById<TextureView>(ViewIds.s_p_timer_video_sview).width,
                findViewById<TextureView>(ViewIds.s_p_timer_video_sview).height
            )
        }
        super.onResume()
    }

    /**
     * Each new or returning texture gets a new Surface and a freshly prepared player.
     */
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {

        if (firstSurface) {
            attachSurface(surface)
        } else {
            attachSurface(surface)
        }
        firstSurface = false
    }

    /**
     * The scale is computed only when the player is prepared, so a size change here leaves the
     * transform as it was.
     */
    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
    }


    /**
     * Returning false keeps the TextureView from releasing the SurfaceTexture itself when it is
     * destroyed.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        return false
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }
}
