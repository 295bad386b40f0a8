/*
 * Plays one of two bundled videos, chosen by whether the lesson's audioFile equals
 * "muscle_relaxation.mp3", on a SurfaceView, with a play/pause button, a seek bar counted in
 * seconds, clock labels and subtitles. onCreate reads the Lesson from the intent, themes and sizes
 * the layout, and registers the activity as the surface callback. Creation of the surface then
 * calls preparePlayer, whose async prepare callback sizes the surface, seeks to the saved
 * position, loads subtitles and starts a once-a-second UI refresh loop. onPause saves the
 * position, releases the player and hides the surface, and onResume shows it again so that a new
 * surface starts the cycle over. View lookups go through getCachedView, which memoizes
 * findViewById results.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Toast

import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat

import com.google.android.material.floatingactionbutton.FloatingActionButton

import gov.va.mobilehealth.ncptsd.couplescoach.CC.SubtitleView
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Lesson
import gov.va.mobilehealth.ncptsd.couplescoach.R

import java.io.IOException
import java.util.LinkedHashMap

/**
 * The activity is its own click, surface and seek-bar listener; onCreate registers it for the play
 * button, the seek bar and the surface holder.
 */
class Act_video_tool : BaseBadgeActivity(), View.OnClickListener, SurfaceHolder.Callback, SeekBar.OnSeekBarChangeListener {

    /**
     * Null before the first surface exists and again after onPause releases it, so every use
     * outside the prepare path checks for null first.
     */
    private var mediaPlayer: MediaPlayer? = null

    var handler: Handler? = null
        private set

    /**
     * Reschedules itself on handler every second until onDestroy removes it; startProgressUpdates
     * replaces it each time the player is prepared.
     */
    private var progressRunnable: Runnable? = null

    /**
     * Set in onCreate; preparePlayer hands it to the player as its display, so it must be
     * initialized before surfaceCreated can fire.
     */
    lateinit var holder: SurfaceHolder
    /**
     * Read from the "content" intent extra in onCreate; its audioFile picks the video, the sizing
     * factors and the subtitle track, and its title fills the heading.
     */
    lateinit var content: Lesson

    private var paused = true
    /**
     * True only from the prepared callback until onPause releases the player; onClick and the
     * refresh loop do nothing with the player while it is false.
     */
    private var prepared = false
    /**
     * Playback position in milliseconds, saved in onPause and passed to seekTo once the next
     * player is prepared, so playback resumes where it stopped.
     */
    private var playbackPosition: Int = 0
    /**
     * Maps a view id to its found view; filled lazily by getCachedView.
     */
    val viewCache = LinkedHashMap<Int, View>()

    fun getPlayer(): MediaPlayer? {
        return mediaPlayer
    }

    fun isPrepared(): Boolean {
        return prepared
    }

    /**
     * Builds a fresh MediaPlayer bound to the current surface and prepares it asynchronously; the
     * heavy setup (sizing, subtitles, progress loop) waits for the prepared callback because the
     * video size and duration are unknown until then.
     */
    fun preparePlayer() {
        try {
            if (content.audioFile.equals("muscle_relaxation.mp3")) {
                getCachedView(R.id.video_rl)!!.setBackgroundColor(ContextCompat.getColor(applicationContext, android.R.color.black))
                getCachedView(R.id.video_tool_sview)!!.contentDescription = getString(R.string.c_desc_deep_breathing)
            } else {
                getCachedView(R.id.video_rl)!!.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.grey_for_deep_breathing))
                getCachedView(R.id.video_tool_sview)!!.contentDescription = getString(R.string.c_desc_muscle_relax)
            }

            mediaPlayer = MediaPlayer()
            // Returning false reports the error as unhandled, so MediaPlayer also calls the
            // completion listener, which puts the button back to its play state.
            mediaPlayer!!.setOnErrorListener { mp, what, extra ->
                Toast.makeText(
                    this@Act_video_tool,
                    R.string.this_file_cant_be_played,
                    Toast.LENGTH_LONG
                ).show()
                false
            }
            mediaPlayer!!.setOnCompletionListener { mp ->
                (getCachedView(R.id.v_play_button) as FloatingActionButton).setImageResource(R.drawable.icon_play)
                (getCachedView(R.id.v_play_button) as FloatingActionButton).contentDescription = getString(R.string.play_audio)
                (getCachedView(R.id.v_play_button) as FloatingActionButton).sendAccessibilityEvent(4)
            }

