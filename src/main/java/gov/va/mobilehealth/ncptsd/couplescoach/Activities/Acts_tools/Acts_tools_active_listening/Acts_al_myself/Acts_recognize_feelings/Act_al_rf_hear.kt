/*
 * Shows a looping series of feeling cards, each either a picture or an audio clip, and sends the
 * user to Act_al_rf_choose to name the feeling. nextFeeling moves curIndex forward, wrapping to
 * the start, and calls showCurrentFeeling. For a picture card, showCurrentFeeling shows the image
 * and releases any player; for an audio card, it builds a new MediaPlayer from the expansion file
 * and prepares it asynchronously. The prepared listener sets up the seek bar, subtitles and a
 * once-per-second progress loop. The player, the isPrepared flag, the handler and the runnable are
 * shared by lifecycle callbacks, clicks and the seek bar, and the chooser's result either closes
 * the screen or advances to the next card.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_active_listening.Acts_al_myself.Acts_recognize_feelings

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import app.model.QuestionCard
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.SubtitleView
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ToolDataStore
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.LinearLayoutClickable
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.ExpansionUtils.ExpansionUtilsHelper.ExpansionFileLoader
import gov.va.mobilehealth.ncptsd.couplescoach.R
import java.io.File
import java.io.IOException
import java.io.Serializable

class Act_al_rf_hear : BaseBadgeActivity(), View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Filled in onCreate before the first nextFeeling call, and indexed by curIndex everywhere
     * after.
     */
    lateinit var alFeelings: ArrayList<QuestionCard>
    /**
     * Replaced with a new instance each time an audio card is shown, and stays null until the
     * first audio card.
     */
    var mediaPlayer: MediaPlayer? = null
        private set
    var handler: Handler? = null
        private set
    private var updateRunnable: Runnable? = null
    /**
     * Becomes true only in the prepared listener and false on release or a playback error;
     * onResume uses it to decide whether to rebuild the card.
     */
    var isPrepared = false
        private set
    /**
     * Request code for the chooser screen, matched in onActivityResult.
     */
    private val CHOOSE_CODE = 419


    /**
     * Expects curIndex to already point inside alFeelings, which the first nextFeeling call in
     * onCreate ensures by moving it from -1 to 0.
     */
    fun showCurrentFeeling() {
        try {
            val curFeeling = alFeelings[curIndex]
            // Any type other than "image" is handled as an audio card.
            if (curFeeling.type == "image") {
                // Picture cards can be answered at once, while audio cards keep this button
                // disabled until play is pressed.
                findViewById<TextViewClickable>(R.id.recognize_feelings_txt_choose).isEnabled = true
                findViewById<TextViewClickable>(R.id.recognize_feelings_txt_choose).setTextColor(Color.WHITE)
                findViewById<AppCompatTextView>(R.id.recognize_feelings_top_txt).setText(R.string.what_feelings_expression_show_you)
                findViewById<LinearLayout>(R.id.recognize_feelings_layout_audio).visibility = View.GONE
                findViewById<LinearLayout>(R.id.recognize_feelings_layout_image).visibility = View.VISIBLE
                // The card's number field is used directly as a drawable resource id.
                findViewById<ImageView>(R.id.recognize_feelings_picture).setImageResource(curFeeling.number)
                findViewById<ImageView>(R.id.recognize_feelings_picture).contentDescription = curFeeling.contentDescription
                // Stop is attempted only on a prepared player, but release happens either way, so
                // leaving an audio card frees its player.
                if (mediaPlayer != null) {
                    if (isPrepared) {
                        if (mediaPlayer!!.isPlaying) {
                            mediaPlayer?.stop()
                        }
                    }
                    mediaPlayer!!.release()
                    isPrepared = false
                }

                // Picture cards have no audio, so the once-per-second progress loop is cancelled.
                if (handler != null && updateRunnable != null) {
                    handler!!.removeCallbacks(updateRunnable!!)
                }
            }
            else {
                findViewById<AppCompatTextView>(R.id.recognize_feelings_top_txt).setText(R.string.what_feelings_hear)
                findViewById<LinearLayout>(R.id.recognize_feelings_layout_audio).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.recognize_feelings_layout_image).visibility = View.GONE
                findViewById<ImageView>(R.id.recognize_feelings_audio_img).setImageResource(curFeeling.number)
                // The previous clip's player is released before a new one is created for this
                // card.
                if (mediaPlayer != null) {
                    if (isPrepared) {
                        if (mediaPlayer!!.isPlaying) {
                            mediaPlayer?.stop()
                        }
                    }
                    mediaPlayer!!.release()
                    isPrepared = false
                }

                mediaPlayer = MediaPlayer()
                mediaPlayer?.setAudioStreamType(AudioManager.STREAM_MUSIC)
                // Returning false lets MediaPlayer go on to call the completion listener, which
                // resets the play button.
                mediaPlayer?.setOnErrorListener { mp, what, extra ->
                    Toast.makeText(this, R.string.this_file_cant_be_played, Toast.LENGTH_LONG).show()
                    isPrepared = false
                    false
                }
                // When the clip ends, the button goes back to the play icon and label, so the next
                // tap restarts playback.
                mediaPlayer?.setOnCompletionListener {
                    findViewById<ImageView>(R.id.recognize_feelings_btn_play).setImageResource(R.drawable.icon_play)
                    findViewById<ImageView>(R.id.recognize_feelings_btn_play).contentDescription = getString(R.string.play_audio)
                    // Let accessibility services pick up the new description
                    findViewById<ImageView>(R.id.recognize_feelings_btn_play).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
                }

                mediaPlayer?.setOnPreparedListener { mp ->
                    findViewById<AppCompatSeekBar>(R.id.recognize_feelings_seekbar).max = mediaPlayer!!.duration / 1000
                    findViewById<SubtitleView>(R.id.recognize_feelings_subtitles).setPlayer(mp)

                    // The subtitle resource is named after the audio file without its extension,
                    // so "clip.mp3" looks up the raw resource "clip".
                    val resourceId = CoachUtils.getRawResourceId(this, curFeeling.file.replace(".mp3", ""))
                    findViewById<SubtitleView>(R.id.recognize_feelings_subtitles).setSubtitleSource(resourceId, "application/x-subrip")
                    // Subtitles stay hidden until the first play or pause tap makes them visible.
                    findViewById<SubtitleView>(R.id.recognize_feelings_subtitles).setUserVisible(false)
                    findViewById<ImageView>(R.id.recognize_feelings_btn_play).setImageResource(R.drawable.icon_play)
                    findViewById<ImageView>(R.id.recognize_feelings_btn_play).contentDescription = getString(R.string.play_audio)
                    // Choosing is blocked until the user starts the clip at least once, which
                    // re-enables it in onClick.
                    findViewById<TextViewClickable>(R.id.recognize_feelings_txt_choose).isEnabled = false
                    findViewById<TextViewClickable>(R.id.recognize_feelings_txt_choose).setTextColor(Color.DKGRAY)
                    // The loop starts at prepare time, so the time labels show 0 before play is
                    // pressed.
                    startProgressUpdates()

                    // Set last, so play taps and progress ticks stay ignored until the setup above
                    // is done.
                    isPrepared = true
                }

                val expansion = ExpansionFileLoader.getExpansionFile(this, 50, 0)
                // The clip lives inside the expansion archive under a fixed audio folder plus the
                // card's file name.
                val expansionFileDescriptor = expansion.getAssetFileDescriptor("main.50.gov.va.mobilehealth.ncptsd.couplescoach/audio" + File.separator + "active_listening" + File.separator + curFeeling.file)

                if (mediaPlayer!!.isPlaying) {
                    mediaPlayer!!.stop()
                }
                // The offset and length limit playback to this clip's bytes within the larger
                // expansion file.
                mediaPlayer?.setDataSource(expansionFileDescriptor!!.fileDescriptor, expansionFileDescriptor.startOffset, expansionFileDescriptor.length)
                // Returns at once, and the rest of the setup happens in the prepared listener.
                mediaPlayer?.prepareAsync()
            }
        }
        catch (ex: IOException) {
            // Only IOException is caught here, and it is just logged, leaving the card without a
            // prepared player.
            ex.printStackTrace()
        }
    }

    /**
     * Removes any earlier loop, then creates a Handler on the calling thread and runs a runnable
     * that posts itself again every 1000 ms.
     */
    fun startProgressUpdates() {
        // Stop the previous update loop before starting a new one
        if (handler != null && updateRunnable != null) {
            handler!!.removeCallbacks(updateRunnable!!)
        }
        handler = Handler()

        // Keeps running while paused or between clips, and stops only when its callbacks are
        // removed or it throws.
        updateRunnable = object : Runnable {
            override fun run() {
                try {
                    // While no clip is prepared, no views are updated, but the loop still
                    // reschedules itself.
                    if (mediaPlayer != null && isPrepared) {
                        findViewById<AppCompatTextView>(R.id.recognize_feelings_txt_time_range).text = CoachUtils2.formatTimeRange(mediaPlayer!!.duration.toLong(), mediaPlayer!!.currentPosition.toLong())
                        findViewById<AppCompatTextView>(R.id.recognize_feelings_txt_current_time).text = CoachUtils2.formatClock(mediaPlayer!!.currentPosition.toLong())
                        // Content description for the time seekbar
                        findViewById<AppCompatSeekBar>(R.id.recognize_feelings_seekbar).contentDescription = getString(R.string.time_seekbar)

                        // Converts milliseconds to whole seconds to match the seek bar's max, so
                        // 61,500 ms sets a progress of 61.
                        val mCurrentPosition: Int = mediaPlayer!!.currentPosition / 1000
                        findViewById<AppCompatSeekBar>(R.id.recognize_feelings_seekbar).progress = mCurrentPosition
                    }

                    // Any exception thrown above skips this repost and ends the loop.
                    handler?.postDelayed(this, 1000)
                }
                catch (exception: Exception) {
                }
            }
        }
        // runOnUiThread runs the first tick right away when called on the main thread.
        runOnUiThread(updateRunnable)
    }

    /**
     * With 5 cards, index 4 becomes 5, which equals the size and wraps to 0.
     */
    fun nextFeeling() {
        ++curIndex
        if (curIndex == alFeelings.size) {
            curIndex = 0
        }
        showCurrentFeeling()
    }

    /**
     * -1 means no card has been shown yet.
     */
    private var curIndex = -1

    /**
     * A chooser result of RESULT_OK closes this screen, NEXT_CODE moves to the next card, and any
     * other result keeps the current card.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CHOOSE_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                finish()
            }
            else if (resultCode == NEXT_CODE) {
                nextFeeling()
            }
        }
    }

    /**
     * Each check compares against a looked-up view id, and the checks are separate ifs rather than
     * an else chain.
     */
    override fun onClick(v: View) {
        if (v.id == findViewById<ImageView>(R.id.recognize_feelings_btn_play).id) {
            // Taps before preparation finishes are ignored.
            if (isPrepared) {
                if (mediaPlayer!!.isPlaying) {
                    mediaPlayer!!.pause()
                    findViewById<ImageView>(R.id.recognize_feelings_btn_play).setImageResource(R.drawable.icon_play)
                    findViewById<ImageView>(R.id.recognize_feelings_btn_play).contentDescription = getString(R.string.play_audio)
                    findViewById<ImageView>(R.id.recognize_feelings_btn_play).announceForAccessibility(getString(R.string.play_audio))
                }
                else {
                    mediaPlayer!!.start()
                    findViewById<ImageView>(R.id.recognize_feelings_btn_play).setImageResource(R.drawable.icon_pause)
                    findViewById<ImageView>(R.id.recognize_feelings_btn_play).contentDescription = getString(R.string.pause_audio)
                    findViewById<ImageView>(R.id.recognize_feelings_btn_play).announceForAccessibility(getString(R.string.pause_audio))
                    // Starting playback is what unlocks the choose button for audio cards.
                    findViewById<TextViewClickable>(R.id.recognize_feelings_txt_choose).isEnabled = true
                    findViewById<TextViewClickable>(R.id.recognize_feelings_txt_choose).setTextColor(Color.WHITE)
                }
                // Subtitles become visible on the first play or pause and stay visible after that.
                findViewById<SubtitleView>(R.id.recognize_feelings_subtitles).setUserVisible(true)
            }
        }
        if (v.id == findViewById<LinearLayoutClickable>(R.id.show_understanding_practice_btn_refresh).id) {
            nextFeeling()
        }
        if (v.id == findViewById<TextViewClickable>(R.id.recognize_feelings_txt_choose).id) {
            val intent = Intent(applicationContext, Act_al_rf_choose::class.java)
            // The cast requires QuestionCard to be Serializable for it to travel in the intent.
            intent.putExtra("feeling", alFeelings[curIndex] as Serializable)
            startActivityForResult(intent, CHOOSE_CODE)
        }
    }

    /**
     * The list must be loaded before nextFeeling, which shows the first card and may start
     * preparing audio.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_active_listening_recognize_feelings_feelings_hear)
        LevelTheme.applyLevelToolbarColor(applicationContext, findViewById<Toolbar>(R.id.recognize_feelings_toolbar))
        LevelTheme.applyUserLevelBackground(applicationContext, findViewById<LinearLayout>(R.id.recognize_feelings_layout))
        LevelTheme.applyLevelViewColor(applicationContext, findViewById<AppCompatTextView>(R.id.recognize_feelings_top_txt))
        val layoutParams = findViewById<Toolbar>(R.id.recognize_feelings_toolbar).layoutParams as LinearLayout.LayoutParams
        // Pushes the toolbar below the status bar by its height.
        layoutParams.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        findViewById<ImageView>(R.id.recognize_feelings_btn_play).setOnClickListener(this)
        findViewById<LinearLayoutClickable>(R.id.show_understanding_practice_btn_refresh).setOnClickListener(this)
        findViewById<TextViewClickable>(R.id.recognize_feelings_txt_choose).setOnClickListener(this)
        findViewById<AppCompatSeekBar>(R.id.recognize_feelings_seekbar).setOnSeekBarChangeListener(this)
        LevelTheme.applyLevelButtonBackground(applicationContext, findViewById<LinearLayoutClickable>(R.id.show_understanding_practice_btn_refresh))

        // Sets the audio card image's height from a helper instead of the layout.
        findViewById<ImageView>(R.id.recognize_feelings_audio_img).layoutParams.height = CoachHelpers.getImageHeight(this)
        alFeelings = ToolDataStore.loadRecognizeFeelings(applicationContext)
        nextFeeling()

        // Enable upButton (back arrow)
        setSupportActionBar(findViewById<Toolbar>(R.id.recognize_feelings_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onDestroy() {
        // The player is released here only when prepared, while the progress loop is cancelled in
        // every case.
        if (isPrepared) {
            if (mediaPlayer != null) {
                if (mediaPlayer!!.isPlaying) {
                    mediaPlayer!!.stop()
                }
                mediaPlayer!!.release()
            }
        }
        if (handler != null && updateRunnable != null) {
            handler!!.removeCallbacks(updateRunnable!!)
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if ((item.itemId == android.R.id.home)) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Pauses playback and resets the button, but isPrepared stays true, so onResume keeps the same
     * player and position.
     */
    override fun onPause() {
        if (mediaPlayer != null) {
            if (isPrepared) {
                if (mediaPlayer!!.isPlaying) {
                    findViewById<ImageView>(R.id.recognize_feelings_btn_play).setImageResource(R.drawable.icon_play)
                    findViewById<ImageView>(R.id.recognize_feelings_btn_play).contentDescription = getString(R.string.play_audio)
                    mediaPlayer!!.pause()
                }
            }
        }
        super.onPause()
    }

    /**
     * Only user drags seek, because the progress loop also sets progress; a drag to 30 seeks to
     * 30,000 ms.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (mediaPlayer != null && fromUser) {
            mediaPlayer!!.seekTo(progress * 1000)
        }
    }

    /**
     * Rebuilds the card whenever no player is prepared, which includes picture cards and clips
     * that failed to play.
     */
    override fun onResume() {
        if (!isPrepared) {
            showCurrentFeeling()
        }
        super.onResume()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) { }

    override fun onStopTrackingTouch(seekBar: SeekBar) { }

    /**
     * getNextCode exposes the result code that onActivityResult treats as "show the next card".
     */
    companion object {
        private val NEXT_CODE = 441

        fun getNextCode(): Int {
            return NEXT_CODE
        }
    }
}
