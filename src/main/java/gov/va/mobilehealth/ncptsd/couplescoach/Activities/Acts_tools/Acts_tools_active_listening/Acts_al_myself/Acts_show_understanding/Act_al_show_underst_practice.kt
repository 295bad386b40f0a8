/*
 * Plays one randomly chosen practice audio clip from the expansion file, with a seekbar, elapsed
 * and remaining time labels, and subtitles, and opens a responses screen for the current clip.
 * onCreate loads the clip list and calls pickNextAudio, which picks an index and calls loadAudio.
 * loadAudio builds a new MediaPlayer and prepares it asynchronously. Its prepared listener sets up
 * the seekbar and subtitles, starts a once-per-second progress loop and sets prepared, which play
 * and pause clicks wait for. The responses screen's result either closes this screen or loads
 * another clip, and onResume calls loadAudio whenever prepared is false.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_active_listening.Acts_al_myself.Acts_show_understanding

import android.content.Intent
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
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar

import gov.va.mobilehealth.ncptsd.couplescoach.ExpansionUtils.ExpansionUtilsHelper.ExpansionFileLoader
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.SubtitleView
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ToolDataStore
import app.model.AudioPractice

import java.io.File
import java.io.IOException
import java.util.Random

class Act_al_show_underst_practice : BaseBadgeActivity(), View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Replaced by a new instance on every loadAudio call after the old one is released; onDestroy
     * releases the last one.
     */
    var player: MediaPlayer? = null
        private set
    lateinit var audios: ArrayList<AudioPractice>
    lateinit var random: Random
    private var curIndex = 0
    var handler: Handler? = null
        private set
    private var progressRunnable: Runnable? = null
    /**
     * Set true by the prepared listener and false by the error listener; onClick ignores the play
     * button while it is false.
     */
    var prepared = false
        private set
    /**
     * Matched in onActivityResult so that only results from the responses screen started here are
     * handled.
     */
    private val responseRequestCode = 331

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.act_active_listening_show_understanding_practice)
        LevelTheme.applyLevelToolbarColor(applicationContext, findViewById<View>(R.id.show_understanding_practice_toolbar) as Toolbar)
        LevelTheme.applyUserLevelBackground(
            applicationContext,
            findViewById<View>(R.id.show_understanding_practice_layout) as LinearLayout
        )
        LevelTheme.applyLevelViewColor(
            applicationContext,
            findViewById<View>(R.id.show_understanding_practice_top_txt) as AppCompatTextView
        )

        // Adds a top margin equal to the status bar height so the toolbar sits below the status
        // bar.
        val params =
            findViewById<View>(R.id.show_understanding_practice_toolbar).layoutParams as LinearLayout.LayoutParams
        params.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        findViewById<View>(R.id.show_understanding_practice_img_play).setOnClickListener(this)
        findViewById<View>(R.id.show_understanding_practice_btn).setOnClickListener(this)
        findViewById<View>(R.id.show_understanding_practice_txt_responses).setOnClickListener(this)
        findViewById<SeekBar>(R.id.show_understanding_practice_seekbar).setOnSeekBarChangeListener(this)

        findViewById<View>(R.id.show_understanding_practice_img).layoutParams.height = CoachHelpers.getImageHeight(this)

        // Loaded before pickNextAudio, which indexes into this list.
        audios = ToolDataStore.loadShowUnderstanding(applicationContext)
        random = Random()

        pickNextAudio()

        setSupportActionBar(findViewById(R.id.show_understanding_practice_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    override fun onClick(v: View) {
        // The play toggle does nothing until the prepared listener has run for the current player.
        if (v.id == findViewById<View>(R.id.show_understanding_practice_img_play).id && prepared) {
            if (player!!.isPlaying) {
                player!!.pause()
                findViewById<ImageView>(R.id.show_understanding_practice_img_play).setImageResource(R.drawable.icon_play)
                findViewById<ImageView>(R.id.show_understanding_practice_img_play)
                    .contentDescription = getString(R.string.play_audio)
                findViewById<ImageView>(R.id.show_understanding_practice_img_play).announceForAccessibility(
                    getString(
                        R.string.play_audio
                    )
                )
            } else {
                player!!.start()
                findViewById<ImageView>(R.id.show_understanding_practice_img_play).setImageResource(R.drawable.icon_pause)
                findViewById<ImageView>(R.id.show_understanding_practice_img_play).contentDescription =
                    getString(R.string.pause_audio)
                findViewById<ImageView>(R.id.show_understanding_practice_img_play).announceForAccessibility(
                    getString(
                        R.string.pause_audio
                    )
                )
            }
            // Subtitles stay hidden after preparation until the user first presses play or pause.
            findViewById<SubtitleView>(R.id.show_understanding_practice_subtitles).setUserVisible(true)
        }

        // This button and the responses text below start the same screen with the same clip, so
        // either can be used.
        if (v.id == findViewById<View>(R.id.show_understanding_practice_btn).id) {
            val intent = Intent(applicationContext, Act_al_show_underst_responses::class.java)
            intent.putExtra("audio", audios[curIndex])
            startActivityForResult(intent, responseRequestCode)
        }

        if (v.id == findViewById<View>(R.id.show_understanding_practice_txt_responses).id) {
            val intent = Intent(applicationContext, Act_al_show_underst_responses::class.java)
            intent.putExtra("audio", audios[curIndex])
            startActivityForResult(intent, responseRequestCode)
        }
    }

    /**
     * Playback is paused and the icon reset, but onResume does not restart it; the user must press
     * play again.
     */
    override fun onPause() {
        if (player != null && player!!.isPlaying) {
            findViewById<ImageView>(R.id.show_understanding_practice_img_play).setImageResource(R.drawable.icon_play)
            findViewById<ImageView>(R.id.show_understanding_practice_img_play)
                .contentDescription = getString(R.string.play_audio)
            player!!.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        // Reloads only when no prepared player is marked, for example after the error listener
        // cleared the flag.
        if (!prepared) loadAudio()
        super.onResume()
    }

    fun loadAudio() {
        try {
            val audio = audios[curIndex]
            // The clip's number field is used directly as the drawable resource id for the
            // picture.
            findViewById<ImageView>(R.id.show_understanding_practice_img).setImageResource(audio.number)

            if (player != null) {
                if (player!!.isPlaying) {
                    player?.stop()
                }

                player!!.release()
            }
            player = MediaPlayer()
            player?.setAudioStreamType(AudioManager.STREAM_MUSIC)
            // Returning false marks the error as unhandled, so MediaPlayer then also calls the
            // completion listener, which resets the play icon.
            player?.setOnErrorListener { _, _, _ ->
                Toast.makeText(
                    this@Act_al_show_underst_practice,
                    R.string.this_file_cant_be_played,
                    Toast.LENGTH_LONG
                )
                    .show()
                prepared = false

                false
            }

            // Resets the button to the play state so the next press restarts from the end position
            // via start().
            player?.setOnCompletionListener {
                findViewById<ImageView>(R.id.show_understanding_practice_img_play).setImageResource(R.drawable.icon_play)
                findViewById<ImageView>(R.id.show_understanding_practice_img_play)
                    .contentDescription = getString(R.string.play_audio)
                findViewById<ImageView>(R.id.show_understanding_practice_img_play).sendAccessibilityEvent(
                    AccessibilityEvent.TYPE_VIEW_SELECTED
                )
            }
            player?.setOnPreparedListener { mp ->
                findViewById<SeekBar>(R.id.show_understanding_practice_seekbar).max = player!!.duration / 1000
                findViewById<SubtitleView>(R.id.show_understanding_practice_subtitles).setPlayer(
                    mp
                )
                // The subtitle resource shares the clip's name without its extension, so
                // "clip1.mp3" looks up the raw resource "clip1", read as SubRip.
                val w = CoachUtils.getRawResourceId(
                    this@Act_al_show_underst_practice,
                    audio.practiceAudioFile.replace(".mp3", "")
                )
                findViewById<SubtitleView>(R.id.show_understanding_practice_subtitles).setSubtitleSource(w, "application/x-subrip")
                findViewById<SubtitleView>(R.id.show_understanding_practice_subtitles).setUserVisible(
                    false
                )
                findViewById<ImageView>(R.id.show_understanding_practice_img_play).setImageResource(R.drawable.icon_play)
                findViewById<ImageView>(R.id.show_understanding_practice_img_play)
                    .contentDescription = getString(R.string.play_audio)

                // Progress updates begin only once duration and position are valid on a prepared
                // player.
                startProgressUpdates()
                prepared = true
            }
            val el =
                ExpansionFileLoader.getExpansionFile(
                    this@Act_al_show_underst_practice,
                    50,
                    0
                )
            // Clips are read from an audio/active_listening folder inside the expansion archive,
            // under the clip's practiceAudioFile name.
            val filename =
                "main.50.gov.va.mobilehealth.ncptsd.couplescoach/audio" + File.separator + "active_listening" + File.separator + audio.practiceAudioFile
            val mifd = el.getAssetFileDescriptor(filename)
            if (player!!.isPlaying) player!!.stop()
            if (player != null) {
                // The descriptor's start offset and length limit playback to this one entry inside
                // the larger archive file.
                player!!.setDataSource(
                    mifd!!.fileDescriptor,
                    mifd.getStartOffset(),
                    mifd.getLength()
                )
            }
            // Preparation completes later on the prepared listener; until then duration and
            // position are not read.
            player?.prepareAsync()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        if (player != null) {
            if (player!!.isPlaying) player!!.stop()

            player!!.release()
        }
        // Stops the self-reposting progress loop so it no longer runs after the activity is
        // destroyed.
        if (handler != null && progressRunnable != null) handler!!.removeCallbacks(progressRunnable!!)

        super.onDestroy()
    }

    fun startProgressUpdates() {
        // Removes any loop from an earlier preparation first, so loading a new clip does not leave
        // two loops posting at once.
        if (handler != null && progressRunnable != null) handler!!.removeCallbacks(progressRunnable!!)
        handler = Handler()
        progressRunnable = object : Runnable {
            override fun run() {
                // The guard skips the UI update but the runnable still reposts itself below, so
                // the loop keeps ticking until onDestroy removes it.
                if (player != null && prepared && !isFinishing) {
                    // Any exception thrown while reading the player or updating views is swallowed
                    // so the loop keeps running.
                    try {
                        findViewById<TextView>(R.id.show_understanding_practice_txt_time_remaining).text =
                            CoachUtils2.formatTimeRange(player!!.duration.toLong(), player!!.currentPosition.toLong())
                        findViewById<TextView>(R.id.show_understanding_practice_txt_time).text =
                            CoachUtils2.formatClock(player!!.currentPosition.toLong())
                        findViewById<SeekBar>(R.id.show_understanding_practice_seekbar).setContentDescription(
                            getString(
                                R.string.time_seekbar
                            )
                        )
                        // Setting progress here from code reports fromUser as false, so
                        // onProgressChanged does not seek in response.
                        val pos = player!!.currentPosition / 1000
                        findViewById<SeekBar>(R.id.show_understanding_practice_seekbar).progress = pos
                    } catch (exc: Exception) {
                    }

                }
                if (handler != null) handler!!.postDelayed(this, 1000)
            }
        }
        // The first run happens right away; later runs are posted one second apart on the same
        // handler.
        runOnUiThread(progressRunnable)
    }

    override fun onProgressChanged(seekBar: SeekBar, i: Int, fromUser: Boolean) {
        if (player != null) {
            // Only drags by the user seek; the value is seconds, so position 42 seeks to 42,000
            // ms.
            if (fromUser) player!!.seekTo(i * 1000)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}

    fun pickNextAudio() {
        // The loop rerolls until the index differs from curIndex, and it ends only if the list
        // holds at least two clips. Since curIndex starts at 0, the first pick is never index 0;
        // with three clips it is 1 or 2, each with equal chance.
        var newIndex = random.nextInt(audios.size)
        while (curIndex == newIndex) newIndex = random.nextInt(audios.size)
        curIndex = newIndex

        // Loads the picture and audio for the new index, replacing the current player.
        loadAudio()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The else binds to the inner if, so both result checks apply only to the responses
        // request: RESULT_OK closes this screen and RESULT_NEXT loads a different clip.
        if (requestCode == responseRequestCode) if (resultCode == RESULT_OK) finish()
        else if (resultCode == RESULT_NEXT) pickNextAudio()
    }

    companion object {
        /**
         * A custom result code, distinct from RESULT_OK, that onActivityResult treats as a request
         * to load the next clip.
         */
        val RESULT_NEXT = 321
    }
}
