/*
 * Lists three audio lessons for the channel checking tool, each opening the audio screen for a
 * result. It marks each lesson done when the audio screen returns OK. Progress lives in an
 * EventTimes record loaded in onCreate: one timestamp field per lesson, with -1 meaning not done.
 * Each OK result stamps the matching field, shows its tick icon and saves the record under
 * "ChannelChecking", the same name the intro screen resets when the tool starts. Once all three
 * fields are set, the tool check-in is processed.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_channel_checking

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar

import app.res.ViewIds
import app.model.EventTimes

import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Act_audio_tool
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ToolDataStore
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Lesson
import gov.va.mobilehealth.ncptsd.couplescoach.R

import java.util.LinkedHashMap

class Act_channel_checking_know_channels : BaseBadgeActivity() {

    private val viewCache: MutableMap<Int, View> = LinkedHashMap()

    // Finds the view with this id once and keeps it for later lookups
    private fun <T : View> Int.cached(): T {
        var view = viewCache[this]
        if (view == null) {
            view = findViewById(this)
            if (view != null) {
                viewCache[this] = view
            }
        }
        @Suppress("UNCHECKED_CAST")
        return view as T
    }

    /*** Vars ***/
    lateinit var chckDates: EventTimes
    /**
     * Distinct request codes let onActivityResult tell which of the three lessons just returned.
     */
    private val requestCodeBasics = 34
    private val requestCodeSharing = 36
    private val requestCodeProblem = 38

    /*** Listeners ***/
    private fun onBasicsClick(view: View) {
        // The three click handlers differ only in the title string, the asset names passed to
        // Lesson and the request code used.
        val intent = Intent(applicationContext, Act_audio_tool::class.java)
        intent.putExtra(
            "content",
            Lesson(
                -1, getString(R.string.basics_checking_channels_title),
                "know_the_basics", "",
                "know_the_basics", "know_the_basics.mp3"
            )
        )
        startActivityForResult(intent, requestCodeBasics)
    }

    private fun onSharingClick(view: View) {
        val intent = Intent(applicationContext, Act_audio_tool::class.java)
        intent.putExtra(
            "content",
            Lesson(
                -1, getString(R.string.sharing_thoughts_and_feelings_title),
                "sharing_channel", "",
                "sharing_channel", "sharing_channel.mp3"
            )
        )
        startActivityForResult(intent, requestCodeSharing)
    }

    private fun onProblemClick(view: View) {
        val intent = Intent(applicationContext, Act_audio_tool::class.java)
        intent.putExtra(
            "content",
            Lesson(
                -1,
                getString(R.string.problem_solving),
                "problem_solving_channel",
                "",
                "problem_solving_channel",
                "problem_solving_channel.mp3"
            )
        )
        startActivityForResult(intent, requestCodeProblem)
    }

    /*** Helpers ***/
    fun updateCompletionIcons() {
        // Only turns ticks on and never hides them, so every icon must start hidden in the layout.
        // Fields map as follows: timeStart to basics, timeEnd to sharing, timeSeen to problem
        // solving.
        if (chckDates.timeStart != -1L) {
            (ViewIds.channel_checking_know_channels_img_basics.cached<AppCompatImageView>()).visibility = View.VISIBLE
        }
        if (chckDates.timeEnd != -1L) {
            (ViewIds.channel_checking_know_channels_img_sharing.cached<AppCompatImageView>()).visibility = View.VISIBLE
        }
        if (chckDates.timeSeen != -1L) {
            (ViewIds.channel_checking_know_channels_img_problem.cached<AppCompatImageView>()).visibility = View.VISIBLE
        }
    }

    /*** Activity Lifecycle ***/
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed returns change nothing and save nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == requestCodeBasics) {
                // The current time marks the basics lesson as completed.
                chckDates.timeStart = System.currentTimeMillis()
            } else if (requestCode == requestCodeSharing) {
                chckDates.timeEnd = System.currentTimeMillis()
            } else if (requestCode == requestCodeProblem) {
                chckDates.timeSeen = System.currentTimeMillis()
            }
            // Example: basics done earlier and sharing just returned, with timeSeen still -1, so
            // no check-in yet. Once all three are set, this also runs again on each later OK
            // result.
            if (chckDates.timeStart != -1L && chckDates.timeEnd != -1L && chckDates.timeSeen != -1L) {
                CoachHelpers.processToolCheckIns(
                    this@Act_channel_checking_know_channels.application,
                    applicationContext, ToolIds.channelChecking()
                )
            }
            updateCompletionIcons()
            // Saved after every OK result, so partial progress survives leaving the screen.
            CoachUtils.saveObjectToFile(applicationContext, chckDates, "ChannelChecking")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_channel_checking_know_channels)

        LevelTheme.applyLevelToolbarColor(applicationContext, ViewIds.channel_checking_know_channels_toolbar.cached<Toolbar>())
        LevelTheme.applyUserLevelBackground(applicationContext, ViewIds.channel_checking_know_channels_layout.cached<LinearLayout>())

        val layoutParams =
            (ViewIds.channel_checking_know_channels_toolbar.cached<Toolbar>()).layoutParams as LinearLayout.LayoutParams
        layoutParams.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        (ViewIds.channel_checking_know_channels_layout_basics.cached<LinearLayout>()).setOnClickListener {onBasicsClick(it)}
        (ViewIds.channel_checking_know_channels_layout_sharing.cached<LinearLayout>()).setOnClickListener {onSharingClick(it)}
        (ViewIds.channel_checking_know_channels_layout_problem.cached<LinearLayout>()).setOnClickListener{onProblemClick(it)}

        // chckDates must be assigned before updateCompletionIcons or any onActivityResult touches
        // it. The !! throws if the store returns null.
        chckDates = ToolDataStore.loadChannelCheckingDates(applicationContext)!!
        updateCompletionIcons()

        // Sets the toolbar up as the action bar with a white back arrow and no title.
        setSupportActionBar(ViewIds.channel_checking_know_channels_toolbar.cached<Toolbar>())
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The back arrow closes this screen; progress has already been saved after each result.
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }
}
