/*
 * Walks the media and information tools through the screen helpers that this test inherits from
 * ToolScreens: launch, next, tap, assertShows and screen. Audio clips come from a ZIP file written
 * where the app looks for its expansion file. Every player is a Robolectric shadow whose length is
 * fixed in setUp. Time passes only as the main looper's virtual clock is advanced, so a clip ends,
 * a timer runs or a screen opens exactly when idle(millis) moves the clock past that point.
 */
package gov.va.mobilehealth.ncptsd.couplescoach

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import app.sync.tasks.LoginTask
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_home
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_time_out.Act_time_out_start
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.ShareListener
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The audio and video lessons, seated practice, the content refreshers and the two locators, each
 * opened as the app opens it and followed through its screens.
 */
@RunWith(RobolectricTestRunner::class)
class MediaToolsTest : ToolScreens() {

    /**
     * The provider applies to every data source: a 3000 ms duration and no preparation delay. That
     * makes "one second in" and "at the end" exact clock steps.
     */
    @Before
    fun setUp() {
        // Every clip and video on the device plays for three seconds
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
    }

    /**
     * Runs what is pending, then advances the virtual clock by the given milliseconds, running
     * every post that falls due.
     */
    private fun idle(millis: Long) {
        idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** The expansion file as the store leaves it in the OBB folder, with these audio clips. */
    private fun expansionFile(vararg clips: String) {
        // The expansion file is named main.50 followed by the package. Its entries sit under a
        // folder of the same base name, with audio inside it. Each clip holds 64 bytes; playback
        // timing comes from the provider in setUp, not from these bytes.
        val dir = File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.packageName)
        dir.mkdirs()
        ZipOutputStream(FileOutputStream(File(dir, "main.50." + app.packageName + ".obb"))).use { zip ->
            for (clip in clips) {
                zip.putNextEntry(ZipEntry("main.50." + app.packageName + "/audio/" + clip))
                zip.write(ByteArray(64))
                zip.closeEntry()
            }
        }
    }

    // ---- jobs ----

    @Test
    fun audioAndVideoLessonsPlayWithSubtitles() {
        expansionFile("calm_breathing.mp3")
        val intro = launch(ToolIds.firstAudioTool())
        assertShows(intro, "Calm breathing", "Breathe in slowly through your nose and out through your mouth.")
        tap(intro, R.id.toolIntroStartButton)
        val player = next(intro)
        tap(player, R.id.audio_tool_fab)
        // One second into the three-second clip.
        idle(1000)
        assertShows(player, "Calm breathing", "Breathe in slowly. Breathe out slowly.", "-00:02", "00:00")
        shadowOf(player).clickMenuItem(R.id.action_audio_tool_done)
        settle()
        assertTrue(player.isFinishing)
        // A lesson that played finishes with RESULT_OK, unlike one that could not play.
        assertEquals(Activity.RESULT_OK, shadowOf(player).resultCode)

        // A video lesson plays from the app's own files once the surface is there
        val video = launch(ToolIds.tenthAudioTool())
        tap(video, R.id.toolIntroStartButton)
        val videoPlayer = next(video)
        val surface = videoPlayer.findViewById<SurfaceView>(R.id.video_tool_sview)
        // Robolectric creates no real surface, so the test calls surfaceCreated on every
        // registered callback, as the platform would.
        for (callback in shadowOf(surface).fakeSurfaceHolder.callbacks) callback.surfaceCreated(surface.holder)
        idle()
        tap(videoPlayer, R.id.v_play_button)
        idle(1000)
        assertShows(videoPlayer, "Muscle relaxation", "Tense your hands, then let them relax.", "-00:02")
    }

    @Test
    fun audioLessonWithoutExpansionFileDoesNotPlay() {
        // This test writes no expansion file, so the clip cannot be found.
        val intro = launch(ToolIds.secondAudioTool())
        tap(intro, R.id.toolIntroStartButton)
        val player = next(intro)
        tap(player, R.id.audio_tool_fab)
        idle(1000)
        // Only the menu title and the tool name show: no subtitle and no timer.
        assertEquals(listOf("Done", "Body scan"), screen(player))
        shadowOf(player).clickMenuItem(R.id.action_audio_tool_done)
        settle()
        // Nothing was played, so no check-in and no result
        assertEquals(Activity.RESULT_CANCELED, shadowOf(player).resultCode)
    }

