/*
 * Robolectric tests that drive the tools list, tool search and each journal tool through their
 * real screens, checking what the screens show and what ChangeRepository then holds. A test either
 * builds home through toolsTab, which logs in under a fresh device id and stores the user's level,
 * or starts a tool with launch. From there it moves between screens with tap, tapText, next and
 * settle from ToolScreens. Helpers here log a full emotion entry, feed a placeholder photo through
 * a picker result and choose a type from a popup list.
 */
package gov.va.mobilehealth.ncptsd.couplescoach

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import app.sync.tasks.LoginTask
import com.google.android.material.tabs.TabLayout
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_home
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Act_tools_search
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_emotion_detector.Act_emotion_detector_flow
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.ShareListener
import java.io.ByteArrayInputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The tools list and search, and the journal tools: each opened as the user reaches it, entries
 * stored, shown, edited and deleted through the screens.
 */
@RunWith(RobolectricTestRunner::class)
class ToolsTest : ToolScreens() {
    /**
     * Presses the positive button of the newest dialog, the confirmation that follows each delete
     * tap here.
     */
    private fun yes() = dialogButton(DialogInterface.BUTTON_POSITIVE)

    /** Home after a first-start login (as the splash does), on the Tools tab. */
    private fun toolsTab(level: Int): Activity {
        // A random ANDROID_ID on every call gives each login its own device id.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "tools-" + UUID.randomUUID())
        var loggedIn = false
        // The listener sets loggedIn, which waitFor polls between looper idles. A network error
        // fails the test with its message.
        LoginTask(app, object : ShareListener {
            override fun onSetupComplete() { loggedIn = true }
            override fun onNetworkError(message: String) { throw AssertionError(message) }
        }).execute()
        waitFor("the login") { loggedIn }
        CoachHelpers.saveLevel(app, level)
        val home = open(Intent(app, Act_home::class.java))
        // Polled because the tab layout can be missing until later looper work has run; null means
        // home has not built it yet.
        waitFor("the home tabs") { home.findViewById<TabLayout>(R.id.home_tablayout) != null }
        home.findViewById<TabLayout>(R.id.home_tablayout).getTabAt(1)!!.select()
        settle()
        return home
    }

    // ---- jobs ----

