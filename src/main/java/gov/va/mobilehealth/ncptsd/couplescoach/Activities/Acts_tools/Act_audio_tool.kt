/*
 * Plays one lesson's audio clip from an expansion archive, with a play/pause button, a seek bar
 * counted in whole seconds, time labels and optional subtitles. onCreate reads the Lesson from the
 * intent and styles the screen. onResume calls prepareAudio until preparation succeeds, and the
 * player's callbacks then drive handlePrepared, handlePlaybackError and handleCompletion. The
 * prepared flag ties these steps together: it gates the button, the once-per-second UI refresh and
 * re-preparation on resume. playStarted decides whether finish runs goal check-ins, and onDestroy
 * releases the player and stops the refresh loop.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools

import android.app.Activity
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
import androidx.core.view.MenuItemCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.SubtitleView
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Lesson
import gov.va.mobilehealth.ncptsd.couplescoach.ExpansionUtils.ExpansionUtilsHelper.ExpansionFileLoader
import gov.va.mobilehealth.ncptsd.couplescoach.R
import app.res.ViewIds
import java.io.File
import java.io.IOException

/**
 * Audio library tool player
 */
class Act_audio_tool : BaseBadgeActivity(),View.OnClickListener,SeekBar.OnSeekBarChangeListener {
    /**
     * Assigned only in onCreate from the "content" extra; supplies title, subtitle, image and
     * audio file names.
     */
    lateinit var content: Lesson
    /**
     * Stays null until the first prepareAudio call; each later call releases the old player before
     * replacing it.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var handler: Handler? = null
    /**
     * Kept so the same runnable can be removed from the handler before a new loop starts and again
     * in onDestroy.
     */
    private var progressRunnable: Runnable? = null
    /**
     * Becomes true in handlePrepared and false again on a playback error.
     */
    private var prepared = false
    /**
     * Set on every start and never cleared, so pausing afterwards still counts as having played.
     */
    private var playStarted = false
    /**
     * Memo for findCachedView; entries live as long as the activity.
     */
    private val viewCache =
        mutableMapOf<Int, View>()

