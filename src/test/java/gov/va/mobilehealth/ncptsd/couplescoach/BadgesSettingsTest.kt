/*
 * Robolectric tests that drive the app end to end through its badges, reminders, push
 * notifications, export and reset screens. Most tests start on a fresh simulated phone with
 * firstStart, open Act_home with home and move through the side menu with drawer. Each screen
 * change is followed by reading the next started intent with nextStarted and building it with
 * open. Screens are checked by the visible texts that texts collects from the view tree. Because
 * some work ends on background threads, settle and waitFor alternate real sleeps with advancing
 * the main looper's clock, and results gathers the result codes that local broadcasts report.
 */
package gov.va.mobilehealth.ncptsd.couplescoach

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import app.dialogs.BadgeDialog
import app.dialogs.ShowBadgeDialog
import com.google.firebase.messaging.RemoteMessage
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_cta_badge
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_home
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_splash
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_satisfaction.Act_satisfaction_start
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_settings.Act_export
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_settings.Act_reset
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_starting.Act_license_agreement
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_love_quiz.Act_love_quiz_info
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.Data.AssessmentBehavior
import gov.va.mobilehealth.ncptsd.couplescoach.Data.AssessmentSatisfaction
import gov.va.mobilehealth.ncptsd.couplescoach.Push.FCMReceiver
import gov.va.mobilehealth.ncptsd.couplescoach.Receivers.AlarmReceiverReminders
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ReminderSettings
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.RandomAccessFile
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class])
class BadgesSettingsTest {
    /**
     * A getter, not a stored value: Robolectric makes a new application for each test, so a value
     * captured once would point at an application from an earlier test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The notifications flag is read from this file after the switch is tapped, and one test
     * writes it here directly.
     */
    private val prefs get() = app.getSharedPreferences("preferences", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        Backend.start()
        AppStart.startProviders()
    }

    /** The background tasks a test started end with it. */
    @After
    fun finishBackgroundWork() = AppStart.finishBackgroundWork()

    companion object {
        /** Before the app starts: the push client takes the server's address once, at the start. */
        @BeforeClass
        @JvmStatic
        fun backend() {
            Backend.start()
        }
    }