            // Runs once the video is prepared, when videoWidth, videoHeight and duration are
            // available.
            mediaPlayer!!.setOnPreparedListener { mp ->
                val videoProportion = mediaPlayer!!.videoWidth.toFloat() / mediaPlayer!!.videoHeight
                val screenWidth = (getCachedView(R.id.video_tool_sview) as SurfaceView).width
                val screenHeight = (getCachedView(R.id.video_tool_sview) as SurfaceView).height

                // Scale the video area down from the view width
                val maxWidth: Int
                val maxHeight: Int
                // Example with a 1080-pixel-wide view: for muscle relaxation maxWidth = 1080/1.3 =
                // 830 and maxHeight = 830/1.3 = 638; otherwise maxWidth = 720 and maxHeight = 480.
                if (content.audioFile.equals("muscle_relaxation.mp3")) {
                    maxWidth = (screenWidth.toDouble() / 1.3).toInt()
                    maxHeight = (maxWidth / 1.3).toInt()
                } else {
                    maxWidth = (screenWidth.toDouble() / 1.5).toInt()
                    maxHeight = (maxWidth / 1.5).toInt()
                }
                val screenProportion = maxWidth.toFloat() / maxHeight

                val lp = (getCachedView(R.id.video_tool_sview) as SurfaceView).layoutParams as RelativeLayout.LayoutParams
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL)
                // Keeps the video's aspect ratio inside the maxWidth by maxHeight box. With a box
                // of 830 by 638 (ratio 1.30), a 1920x1080 video (ratio 1.78) is wider, so it takes
                // width 830 and height 830/1.78 = 466. A 4:3 video in a 720 by 480 box is
                // narrower, so it gets height 480 and width 640.
                if (videoProportion > screenProportion) {
                    lp.width = maxWidth
                    lp.height = (maxWidth.toFloat() / videoProportion).toInt()
                } else {
                    lp.width = (videoProportion * maxHeight).toInt()
                    lp.height = maxHeight
                }

                // Works out the bottom margin. With maxHeight 638, an action bar of 168 and a
                // status bar of 63, aTH = 470, sBH = 407 and mH = 203 - 466 = -263. Because that
                // is not positive, the margin falls back to the action bar height. A positive mH
                // of 103 with a height of 100 would give a margin of 153.
                val aTH = maxHeight - CoachUtils.getActionBarHeight(this@Act_video_tool)
                val sBH = aTH - CoachUtils.getStatusBarHeight(applicationContext)
                val mH = sBH / 2 - lp.height

                // Center the vid
                if (mH > 0) {
                    lp.setMargins(0, 0, 0, mH + lp.height / 2)
                } else {
                    lp.setMargins(0, 0, 0, CoachUtils.getActionBarHeight(this@Act_video_tool))
                }

                // Set before seeking and starting so that onClick and the refresh loop can use the
                // player from here on.
                prepared = true
                (getCachedView(R.id.video_tool_sview) as SurfaceView).layoutParams = lp