    /**
     * Set up the audio tool screen
     *
     * @param savedInstanceState  Saved instance state bundle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A launch without extras closes the screen before any layout is set, and the return keeps
        // content from being read.
        if (intent.extras == null) {
            finish() // exit if there is nothing to view
            return
        }
        // The cast requires the extra to be a non-null Lesson.
        content = intent.getSerializableExtra("content") as Lesson
        setContentView(R.layout.act_audio_tool)

        //level background
        LevelTheme.applyLevelToolbarColor(applicationContext, findViewById<Toolbar>(ViewIds.audio_tool_toolbar))
        LevelTheme.applyUserLevelBackground(
            applicationContext,
            findViewById<CoordinatorLayout>(ViewIds.audio_tool_layout))
        LevelTheme.applyLevelGroupColor(applicationContext, findViewById<LinearLayout>(ViewIds.audio_tool_layout_bottom))


        // The activity itself handles both the button tap (onClick) and seek bar drags
        // (onProgressChanged).
        findViewById<View>(ViewIds.audio_tool_fab).setOnClickListener(this)
        findViewById<AppCompatSeekBar>(ViewIds.audio_tool_seekbar).setOnSeekBarChangeListener(this)
        val paramsImage = (findViewById<RelativeLayout>(ViewIds.audio_tool_image_layout)).layoutParams
        val screenWidth = CoachHelpers.Helpers.getThreeQuarterWidth(this)
        // The image area is the three-quarter-width figure plus the action bar height, e.g. 810 px
        // + 168 px gives 978 px.
        paramsImage.height = screenWidth + CoachUtils.getActionBarHeight(this)

        //size the toolbar margin to the status bar height
            val frag_header_toolbar_margin = findViewById<View>(ViewIds.audio_tool_toolbar_margin)
        val paramsToolbarMargin = frag_header_toolbar_margin.getLayoutParams()
        // The margin view pushes the toolbar below the status bar.
        paramsToolbarMargin.height = CoachUtils.getStatusBarHeight(applicationContext)

        setSupportActionBar(findViewById<Toolbar>(ViewIds.audio_tool_toolbar))

        CoachUtils2.setHeadingTitle(this,content.title)

        findViewById<AppCompatTextView>(ViewIds.audio_tool_title).setText(content.title)

        // On accessibility focus, the spoken description is rebuilt from the live duration and
        // position, so a screen reader hears remaining time rather than the displayed range; with
        // no player yet it keeps its old description.
        findViewById<AppCompatTextView>(ViewIds.audio_tool_time).setAccessibilityDelegate(object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(host: View, accessibilityNodeInfo: AccessibilityNodeInfo) {
                super.onInitializeAccessibilityNodeInfo(host, accessibilityNodeInfo)
                accessibilityNodeInfo.isEnabled = host.isEnabled
            }

            override fun sendAccessibilityEvent(host: View, eventType: Int) {
                if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && mediaPlayer != null) {
                    val view = findViewById<AppCompatTextView>(ViewIds.audio_tool_time)
                    view.contentDescription = CoachUtils2.formatRemainingTimeBetween(applicationContext,mediaPlayer!!.duration.toLong(), mediaPlayer!!.currentPosition.toLong())
                }

                super.sendAccessibilityEvent(host, eventType)
            }

        })

        // Same focus hook for the clock label, which speaks the seconds remaining computed from
        // the current position.
        findViewById<AppCompatTextView>(ViewIds.audio_tool_current_time).setAccessibilityDelegate(object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(host: View, accessibilityNodeInfo: AccessibilityNodeInfo) {
                super.onInitializeAccessibilityNodeInfo(host, accessibilityNodeInfo)
                accessibilityNodeInfo.isEnabled = host.isEnabled
            }
            override fun sendAccessibilityEvent(host: View, eventType: Int) {
                if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && mediaPlayer != null) {
                    val view = findViewById<AppCompatTextView>(ViewIds.audio_tool_current_time)
                    view.contentDescription = CoachUtils2.formatSecondsRemaining(applicationContext,mediaPlayer!!.currentPosition)
                }
                super.sendAccessibilityEvent(host, eventType)
            }
        })

        // Sets the size in pixels from a dimension resource, overriding whatever size the layout
        // gives the title.
        findViewById<AppCompatTextView>(ViewIds.audio_tool_title).setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            resources.getDimensionPixelSize(R.dimen.txt_xnormal).toFloat()
        )
        // Shows a back arrow in the toolbar; its android.R.id.home tap reaches
        // onOptionsItemSelected.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
        CoachUtils2.setHeadingTitle(this,content.title)
    }

    /**
     * When the player has prepared to play, set up current and total times, audio progress watcher, and
     * subtitles
     *
     * @param mediaPlayer  the prepared media player, handed to the subtitles
     */
    private fun handlePrepared(mediaPlayer: MediaPlayer?) {
        val sb = findViewById<AppCompatSeekBar>(ViewIds.audio_tool_seekbar)
        // The seek bar range is whole seconds; a 185,400 ms clip gives max 185.
        sb.max = this.mediaPlayer!!.duration / 1000

        //set up subtitles
        if (content.subtitle != null) {
            val subtitleView = findViewById<SubtitleView>(ViewIds.audio_tool_subtitles)
            subtitleView.setPlayer(mediaPlayer)
            subtitleView.setSubtitleSource(CoachUtils.getRawResourceId(this, content.subtitle), "application/x-subrip")
            subtitleView.setUserVisible(false)
        }

        //start monitoring progress
        startProgressUpdates()
        prepared = true
    }

