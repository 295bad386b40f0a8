/*
 * Robolectric tests drive the mission screens end to end: they launch activities from intents, tap
 * views found by id or by visible text, follow each activity a screen starts, and then check the
 * local mission database and, where a partner is involved, the backend. Before each test, setUp
 * starts the backend and providers and gives the device a random ANDROID_ID. After each test, the
 * background tasks are finished. Most tests first call seed, and partner tests call pair before
 * that. Much of the app's work runs on background tasks, so waitUntil polls a condition and idles
 * the main looper between tries. The nested Partner class sends form-encoded HTTP calls to the
 * base URL held in the couplescoach.baseUrl system property, acting for the second device.
 */
package gov.va.mobilehealth.ncptsd.couplescoach

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import app.dialogs.AddedMissionDialog
import app.sync.tasks.LoginTask
import app.sync.tasks.PayloadSyncTask
import app.sync.tasks.TokenRequestTask
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_learn.Act_learn
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Act_add_mission
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Act_add_mission_tutorial
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_time_out.Act_time_out_start
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.NavigationListener
import gov.va.mobilehealth.ncptsd.couplescoach.Data.UserProgress
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionDatabase
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionManager
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ProgressDialog2
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Missions from the screens the user reaches: the catalogue, a partner's proposal, a personal and a
 * relationship mission with their check-ins, and the histories. The partner is a second device
 * talking to the backend replacement.
 */
@RunWith(RobolectricTestRunner::class)
class MissionsTest {
    /**
     * Returns the Robolectric application on every access, so the helpers below never hold an
     * instance across tests.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Builds a new MissionDatabase on each call, and mission() reads through it. The tests
     * therefore call mission(n) again after each step instead of keeping an earlier UserProgress
     * object.
     */
    private fun db() = MissionDatabase(app)
    private fun mission(number: Int) = db().getMissionByNumber(number)

    @Before
    fun setUp() {
        // Backend.start runs first, so the providers and every later task in the test have a
        // server to talk to.
        Backend.start()
        AppStart.startProviders()
        // A random device id per test keeps each login separate from the logins made by other
        // tests.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-" + UUID.randomUUID())
    }

    /** The background tasks a test started end with it. */
    @After
    fun finishBackgroundWork() = AppStart.finishBackgroundWork()

    // ---------------------------------------------------------------- jobs