    /**
     * Clicks an item in the list of the latest popup window the way a user tap does; the !! fails
     * if the popup holds no list.
     */
    private fun pick(position: Int) {
        val list = findList(shadowOf(app).latestPopupWindow.contentView)!!
        list.performItemClick(null, position, list.adapter.getItemId(position))
        settle()
    }

    /**
     * Depth-first search that returns the first ListView found.
     */
    private fun findList(v: View): ListView? {
        if (v is ListView) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findList(v.getChildAt(i))?.let { return it }
        return null
    }

    @Test
    fun seatedPracticeInstructionsThenTimerEndsWithTone() {
        expansionFile("seated_practice_instructions.mp3")
        // Every player the tools create is recorded, so the tone can be checked after the timer.
        val players = ArrayList<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        val intro = launch(ToolIds.seatedPractice())
        assertShows(intro, "5 Minutes", "No tone")
        tap(intro, R.id.seated_practice_layout_minutes)
        val picker = ShadowDialog.getLatestDialog()
        tapOn(picker.findViewById<View>(R.id.number_picker_layout))
        // The first entry of the minutes list, shown afterwards as 1 Minute.
        pick(0)
        tapOn(picker.findViewById<View>(R.id.number_picker_txt_confirm))
        tap(intro, R.id.seated_practice_layout_tone)
        // Entry 1 of the tone list is the bell.
        pick(1)
        assertShows(intro, "1 Minute", "Tone bell")
        tap(intro, R.id.seated_practice_btn_start)

        val instructions = next(intro)
        tap(instructions, R.id.audio_tool_fab_play)
        idle(1000)
        assertShows(instructions, "Seated practice", "Sit comfortably and close your eyes.")
        // At the end of the instructions the timer opens by itself
        idle(3000)
        assertTrue(instructions.isFinishing)
        val timer = next(instructions)
        (timer as TextureView.SurfaceTextureListener).onSurfaceTextureAvailable(SurfaceTexture(0), 1080, 720)
        idle(500)
        assertShows(timer, "00:59")
        idle(60000)
        assertShows(timer, "01:00")
        // After the full minute, a player was created from the bell's raw resource.
        assertTrue(players.any { it.sourceResId == R.raw.tone_bell })
        shadowOf(timer).clickMenuItem(R.id.action_audio_tool_done)
        settle()
        // Done on the timer also finishes the intro screen under it.
        assertTrue(timer.isFinishing && intro.isFinishing)
    }

    /** Refreshes until this item shows (the tool picks one at random, never the same twice). */
    private fun refreshUntil(tool: Activity, text: String) {
        // The screen is checked before each tap, so an item already showing needs no refresh. The
        // loop gives up after 50 taps.
        for (i in 0 until 50) {
            if (screen(tool).contains(text)) return
            tap(tool, R.id.bottom_tool_btn_refresh)
        }
        throw AssertionError("\"$text\" never came up")
    }

    @Test
    fun contentRefresherShowsItemsWithTheirActions() {
        val intro = launch(ToolIds.positiveCommunication())
        assertShows(intro, "Positive communication", "Small kind words each day keep a relationship strong. Each time you open this tool you get one idea to try.")
        tap(intro, R.id.tool_intro_btn_get_started)
        val tool = next(intro)
        val before = screen(tool)
        tap(tool, R.id.bottom_tool_btn_refresh)
        // A single refresh must change the item.
        assertFalse(before == screen(tool))
        refreshUntil(tool, "Say thank you for something your partner did today.")
        tap(tool, R.id.bottom_tool_btn_message)
        // The message button starts a chooser, and the send intent travels inside it as
        // EXTRA_INTENT.
        val share = shadowOf(tool).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("Thank you for what you did today.", share.getStringExtra(Intent.EXTRA_TEXT))
        tap(tool, R.id.bottom_tool_btn_calendar)
        val event = shadowOf(tool).nextStartedActivity
        assertEquals(Intent.ACTION_EDIT, event.action)
        assertEquals("Say thank you", event.getStringExtra("title"))

        // An item whose action is a tool opens that tool
        val ptsd = launch(ToolIds.whatKnowAboutPtsd())
        tap(ptsd, R.id.tool_intro_btn_get_started)
        val facts = next(ptsd)
        refreshUntil(facts, "A time out can help when feelings run high.")
        tap(facts, R.id.bottom_tool_btn_action)
        // The item's action starts the time-out tool.
        assertEquals(Act_time_out_start::class.java.name, shadowOf(facts).nextStartedActivity.component!!.className)
    }