    /**
     * Show an unobtrusive error message that the audio can't be played
     *
     * @param player  not used
     * @param what    not used
     * @param extra   not used
     * @return   false
     */
    private fun handlePlaybackError(player: MediaPlayer, what: Int, extra: Int): Boolean {
        // Returning false tells MediaPlayer the error was not handled, so it also calls the
        // completion listener, which resets the button to play.
        Toast.makeText(this,
            R.string.this_file_cant_be_played, Toast.LENGTH_LONG
        ).show()
        // Clearing prepared disables the button and makes the next onResume prepare again.
        prepared = false
        return false
    }

    /**
     * Update the UI for completed audio
     *
     * @param player  not used
     */
    private fun handleCompletion(player: MediaPlayer?) {
        findViewById<FloatingActionButton>(ViewIds.audio_tool_fab).setImageResource(R.drawable.icon_play)
        findViewById<FloatingActionButton>(ViewIds.audio_tool_fab).contentDescription = getString(R.string.play_audio)
        // The selection event lets accessibility services notice the button's new state.
        findViewById<FloatingActionButton>(ViewIds.audio_tool_fab).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
    }

    /**
     * Initialize the audio image, and create and prepare the player
     */
    private fun prepareAudio() {
        try {
            var imageId = 0
            // A position of -1 means the image is looked up by the lesson's own image name;
            // otherwise the name is "t" followed by the position.
            imageId = if (content.position != -1) {
                CoachUtils.getDrawableResourceId(
                    this, "t" + content.position)
            } else {
                CoachUtils.getDrawableResourceId(
                    this, content.image)
            }
            findViewById<ImageView>(ViewIds.audio_tool_image).setImageResource(imageId)
            // Releases any earlier player so that preparing again on a later resume does not leave
            // it holding resources.
            mediaPlayer?.release()
            mediaPlayer = MediaPlayer()
            mediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
            mediaPlayer!!.setOnErrorListener(MediaPlayer.OnErrorListener { mp, what, extra ->
                handlePlaybackError(
                    mp,
                    what,
                    extra
                )
            })
            mediaPlayer!!.setOnCompletionListener(MediaPlayer.OnCompletionListener { mp -> handleCompletion(mp) })
            mediaPlayer!!.setOnPreparedListener(MediaPlayer.OnPreparedListener { mp -> handlePrepared(mp) })
            // Looks up the clip by name under the audio folder inside the expansion archive; fd is
            // null when no entry is found.
            val fd = ExpansionFileLoader.getExpansionFile(this, 50, 0)
                .getAssetFileDescriptor("main.50.gov.va.mobilehealth.ncptsd.couplescoach/audio" + File.separator + content.audioFile)
            if (mediaPlayer!!.isPlaying) {
                mediaPlayer!!.stop()
            }
            // Without a descriptor the player stays unprepared, so the next onResume tries again.
            if (fd == null) {
                Toast.makeText(this,
                    R.string.this_file_cant_be_played, Toast.LENGTH_LONG
                ).show()
                return
            }
            // Offset and length pick the clip's bytes out of the larger archive file.
            mediaPlayer!!.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
            // Returns immediately; handlePrepared or handlePlaybackError follows through the
            // listeners.
            mediaPlayer!!.prepareAsync()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * When audio has been prepared, use a handler to update the current time of the audio player
     */
    private fun startProgressUpdates() {
        //handler
        if (handler != null && progressRunnable != null) {
            // Removing the previous runnable keeps repeated preparation from leaving two loops
            // posting at once.
            handler!!.removeCallbacks(progressRunnable!!)
        }
        handler = Handler()

        progressRunnable = object : Runnable {
            override fun run() {
                // Ticks while unprepared skip the update but still repost, so the loop runs until
                // onDestroy removes it.
                if (mediaPlayer != null && prepared) {

                    try{
                        //update timespan
                        val tv = findViewById<AppCompatTextView>(ViewIds.audio_tool_time)
                        tv.text = CoachUtils2.formatTimeRange(
                            mediaPlayer!!.duration.toLong(),
                            mediaPlayer!!.currentPosition.toLong()
                        )

                        //update timestamp
                        val stv = findViewById<AppCompatTextView>(ViewIds.audio_tool_current_time)
                        stv.text = CoachUtils2.formatClock(
                            mediaPlayer!!
                                .currentPosition.toLong()
                        )

                        //update seekbar
                        val seekbar = findViewById<AppCompatSeekBar>(ViewIds.audio_tool_seekbar)
                        seekbar.contentDescription = getString(R.string.time_seekbar)
                        // Converts milliseconds to the seek bar's seconds, e.g. 61,700 ms shows
                        // 61; this programmatic change reaches onProgressChanged with fromUser
                        // false, so no seek happens.
                        seekbar.progress = mediaPlayer!!.currentPosition / 1000
                    }catch (e: Exception){

                    }

                }
                // Reposts itself every 1000 ms on the same handler.
                handler?.postDelayed(this, 1000)
            }
        }
        runOnUiThread(progressRunnable)
    }

    /**
     * When the activity is about to be finished, if playback was started, perform goal checkins
     */
    override fun finish() {
        // Check-ins run and RESULT_OK is set only if play was pressed at least once; otherwise the
        // caller gets the default result.
        if (playStarted) {
            CoachHelpers.Helpers.processGoalCheckIns(this.application, applicationContext)
            setResult(Activity.RESULT_OK)
        }
        super.finish()
    }

    /**
     * Update the FAB button when play is clicked
     *
     * @param view  the clicked view
     */
    override fun onClick(view: View) {
        if (view.id == findViewById<FloatingActionButton>(ViewIds.audio_tool_fab).getId()) {
            // Taps before preparation finishes do nothing.
            if (prepared) {
                if (mediaPlayer!!.isPlaying) {
                    mediaPlayer!!.pause()
                    findViewById<FloatingActionButton>(ViewIds.audio_tool_fab).setImageResource(R.drawable.icon_play)
                    findViewById<FloatingActionButton>(ViewIds.audio_tool_fab).contentDescription = getString(R.string.play_audio)
                    findViewById<FloatingActionButton>(ViewIds.audio_tool_fab).announceForAccessibility(getString(R.string.play_audio))
                } else {
                    mediaPlayer!!.start()
                    playStarted = true
                    findViewById<FloatingActionButton>(ViewIds.audio_tool_fab).setImageResource(R.drawable.icon_pause)
                    findViewById<FloatingActionButton>(ViewIds.audio_tool_fab).contentDescription = getString(R.string.pause_audio)
                    findViewById<FloatingActionButton>(ViewIds.audio_tool_fab).announceForAccessibility(
                        getString(R.string.pause_audio))
                }

                // Once shown after a press, the subtitles stay visible on later pauses.
                val subtitleView = findViewById<SubtitleView>(ViewIds.audio_tool_subtitles)
                subtitleView.setUserVisible(true)
            }
        }
    }

    /**
     * Inflate the act_menu_audio_tool menu into the toolbar
     * @param menu the options menu
     * @return true
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.act_menu_audio_tool, menu)
        // Gives the done item a spoken label.
        MenuItemCompat.setContentDescription(menu.findItem(R.id.action_audio_tool_done),  getString(R.string.done))
        return true
    }

    override fun onDestroy() {
        // Stops and releases the player, then removes the runnable so no further ticks are posted.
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
        val id = item.itemId

        when(id){
            // Both the back arrow and the done item go through finish, so both run the goal
            // check-ins.
            android.R.id.home ->finish()

            R.id.action_audio_tool_done->finish()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Only user drags seek; progress is in seconds, so 42 seeks to 42,000 ms.
        if (mediaPlayer != null && fromUser) {
            mediaPlayer!!.seekTo(progress * 1000)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
    override fun onResume() {
        // Prepares on the first resume and again after a failure; a prepared player is kept across
        // pause and resume, along with its position.
        if (!prepared) {
            prepareAudio()
        }
        super.onResume()
    }

    fun findCachedView(id: Int): View? {
        // A found view is stored; a missing id returns null without storing anything, so a later
        // call searches again.
        return viewCache.getOrPut(id) {
            findViewById<View>(id) ?: return null
        }
    }
}