    @Test
    fun browseAndAddPersonalMission() {
        // Seeding at level 0 leaves the level-1 mission "Take a calm walk" listed but out of
        // reach; missionAboveTheLevelIsNotAdded relies on the same seed.
        seed(0)
        val tutorial = launch(Intent(app, Act_add_mission_tutorial::class.java))
        assertTrue(shown(tutorial).contains("Pick a mission from the list, then check in each time you do it."))
        tapOn(tutorial.findViewById<View>(R.id.add_mission_tutorial_btn))
        // The default passed here is true, so reading false proves that the tap actually wrote the
        // preference.
        assertFalse(CoachUtils.getBooleanPreference(app, AppConstants.addMissionTutorialKey(), true))

        // follow launches whatever the tutorial started, which here is the catalogue list.
        val list = follow(tutorial)
        assertTrue(shown(list).containsAll(listOf("Read a first lesson", "Take a calm walk", "Count kind words")))
        tap(list, "Read a first lesson")
        val detail = follow(list)
        assertTrue(shown(detail).contains("Read a first lesson"))
        tapOn(detail.findViewById<View>(R.id.add_mission_mission_btn_add_mission))

        // Adding the mission finishes the detail screen with RESULT_OK. It also marks mission 1
        // complete and writes a start event to the status history.
        assertTrue(detail.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
        assertTrue(mission(1).isComplete)
        assertTrue(db().getStatusHistory().any { it.mission == 1 && it.status == AppConstants.startEvent })
        // lastStarted still holds the intent that follow used to open the detail screen. Handing
        // the detail screen's result back to the list on that intent makes the list finish too.
        shadowOf(list).receiveResult(lastStarted!!, Activity.RESULT_OK, null)
        assertTrue(list.isFinishing)
    }

    @Test
    fun addRelationshipMissionIsUploaded() {
        // Pairing comes before seeding, so the relationship catalogue already has a partner and an
        // auth token when the mission is added.
        val partner = pair()
        seed(2)
        // The "relationship" extra makes Act_add_mission list relationship missions instead of
        // personal ones.
        val list = launch(Intent(app, Act_add_mission::class.java).putExtra("relationship", true))
        tap(list, "Plan a date together")
        val detail = follow(list)

        // The tips screen opens from the detail screen, and the detail screen stays usable for the
        // add tap below.
        tapOn(detail.findViewById<View>(R.id.add_mission_mission_btn_tips_for_success))
        val tips = follow(detail)
        assertTrue(shown(tips).contains("Choose something simple."))

        tapOn(detail.findViewById<View>(R.id.add_mission_mission_btn_add_mission))
        // The upload runs in the background, and the AddedMissionDialog fragment appears only once
        // it is done, so this wait also covers the upload.
        waitUntil("the added-mission dialog") { detail.supportFragmentManager.fragments.any { it is AddedMissionDialog } }
        // The backend returns mission codes as strings, so local mission 20 is matched by the code
        // "20".
        val proposed = partner.missions().first { it.getString("code") == "20" }
        assertEquals("Plan a date together", proposed.getString("title"))
        assertEquals(AppConstants.getStatusPending(), proposed.getInt("status"))
        // While the proposal is pending, the local mission is both complete and linked.
        assertTrue(mission(20).isComplete && mission(20).isLinked)

        // The partner accepts; the proposer's app sees it after a sync
        partner.call("GET", "missions/" + proposed.getLong("id") + "/accept")
        sync()
        // After the partner accepts and a sync runs, the mission is no longer linked and takes the
        // started status.
        assertFalse(mission(20).isLinked)
        assertEquals(AppConstants.getStatusStarted(), mission(20).level) // the status column
    }

    @Test
    fun answerPartnerMissions() {
        val partner = pair()
        seed(3)
        // Both proposals come from the partner's device, and the returned backend ids are used
        // later to read their status.
        val plan = partner.propose(20, "Plan a date together")
        val cook = partner.propose(30, "Cook a meal together")
        sync()
        // A sync brings each proposal in as a linked local mission, which is why the accept and
        // not-ready buttons show.
        assertTrue(mission(20).isLinked && mission(30).isLinked)

        // Accept
        val accept = open(mission(20))
        assertEquals(View.VISIBLE, accept.findViewById<View>(R.id.add_mission_mission_layout_accept).visibility)
        tapOn(accept.findViewById<View>(R.id.add_mission_mission_btn_accept))
        waitUntil("accepted") { accept.isFinishing }
        // The backend status of the accepted proposal becomes STARTED (1).
        assertEquals(STARTED, partner.status(plan))
        assertTrue(mission(20).isComplete)

        // Not ready, with a reason
        val reject = open(mission(30))
        tapOn(reject.findViewById<View>(R.id.add_mission_mission_btn_not_ready))
        idle()
        // The too-busy button in the reject dialog sends the reject_motivation text checked below,
        // and the backend status becomes REJECTED (4).
        tapOn(dialogView().findViewById<View>(R.id.dialog_frag_reject_mission_btn_too_busy))
        waitUntil("rejected") { reject.isFinishing }
        assertEquals(REJECTED, partner.status(cook))
        assertEquals("it's too time-consuming for right now", partner.mission(cook).getString("reject_motivation"))
        // Locally, the rejected mission ends up paused.
        assertTrue(mission(30).isPaused)

        // Stop, with a reason, a proposal still waiting for the partner
        val add = open(mission(32))
        tapOn(add.findViewById<View>(R.id.add_mission_mission_btn_add_mission))
        waitUntil("the upload") { add.supportFragmentManager.fragments.any { it is AddedMissionDialog } }
        sync()
        val stop = open(mission(32))
        assertTrue(shown(stop).contains(stop.getString(R.string.waiting_for_partner_review)))
        tapOn(stop.findViewById<View>(R.id.add_mission_mission_btn_stop_relationship_mission))
        idle()
        // The too-hard button in the stop dialog sends the stop_motivation text that the partner
        // reads back below.
        tapOn(dialogView().findViewById<View>(R.id.dialog_frag_stop_mission_btn_too_hard))
        waitUntil("stopped") { stop.isFinishing }
        val night = partner.missions().first { it.getString("code") == "32" }
        assertEquals("it's too hard right now", night.getString("stop_motivation"))
        assertTrue(mission(32).isVisible)
    }

    @Test
    fun doPersonalMissionWithTextCheckIns() {
        seed(2)
        // Seeding at level 2 already has mission 902 taken, so its detail screen offers "go to
        // mission" and not "add".
        val detail = open(mission(902))
        assertTrue(shown(detail).contains(detail.getString(R.string.go_to_mission)))
        tapOn(detail.findViewById<View>(R.id.add_mission_mission_btn_add_mission))
        // The first go-to-mission opens the mission tutorial; skipping it opens the text check-in
        // screen.
        val tutorial = follow(detail)
        assertTrue(shown(tutorial).contains("Your first mission"))
        tapOn(tutorial.findViewById<View>(R.id.tutorial_skip))
        var screen = follow(tutorial)

        // An empty note is refused
        checkInText(screen, "  ")
        assertTrue(dialogTexts().contains(app.getString(R.string.need_to_add_something_before_checkin)))
        assertEquals(0, JSONArray(mission(902).history).length())
        closeDialogs()

        checkInText(screen, "Coffee in the sun")
        assertTrue(dialogTexts().contains(app.getString(R.string.one_small_step)))
        // Continue in the did-it dialog finishes the mission screen. The note is then stored as
        // the first history entry, under "text".
        tapOn(dialogView().findViewById<View>(R.id.dialog_frag_did_it_btn_continue))
        assertTrue(screen.isFinishing)
        assertEquals("Coffee in the sun", JSONArray(mission(902).history).getJSONObject(0).getString("text"))

        // The tutorial shows once; the second check-in fills the last circle and completes it
        val again = open(mission(902))
        // This time no tutorial appears: follow goes straight to Act_mission_personal, and it
        // shows one filled circle for the earlier check-in.
        tapOn(again.findViewById<View>(R.id.add_mission_mission_btn_add_mission))
        screen = follow(again)
        assertEquals("Act_mission_personal", screen.javaClass.simpleName)
        assertEquals(1, filledChecks(screen.findViewById(R.id.checks_container)))
        checkInText(screen, "A long talk")
        // With two check-ins, mission 902 is finished and a completion event is written.
        assertTrue(mission(902).isFinished)
        assertTrue(db().getStatusHistory().any { it.mission == 902 && it.status == AppConstants.completionEvent })
    }

    @Test
    fun secondCheckInOnTheSameScreenKeepsTheFirst() {
        seed(2)
        val detail = open(mission(902))
        tapOn(detail.findViewById<View>(R.id.add_mission_mission_btn_add_mission))
        val tutorial = follow(detail)
        tapOn(tutorial.findViewById<View>(R.id.tutorial_skip))
        val screen = follow(tutorial)
        // This check-in is closed from its dialog, not with continue, so the screen stays open for
        // a second note.
        checkInText(screen, "Coffee in the sun")
        // back out of the dialog and check in again on the same screen
        closeDialogs()
        checkInText(screen, "A long talk")
        // Both notes are kept, and two check-ins are enough to finish mission 902, as in the test
        // above.
        assertEquals(2, JSONArray(mission(902).history).length())
        assertTrue(mission(902).isFinished)
    }

    @Test
    fun doRelationshipMissionWithPartner() {
        val partner = pair()
        seed(2)
        val plan = partner.propose(20, "Plan a date together")
        sync()
        tapOn(open(mission(20)).findViewById<View>(R.id.add_mission_mission_btn_accept))
        // Accepting is asynchronous, so the test waits for the local mission to become complete
        // before opening it again.
        waitUntil("accepted") { mission(20).isComplete }

        val detail = open(mission(20))
        tapOn(detail.findViewById<View>(R.id.add_mission_mission_btn_add_mission))
        val tutorial = follow(detail)
        assertTrue(shown(tutorial).contains("A shared mission"))
        tapOn(tutorial.findViewById<View>(R.id.tutorial_skip))
        val screen = follow(tutorial)
        assertEquals("Act_mission_relationship", screen.javaClass.simpleName)
        tapOn(screen.findViewById<View>(R.id.mission_done_btn_checkin))
        // The check-in posts to the backend in the background, and the wait ends once the local
        // history holds the entry.
        waitUntil("the check-in posted") { JSONArray(mission(20).history).length() == 1 }
        val updates = partner.mission(plan).getJSONArray("updates")
        assertEquals("check", updates.getJSONObject(0).getString("type"))
        // The partner reads the update with "me" false, because it was made by the other user.
        assertFalse(updates.getJSONObject(0).getJSONObject("user").getBoolean("me"))

        // The partner's check-in comes back through the sync and fills the partner row
        partner.call("POST", "missions/$plan/updates", mapOf("type" to "check", "data" to "{}"))
        sync()
        assertEquals(1, JSONArray(mission(20).extraHistory).length())
        // The relationship screen is launched again with the freshly read mission, so its partner
        // row reflects extraHistory: one filled circle in each row.
        val after = launch(Intent(app, screen.javaClass).putExtra("mission", mission(20)))
        assertEquals(1, filledChecks(after.findViewById(R.id.your_checks_layout)))
        assertEquals(1, filledChecks(after.findViewById(R.id.partner_checks_layout)))

        // Finished, stopped, then left before the server answers: the mission stops on the phone too
        db().completeMission(app, mission(20))
        val done = launch(Intent(app, screen.javaClass).putExtra("mission", mission(20)))
        tapOn(done.findViewById<View>(R.id.bottom_mission_part_btn_stop))
        done.finish()
        waitUntil("stopped") { mission(20).level == AppConstants.getStatusStopWithUpdates() }
    }

    @Test
    fun oneMissionHistoryNewestFirstWithPhoto() {
        seed(2)
        // With this preference written as false, go-to-mission opens the mission screen directly,
        // as goToMission expects. Without it, the tutorial comes first, as in the text check-in
        // test.
        CoachUtils.getPreferencesEditor(app)!!.putBoolean(AppConstants.tutorialSeenKey, false).apply()
        var screen = goToMission(902)
        checkInText(screen, "First note")
        screen = goToMission(902)
        val photo = Uri.parse("file:///sdcard/Pictures/walk.jpg")
        // The photo button starts a content picker for a result. Handing back a file Uri makes the
        // photo the second check-in.
        tapOn(screen.findViewById<View>(R.id.mission_text_btn_add_photo))
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo))
        idle()