    @Test
    fun toolsTabOpensAToolAndKeepsFavourites() {
        // At level 0 the suggested list shows the prompt about level 1 instead of tools.
        val home = toolsTab(0)
        val tools = home.findViewById<TabLayout>(R.id.home_tools_tablayout)
        assertShows(home, app.getString(R.string.once_on_level_1_start_recommending))
        // Inner tab 1 lists all the tools and tab 2 the favourites, as the checks below rely on.
        tools.getTabAt(1)!!.select()
        assertShows(home, "Emotion detector", "My feelings", "I-messages", "Time out")
        tapText(home, "Emotion detector")
        val info = next(home)
        assertShows(info, "Emotion detector")
        // The star adds it to the favourites
        tap(info, R.id.tool_intro_img_fav)
        // settle destroys the finished intro and restarts home before the favourites tab is read.
        info.onBackPressed()
        settle()
        tools.getTabAt(2)!!.select()
        assertShows(home, "Emotion detector")
        // contains on the list needs a whole text to match, so this checks that no view reads
        // exactly "My feelings".
        assertFalse(screen(home).contains("My feelings"))
        // The search icon of the Tools tab
        tap(home, R.id.home_toolbar_img_search)
        // Only the start intent is checked here; the search screen gets its own test below.
        assertEquals(Act_tools_search::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun suggestedToolsAreThoseOfTheLevel() {
        // Level 2 suggests communication tools such as I-messages, but not Time out.
        val home = toolsTab(2)
        assertShows(home, "Communication", "I-messages", "Negative communication")
        assertFalse(screen(home).contains("Time out"))
    }

    @Test
    fun searchFiltersToolsByTitleAndOpensOne() {
        val search = open(Intent(app, Act_tools_search::class.java))
        // The partial word "feel" is enough to keep "My feelings" and drop "Time out".
        type(search, R.id.search_tools_edittext, "feel")
        assertShows(search, "My feelings")
        assertFalse(screen(search).contains("Time out"))
        tapText(search, "My feelings")
        assertTrue(screen(next(search)).contains("Get started"))
    }

    @Test
    fun emotionDetectorLogsShowsEditsAndDeletes() {
        // With no entries stored, launch opens the tool's intro, whose Get started leads into the
        // entry flow.
        val info = launch(ToolIds.emotionDetector())
        tap(info, R.id.tool_intro_btn_get_started)
        var flow = next(info)
        logEmotion(flow, R.id.angerButton, "Annoyed", 70, "work")
        // Finishing the first entry makes the flow open the list of entries.
        val list = next(flow)
        assertShows(list, "Anger")
        tap(list, R.id.lastThreeStartButton)
        logEmotion(next(list), R.id.happinessButton, "Content", 40, "dinner")
        val repo = ChangeRepository(app)
        assertEquals(2, repo.getAllEntries().size)
        // Detail, edit the tags (part 3), then delete
        var shown = launch(ToolIds.emotionDetector())
        assertShows(shown, "Anger", "Happiness")
        shown.findViewById<TabLayout>(R.id.emotion_detector_tablayout).getTabAt(1)!!.select()
        // The month heading has the full month name, a literal apostrophe from '' and a two-digit
        // year.
        val month = SimpleDateFormat("MMMM ''yy").format(Date())
        assertShows(shown, month, "Anger", "Happiness")
        tapText(shown, "Happiness")
        var detail = next(shown)
        assertShows(detail, "Happiness", "Content", "dinner", "Good feelings are worth noticing.")
        // Part 3 of the detail reopens the flow at the tags step, so one typed change and one next
        // save the edit.
        tap(detail, R.id.btn_act_emotion_detector_detail_part3)
        flow = next(detail)
        type(flow, R.id.ed_tags_edt, "dinner out")
        tap(flow, R.id.emotion_detector_flow_next)
        assertEquals("dinner out", repo.getAllEntries().first { it.primary == "Happiness" }.tags)
        shown = launch(ToolIds.emotionDetector())
        tapText(shown, "Happiness")
        detail = next(shown)
        tap(detail, R.id.btn_act_emotion_detector_detail_remove_notification)
        yes()
        assertEquals(listOf("Anger"), repo.getAllEntries().map { it.primary })
    }

    /**
     * Walks the flow's steps in order: the primary emotion button, a sub-emotion by its label, the
     * intensity on the seek bar, then the tags. Each step is left with next, and the third next
     * saves the entry and finishes the flow.
     */
    private fun logEmotion(flow: Activity, emotion: Int, sub: String, level: Int, tags: String) {
        tap(flow, emotion)
        tapText(flow, sub)
        tap(flow, R.id.emotion_detector_flow_next)
        // Progress is set directly, as a drag would set it; idle lets the flow's listener run
        // before next is tapped.
        flow.findViewById<SeekBar>(R.id.ed_intensity_level_seekbar).progress = level
        idle()
        tap(flow, R.id.emotion_detector_flow_next)
        type(flow, R.id.ed_tags_edt, tags)
        tap(flow, R.id.emotion_detector_flow_next)
        assertTrue(flow.isFinishing)
    }

    @Test
    fun emotionSearchFindsEntriesByTag() {
        // Stored directly with the tag "work", so launch opens the list and the search has
        // something to find.
        ChangeRepository(app).addChange("Anger", JSONArray().put("Annoyed"), false, 70, "work")
        val list = launch(ToolIds.emotionDetector())
        tap(list, R.id.emotion_detector_img_search)
        val search = next(list)
        // A query that matches no entry shows nothing. The prefix "wor" then finds the work entry.
        type(search, R.id.search_emd_edit, "it's")
        assertFalse(screen(search).contains("Anger"))
        type(search, R.id.search_emd_edit, "wor")
        assertShows(search, "Anger")
    }

    @Test
    fun emotionNextWaitsForTheSliderAndTags() {
        val flow = open(Intent(app, Act_emotion_detector_flow::class.java))
        tap(flow, R.id.sadButton)
        tapText(flow, "Down")
        tap(flow, R.id.emotion_detector_flow_next)
        // On the intensity step, next stays off while the slider is untouched.
        assertFalse(flow.findViewById<View>(R.id.emotion_detector_flow_next).isEnabled)
        flow.findViewById<SeekBar>(R.id.ed_intensity_level_seekbar).progress = 20
        idle()
        tap(flow, R.id.emotion_detector_flow_next)
        // Now on the tags step, next is off again while no tag is typed, so nothing is stored.
        assertFalse(flow.findViewById<View>(R.id.emotion_detector_flow_next).isEnabled)
        assertTrue(ChangeRepository(app).getAllEntries().isEmpty())
    }

    @Test
    fun iMessagesAddEditDelete() {
        // Each Save finishes the edit screen, and settle then resumes the list with the new
        // message.
        val list = launch(ToolIds.iMessages())
        tap(list, R.id.i_messages_btn)
        var edit = next(list)
        type(edit, R.id.new_i_message_affect, "comes home late")
        type(edit, R.id.new_i_message_feel, "worried")
        // An empty part keeps Save off
        assertFalse(edit.findViewById<View>(R.id.new_i_message_save).isEnabled)
        type(edit, R.id.new_i_message_because, "I care about you")
        tap(edit, R.id.new_i_message_save)
        tap(list, R.id.i_messages_btn)
        edit = next(list)
        type(edit, R.id.new_i_message_affect, "helps with dinner")
        type(edit, R.id.new_i_message_feel, "thankful")
        type(edit, R.id.new_i_message_because, "we have more time together")
        tap(edit, R.id.new_i_message_save)
        assertShows(list, "comes home late", "helps with dinner")
        // Tapping a message's feel text opens that message for editing.
        tapText(list, "worried")
        edit = next(list)
        type(edit, R.id.new_i_message_feel, "scared")
        tap(edit, R.id.new_i_message_save)
        assertShows(list, "scared")
        tapText(list, "thankful")
        edit = next(list)
        tap(edit, R.id.new_i_message_delete)
        yes()
        // thoughts holds the I-messages; only the edited one, now "scared", remains.
        assertEquals(listOf("scared"), ChangeRepository(app).thoughts.map { it.feel })
    }

    @Test
    fun myFeelingsSavedAndShownInHistory() {
        val tool = launch(ToolIds.myFeelings())
        // Two feelings with different stress levels, each added through the same four-step wizard.
        for ((feeling, sub, stress) in listOf(Triple("Sad", "Lonely", 40), Triple("Happy", "Hopeful", 10))) {
            tap(tool, R.id.my_feelings_btn_add)
            val add = next(tool)
            // Next starts off until a feeling is chosen.
            assertFalse(add.findViewById<View>(R.id.new_my_feeling_txt_next).isEnabled)
            tapText(add, feeling)
            tap(add, R.id.new_my_feeling_txt_next)
            tapText(add, sub)
            tap(add, R.id.new_my_feeling_txt_next)
            add.findViewById<SeekBar>(R.id.my_feelings_stress_seekbar).progress = stress
            idle()
            tap(add, R.id.new_my_feeling_txt_next)
            // The last step sums up the stress percentage, the feeling and the sub-feeling; the
            // next tap saves.
            assertShows(add, "$stress%", feeling, sub)
            tap(add, R.id.new_my_feeling_txt_next)
        }
        assertShows(tool, "Sad", "Lonely", "Happy", "Hopeful")
        assertEquals(2, ChangeRepository(app).loadAllFeelings().size)
    }

    private fun pickPhoto(a: Activity, imageView: Int) {
        // Reading the picked image needs the storage permissions granted.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The content URI serves the placeholder drawable's bytes, read by a path relative to the
        // module directory the tests run in.
        val uri = Uri.parse("content://media/external/images/media/7")
        shadowOf(app.contentResolver).registerInputStream(uri,
            ByteArrayInputStream(File("src/main/res/drawable/placeholder.png").readBytes()))
        tapOn(a.findViewById(imageView))
        // The image tap must have started ACTION_PICK for a result. Returning RESULT_OK with the
        // URI as data is what a gallery sends back.
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }

    @Test
    fun myStrengthsAddWithPhotoEditDelete() {
        val tool = launch(ToolIds.myStrengths())
        tap(tool, R.id.my_strengths_btn_add)
        var edit = next(tool)
        // Save is off until the strength has text.
        assertFalse(edit.findViewById<View>(R.id.new_strength_save).isEnabled)
        type(edit, R.id.new_strength_text, "Patience")
        pickPhoto(edit, R.id.new_strength_image)
        tap(edit, R.id.new_strength_save)
        tap(tool, R.id.my_strengths_btn_add)
        edit = next(tool)
        type(edit, R.id.new_strength_text, "Humor")
        tap(edit, R.id.new_strength_save)
        assertShows(tool, "Patience", "Humor")
        // A picked photo leaves a non-null label on the stored strength.
        assertTrue(ChangeRepository(app).getAllStrengths().first { it.content == "Patience" }.label != null)
        tapText(tool, "Humor")
        edit = next(tool)
        type(edit, R.id.new_strength_text, "Making you laugh")
        tap(edit, R.id.new_strength_save)
        tapText(tool, "Patience")
        edit = next(tool)
        tap(edit, R.id.new_strength_delete)
        yes()
        assertEquals(listOf("Making you laugh"), ChangeRepository(app).getAllStrengths().map { it.content })
    }

    @Test
    fun appreciationsAddWithPhotoEditDelete() {
        val tool = launch(ToolIds.showingAppreciation())
        tap(tool, R.id.actionButton)
        var edit = next(tool)
        type(edit, R.id.new_appreciation_edit, "Thanks for dinner")
        pickPhoto(edit, R.id.new_appreciation_img)
        tap(edit, R.id.new_appreciation_txt_save)
        tap(tool, R.id.actionButton)
        edit = next(tool)
        type(edit, R.id.new_appreciation_edit, "Thanks for calling")
        tap(edit, R.id.new_appreciation_txt_save)
        assertShows(tool, "Thanks for dinner", "Thanks for calling")
        // A note without a photo is edited too
        tapText(tool, "Thanks for calling")
        edit = next(tool)
        type(edit, R.id.new_appreciation_edit, "Thanks for calling me at lunch")
        tap(edit, R.id.new_appreciation_txt_save)
        tapText(tool, "Thanks for dinner")
        edit = next(tool)
        tap(edit, R.id.new_appreciation_btn_delete)
        yes()
        assertEquals(listOf("Thanks for calling me at lunch"), ChangeRepository(app).getAppreciationNotes().map { it.content })
    }

    private fun chooseType(edit: Activity, position: Int) {
        // The type chooser opens as a popup window. Its ListView is found and clicked at the given
        // position, as a row tap would be.
        tap(edit, R.id.new_change_layout_communication)
        val list = findList(shadowOf(app).latestPopupWindow.contentView)!!
        // With a null view, performItemClick still calls the list's item listener with the
        // position and id.
        list.performItemClick(null, position, list.adapter.getItemId(position))
        settle()
    }

    private fun findList(v: View): android.widget.ListView? {
        if (v is android.widget.ListView) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findList(v.getChildAt(i))?.let { return it }
        return null
    }

    @Test
    fun negativeCommunicationLogEditDelete() {
        val tool = launch(ToolIds.negativeCommunication())
        tap(tool, R.id.ncom_btn_start)
        var edit = next(tool)
        type(edit, R.id.new_nc_change, "Ask calmly")
        // No type chosen yet
        assertFalse(edit.findViewById<View>(R.id.new_nc_save).isEnabled)
        // Position 1 is Criticizing, which is shown with its explanation.
        chooseType(edit, 1)
        assertShows(edit, "Criticizing my loved one", "Criticizing attacks the person instead of the problem.")
        tap(edit, R.id.new_nc_menu)
        // The menu opens a help screen; back returns to the unsaved entry.
        val help = next(edit)
        assertShows(help, "Instead of blaming, describe the behavior and ask for what you need.")
        help.onBackPressed()
        settle()
        tap(edit, R.id.new_nc_save)
        tap(tool, R.id.ncom_btn_start)
        edit = next(tool)
        chooseType(edit, 0)
        type(edit, R.id.new_nc_change, "Stay in the room")
        tap(edit, R.id.new_nc_save)
        assertShows(tool, "Ask calmly", "Stay in the room")
        tapText(tool, "Ask calmly")
        edit = next(tool)
        type(edit, R.id.new_nc_change, "Ask calmly and listen")
        tap(edit, R.id.new_nc_save)
        tapText(tool, "Stay in the room")
        edit = next(tool)
        tap(edit, R.id.new_nc_delete)
        yes()
        assertEquals(listOf("Ask calmly and listen"), ChangeRepository(app).loadCommunications().map { it.change })
    }

    @Test
    fun rewardsAddViewEditDelete() {
        val info = launch(ToolIds.rewardingGoodBehavior())
        tap(info, R.id.tool_intro_btn_get_started)
        // Saving the first reward opens the rewards list and also closes the intro, as
        // info.isDestroyed shows.
        var add = next(info)
        type(add, R.id.add_reward_edt_title, "Movie night")
        type(add, R.id.add_reward_edt_detail, "For helping with the chores")
        tap(add, R.id.add_reward_save)
        val list = next(add)
        assertTrue(info.isDestroyed)
        tap(list, R.id.addRewardButton)
        add = next(list)
        assertFalse(add.findViewById<View>(R.id.add_reward_save).isEnabled)
        type(add, R.id.add_reward_edt_title, "Breakfast in bed")
        tap(add, R.id.add_reward_save)
        assertShows(list, "Movie night", "Breakfast in bed")
        tapText(list, "Movie night")
        var reward = next(list)
        assertShows(reward, "For helping with the chores")
        tap(reward, R.id.rewarding_good_behavior_reward_edit)
        // Saving an edit started from the reward screen finishes that screen too, so the flow
        // returns straight to the list.
        add = next(reward)
        type(add, R.id.add_reward_edt_title, "Movie night out")
        tap(add, R.id.add_reward_save)
        assertTrue(reward.isDestroyed)
        tapText(list, "Breakfast in bed")
        reward = next(list)
        tap(reward, R.id.rewarding_good_behavior_reward_delete)
        yes()
        // Rewards are checked on the list screen's titles rather than in storage, after the
        // delete.
        assertEquals(listOf("Movie night out"), screen(list).filter { it.startsWith("Movie") || it.startsWith("Breakfast") })
    }
}
