/*
 * Plays the seated-practice instructions audio with subtitles, a seek bar and elapsed and
 * remaining time labels, then hands off to the practice timer. onResume calls startPlayback while
 * nothing is prepared. That builds a MediaPlayer over an asset in the expansion file and prepares
 * it asynchronously, and the prepared callback sizes the seek bar, attaches subtitles and starts a
 * once-a-second progress loop. The play button works only after preparation. Completion, or the
 * next menu item, calls openTimer, which forwards the tone and minutes extras to the timer and
 * closes this screen. onDestroy releases the player and stops the loop.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_seated_practice

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.SubtitleView
import gov.va.mobilehealth.ncptsd.couplescoach.ExpansionUtils.ExpansionUtilsHelper
import gov.va.mobilehealth.ncptsd.couplescoach.R
import app.res.ViewIds
import java.io.File
import java.io.IOException

class Act_s_p_instructions : BaseBadgeActivity(), View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    var mediaPlayer: MediaPlayer? = null
        private set
    var handler: Handler? = null
        private set
    private var progressRunnable: Runnable? = null
    /**
     * True from the prepared callback until an error. It gates the play button, the progress
     * loop's updates and whether onResume sets up playback again.
     */
    var prepared = false
        private set
    /**
     * Becomes true on the first press of play and makes finish report RESULT_OK.
     */
    private var hasStarted = false
    private var tone: String? = null
    /**
     * Read from the intent, with a default of 5, and only passed on to the timer.
     */
    private var minutes = 0

    fun startPlayback() {

        try {
            (findViewById<View>(ViewIds.audio_tool_image) as ImageView).setImageResource(R.drawable.t28_square)
            mediaPlayer = MediaPlayer()
            mediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
            // Returning false makes MediaPlayer call the completion listener next. So after an
            // error the screen still moves on to the timer unless touch exploration is active.
            mediaPlayer!!.setOnErrorListener { mp, what: Int, extra: Int ->
                Toast.makeText(this, R.string.this_file_cant_be_played, Toast.LENGTH_LONG)
                        .show()
                prepared = false
                false
            }
            // When the audio ends, the button returns to its play icon and label before the next
            // step is chosen.
            mediaPlayer!!.setOnCompletionListener(MediaPlayer.OnCompletionListener {
                (findViewById<View>(ViewIds.audio_tool_fab_play) as FloatingActionButton).setImageResource(R.drawable.icon_play)
                (findViewById<View>(ViewIds.audio_tool_fab_play) as FloatingActionButton).contentDescription = getString(R.string.play_audio)
                // With touch exploration on, stay here instead of jumping to the timer
                if (CoachUtils2.isTouchExplorationActive(applicationContext)) {
                    (findViewById<View>(ViewIds.audio_tool_fab_play) as FloatingActionButton).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)

                    return@OnCompletionListener
                }
                openTimer()
            })
            // Seek bar units are whole seconds, so a 185400 ms track gives max 185. Subtitles are
            // bound to this player but stay hidden until play is pressed.
            mediaPlayer!!.setOnPreparedListener({ mp: MediaPlayer ->
                (findViewById<View>(ViewIds.audio_tool_seekbar) as AppCompatSeekBar).max = mediaPlayer!!.duration / 1000
                (findViewById<View>(ViewIds.audio_tool_subtitles) as SubtitleView).setPlayer(mp)
                (findViewById<View>(ViewIds.audio_tool_subtitles) as SubtitleView).setSubtitleSource(CoachUtils.getRawResourceId(this, "seated_practice_instructions_srt"), "application/x-subrip")
                (findViewById<View>(ViewIds.audio_tool_subtitles) as SubtitleView).setUserVisible(false)
                startProgressUpdates()
                // This is set after the progress loop starts. That first run happens at once on
                // this same thread, sees prepared as false and skips, so the labels first fill
                // about one second later.
                prepared = true
            })
            // Audio is read from the main expansion file, version 50
            val expansionFile = ExpansionUtilsHelper.ExpansionFileLoader.getExpansionFile(this, 50, 0)
            val fdTitle = expansionFile.getAssetFileDescriptor("main.50.gov.va.mobilehealth.ncptsd.couplescoach/audio" + File.separator + "seated_practice_instructions.mp3")
            if (mediaPlayer!!.isPlaying) {
                mediaPlayer!!.stop()
            }
            // Only the asset's byte range inside the expansion file, from startOffset for length
            // bytes, is handed to the player.
            mediaPlayer!!.setDataSource(fdTitle!!.fileDescriptor, fdTitle.startOffset, fdTitle.length);
            // Preparation completes later in the prepared listener above, and until then prepared
            // stays false.
            mediaPlayer!!.prepareAsync()
        } catch (e: IOException) {
            // An IOException is only printed. prepared stays false, so the next onResume tries
            // again.
            e.printStackTrace()
        }

    }

    /**
     * The no-argument Handler binds to the calling thread's Looper. Here it is called from the
     * prepared callback on the main thread.
     */
    fun startProgressUpdates() {
        handler = Handler()
        progressRunnable = object : Runnable {
            override fun run() {
                // Updates run only while a prepared player exists, and otherwise the runnable just
                // reschedules itself. Exceptions from the view updates are swallowed.
                if (mediaPlayer != null && prepared) {
                    try {
                        (findViewById<View>(ViewIds.audio_tool_time_remaining) as AppCompatTextView).setText(CoachUtils2.formatTimeRange(mediaPlayer!!.duration.toLong(), mediaPlayer!!.currentPosition.toLong()))
                        (findViewById<View>(ViewIds.audio_tool_time_elapsed) as AppCompatTextView).setText(CoachUtils2.formatClock(mediaPlayer!!.currentPosition.toLong()))
                        (findViewById<View>(ViewIds.audio_tool_seekbar) as AppCompatSeekBar).setContentDescription(getString(R.string.time_seekbar))
                        (findViewById<View>(ViewIds.audio_tool_seekbar) as AppCompatSeekBar).setProgress(mediaPlayer!!.currentPosition / 1000)
                    } catch (e: Exception) {
                    }
                }
                // The runnable reschedules itself every 1000 ms until onDestroy removes it.
                handler!!.postDelayed(this, 1000)
            }
        }
        runOnUiThread(progressRunnable)
    }

    /**
     * Passes the minutes and tone received in onCreate to the timer and finishes this screen, so
     * going back from the timer does not return here.
     */
    fun openTimer() {
        val intent = Intent(applicationContext, Act_s_p_timer::class.java)
        intent.putExtra("minutes", minutes)
        intent.putExtra("tone", tone)
        startActivity(intent)
        finish()
    }

    /**
     * RESULT_OK tells the caller that playback was started at least once. Otherwise the default
     * canceled result stands.
     */
    override fun finish() {
        if (hasStarted) {
            setResult(Activity.RESULT_OK)
        }

        super.finish()
    }

    override fun onClick(v: View) {

        // Only the play button is handled, and taps are ignored until the player is prepared.
        // After the first play or pause press the subtitles become visible and stay so.
        if (v.id == (findViewById<View>(ViewIds.audio_tool_fab_play) as FloatingActionButton).id) {
            if (prepared) {
                if (mediaPlayer!!.isPlaying) {
                    mediaPlayer!!.pause()
                    (findViewById<View>(ViewIds.audio_tool_fab_play) as FloatingActionButton).setImageResource(R.drawable.icon_play)
                    (findViewById<View>(ViewIds.audio_tool_fab_play) as FloatingActionButton).contentDescription = getString(R.string.play_audio)
                    (findViewById<View>(ViewIds.audio_tool_fab_play) as FloatingActionButton).announceForAccessibility(getString(R.string.play_audio))
                } else {
                    mediaPlayer!!.start()
                    hasStarted = true
                    (findViewById<View>(ViewIds.audio_tool_fab_play) as FloatingActionButton).setImageResource(R.drawable.icon_pause)
                    (findViewById<View>(ViewIds.audio_tool_fab_play) as FloatingActionButton).contentDescription = getString(R.string.pause_audio)
                    (findViewById<View>(ViewIds.audio_tool_fab_play) as FloatingActionButton).announceForAccessibility(getString(R.string.pause_audio))
                }
                (findViewById<View>(ViewIds.audio_tool_subtitles) as SubtitleView).setUserVisible(true)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without extras the screen closes before any layout is set.
        if (intent.extras == null) {
            finish()
            return
        }
        tone = intent.getStringExtra("tone")
        minutes = intent.getIntExtra("minutes", 5)
        setContentView(R.layout.act_audio_tool)
        val toolbar = this.findViewById<View>(ViewIds.audio_tool_toolbar) as Toolbar
        LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)
        val parent = this.findViewById<View>(ViewIds.audio_tool_layout) as CoordinatorLayout
        LevelTheme.applyUserLevelBackground(applicationContext, parent)
        val parent1 = this.findViewById<View>(ViewIds.audio_tool_layout_bottom) as LinearLayout
        LevelTheme.applyLevelGroupColor(applicationContext, parent1)
        val params1 = (findViewById<View>(ViewIds.audio_tool_header) as RelativeLayout).layoutParams
        params1.height = CoachHelpers.getThreeQuarterWidth(this) + CoachUtils.getActionBarHeight(this)
        val params2 = this.findViewById<View>(ViewIds.audio_tool_status_bar_space)
                .layoutParams
        // The spacer takes the status bar height so the content below it clears the status bar.
        params2.height = CoachUtils.getStatusBarHeight(applicationContext)

        setSupportActionBar(findViewById<View>(ViewIds.audio_tool_toolbar) as Toolbar)
        CoachUtils2.setHeadingTitle(this, getString(R.string.seated_practice))
        (findViewById<View>(ViewIds.audio_tool_title) as AppCompatTextView).text = getString(R.string.seated_practice)

        (findViewById<View>(ViewIds.audio_tool_fab_play) as FloatingActionButton).setOnClickListener(this)
        (findViewById<View>(ViewIds.audio_tool_seekbar) as AppCompatSeekBar).setOnSeekBarChangeListener(this)
        (findViewById<View>(ViewIds.audio_tool_time_remaining) as AppCompatTextView).accessibilityDelegate = object : View.AccessibilityDelegate() {
            // Accessibility services see the label's enabled state. On focus, its description is
            // rebuilt from the player's duration and position, and with no player yet the previous
            // description stays.
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.isEnabled = host.isEnabled
            }

            // Refresh the spoken time when the view gains accessibility focus
            override fun sendAccessibilityEvent(host: View, eventType: Int) {
                if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                    if (mediaPlayer != null) {
                        (findViewById<View>(ViewIds.audio_tool_time_remaining) as AppCompatTextView).contentDescription = CoachUtils2.formatRemainingTimeBetween(applicationContext, mediaPlayer!!.duration.toLong(), mediaPlayer!!.currentPosition.toLong())
                    }
                }
                super.sendAccessibilityEvent(host, eventType)
            }
        }
        (findViewById<View>(ViewIds.audio_tool_time_elapsed) as AppCompatTextView).accessibilityDelegate = object : View.AccessibilityDelegate() {
            // Same pattern for the elapsed label, but its spoken text uses only the current
            // position.
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.isEnabled = host.isEnabled
            }

            override fun sendAccessibilityEvent(host: View, eventType: Int) {
                if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                    if (mediaPlayer != null) {
                        (findViewById<View>(ViewIds.audio_tool_time_elapsed) as AppCompatTextView).contentDescription = CoachUtils2.formatSecondsRemaining(applicationContext, mediaPlayer!!.currentPosition)
                    }
                }
                super.sendAccessibilityEvent(host, eventType)
            }
        }
        (findViewById<View>(ViewIds.audio_tool_title) as AppCompatTextView).setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.txt_xnormal).toFloat())

        // No back arrow is shown. The screen is left by system back, the next menu item or the end
        // of the audio.
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    /**
     * Adds the next item, which skips straight to the timer.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.act_menu_audio_tool_next, menu)

        return true
    }

    /**
     * Stops and releases the player, then removes the pending progress callback, which would
     * otherwise keep rescheduling itself after the activity is gone.
     */
    override fun onDestroy() {
        if (mediaPlayer != null) {
            if (mediaPlayer!!.isPlaying) {
                mediaPlayer!!.stop()
            }
            mediaPlayer!!.release()
        }
        if (handler != null && progressRunnable != null) {
            handler!!.removeCallbacks(progressRunnable!!)
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_audio_tool_next) {
            openTimer()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Only user drags seek, converting seconds to milliseconds: progress 90 seeks to 90000. The
     * progress loop's own setProgress calls arrive with fromUser false, so they never seek.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (mediaPlayer != null) {
            if (fromUser) {
                mediaPlayer!!.seekTo(progress * 1000)
            }
        }
    }

    override fun onResume() {
        // Playback is set up on each resume until preparation succeeds. Once prepared, returning
        // to the screen keeps the current player and position.
        if (!prepared) {
            startPlayback()
        }
        super.onResume()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