        // A new mission screen, given the current mission, opens the history screen from its
        // history button.
        val history = launch(Intent(app, screen.javaClass).putExtra("mission", mission(902))).let {
            tapOn(it.findViewById<View>(R.id.mission_history_btn))
            follow(it)
        }
        val rows = shown(history)
        // The history screen lists entries newest first. The index of the upper-cased completed
        // label must come before the check-in label (the photo), and that one before "First note".
        val order = listOf(app.getString(R.string.mission_completed).uppercase(), app.getString(R.string.check_in), "First note").map { rows.indexOf(it) }
        assertTrue(rows.toString(), order[0] >= 0 && order[0] < order[1] && order[1] < order[2])
        // Only the clickable history image opens the full-size view; other views with the same id
        // are skipped.
        val image = all(history.window.decorView).first { it.id == R.id.history_mission_img && it.hasOnClickListeners() }
        tapOn(image)
        val big = shadowOf(history).nextStartedActivity
        assertEquals("Act_image", big.component!!.shortClassName.substringAfterLast('.'))
        assertEquals(photo.toString(), big.getStringExtra("image"))
        // Launching the started intent checks that Act_image opens with the "image" extra.
        launch(big)
    }

    @Test
    fun missionHistoryFromTheDrawer() {
        seed(1)
        db().restartMission(app, mission(10), false)
        // The short sleep keeps the completion from landing in the same millisecond as the
        // restart, so the newest-first order in the drawer list is not a tie.
        Thread.sleep(5)
        db().completeMission(app, mission(10))
        db().stopMission(app, mission(10))
        // Act_home is loaded by name and opened the way the app starts, with its drawer leading to
        // the mission history.
        val home = launch(Intent(app, Class.forName("gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_home")))
        openDrawer(home)
        tapOn(home.findViewById(R.id.lateral_menu_layout_mission_history))
        idle()
        layout(home)
        val rows = shown(home)
        val started = "Take a calm walk " + app.getString(R.string.started)
        val completed = "Take a calm walk " + app.getString(R.string.completed)
        // The completed row must sit above the started row, which means the drawer history is also
        // newest first.
        assertTrue(rows.toString(), rows.indexOf(completed) in 0 until rows.indexOf(started))
        tap(home, completed)
        assertTrue(shown(follow(home)).contains("Take a calm walk"))
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    fun missionAboveTheLevelIsNotAdded() {
        seed(0)
        val list = launch(Intent(app, Act_add_mission::class.java))
        tap(list, "Take a calm walk")
        val detail = follow(list)
        // At level 0, the detail screen for the level-1 mission shows the level it needs.
        assertTrue(shown(detail).contains(detail.getString(R.string.available_on_level) + " 1"))
        tapOn(detail.findViewById<View>(R.id.add_mission_mission_btn_add_mission))
        idle()
        // Adding is refused: the screen stays open, the mission is not complete, and a dialog
        // gives level 1.
        assertFalse(detail.isFinishing)
        assertFalse(mission(10).isComplete)
        assertTrue(dialogTexts().contains(String.format(app.getString(R.string.available_on_level_n), 1)))
    }

    @Test
    fun relationshipMissionWithoutPartnerAsksToShare() {
        // No pair() here, so adding a relationship mission offers a share-app dialog instead of
        // uploading.
        seed(2)
        val list = launch(Intent(app, Act_add_mission::class.java).putExtra("relationship", true))
        tap(list, "Plan a date together")
        val detail = follow(list)
        tapOn(detail.findViewById<View>(R.id.add_mission_mission_btn_add_mission))
        idle()
        assertFalse(detail.isFinishing)
        assertFalse(mission(20).isComplete)
        assertTrue(detail.supportFragmentManager.fragments.any { it.javaClass.simpleName == "ShareAppDialog" })
    }

    @Test
    fun timerAndCounterCheckIns() {
        seed(1)
        CoachUtils.getPreferencesEditor(app)!!.putBoolean(AppConstants.tutorialSeenKey, false).apply()
        // Restarting missions 10 and 11 makes them taken, so goToMission can reach their timer and
        // counter screens.
        db().restartMission(app, mission(10), false)
        db().restartMission(app, mission(11), false)

        val walk = goToMission(10)
        tapOn(walk.findViewById<View>(R.id.mission_time_btn_set_time))
        // The time dialog holds NumberPicker wheels, and the second one sets minutes. Picking 25
        // stores hours 0 and minutes 25.
        val wheels = all(latestDialog().window!!.decorView).filterIsInstance<NumberPicker>()
        wheels[1].value = 25
        tap(latestDialog().window!!.decorView, app.getString(R.string.ok))
        val walked = JSONArray(mission(10).history).getJSONObject(0)
        assertEquals(0, walked.getInt("hours"))
        assertEquals(25, walked.getInt("minutes"))

        val count = goToMission(11)
        // Submitting before a number is picked asks for one
        tapOn(count.findViewById<View>(R.id.mission_counter_btn_set_number))
        idle()
        assertTrue(dialogTexts().contains(app.getString(R.string.need_to_add_something_before_checkin)))
        assertEquals(0, JSONArray(mission(11).history).length())
        closeDialogs()
        // Tapping the number opens a picker dialog. Confirming 4 there, then submitting, stores
        // number 4.
        tapOn(count.findViewById<View>(R.id.mission_counter_txt_number))
        latestDialog().findViewById<NumberPicker>(R.id.number_picker_picker).value = 4
        tapOn(latestDialog().findViewById<View>(R.id.number_picker_txt_confirm))
        tapOn(count.findViewById<View>(R.id.mission_counter_btn_set_number))
        idle()
        assertEquals(4, JSONArray(mission(11).history).getJSONObject(0).getInt("number"))
    }

    @Test
    fun lessonMissionChecksInWhenItsLessonIsRead() {
        seed(0)
        CoachHelpers.loadAllLearns(app) // as Act_home does at each start
        CoachUtils.getPreferencesEditor(app)!!.putBoolean(AppConstants.tutorialSeenKey, false).apply()
        db().restartMission(app, mission(1), false)
        val screen = goToMission(1)
        tapOn(screen.findViewById<View>(R.id.mission_learn_btn_go_to_learn))
        idle()
        // The learn button can start more than one activity. The loop pulls started intents until
        // it finds Act_learn, and first throws if the queue runs out.
        val started = generateSequence { shadowOf(screen).nextStartedActivityForResult }
            .first { it.intent.component!!.className == Act_learn::class.java.name }
        val lesson = launch(started.intent)
        assertTrue(shown(lesson).contains("Small steps"))
        tapOn(lesson.findViewById<View>(R.id.learn_toolbar_txt_done))
        // The lesson's done result goes back to the mission screen, and that result writes the one
        // check-in and shows the one-small-step dialog.
        shadowOf(screen).receiveResult(started.intent, shadowOf(lesson).resultCode, shadowOf(lesson).resultIntent)
        idle()
        assertEquals(1, JSONArray(mission(1).history).length())
        assertTrue(dialogTexts().contains(app.getString(R.string.one_small_step)))
    }

    @Test
    fun toolAndAddMissionsOpenWhatTheyAskForAndCheckInWhenItIsDone() {
        seed(3)
        CoachUtils.getPreferencesEditor(app)!!.putBoolean(AppConstants.tutorialSeenKey, false).apply()
        // Missions 21, 31 and 903 are restarted so that each is taken before its screen is opened.
        for (n in listOf(21, 31, 903)) db().restartMission(app, mission(n), false)
        val tool = goToMission(21)
        tapOn(tool.findViewById<View>(R.id.mission_tool_btn_go_to_tool))
        // The tool mission's button starts the time-out tool directly.
        assertEquals(Act_time_out_start::class.java.name, shadowOf(tool).nextStartedActivity.component!!.className)
        val start = goToMission(31)
        tapOn(start.findViewById<View>(R.id.mission_tool_btn_go_to_tool))
        // The start-a-tool mission opens the tools list instead, where "I-messages" is shown.
        assertTrue(shown(follow(start)).containsAll(listOf("Tools", "I-messages")))

        // Any tool checks in the start-a-tool mission, once a day; the tool mission only by its own tool
        CoachHelpers.processToolCheckIns(app, app, ToolIds.iMessages())
        CoachHelpers.processGoalCheckIns(app, app)
        CoachHelpers.processGoalCheckIns(app, app)
        // Traced: using I-messages and then two goal passes leaves mission 21 at 0 entries and
        // mission 31 at 1. Using time-out then brings mission 21 to 1.
        assertEquals(0, JSONArray(mission(21).history).length())
        assertEquals(1, JSONArray(mission(31).history).length())
        CoachHelpers.processToolCheckIns(app, app, ToolIds.timeOut())
        assertEquals(1, JSONArray(mission(21).history).length())
        // The mission screen celebrates the check-in: the one-time mission is done
        goToMission(21)
        assertTrue(dialogTexts().contains(app.getString(R.string.keep_mission_question)))

        // Adding a mission from the catalogue checks in the add-a-mission mission
        val add = goToMission(903)
        tapOn(add.findViewById<View>(R.id.mission_add_mission_btn_add_a_mission))
        val tutorial = follow(add)
        tapOn(tutorial.findViewById<View>(R.id.add_mission_tutorial_btn))
        val list = follow(tutorial)
        tap(list, "Read a first lesson")
        tapOn(follow(list).findViewById<View>(R.id.add_mission_mission_btn_add_mission))
        idle()
        // Adding "Read a first lesson" from the catalogue writes one entry to the history of
        // mission 903.
        assertEquals(1, JSONArray(mission(903).history).length())
    }

    @Test
    fun stoppingAskedFirstAndCancelKeepsTheMission() {
        seed(2)
        CoachUtils.getPreferencesEditor(app)!!.putBoolean(AppConstants.tutorialSeenKey, false).apply()
        val screen = goToMission(902)
        tapOn(screen.findViewById<View>(R.id.bottom_mission_part_btn_stop))
        idle()
        // Stop first asks in an AlertDialog. The negative button keeps the mission, and isVisible
        // stays false.
        val ask = latestDialog() as androidx.appcompat.app.AlertDialog
        ask.getButton(Dialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(mission(902).isVisible)
        tapOn(screen.findViewById<View>(R.id.bottom_mission_part_btn_stop))
        idle()
        (latestDialog() as androidx.appcompat.app.AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        idle()
        // Confirming the stop sets isVisible, and the mission is not complete.
        assertTrue(mission(902).isVisible)
        assertFalse(mission(902).isComplete)
    }

    // ---------------------------------------------------------------- helpers

    // Statuses as the backend sends them
    private val STARTED = 1
    private val REJECTED = 4

    /**
     * Advances the main looper by 100 ms and runs whatever falls due. Posted UI work, such as
     * dialogs, results and finishing, therefore happens before the next check.
     */
    private fun idle() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
    }

    /**
     * Polls up to 100 times, sleeping 50 ms of real time and idling the main looper after each
     * miss. That is about 5 s in all, after which it throws an AssertionError naming what. Results
     * that background tasks post to the main thread arrive only through that idling.
     */
    private fun waitUntil(what: String, cond: () -> Boolean) {
        for (i in 0 until 100) {
            if (cond()) return
            Thread.sleep(50)
            idle()
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** The missions as the app seeds them after the licence, at the given level. */
    private fun seed(level: Int) {
        // The level is saved before loading. Missions are loaded only when the database has none,
        // and a non-empty status history is taken as the sign that seeding is done.
        CoachHelpers.saveLevel(app, level)
        if (!db().hasMissions()) MissionManager.loadMissionsAsync(app)
        waitUntil("the missions seeded") { db().getStatusHistory().isNotEmpty() }
    }

    /** The app logs in and pairs with a new partner device, as the invite link does. */
    private fun pair(): Partner {
        // Login runs in the background, and pairing needs the auth token it stores.
        LoginTask(app, null).execute()
        waitUntil("the login") { CoachUtils.hasAuthToken(app) }
        // Each partner logs in with a new random device id, so it is always a fresh account on the
        // backend.
        val partner = Partner.login("partner-" + UUID.randomUUID())
        var paired = false
        // The partner's invite code, read from its profile, is redeemed by the app the way an
        // invite link would. Only onSuccess ends the wait, and an error fails the test.
        TokenRequestTask(app, partner.call("GET", "profile").getJSONObject("body").getString("invite_code"),
            object : NavigationListener {
                override fun onSuccess() { paired = true }
                override fun onPartnerResetNeeded() {}
                override fun onError(message: String) { throw AssertionError(message) }
            }).execute()
        waitUntil("the pairing") { paired }
        CoachUtils.getPreferencesEditor(app)!!.putBoolean(AppConstants.getUP1(), true).apply()
        return partner
    }

    /** The partner sync Act_home runs on start and on a push. */
    private fun sync() {
        // Either callback ends the wait: a finished load or a partner prompt. A load error fails
        // the test.
        var done = false
        PayloadSyncTask(app, false, object : gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.MediaListener {
            override fun onLoadFinished(empty: Boolean) { done = true }
            override fun showPartnerPromptFromMedia() { done = true }
            override fun onLoadError(error: String) { throw AssertionError(error) }
        }).execute()
        waitUntil("the sync") { done }
    }

    private fun launch(intent: Intent): AppCompatActivity {
        // The activity class comes from the intent's component, so intents without one throw here.
        // setup() runs the activity through create, start and resume before it is laid out.
        val cls = Class.forName(intent.component!!.className).asSubclass(AppCompatActivity::class.java)
        val act = Robolectric.buildActivity(cls, intent).setup().get()
        layout(act)
        return act
    }

    /**
     * Holds the intent from the latest follow, so a test can return a result to the activity that
     * started it.
     */
    private var lastStarted: Intent? = null

    private fun follow(act: Activity): AppCompatActivity {
        // Idles first, because the tap that starts the next screen may post the start. The started
        // intent is consumed, so the next follow sees the one after it.
        idle()
        val next = shadowOf(act).nextStartedActivity ?: throw AssertionError("nothing started from " + act.javaClass.simpleName)
        lastStarted = next
        return launch(next)
    }

    /** A mission tapped on the home list. */
    private fun open(mission: UserProgress): AppCompatActivity {
        // A bare host Activity stands in for the home list as the caller of openMissionScreen.
        // Whatever that call starts is then followed.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        CoachHelpers.openMissionScreen(host, mission)
        return follow(host)
    }

    /** A taken mission, through "go to mission", once its tutorial is seen. */
    private fun goToMission(number: Int): AppCompatActivity {
        val detail = open(mission(number))
        // Taps the go-to-mission button and follows to the screen it starts. This reaches the
        // mission screen only when the tutorial is skipped, as set up by the tests that call it.
        tapOn(detail.findViewById<View>(R.id.add_mission_mission_btn_add_mission))
        return follow(detail)
    }

    private fun checkInText(screen: Activity, text: String) {
        // The text button starts an editor for a result. The editor is launched and filled in, and
        // its result code and data go back to the screen on the same intent, just as the framework
        // would deliver them.
        tapOn(screen.findViewById<View>(R.id.mission_text_btn_add_text))
        val started = shadowOf(screen).nextStartedActivityForResult
        val editor = launch(started.intent)
        editor.findViewById<AppCompatEditText>(R.id.add_text_edt).setText(text)
        tapOn(editor.findViewById<View>(R.id.add_text_done))
        shadowOf(screen).receiveResult(started.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        idle()
    }

    /**
     * Counts ImageViews in the row whose background is set and not the round_unchecked drawable. A
     * null background is not counted.
     */
    private fun filledChecks(row: ViewGroup): Int =
        all(row).count { it is android.widget.ImageView && it.background != null && shadowOf(it.background).createdFromResId != R.drawable.round_unchecked }

    private fun layout(act: Activity) {
        val decor = act.window.decorView
        // Tall enough for every row of a list to be laid out
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, 1080, 20000)
    }

    private fun all(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else listOf(v)

    private fun visible(v: View): Boolean {
        // A view counts as visible only if it and every View parent are VISIBLE. The walk stops at
        // the first parent that is not a View.
        var c: View? = v
        while (c != null) {
            if (c.visibility != View.VISIBLE) return false
            c = c.parent as? View
        }
        return true
    }

    private fun texts(root: View): List<String> =
        all(root).filter { it is TextView && visible(it) && it.text.isNotEmpty() }.map { (it as TextView).text.toString() }

    private fun shown(act: Activity): List<String> {
        // Lays out first, so freshly bound list rows exist before their texts are read.
        layout(act)
        return texts(act.window.decorView)
    }

    private fun tap(act: Activity, text: String) {
        layout(act)
        tap(act.window.decorView, text)
    }

    private fun tap(root: View, text: String) {
        // Finds the first visible view whose text matches exactly, then climbs to the nearest
        // ancestor with a click listener, the view itself included. A list row is tapped through
        // its container, for example. The helper fails if there is no match or no clickable
        // ancestor.
        val v = all(root).firstOrNull { it is TextView && visible(it) && it.text.toString() == text }
            ?: throw AssertionError("no '$text' in " + texts(root))
        var c: View? = v
        while (c != null && !c.hasOnClickListeners()) c = c.parent as? View
        tapOn(c ?: throw AssertionError("'$text' is not clickable"))
        idle()
    }

    private fun openDialogs(): List<Dialog> =
        ShadowDialog.getShownDialogs().filter { it.isShowing && it !is ProgressDialog2 }

    /**
     * The latest dialog is the last one shown; tests use it for the dialog a tap just opened.
     */
    private fun latestDialog(): Dialog = openDialogs().lastOrNull() ?: throw AssertionError("no dialog shown")

    private fun dialogView(): View = latestDialog().window!!.decorView

    private fun dialogTexts(): List<String> = openDialogs().flatMap { texts(it.window!!.decorView) }

    private fun closeDialogs() {
        // Dismisses every open dialog, then idles so the dismissal takes effect.
        openDialogs().forEach { it.dismiss() }
        idle()
    }

    /** The partner's device, talking to the backend replacement as its app would. */
    private class Partner(val token: String) {
        companion object {
            fun login(device: String): Partner =
                Partner(call(null, "POST", "login", mapOf("device_id" to device)).getJSONObject("body").getString("token"))

            fun call(token: String?, method: String, path: String, params: Map<String, String>): JSONObject {
                // Values are URL-encoded and keys are not. A GET puts the form in the query
                // string, and any other method writes it as the request body. A GET with no
                // params, such as "missions", is sent to base URL + "missions" unchanged.
                val form = params.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }
                // removeSuffix followed by "/" leaves exactly one slash before the path, whether
                // or not the property ends with one.
                val base = System.getProperty("couplescoach.baseUrl")!!.removeSuffix("/") + "/"
                val c = URL(base + path + if (method == "GET" && form.isNotEmpty()) "?$form" else "").openConnection() as HttpURLConnection
                c.requestMethod = method
                if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
                if (method != "GET") {
                    c.doOutput = true
                    c.outputStream.use { it.write(form.toByteArray()) }
                }
                // For an error status, HttpURLConnection throws on inputStream, so a failed
                // partner call fails the test.
                val body = c.inputStream.bufferedReader().use { it.readText() }
                // Every reply is wrapped in a "response" object, and callers read "body" inside
                // it.
                return JSONObject(body).getJSONObject("response")
            }
        }

        /**
         * The instance form adds this partner's bearer token to the shared call.
         */
        fun call(method: String, path: String, params: Map<String, String> = emptyMap()) = call(token, method, path, params)

        fun missions(): List<JSONObject> {
            val list = call("GET", "missions").getJSONArray("body")
            // Turns the body array into a list in server order.
            return (0 until list.length()).map { list.getJSONObject(it) }
        }

        /**
         * Throws NoSuchElementException when the partner has no mission with that id.
         */
        fun mission(id: Long) = missions().first { it.getLong("id") == id }

        fun status(id: Long) = mission(id).getInt("status")

        fun propose(code: Int, title: String): Long =
            call("POST", "missions", mapOf("code" to code.toString(), "title" to title, "mandatory" to "false",
                "min_updates" to "2", "type" to "rel", "level" to "2")).getJSONObject("body").getLong("id")
    }
}