                // Restores the position saved by onPause; it is 0 on the first preparation.
                mediaPlayer!!.seekTo(playbackPosition)
                (getCachedView(R.id.videoSubs) as SubtitleView).setPlayer(mp)
                if (content.audioFile.equals("muscle_relaxation.mp3")) {
                    (getCachedView(R.id.videoSubs) as SubtitleView).setSubtitleSource(
                        R.raw.muscle_relaxation_srt,
                        "application/x-subrip"
                    )
                } else {
                    (getCachedView(R.id.videoSubs) as SubtitleView).setSubtitleSource(
                        R.raw.deep_breathing_srt,
                        "application/x-subrip"
                    )
                }
                if (!paused) {
                    mediaPlayer!!.start()
                    (getCachedView(R.id.v_play_button) as FloatingActionButton).setImageResource(R.drawable.icon_pause)
                    (getCachedView(R.id.v_play_button) as FloatingActionButton).contentDescription = getString(R.string.pause_video)
                }
                (getCachedView(R.id.v_seek_bar) as AppCompatSeekBar).max = mediaPlayer!!.duration / 1000
                (getCachedView(R.id.videoSubs) as SubtitleView).setPlayer(mp)
                (getCachedView(R.id.videoSubs) as SubtitleView).setSubtitleSource(
                    CoachUtils.getRawResourceId(this@Act_video_tool, content.subtitle),
                    "application/x-subrip"
                )
                (getCachedView(R.id.videoSubs) as SubtitleView).setUserVisible(false)
                // Restarted on every preparation because the seek bar maximum depends on this
                // player's duration.
                startProgressUpdates()
            }
            mediaPlayer!!.setScreenOnWhilePlaying(true)
            // Requires a live surface, which is why preparePlayer is called from surfaceCreated
            // and not from onCreate.
            mediaPlayer!!.setDisplay(holder)

            // An android.resource URI built from the package name and the raw resource id lets the
            // player read the bundled video directly.
            val videoPath: String
            if (content.audioFile.equals("muscle_relaxation.mp3")) {
                videoPath =
                    "android.resource://" + packageName + "/" + R.raw.muscle_relaxation_video
            } else {
                videoPath =
                    "android.resource://" + packageName + "/" + R.raw.deep_breathing_video
            }
            if (mediaPlayer!!.isPlaying) {
                // Stop the video player
                mediaPlayer!!.stop()
            }

            mediaPlayer!!.setDataSource(this, Uri.parse(videoPath))
            // Returns at once; the player is only usable after the prepared listener above has
            // run.
            mediaPlayer!!.prepareAsync()

        } catch (e: IOException) {
            // If setDataSource throws, prepared stays false, so the play button and the refresh
            // loop leave the player alone.
            e.printStackTrace()
        }

    }

    /**
     * Seek bar units are whole seconds: max is duration/1000 and progress is currentPosition/1000.
     */
    fun startProgressUpdates() {
        (getCachedView(R.id.v_seek_bar) as AppCompatSeekBar).max = mediaPlayer!!.duration / 1000
        // Removes the loop left by an earlier preparation, so resuming does not leave two loops
        // updating the same views.
        if (handler != null && progressRunnable != null) {
            handler!!.removeCallbacks(progressRunnable!!)
        }
        // Handler() binds to the looper of the calling thread, which is where every later
        // postDelayed tick runs.
        handler = Handler()
        progressRunnable = object : Runnable {
            override fun run() {
                // The loop keeps rescheduling while the player is null or unprepared, for example
                // between onPause and the next preparation; it only updates the views when a
                // prepared player exists.
                if (getPlayer() != null) {
                    if (isPrepared()) {
                        try {
                            (getCachedView(R.id.v_txt_time_left_clock) as AppCompatTextView).text =
                                CoachUtils2.formatTimeRange(getPlayer()!!.duration.toLong(), getPlayer()!!.currentPosition.toLong())
                            (getCachedView(R.id.v_txt_curTime_clock) as AppCompatTextView).text =
                                CoachUtils2.formatClock(getPlayer()!!.currentPosition.toLong())
                            (getCachedView(R.id.v_seek_bar) as AppCompatSeekBar).contentDescription = getString(R.string.time_seekbar)
                            (getCachedView(R.id.v_seek_bar) as AppCompatSeekBar).progress = getPlayer()!!.currentPosition / 1000
                        } catch (e: Exception) {
                            // Ignored; the next tick tries again
                        }

                    }
                }
                handler!!.postDelayed(this, 1000)
            }
        }
        // Runs the first tick right away; each later tick comes from postDelayed every 1000 ms.
        runOnUiThread(progressRunnable!!)
    }

    /**
     * Runs the goal check-ins on every exit path, including the home button and the early finish
     * in onCreate.
     */
    override fun finish() {
        CoachHelpers.processGoalCheckIns(application, applicationContext)
        super.finish()
    }

    override fun onClick(v: View?) {
        if (v != null) {
            if (v.id == (getCachedView(R.id.v_play_button) as FloatingActionButton)!!.id) {
                // Presses before preparation are ignored. The first press also makes the subtitles
                // visible, since the prepared callback hides them.
                if (prepared) {
                    if (mediaPlayer!!.isPlaying) {
                        mediaPlayer!!.pause()
                        (getCachedView(R.id.v_play_button) as FloatingActionButton).setImageResource(R.drawable.icon_play)
                        (getCachedView(R.id.v_play_button) as FloatingActionButton).contentDescription = getString(R.string.play_audio)
                        (getCachedView(R.id.v_play_button) as FloatingActionButton).announceForAccessibility(getString(R.string.play_audio))
                    } else {
                        mediaPlayer!!.start()
                        (getCachedView(R.id.v_play_button) as FloatingActionButton).setImageResource(R.drawable.icon_pause)
                        (getCachedView(R.id.v_play_button) as FloatingActionButton).contentDescription = getString(R.string.pause_audio)
                        (getCachedView(R.id.v_play_button) as FloatingActionButton).announceForAccessibility(getString(R.string.pause_audio))
                    }
                    (getCachedView(R.id.videoSubs) as SubtitleView).setUserVisible(true)
                }
            }
        }
    }

    /**
     * Requires intent extras holding a Lesson under "content"; a null or non-Lesson value makes
     * the cast throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Returns before setContentView, so with no extras no views or player are ever created.
        if (intent.extras == null) {
            finish()
            return
        }

        content = intent.getSerializableExtra("content") as Lesson
        setContentView(R.layout.act_video_tool)
        (getCachedView(R.id.v_play_button) as FloatingActionButton)!!.setOnClickListener(this)
        (getCachedView(R.id.v_seek_bar) as AppCompatSeekBar)!!.setOnSeekBarChangeListener(this)

        val toolbar = getCachedView(R.id.video_tool_toolbar) as Toolbar?
        LevelTheme.applyLevelToolbarColor(applicationContext, toolbar!!)
        LevelTheme.applyUserLevelBackground(applicationContext, (getCachedView(R.id.video_tool_layout) as CoordinatorLayout?)!!)
        LevelTheme.applyLevelGroupColor(applicationContext, (getCachedView(R.id.video_tool_layout_bottom) as LinearLayout?)!!)
        LevelTheme.applyLevelViewColor(applicationContext, getCachedView(R.id.video_tool_toolbar_padding)!!)

        if (content.audioFile.equals("muscle_relaxation.mp3")) {
            // Video area height = three-quarter width + action bar height (halved for deep
            // breathing) + status bar height.
            getCachedView(R.id.video_rl)!!.layoutParams.height =
                CoachHelpers.getThreeQuarterWidth(this) + CoachUtils.getActionBarHeight(this) + CoachUtils.getStatusBarHeight(applicationContext)
        } else {
            getCachedView(R.id.video_rl)!!.layoutParams.height =
                CoachHelpers.getThreeQuarterWidth(this) + CoachUtils.getActionBarHeight(this) / 2 + CoachUtils.getStatusBarHeight(applicationContext)
        }

        (getCachedView(R.id.video_tool_toolbar_padding) as View).layoutParams.height = CoachUtils.getStatusBarHeight(applicationContext)
        // Must run before supportActionBar is read below, since it installs the toolbar as the
        // action bar.
        setSupportActionBar(getCachedView(R.id.video_tool_toolbar) as Toolbar)

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowTitleEnabled(false)
        }

        if (supportActionBar != null) {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.icon_back_white)
        }

        (getCachedView(R.id.Video_title_txt) as AppCompatTextView).text = content.title
        CoachUtils2.setHeadingTitle(this, content.title)
        (getCachedView(R.id.v_txt_time_left_clock) as AppCompatTextView).setAccessibilityDelegate(object : View.AccessibilityDelegate() {
            // Mirrors the view's enabled state into the accessibility node.
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.isEnabled = host.isEnabled
            }

            override fun sendAccessibilityEvent(host: View, eventType: Int) {
                // Recomputes the spoken description when the label gains accessibility focus, so a
                // screen reader announces the current remaining time rather than a stale one.
                if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                    if (getPlayer() != null) {
                        (getCachedView(R.id.v_txt_time_left_clock) as AppCompatTextView).contentDescription =
                            CoachUtils2.formatRemainingTimeBetween(applicationContext, getPlayer()!!.duration.toLong(), getPlayer()!!.currentPosition.toLong())
                    }
                }
                super.sendAccessibilityEvent(host, eventType)
            }
        })

        (getCachedView(R.id.v_txt_curTime_clock) as AppCompatTextView).setAccessibilityDelegate(object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.isEnabled = host.isEnabled
            }

            override fun sendAccessibilityEvent(host: View, eventType: Int) {
                // Recomputes the description from currentPosition when the label gains
                // accessibility focus.
                if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                    if (getPlayer() != null) {
                        (getCachedView(R.id.v_txt_curTime_clock) as AppCompatTextView).contentDescription =
                            CoachUtils2.formatSecondsRemaining(applicationContext, getPlayer()!!.currentPosition)
                    }
                }
                super.sendAccessibilityEvent(host, eventType)
            }
        })

        holder = (getCachedView(R.id.video_tool_sview) as SurfaceView).holder
        // From here surfaceCreated drives preparePlayer, on first show and again after each
        // resume.
        holder.addCallback(this)
    }

    /**
     * After onPause the player is already null, so normally only the refresh loop is cleared here.
     */
    override fun onDestroy() {
        if (mediaPlayer != null) {
            if (mediaPlayer!!.isPlaying) {
                mediaPlayer!!.stop()
            }
            mediaPlayer!!.release()
            (getCachedView(R.id.video_tool_sview) as SurfaceView).destroyDrawingCache()
        }
        // The loop is only stopped here; onPause leaves it running, and it idles on the null
        // player check.
        if (handler != null && progressRunnable != null) {
            handler!!.removeCallbacks(progressRunnable!!)
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Closes the screen through finish, so the goal check-ins run; the event is still
            // passed to super.
            android.R.id.home -> finish()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        if (mediaPlayer != null) {
            // Saved before release because currentPosition cannot be read once the player is gone.
            playbackPosition = mediaPlayer!!.currentPosition
            if (mediaPlayer!!.isPlaying) {
                mediaPlayer!!.stop()
            }
            mediaPlayer!!.release()
            // Nulling the player makes the refresh loop, onProgressChanged and onDestroy skip it
            // until surfaceCreated builds a new one.
            mediaPlayer = null
            prepared = false

            (getCachedView(R.id.v_play_button) as FloatingActionButton).setImageResource(R.drawable.icon_play)
            (getCachedView(R.id.v_play_button) as FloatingActionButton).contentDescription = getString(R.string.play_video)

            (getCachedView(R.id.video_tool_sview) as SurfaceView).visibility = View.GONE
        }
        super.onPause()
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (mediaPlayer != null) {
            // Only user drags seek; the refresh loop's own progress updates also call this, and
            // seeking on them would interrupt playback every second. Progress 42 seeks to 42000
            // ms.
            if (fromUser) {
                mediaPlayer!!.seekTo(progress * 1000)
            }
        }
    }

    /**
     * Showing the surface again lets a new one be created, which fires surfaceCreated and so
     * preparePlayer.
     */
    override fun onResume() {
        if (paused) {
            (getCachedView(R.id.video_tool_sview) as SurfaceView).visibility = View.VISIBLE
        }
        super.onResume()
    }

    /**
     * Seeking happens in onProgressChanged, so touch start and stop need no action.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {

    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        preparePlayer()
    }

    /**
     * The player is released in onPause and onDestroy rather than here.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {

    }

    /**
     * Only found views are cached. A missing id, or any lookup before setContentView, returns null
     * and is looked up again on the next call.
     */
    fun getCachedView(res: Int): View? {
        var view = viewCache[res]
        if (view == null) {
            view = findViewById(res)
            if (view != null) {
                viewCache[res] = view
            }
        }
        return view
    }
}