    @Test
    fun treatmentLocatorSearchesOnlyAFullZip() {
        val locator = launch(ToolIds.treatmentLocator())
        val digits = listOf(R.id.t_locator_edt_1, R.id.t_locator_edt_2, R.id.t_locator_edt_3, R.id.t_locator_edt_4, R.id.t_locator_edt_5)
        // Before each digit is typed, search must still be disabled, which checks zero to four
        // digits.
        for ((i, d) in digits.withIndex()) {
            assertFalse(locator.findViewById<View>(R.id.t_locator_btn_search).isEnabled)
            locator.findViewById<EditText>(d).setText("20420"[i].toString())
            idle()
        }
        assertTrue(locator.findViewById<View>(R.id.t_locator_btn_search_alt).isEnabled)
        tap(locator, R.id.t_locator_btn_search)
        assertEquals("https://www.va.gov/find-locations/?facilityType=health&address=20420", shadowOf(locator).nextStartedActivity.dataString)
        tap(locator, R.id.t_locator_btn_community_health_providers)
        assertEquals("https://www.va.gov/find-locations/?facilityType=provider&address=20420", shadowOf(locator).nextStartedActivity.dataString)
        // A digit taken out leaves the ZIP incomplete again
        locator.findViewById<EditText>(R.id.t_locator_edt_3).requestFocus()
        // The third box is cleared while it has focus, and the empty box then shows as an
        // underscore.
        locator.findViewById<EditText>(R.id.t_locator_edt_3).setText("")
        idle()
        assertShows(locator, "2", "0", "_", "2", "0")
        assertFalse(locator.findViewById<View>(R.id.t_locator_btn_search).isEnabled)
    }

    @Test
    fun counselingLocatorFromProfessionalResources() {
        // A fresh Android ID, so this login does not reuse another test's device.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "media-" + UUID.randomUUID())
        var loggedIn = false
        LoginTask(app, object : ShareListener {
            override fun onSetupComplete() { loggedIn = true }
            override fun onNetworkError(message: String) { throw AssertionError(message) }
        }).execute()
        // The loop stops after 100 idles whether or not the login finished.
        for (i in 0 until 100) { if (loggedIn) break; idle() }
        val home = open(Intent(app, Act_home::class.java))
        openDrawer(home)
        tap(home, R.id.lateral_menu_layout_professional_resources)
        tap(home, R.id.professional_resources_txt_counseling_locator)
        val locator = next(home)
        // Search stays disabled until a place is typed.
        assertFalse(locator.findViewById<View>(R.id.vaSearchButton).isEnabled)
        locator.findViewById<EditText>(R.id.couplesCounselingInput).setText("San Diego")
        idle()
        tap(locator, R.id.vaSearchButton)
        assertEquals("https://www.va.gov/find-locations/?zoomLevel=9&page=1&address=San%20Diego&facilityType=vet_center&serviceType",
            shadowOf(locator).nextStartedActivity.dataString)
        tap(locator, R.id.psychologySearchButton)
        assertEquals("https://www.psychologytoday.com/us/therapists?search=San%20Diego", shadowOf(locator).nextStartedActivity.dataString)
        tap(locator, R.id.giveAnHourButton)
        // This button first shows a dialog, and only its positive button opens the site.
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("Check the website to see if you qualify."))
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("https://giveanhour.org/military/", shadowOf(locator).nextStartedActivity.dataString)
        tap(locator, R.id.therapistLocatorButton)
        val tab = shadowOf(locator).nextStartedActivity
        assertEquals("https://www.therapistlocator.net/Default.aspx", tab.dataString)
        // Opened in a Custom Tab
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))
    }
}
