/*
 * Plays recorded example responses for an active-listening practice item that arrives as the
 * "audio" extra in the launching intent, and lists that item's response files in a RecyclerView.
 * changeAudioFileName switches the selected file, and prepareAudio then releases the old
 * MediaPlayer and opens the new file from the expansion zip. Once the file is prepared, the player
 * attaches subtitles, starts playback and begins a once-a-second progress loop. The prepared flag
 * gates the play button, seeking and progress updates; it is cleared while loading and on error.
 * Refresh returns RESULT_NEXT to the caller, while Done saves an update timestamp and then either
 * shows a completion dialog or returns RESULT_OK.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_active_listening.Acts_al_myself.Acts_show_understanding

import android.app.Activity
import android.content.res.AssetFileDescriptor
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
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.ResponseAdapter
import app.dialogs.ActiveListeningDoneDialog
import app.model.AudioPractice
import app.model.Timestamps
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ToolDataStore
import gov.va.mobilehealth.ncptsd.couplescoach.CC.SubtitleView
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.LinearLayoutClickable
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.ExpansionUtils.zipfile.APKExpansionSupport
import gov.va.mobilehealth.ncptsd.couplescoach.R
import java.io.File

class Act_al_show_underst_responses :
BaseBadgeActivity(),
View.OnClickListener,
SeekBar.OnSeekBarChangeListener {

    /**
     * The views are looked up lazily on first use, so none of them may be touched before
     * setContentView in onCreate.
     */
    private val show_understanding_responses_toolbar by lazy { findViewById<Toolbar>(R.id.show_understanding_responses_toolbar) }
    private val show_understanding_responses_layout by lazy { findViewById<LinearLayout>(R.id.show_understanding_responses_layout) }
    private val show_understanding_responses_top_txt by lazy { findViewById<AppCompatTextView>(R.id.show_understanding_responses_top_txt) }
    private val show_understanding_responses_btn_refresh by lazy { findViewById<LinearLayoutClickable>(R.id.show_understanding_responses_btn_refresh) }
    private val ivAudioPracticePlay by lazy { findViewById<ImageView>(R.id.ivAudioPracticePlay) }
    private val tvDone by lazy { findViewById<TextViewClickable>(R.id.tvDone) }
    private val sbAudioPractice by lazy { findViewById<SeekBar>(R.id.sbAudioPractice) }
    private val rvResponses by lazy { findViewById<RecyclerView>(R.id.rvResponses) }
    private val subtitleAudioPractice by lazy { findViewById<SubtitleView>(R.id.subtitleAudioPractice) }
    private val tvAudioPractice by lazy { findViewById<AppCompatTextView>(R.id.tvAudioPractice) }
    private val tvAudioPracticeClock by lazy { findViewById<AppCompatTextView>(R.id.tvAudioPracticeClock) }
    /**
     * This stays null until a response is chosen, and prepareAudio returns early while it is null.
     */
    var audioFileName: String? = null
        private set
    /**
     * A new Handler is created on every call to startProgressUpdates.
     */
    var handler: Handler? = null
        private set

    /**
     * This is the single pending progress loop; it is removed before a new one starts and again in
     * onDestroy.
     */
    private var progressRunnable: Runnable? = null
    lateinit var audio: AudioPractice
    var player: MediaPlayer? = null
        private set
    /**
     * This is true only after the prepared listener has run, and false while a file loads or after
     * a player error.
     */
    var prepared: Boolean = false
        private set
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Finishing before setContentView means no lazy view is ever resolved on this path.
        if (intent.extras==null){
            finish()
            return
        }
        // audio must be set before setUpSuggestions, because the adapter is built from
        // audio.responsesFiles.
        audio= intent.getSerializableExtra("audio") as AudioPractice
        setContentView(R.layout.act_active_listening_show_understanding_responses)

        LevelTheme.applyLevelToolbarColor(applicationContext, show_understanding_responses_toolbar)
        LevelTheme.applyUserLevelBackground(applicationContext,show_understanding_responses_layout)

        LevelTheme.applyLevelViewColor(
            applicationContext,
            show_understanding_responses_top_txt,
        )
        (show_understanding_responses_toolbar.layoutParams as LinearLayout.LayoutParams).setMargins(
            0,
            CoachUtils.getStatusBarHeight(applicationContext),
            0,
            0,
        )
        show_understanding_responses_top_txt.text = CoachUtils.fromHtml(getString(R.string.what_say_next_5_suggestions))

        ivAudioPracticePlay.setOnClickListener(this)
        show_understanding_responses_btn_refresh.setOnClickListener(this)

        tvDone.setOnClickListener(this)
        sbAudioPractice.setOnSeekBarChangeListener(this)
        LevelTheme.applyLevelButtonBackground(
            applicationContext,
            show_understanding_responses_btn_refresh,
        )
        rvResponses.setHasFixedSize(false)
        rvResponses.layoutManager= LinearLayoutManager(this)
        rvResponses.isNestedScrollingEnabled=false

        setUpSuggestions()
        setSupportActionBar(show_understanding_responses_toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }


    /**
     * The player is reloaded only when the name actually changes, so choosing the playing file
     * again keeps its position; for example "a.mp3" then "a.mp3" does nothing, while "a.mp3" then
     * "b.mp3" reloads.
     */
    fun changeAudioFileName(newAudio: String) {
        if (audioFileName != null) {
            if (audioFileName!=newAudio){
                audioFileName=newAudio
                prepareAudio()
            }

        } else {
            audioFileName=newAudio
            prepareAudio()
        }
    }

    fun setUpSuggestions() {
        rvResponses.adapter=ResponseAdapter(this,audio.responsesFiles)
    }

    // Loads the selected response from the expansion file and starts playback once prepared
    fun prepareAudio() {
        // Rebinds every row before loading, and this runs even when no file is selected yet.
        rvResponses.adapter?.notifyDataSetChanged()
        if (audioFileName==null){
            return
        }

        // Stops and releases the previous player so that only one player holds the audio output.
        if (player != null) {
            player?.let {
                if (it.isPlaying) {
                    it.stop()

                }
                it.release()

            }
        }
        // Clearing the flag before the async prepare makes taps, seeks and the progress loop
        // ignore the new player until it is ready.
        prepared = false
        player = MediaPlayer()
        player!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
        // Returning false from the error listener makes MediaPlayer also call the completion
        // listener, which resets the play button.
        player!!.setOnErrorListener { mediaPlayer, i, i1 ->
            prepared = false
            false
        }
        player!!.setOnCompletionListener {
            ivAudioPracticePlay.setImageResource(R.drawable.icon_play)
            ivAudioPracticePlay.contentDescription = getString(R.string.play_audio)
            ivAudioPracticePlay.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)

        }
        // The seek bar works in whole seconds, so a duration of 95400 ms gives a max of 95.
        player!!.setOnPreparedListener { mediaPlayer ->
            sbAudioPractice.max = player!!.duration / 1000
            subtitleAudioPractice.setPlayer(mediaPlayer)
            // The subtitle resource shares the audio name without ".mp3" and is read as SubRip;
            // for example "r1.mp3" maps to raw resource "r1".
            subtitleAudioPractice.setSubtitleSource(CoachUtils.getRawResourceId(this, audioFileName!!.replace(".mp3", "")), "application/x-subrip")
            subtitleAudioPractice.setUserVisible(true)
            ivAudioPracticePlay.setImageResource(R.drawable.icon_play)
            ivAudioPracticePlay.contentDescription = getString(R.string.play_audio)
            tvDone.isEnabled = true
            tvDone.setTextColor(Color.WHITE)
            ivAudioPracticePlay.setImageResource(R.drawable.icon_pause)
            ivAudioPracticePlay.contentDescription = getString(R.string.pause_audio)
            ivAudioPracticePlay.announceForAccessibility(getString(R.string.pause_audio))
            tvDone.isEnabled = true
            tvDone.setTextColor(Color.WHITE)
            // Playback starts on its own once the file is prepared, and prepared becomes true only
            // after the start and the progress loop.
            mediaPlayer.start()
            startProgressUpdates()
            prepared = true
        }
        // Opens the app's expansion zip, which holds the audio files.
        val ec = APKExpansionSupport.getAPKExpansionZipFile(
            this,
            50,
            0,
        )
        // The entry path joins a fixed prefix, the active_listening folder and the selected file
        // name.
        val afd: AssetFileDescriptor? =
            ec.getAssetFileDescriptor("main.50.gov.va.mobilehealth.ncptsd.couplescoach/audio" +
                    File.separator +
                    "active_listening" + File.separator +
                    audioFileName)
        if (player!!.isPlaying) {
            player!!.stop()
        }

        // The data source is the zip entry's slice of the shared descriptor, given by its start
        // offset and length.
        player?.setDataSource(afd!!.fileDescriptor, afd.startOffset, afd.length)
        // Preparation is asynchronous, and the prepared listener above continues the flow.
        player?.prepareAsync()
    }

    // Refreshes the time labels and the seek bar once a second
    fun startProgressUpdates() {
        // Cancels the previous loop on the old handler before replacing the handler, so two loops
        // never run at once.
        progressRunnable?.let { handler?.removeCallbacks(it) }
        handler = Handler()
        progressRunnable= object :Runnable{
            override fun run() {
                if (player != null) {
                    try {
                        // Updates are skipped while the file loads or the activity finishes, but
                        // the loop keeps rescheduling.
                        if (prepared && !isFinishing) {
                            tvAudioPractice.text = CoachUtils2.formatTimeRange(player!!.duration.toLong(), player!!.currentPosition.toLong())
                            tvAudioPracticeClock.text = CoachUtils2.formatClock(player!!.currentPosition.toLong())
                            sbAudioPractice.contentDescription = getString(R.string.time_seekbar)
                            // The position is in seconds to match the seek bar max, so 42750 ms
                            // gives 42.
                            val progress = player!!.currentPosition / 1000
                            sbAudioPractice.progress = progress
                        }
                    } catch (ignored: Exception) {
                    }
                }
                // Reschedules every 1000 ms whatever the player state; only onDestroy or the next
                // startProgressUpdates stops it.
                handler?.postDelayed(this, 1000)

            }

        }
        // Runs the first update at once instead of waiting a second.
        runOnUiThread(progressRunnable as Runnable)
    }

    override fun onClick(v: View) {
        // Play and pause taps are ignored until the current file is prepared.
        if (v.id == ivAudioPracticePlay.id && prepared) {
            if (player!!.isPlaying) {
                player!!.pause()
                ivAudioPracticePlay.setImageResource(R.drawable.icon_play)
                ivAudioPracticePlay.contentDescription = getString(R.string.play_audio)
                ivAudioPracticePlay.announceForAccessibility(getString(R.string.play_audio))
            } else {
                player!!.start()
                ivAudioPracticePlay.setImageResource(R.drawable.icon_pause)
                ivAudioPracticePlay.contentDescription = getString(R.string.pause_audio)
                ivAudioPracticePlay.announceForAccessibility(getString(R.string.pause_audio))

                tvDone.isEnabled = true
                tvDone.setTextColor(Color.WHITE)
            }
            subtitleAudioPractice.setUserVisible(true)
        }

        // Refresh hands RESULT_NEXT back to the caller and closes this screen.
        if (v.id==show_understanding_responses_btn_refresh.id){
            setResult(Act_al_show_underst_practice.RESULT_NEXT)
            finish()
        }


        if (v.id == tvDone.id) {

            // Loads the saved timestamps, or a new object if none exist, and stamps the update
            // time before saving to FILE_AL_DATES.
            val activeListeningTimestamps = ToolDataStore.loadActiveListeningDates(applicationContext) ?: Timestamps()
            activeListeningTimestamps.updatedTime = System.currentTimeMillis()
            CoachUtils.saveObjectToFile(applicationContext, activeListeningTimestamps, AppConstants.FILE_AL_DATES)
            // The non-cancelable dialog appears only when all three timestamps are set (not -1)
            // and the done preference is still false; in every other case the screen returns
            // RESULT_OK.
            if (activeListeningTimestamps.createdTime != -1L && activeListeningTimestamps.updatedTime != -1L && activeListeningTimestamps.deletedTime != -1L) {
                if (!CoachUtils.getBooleanPreference(applicationContext, AppConstants.activeListeningDoneKey(), false)) {
                    val dialog = ActiveListeningDoneDialog()
                    dialog.isCancelable = false
                    dialog.show(supportFragmentManager, null)
                } else {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            } else {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    /**
     * Pauses and resets the icon, but prepared stays true, so onResume does not reload the file.
     */
    override fun onPause() {
        if (player != null) {
            if (player!!.isPlaying) {
                ivAudioPracticePlay.setImageResource(R.drawable.icon_play)
                ivAudioPracticePlay.contentDescription = getString(R.string.play_audio)
                player!!.pause()
            }
        }
        super.onPause()
    }

    /**
     * Reloads only when not prepared, for example after an error; on first start prepareAudio
     * returns early because no file is selected.
     */
    override fun onResume() {
        if (!prepared) {
            prepareAudio()
        }
        super.onResume()
    }

    /**
     * Releases the player and removes the progress loop so it stops posting after the activity is
     * gone.
     */
    override fun onDestroy() {
        if (player != null) {
            if (player!!.isPlaying) {
                player!!.stop()
            }
            player!!.release()
        }
        if (handler!=null
            &&progressRunnable!=null
        ){
            handler!!.removeCallbacks(progressRunnable!!)
        }

        super.onDestroy()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    /**
     * Only user drags seek, which turns seconds into milliseconds (30 becomes 30000). Updates from
     * the progress loop arrive with fromUser false, so they do not seek back.
     */
    override fun onProgressChanged(
        seekBar: SeekBar,
        progress: Int,
        fromUser: Boolean,
    ) {
        if (player != null && prepared) {
            if (fromUser) {
                player!!.seekTo(progress * 1000)
            }
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {}


    /**
     * Home closes the screen without setting a result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

}