    /**
     * Runs every task already due on the main looper without moving its clock forward, unlike
     * settle and waitFor, which also let delayed work come due.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Gives background threads real time and lets delayed main-thread work come due: six rounds of
     * a 50 ms sleep and 300 ms of looper time, so about 1.8 s of posted delays run in all.
     */
    private fun settle() {
        for (i in 0 until 6) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
        }
    }

    /**
     * Polls check after each 300 ms step of looper time, sleeping 100 ms between tries; after 100
     * failed tries (30 s of looper time and about 10 s of real sleep) the test fails with the name
     * given.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
            if (check()) return
            Thread.sleep(100)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * Collects, depth first, the text of every visible TextView under v; a subtree whose root is
     * not VISIBLE is skipped whole, buttons count because they are TextViews, and empty texts are
     * left out, so a list holds only what a user could read.
     */
    private fun texts(v: View, out: MutableList<String> = ArrayList()): List<String> {
        if (v.visibility != View.VISIBLE) return out
        if (v is TextView && v.text.isNotEmpty()) out.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        return out
    }

    private fun screen(a: Activity) = texts(a.window.decorView)

    /**
     * Casts the newest shown dialog, so this fails with a ClassCastException when that dialog is
     * not an AppCompat AlertDialog.
     */
    private fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Clicks one of the newest dialog's buttons, given as a DialogInterface.BUTTON_ constant, then
     * runs what the click posted.
     */
    private fun press(button: Int) {
        dialog().getButton(button).performClick()
        idle()
    }

    /**
     * Works for any kind of dialog, since it reads through the dialog's window rather than casting
     * it.
     */
    private fun dialogTexts() = texts(ShadowDialog.getLatestDialog().window!!.decorView)

    /**
     * Robolectric hands out each started intent once and drops it from its queue, so each call
     * returns the next screen in order; it polls because the start can come only after posted or
     * background work.
     */
    private fun nextStarted(): Intent {
        var next: Intent? = null
        waitFor("the next screen") { next = shadowOf(app).nextStartedActivity; next != null }
        return next!!
    }

    /**
     * Builds the activity class the intent names, with the intent attached, and runs it up to
     * resumed; the caller's T must match that class or the result fails where it is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> open(intent: Intent): T =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

    /** The first start on a new phone: the splash logs in and seeds the badges; the tutorial then marks it done. */
    private fun firstStart() {
        // A fresh ANDROID_ID on each call, so each test presents a device id not used before.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "phone-" + System.nanoTime())
        Robolectric.buildActivity(Act_splash::class.java).setup()
        // On a new install the splash goes on to the license agreement; reading it here also takes
        // that intent off the queue, so later nextStarted calls see only what follows.
        assertEquals(Act_license_agreement::class.java.name, nextStarted().component!!.className)
        CoachUtils.markFirstTimeDone(app)
    }

    /**
     * Takes an intent so a test can pass the one a splash started, with its extras; waits for the
     * "Missions and tools" text and then settles, so dialogs and posted work from the load are
     * done before the test looks.
     */
    private fun home(intent: Intent = Intent(app, Act_home::class.java)): Act_home {
        val home = Robolectric.buildActivity(Act_home::class.java, intent).setup().get()
        waitFor("home loaded") { screen(home).contains("Missions and tools") }
        settle()
        return home
    }

    /**
     * Opens the side menu, taps the item with this id and settles, so the screen it loads is drawn
     * before the test reads it.
     */
    private fun drawer(home: Act_home, item: Int) {
        openDrawer(home)
        tapOn(home.findViewById(item))
        settle()
    }

    /**
     * Registers a local receiver for action and returns the live list it appends to: each
     * broadcast adds its "result" int extra, or 0 when absent, and tests compare it with
     * listOf(200). Call it before the work starts, or the broadcasts the work sends are missed.
     */
    private fun results(action: String): MutableList<Int> {
        val got = ArrayList<Int>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { got.add(i.getIntExtra("result", 0)) }
        }, IntentFilter(action))
        return got
    }

    // J17
    @Test
    fun badgesSeededEarnedListedAndTheirCallToActionOpensItsScreen() {
        firstStart()
        assertEquals(6, BadgeDbHelper(app).getAll().size)
        // The home screen's third load earns "Regular": its dialog pops on the screen
        home().finish()
        home().finish()
        val home = home()
        // single() requires exactly one BadgeDialog, so no badge or several badges earned on this
        // load fail here.
        val earned = home.supportFragmentManager.fragments.filterIsInstance<BadgeDialog>().single()
        assertTrue(texts(earned.requireView()).containsAll(listOf("Regular", "You opened the app three times.")))

        drawer(home, R.id.lateral_menu_layout_badges)
        val grid = home.findViewById<RecyclerView>(R.id.badges_recycler)
        assertTrue(texts(grid).containsAll(listOf("Regular", "Mission taker", "Reader", "Together")))
        // The tap goes to item_badge_layout inside the third cell, position 2, which holds Reader
        // as the next asserts show.
        tapOn(grid.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.item_badge_layout))
        settle()
        val shown = home.supportFragmentManager.fragments.filterIsInstance<ShowBadgeDialog>().single()
        assertTrue(texts(shown.requireView()).containsAll(listOf("Reader", "Read a lesson in Learn.", "Go to Learn")))
        tapOn(shown.requireView().findViewById<View>(R.id.dialog_frag_showbadge_btn_cta))
        val cta = nextStarted()
        // The call to action sends section 0, and Act_cta_badge opened with that intent shows
        // Learn.
        assertEquals(0, cta.getIntExtra("section", -1))
        val learn = open<Act_cta_badge>(cta)
        settle()
        assertTrue(screen(learn).contains("Learn"))
    }

    // J18
    @Test
    fun reminderSetOnItsScreenFiresANotificationThatOpensWhereItPoints() {
        firstStart()
        // Exact alarms and notifications are allowed, so the reminder can be armed and the alarm's
        // notification posted.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val home = home()
        drawer(home, R.id.lateral_menu_layout_reminders)
        assertTrue(screen(home).contains("Track your relationship satisfaction"))
        tapOn(home.findViewById<View>(R.id.reminders_relationship_satisfaction_layout))
        settle()
        // Opening the row has already turned its switch on before any time is picked.
        assertTrue(home.findViewById<SwitchCompat>(R.id.sw_track_relationship_satisfaction).isChecked)
        tapOn(home.findViewById<View>(R.id.reminders_relationship_satisfaction_layout_time))
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(21, 30)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        // 21:30 is shown in 12-hour form; newer Android time formats put a narrow no-break space
        // (U+202F) before PM, so it is turned into a plain space before matching.
        assertTrue(screen(home).any { it.replace('\u202F', ' ').contains("9:30 PM") })

        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // Alarms are told apart by the type extra of the intent saved in their PendingIntent;
        // single() requires exactly one satisfaction alarm.
        val alarm = alarms.single { shadowOf(it.operation).savedIntent.getIntExtra("type", 0) == AlarmReceiverReminders.satisfactionType }
        // The trigger time is read back in the default time zone, so the picked 21:30 must come
        // out as hour 21 and minute 30.
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(21, at.get(Calendar.HOUR_OF_DAY))
        assertEquals(30, at.get(Calendar.MINUTE))

        // The alarm goes off: its notification opens the app on the satisfaction assessment
        alarm.operation!!.send()
        settle()
        // single() also requires that the alarm posted one notification and no more.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Time to check your relationship satisfaction.", shadowOf(posted).contentText)
        val tap = shadowOf(posted.contentIntent).savedIntent
        // The notification opens the splash, which then starts home with an "open" extra equal to
        // the satisfaction type; home built from that intent goes on to Act_satisfaction_start.
        assertEquals(Act_splash::class.java.name, tap.component!!.className)
        home.finish()
        open<Act_splash>(tap)
        val toHome = nextStarted()
        assertEquals(AlarmReceiverReminders.satisfactionType, toHome.getIntExtra("open", 0))
        home(toHome)
        assertEquals(Act_satisfaction_start::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun afterARestartOnlyTheEnabledRemindersAreArmedAgain() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        ReminderSettings.setReminderEnabled(app, true, ReminderSettings.getGoalKeyValue())
        ReminderSettings.setReminderEnabled(app, false, ReminderSettings.getLoveNoteKeyValue())
        val alarms = app.getSystemService(AlarmManager::class.java)
        // Every alarm armed while the settings were written is cancelled, so whatever is scheduled
        // afterwards comes only from the boot broadcast.
        shadowOf(alarms).scheduledAlarms.forEach { alarms.cancel(it.operation) }
        // Sent as after a restart; idle runs the receivers it reaches on the main looper.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        val types = shadowOf(alarms).scheduledAlarms.map { shadowOf(it.operation).savedIntent.getIntExtra("type", 0) }
        // Exactly one alarm, the goal reminder: the disabled love-note reminder is not armed
        // again.
        assertEquals(listOf(AlarmReceiverReminders.goalsType), types)
    }

    @Test
    fun dayPickerShowsTheReminderDayAndStoresTheDayChosen() {
        firstStart()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val home = home()
        drawer(home, R.id.lateral_menu_layout_reminders)
        tapOn(home.findViewById<View>(R.id.reminders_goal_layout))
        settle()
        val day = home.findViewById<TextView>(R.id.reminders_goal_txt_day)
        tapOn(home.findViewById<View>(R.id.reminders_goal_layout_day))
        val picker = ShadowDialog.getLatestDialog().findViewById<NumberPicker>(R.id.number_picker_picker)
        // The picker opens on the day the row shows: displayedValues holds the day names and value
        // is the index into them.
        assertEquals(day.text.toString(), picker.displayedValues[picker.value])
        // Picked by name, so the test does not depend on where Friday sits in the list.
        picker.value = picker.displayedValues.indexOf("Friday")
        tapOn(ShadowDialog.getLatestDialog().findViewById<View>(R.id.number_picker_txt_confirm))
        settle()
        assertEquals("Friday", day.text.toString())
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .single { shadowOf(it.operation).savedIntent.getIntExtra("type", 0) == AlarmReceiverReminders.goalsType }
        // The goal alarm armed after the change must fall on a Friday in the default time zone.
        assertEquals(Calendar.FRIDAY, Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }.get(Calendar.DAY_OF_WEEK))
    }

    // J20
    @Test
    fun notificationsSwitchRegistersThePushTokenAndTopicsAndOffUnregisters() {
        firstStart()
        // All three receivers are registered before home opens, so no broadcast sent during
        // startup is missed.
        val token = results("mumble.mburger.ACTION_SEND_TOKEN")
        val topics = results("mumble.mburger.ACTION_REGISTER_TOPICS")
        val unregistered = results("mumble.mburger.ACTION_UNREGISTER_ALL_TOPICS")
        val home = home()
        drawer(home, R.id.lateral_menu_layout_settings)
        tapOn(home.findViewById<View>(R.id.settings_layout_notifications))
        // The first tap turns notifications on; the default false makes an unset key fail.
        assertTrue(prefs.getBoolean(AppConstants.getNotificationsKey(), false))
        // The next start opens home, which asks the push client for the token again
        home.finish()
        open<Act_splash>(Intent(app, Act_splash::class.java))
        val again = home(nextStarted())
        // The push service's answer: the device's token, handed to the app's messaging service
        Robolectric.setupService(FCMReceiver::class.java).onNewToken("device-push-token")
        // Each list must hold exactly one 200: a second broadcast or any other code fails the
        // wait.
        waitFor("token and topics registered") { token == listOf(200) && topics == listOf(200) }
        drawer(again, R.id.lateral_menu_layout_settings)
        tapOn(again.findViewById<View>(R.id.settings_layout_notifications))
        // The second tap turns notifications off; the default true makes an unset key fail.
        assertFalse(prefs.getBoolean(AppConstants.getNotificationsKey(), true))
        waitFor("topics unregistered") { unregistered == listOf(200) }
    }

    // J21
    @Test
    fun pushMessagePostsANotificationThatOpensTheLoveQuizAndANewTokenIsRegistered() {
        firstStart()
        // The expansion file, as the store leaves it
        val obb = File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.packageName)
        obb.mkdirs()
        // Lays out the obb folder and a main file of this length; setLength only sizes the file
        // and writes no content.
        RandomAccessFile(File(obb, "main.50." + app.packageName + ".obb"), "rw").use { it.setLength(50028527L) }
        val newMessage = results("gov.va.mobilehealth.ncptsd.couplescoach.ACTION_NEW_MESSAGE")
        val service = Robolectric.setupService(FCMReceiver::class.java)
        service.onMessageReceived(
            RemoteMessage.Builder("partner@fcm.googleapis.com")
                .addData("body", "Your partner asks you to take the love quiz.")
                .addData("custom", "{\"love_quiz_prompt\":true}").build()
        )
        settle()
        // Exactly one new-message broadcast for the one push.
        assertEquals(1, newMessage.size)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Your partner asks you to take the love quiz.", shadowOf(posted).contentText)
        val tap = shadowOf(posted.contentIntent).savedIntent
        // The tap intent carries openQuateRa; after the splash and home, the next screen is the
        // love quiz info with start set.
        assertTrue(tap.getBooleanExtra("openQuateRa", false))
        open<Act_splash>(tap)
        home(nextStarted())
        val quiz = nextStarted()
        assertEquals(Act_love_quiz_info::class.java.name, quiz.component!!.className)
        assertTrue(quiz.getBooleanExtra("start", false))

        // A new token while notifications are on goes to the push server
        val token = results("mumble.mburger.ACTION_SEND_TOKEN")
        // commit writes at once, so the flag is already on when onNewToken runs.
        prefs.edit().putBoolean(AppConstants.getNotificationsKey(), true).commit()
        service.onNewToken("new-device-token")
        waitFor("new token registered") { token == listOf(200) }
    }

    @Test
    fun pushWithoutABodyPostsNothing() {
        val service = Robolectric.setupService(FCMReceiver::class.java)
        // A message with only custom data and no body, after which no notification may be posted.
        service.onMessageReceived(RemoteMessage.Builder("partner@fcm.googleapis.com").addData("custom", "{}").build())
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    /**
     * Opens home, the settings menu and one of its rows, and returns the intent that row started.
     */
    private fun settingsItem(item: Int): Intent {
        val home = home()
        drawer(home, R.id.lateral_menu_layout_settings)
        tapOn(home.findViewById<View>(item))
        return nextStarted()
    }

    // J22
    @Test
    fun exportWritesTheChosenDataAsCsvAndOffersItToSend() {
        firstStart()
        val db = UserDataDbHelper(app)
        db.insertBehavior(AssessmentBehavior(1_700_000_000_000L, 5, 3, 2))
        db.insertBehavior(AssessmentBehavior(1_700_900_000_000L, 6, 1, 5))
        val export = open<Act_export>(settingsItem(R.id.settings_txt_export))
        assertTrue(screen(export).containsAll(listOf("Missions", "Relationship behaviors", "Goals", "Export")))

        // Nothing chosen: the button does nothing
        tapOn(export.findViewById<View>(R.id.export_btn))
        idle()
        assertNull(shadowOf(app).nextStartedActivity)
        // A tap with nothing ticked starts no screen and asks for no permission.
        assertTrue(shadowOf(export).lastRequestedPermission == null)

        tapOn(export.findViewById<View>(R.id.export_layout_assessment))
        tapOn(export.findViewById<View>(R.id.export_btn))
        val asked = shadowOf(export).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        // Answers the request as the user granting every permission asked, with the request code
        // the activity used.
        export.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        val chooser = nextStarted()
        // The started intent is a chooser and the send intent sits inside it under EXTRA_INTENT,
        // with one stream URI for the one data set ticked.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        val uris = send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(1, uris.size)
        val name = uris[0].lastPathSegment!!
        assertTrue(name.startsWith("relationshipBehaviorHistory_"))
        // Kept in the app's own storage, and read through the link that is sent
        assertFalse(File(Environment.getExternalStorageDirectory(), AppConstants.rootFolder + "/" + AppConstants.subFolder + "/" + name).exists())
        val csv = app.contentResolver.openInputStream(uris[0])!!.bufferedReader().readText().trimEnd().lines()
        assertEquals("\"Date\",\"Relationship Score\",\"Change\"", csv[0])
        // The second line must end with the change text; on failure the message shows the whole
        // line.
        assertTrue(csv[1], csv[1].endsWith(",\"Healthy behaviors went up, unhealthy behaviors went down\""))
        // A header plus one line per stored assessment: two inserts give three lines, and trimEnd
        // drops the final newline so lines() adds no empty one.
        assertEquals(3, csv.size)
    }

    // J23
    @Test
    fun resetClearsAssessmentsAndResetAppWipesDataAndLogsInAgain() {
        firstStart()
        val db = UserDataDbHelper(app)
        db.insertSatisfaction(AssessmentSatisfaction(1_700_000_000_000L, 40))
        db.insertSatisfaction(AssessmentSatisfaction(1_700_900_000_000L, 50))
        // Kept to check that resetting the app ends with a different login.
        val firstLogin = CoachUtils.getAuthToken(app)
        val reset = open<Act_reset>(settingsItem(R.id.settings_txt_reset))
        assertTrue(screen(reset).containsAll(listOf("Reset assessments", "Reset app")))

        tapOn(reset.findViewById<View>(R.id.reset_txt_assessment))
        // Confirms resetting assessments; afterwards no satisfaction rows are left.
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(db.getAllSatisfactions().isEmpty())
        assertTrue(dialogTexts().contains("Reset completed"))
        // Closes the "Reset completed" dialog before the app reset starts.
        press(DialogInterface.BUTTON_POSITIVE)

        tapOn(reset.findViewById<View>(R.id.reset_txt_app))
        assertTrue(dialogTexts().contains("Reset the app? All your data will be deleted."))
        press(DialogInterface.BUTTON_POSITIVE)
        // Resetting the app logs in again in the background, so the test waits for both a token
        // and the completion dialog.
        waitFor("reset completed") { CoachUtils.hasAuthToken(app) && dialogTexts().contains("Reset completed") }
        assertNotEquals(firstLogin, CoachUtils.getAuthToken(app))
        // A reset app has no badges until a new first start seeds them, and it counts as a first
        // launch again.
        assertTrue(BadgeDbHelper(app).getAll().isEmpty())
        assertTrue(CoachUtils.isFirstTimeLaunch(app))
        press(DialogInterface.BUTTON_POSITIVE)
        // Closing the last dialog opens the license agreement, as on a new install.
        assertEquals(Act_license_agreement::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun resetAppOfflineIsRefusedAndKeepsTheData() {
        firstStart()
        val reset = open<Act_reset>(settingsItem(R.id.settings_txt_reset))
        // With no active network the app counts as offline.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        tapOn(reset.findViewById<View>(R.id.reset_txt_app))
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(dialogTexts().contains("You need to be online to reset the app."))
        // The six seeded badges and the login token are still there after the refused reset.
        assertEquals(6, BadgeDbHelper(app).getAll().size)
        assertTrue(CoachUtils.hasAuthToken(app))
    }
}
