/*
 * Robolectric tests for the Progress tab: goals, the behavior and satisfaction assessments, their
 * charts and stored results, database upgrades and the assessment reminders. Before each test,
 * setUp calls Backend.start and AppStart.startProviders, makes the Play services shadow report
 * success and allows exact alarms. After each test, the background work the test started is
 * finished. Screens open through buildActivity. follow polls the previous screen for its next
 * started intent, checks the target class and opens that intent, so a flow is a chain of click and
 * follow calls. Stored data is checked through UserDataDbHelper.
 */
package gov.va.mobilehealth.ncptsd.couplescoach

import android.app.Activity
import android.app.AlarmManager
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import app.adapters.GoalAdapter
import app.dialogs.BehaviorAlertDialog
import app.sync.tasks.LoginTask
import com.github.mikephil.charting.charts.LineChart
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.tabs.TabLayout
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_home
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_reminders_assessment
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_behavior.Act_assessment_behavior
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_behavior.Act_assessment_behavior_results
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_behavior.Act_behavior_start
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_goals.Act_edit_goal
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_goals.Act_edit_goal_txt
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_goals.Act_goal_history
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_goals.Act_goals
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_goals.Act_new_goal
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_goals.Act_new_goal_help
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_satisfaction.Act_assessment_satisfaction
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_satisfaction.Act_assessment_satisfaction_results
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_satisfaction.Act_satisfaction_start
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Act_couples_counseling_locator
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.RequestDatabase
import gov.va.mobilehealth.ncptsd.couplescoach.Data.AssessmentBehavior
import gov.va.mobilehealth.ncptsd.couplescoach.Data.AssessmentSatisfaction
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Goal
import gov.va.mobilehealth.ncptsd.couplescoach.Data.GoalSuccess
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContactDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LoveNotesDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MessageDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.storage.WarningSignDb
import java.time.Duration
import java.util.Calendar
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
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class])
class ProgressTest {
    /**
     * Both are getters. app reads the current application each time, and db builds a new
     * UserDataDbHelper on every use.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = UserDataDbHelper(app)

    @Before
    fun setUp() {
        Backend.start()
        AppStart.startProviders()
        // Shadow.extract returns a ShadowGoogleApiAvailability only because that shadow is
        // registered in @Config on the class.
        val playServices: ShadowGoogleApiAvailability = Shadow.extract(GoogleApiAvailability.getInstance())
        playServices.setIsGooglePlayServicesAvailable(ConnectionResult.SUCCESS)
        // Exact alarms are allowed by default. reminderWithoutExactAlarmPermissionStaysOff turns
        // them off for itself.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    /** The background tasks a test started end with it. */
    @After
    fun finishBackgroundWork() = AppStart.finishBackgroundWork()

    /**
     * Runs the main looper's tasks that are already due, without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls up to 200 times. Each round moves the main looper's clock 100 ms and runs what is due,
     * then checks, then sleeps 50 ms of real time so background threads can progress. In the worst
     * case that is 20 s of looper time and about 10 s of sleep before the AssertionError naming
     * what.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (check()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun texts(v: View, out: MutableList<String> = ArrayList()): List<String> {
        // A view that is not VISIBLE hides its whole subtree, because the return comes before the
        // recursion.
        if (v.visibility != View.VISIBLE) return out
        // Empty texts are skipped. Each non-empty text of a visible TextView is collected in tree
        // order.
        if (v is TextView && v.text.isNotEmpty()) out.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        return out
    }

    /**
     * Matches substrings, so a check such as "81 out of 81" passes inside a longer sentence.
     */
    private fun shows(act: Activity, text: String) =
        texts(act.window.decorView).any { it.contains(text) }

    /**
     * setup() takes the activity through create, start and resume. The default intent targets cls
     * explicitly.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get().also { idle() }

    /** The screen the user lands on after a tap on [from]. */
    private fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        // Polling is needed because the start may come only after background work.
        // nextStartedActivity removes the intent it returns, so the loop stops at the first one.
        var next: Intent? = null
        waitFor("a screen after ${from.javaClass.simpleName}") {
            next = shadowOf(from).nextStartedActivity
            next != null
        }
        // The intent must target cls. A new instance is then opened with that intent, because the
        // started activity is not launched by Robolectric on its own.
        assertEquals(cls.name, next!!.component!!.className)
        return open(cls, next!!)
    }

    private fun click(act: Activity, id: Int) {
        tapOn(act.findViewById(id))
        idle()
    }

    private fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * Reads android.R.id.message, so it suits only dialogs that have that standard message view.
     */
    private fun dialogText(d: Dialog) = d.findViewById<TextView>(android.R.id.message).text.toString()

    /** Taps answer [pick] (by question index) on each question shown in [container]. */
    private fun answerAll(act: AppCompatActivity, container: Int, answers: Int, count: Int, pick: (Int) -> Int) {
        for (q in 0 until count) {
            // The fragment is looked up again for each question, so whatever fragment the previous
            // tap left in the container is the one used.
            val frag = act.supportFragmentManager.findFragmentById(container)!!
            val buttons = frag.requireView().findViewById<LinearLayout>(answers)
            // pick(q) is the child index in the answers layout. For example, { 1 } taps the second
            // answer every time.
            tapOn(buttons.getChildAt(pick(q)))
            idle()
        }
    }

    private fun login() {
        // A fixed ANDROID_ID is set before the login task runs, and the test waits until an auth
        // token is stored.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "progress-phone")
        LoginTask(app, null).execute()
        waitFor("login") { CoachUtils.hasAuthToken(app) }
    }

    // ---- J12: the Progress tab ----

    @Test
    fun progressTabOpensGoalsSatisfactionAndBehavior() {
        login()
        val home = open(Act_home::class.java)
        waitFor("home tabs") { home.findViewById<View>(R.id.home_tablayout) != null }
        // Tab index 2 is the Progress tab, as the satisfaction text checked next shows.
        home.findViewById<TabLayout>(R.id.home_tablayout).getTabAt(2)!!.select()
        idle()
        assertTrue(shows(home, "Relationship satisfaction"))

        // Each follow takes the intent of the click just made, so the same home screen serves all
        // three.
        click(home, R.id.home_progress_goals)
        val goals = follow(home, Act_goals::class.java)
        assertTrue(shows(goals, "Set a goal for your relationship"))
        click(home, R.id.home_progress_satisfaction)
        val satisfaction = follow(home, Act_satisfaction_start::class.java)
        assertTrue(shows(satisfaction, "how happy you are in your relationship"))
        click(home, R.id.home_progress_behavior)
        val behavior = follow(home, Act_behavior_start::class.java)
        assertTrue(shows(behavior, "healthy and unhealthy things"))
    }

    // ---- J10: create a goal ----

    @Test
    fun newGoalIsRatedAndSaved() {
        val goals = open(Act_goals::class.java)
        click(goals, R.id.progressIntroBtnGetStarted)
        val newGoal = follow(goals, Act_new_goal::class.java)
        click(newGoal, R.id.new_goal_txt_help)
        assertTrue(shows(follow(newGoal, Act_new_goal_help::class.java), "Make it small and clear."))

        // The text is set directly, without typing.
        newGoal.findViewById<TextView>(R.id.new_goal_edt).text = "Thank my partner every evening"
        // Submitting keeps the same activity and moves on to rating the goal.
        click(newGoal, R.id.newGoalSubmit)
        assertTrue(shows(newGoal, "Thank my partner every evening"))
        // Setting the progress to 40 shows the "Some success" label. The value is stored as the
        // first success percentage.
        newGoal.findViewById<SeekBar>(R.id.rate_seekbar).progress = 40
        idle()
        assertTrue(shows(newGoal, "Some success"))
        click(newGoal, R.id.create_goal_btn_submit)

        assertTrue(newGoal.isFinishing)
        // single() fails unless exactly one goal was saved.
        val saved = db.getGoals().single()
        assertEquals("Thank my partner every evening", saved.content)
        assertEquals(40, saved.successes!!.single().perc)
    }

    @Test
    fun blankGoalIsRefusedAndLeavingWithTextAsks() {
        val newGoal = open(Act_new_goal::class.java)
        val title = newGoal.findViewById<TextView>(R.id.new_goal_edt)
        // The title is only spaces, and the submit button and missing rate bar below show that it
        // counts as blank.
        title.text = "   "
        click(newGoal, R.id.newGoalSubmit)
        assertFalse(newGoal.findViewById<View>(R.id.newGoalSubmit).isEnabled)
        assertEquals(null, newGoal.findViewById<View>(R.id.rate_seekbar))

        title.text = "Walk together"
        // Leaving with text typed asks first. The activity stays open and nothing is saved until
        // the dialog is answered.
        newGoal.onBackPressed()
        idle()
        assertEquals("Exit and lose your changes?", dialogText(latestDialog()))
        assertFalse(newGoal.isFinishing)
        assertTrue(db.getGoals().isEmpty())
    }

    // ---- J11: the goals list ----

    @Test
    fun goalUpdatedNextDayShowsStreakAndTextIsEdited() {
        // Yesterday is now minus 86,400,000 ms.
        val yesterday = System.currentTimeMillis() - 24 * 3600 * 1000L
        db.insertGoal(Goal("Cook together", arrayListOf(GoalSuccess(yesterday, 20))))
        db.insertGoal(Goal("Plan a date", arrayListOf(GoalSuccess(yesterday, 50))))
        val first = db.getGoals().first { it.content == "Cook together" }
        // Marking the last edit as yesterday makes today's update the second day running, hence "2
        // days in a row".
        first.lastEdit = yesterday
        db.updateGoal(first)

        val goals = open(Act_goals::class.java)
        assertTrue(shows(goals, "Cook together") && shows(goals, "Plan a date"))
        click(goals, R.id.goals_img_history)
        assertTrue(shows(follow(goals, Act_goal_history::class.java), "A little success"))
        val list = goals.findViewById<RecyclerView>(R.id.goals_recycler)
        // Position 0 must hold the Cook together goal, since the check below reads that goal's
        // successes.
        tapOn(list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.item_goal_layout))
        val edit = follow(goals, Act_edit_goal::class.java)
        edit.findViewById<SeekBar>(R.id.progressSeekBar).progress = 80
        click(edit, R.id.updateProgressBtn)
        assertEquals("You updated your goal. 2 days in a row", dialogText(latestDialog()))
        // The update adds a success instead of replacing one: 20 from yesterday, then 80.
        assertEquals(listOf(20, 80), db.getGoals().first { it.id == first.id }.successes!!.map { it.perc })

        // A fresh edit screen is opened with the goal re-read, so it carries the new success.
        val again = open(Act_edit_goal::class.java, Intent(app, Act_edit_goal::class.java)
            .putExtra("goal", db.getGoals().first { it.id == first.id }))
        // The edit menu item starts the text editor for a result. The returned "content" extra
        // becomes the goal's stored text.
        shadowOf(again).clickMenuItem(R.id.action_edit_edit)
        val request = shadowOf(again).nextStartedActivityForResult
        assertEquals(Act_edit_goal_txt::class.java.name, request.intent.component!!.className)
        shadowOf(again).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("content", "Cook dinner together"))
        idle()
        assertEquals("Cook dinner together", db.getGoals().first { it.id == first.id }.content)
    }

    @Test
    fun goalsAreReorderedAndDeletedAfterConfirming() {
        db.insertGoal(Goal("First goal", arrayListOf(GoalSuccess(System.currentTimeMillis(), 10))))
        db.insertGoal(Goal("Second goal", arrayListOf(GoalSuccess(System.currentTimeMillis(), 100))))
        // The controller is kept so the screen can be paused and resumed below.
        val controller = Robolectric.buildActivity(Act_goals::class.java).setup()
        idle()
        val list = controller.get().findViewById<RecyclerView>(R.id.goals_recycler)
        // "Completed on" appears because the second goal is rated 100.
        assertTrue(shows(controller.get(), "Completed on"))
        (list.adapter as GoalAdapter).moveItem(0, 1)
        // The new order must be stored by the time the screen has paused and resumed.
        controller.pause().resume()
        idle()
        assertEquals(listOf("Second goal", "First goal"), db.getGoals().sortedBy { it.order }.map { it.content })

        // After the move, position 0 holds Second goal, so confirming the delete leaves only First
        // goal.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.item_goal_layout).performLongClick()
        idle()
        val confirm = latestDialog() as AlertDialog
        assertEquals("Delete this goal?", dialogText(confirm))
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("First goal"), db.getGoals().map { it.content })
    }

    // ---- J7: relationship behaviors ----

    /** Answers the 12 questions; the last one ("I felt afraid") brings the hotline alert, which is passed. */
    private fun answerBehavior(assessment: AppCompatActivity, pick: (Int) -> Int) {
        answerAll(assessment, R.id.fragmentContainer, R.id.assessment_behavior_questionary_layout_answers, 12, pick)
        // Exactly one alert fragment must be showing. Its cancel button closes it.
        tapOn(assessment.supportFragmentManager.fragments.filterIsInstance<BehaviorAlertDialog>().single()
            .requireView().findViewById<View>(R.id.dialog_behavior_alert_cancel))
        idle()
        assertTrue(assessment.supportFragmentManager.fragments.none { it is BehaviorAlertDialog })
    }

    @Test
    fun behaviorAssessmentIsScoredSavedAndCharted() {
        val start = open(Act_behavior_start::class.java)
        click(start, R.id.progressIntroBtnGetStarted)
        val assessment = follow(start, Act_assessment_behavior::class.java)
        assertTrue(shows(assessment, "Question 1 of 12"))
        // healthy questions "Often", unhealthy ones "Never"
        answerBehavior(assessment) { q -> if (q % 2 == 0) 2 else 0 }

        val results = follow(assessment, Act_assessment_behavior_results::class.java)
        assertTrue(shows(results, "Score 12: 12 healthy, 0 unhealthy"))
        assertTrue(shows(results, "far outweigh the unhealthy ones"))
        assertEquals(12, db.getLatestBehavior()!!.score_total)

        val again = open(Act_behavior_start::class.java)
        // The one saved result is one point on the start screen's chart.
        assertEquals(1, again.findViewById<LineChart>(R.id.chart_assessmentBehavior).data.entryCount)
        assertTrue(shows(again, "Score 12: 12 healthy, 0 unhealthy"))
    }

    @Test
    fun aggressionAnswerOffersTheHotline() {
        val assessment = open(Act_assessment_behavior::class.java)
        // the fifth unhealthy question (pushed, grabbed or hit) answered "Once or twice"
        answerBehavior(assessment) { q -> if (q == 9) 1 else 0 }

        val results = follow(assessment, Act_assessment_behavior_results::class.java)
        // The hotline dialog opens over the results screen.
        val hotline = latestDialog() as AlertDialog
        assertTrue(dialogText(hotline).contains("Domestic Violence Hotline"))
        hotline.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The positive button starts a dial intent for the hotline number.
        assertEquals("tel:1-800-799-7233", shadowOf(results).nextStartedActivity.data.toString())
        // An answer like this stores the total as -1 instead of a score.
        assertEquals(-1, db.getLatestBehavior()!!.score_total)
    }

    // ---- J8: relationship satisfaction ----

    private fun takeSatisfaction(from: Activity, button: Int, answer: Int): Act_assessment_satisfaction_results {
        click(from, button)
        val assessment = follow(from, Act_assessment_satisfaction::class.java)
        // All ten questions get the same answer index.
        answerAll(assessment, R.id.assessment_satisfaction_frame, R.id.assessment_satisfaction_questionary_lin_answers, 10) { answer }
        return follow(assessment, Act_assessment_satisfaction_results::class.java)
    }

    @Test
    fun satisfactionIsScoredComparedAndSuggested() {
        val start = open(Act_satisfaction_start::class.java)
        // All ten answered at index 3 give the top score of 81.
        val first = takeSatisfaction(start, R.id.progressIntroBtnGetStarted, 3)
        assertTrue(shows(first, "81 out of 81"))
        assertTrue(shows(first, "you are Very Satisfied with your relationship"))

        // With a result stored, the start screen shows the chart and its take-assessment-now
        // button.
        val graph = open(Act_satisfaction_start::class.java)
        val second = takeSatisfaction(graph, R.id.takeAssessmentNowButton, 1)
        // All ten answered at index 1 give 30, lower than before, so the drop message shows.
        assertTrue(shows(second, "30 out of 81"))
        assertTrue(shows(second, "Your satisfaction went down since last time."))
        // The results come newest first: 30, then 81.
        assertEquals(listOf(30, 81), db.getSatisfactionsDescending().map { it.score })

        click(second, R.id.assessment_satisfaction_result_btn_counselor)
        assertEquals(Act_couples_counseling_locator::class.java.name, shadowOf(second).nextStartedActivity.component!!.className)

        val chart = open(Act_satisfaction_start::class.java)
        // one point a day: the day's latest
        assertEquals(30f, chart.findViewById<LineChart>(R.id.satisfactionChart).data.yMax)
    }

    @Test
    fun rotatingKeepsTheQuestionAndStoresTheResultOnce() {
        val assessment = Robolectric.buildActivity(Act_assessment_satisfaction::class.java).setup()
        idle()
        // Three questions are answered before the recreate. Question 4 must still be current
        // afterwards.
        answerAll(assessment.get(), R.id.assessment_satisfaction_frame, R.id.assessment_satisfaction_questionary_lin_answers, 3) { 1 }
        assessment.recreate()
        idle()
        assertTrue(shows(assessment.get(), "Question 4 of 10"))
        answerAll(assessment.get(), R.id.assessment_satisfaction_frame, R.id.assessment_satisfaction_questionary_lin_answers, 7) { 1 }

        var next: Intent? = null
        waitFor("the results") { next = shadowOf(assessment.get()).nextStartedActivity; next != null }
        // Recreating the results screen must not store the result a second time, so exactly one
        // score of 30 remains.
        Robolectric.buildActivity(Act_assessment_satisfaction_results::class.java, next).setup().recreate()
        idle()
        assertEquals(listOf(30), db.getSatisfactionsDescending().map { it.score })
    }

    @Test
    fun aWeekOfResultsIsChartedWithItsDates() {
        // One day is 86,400,000 ms.
        val day = 24 * 60 * 60 * 1000L
        val now = System.currentTimeMillis()
        for (i in 0 until 7) {
            // Seven results are stored, one per day from today back to six days ago, with
            // satisfaction scores 40 to 46.
            db.insertBehavior(AssessmentBehavior(now - i * day, 4, 0, 4))
            db.insertSatisfaction(AssessmentSatisfaction(now - i * day, 40 + i))
        }
        for ((cls, id) in listOf(Act_behavior_start::class.java to R.id.chart_assessmentBehavior,
                Act_satisfaction_start::class.java to R.id.satisfactionChart)) {
            val chart = open(cls).findViewById<LineChart>(id)
            assertEquals(7, chart.data.entryCount)
            // Measuring, laying out and drawing at 1080 × 600 runs the chart's rendering with its
            // dates. The test fails if that throws.
            chart.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
            chart.layout(0, 0, 1080, 600)
            chart.draw(Canvas(Bitmap.createBitmap(1080, 600, Bitmap.Config.ARGB_8888)))
        }
    }

    @Test
    fun databasesKeepTheirTablesAfterAnAppUpdate() {
        // Counts the tables listed in sqlite_master.
        val tables = { d: SQLiteDatabase -> DatabaseUtils.longForQuery(d, "SELECT count(*) FROM sqlite_master WHERE type = 'table'", null) }
        for (helper in listOf(UserDataDbHelper(app), BadgeDbHelper(app), ContactDbHelper(app), MessageDbHelper(app),
                LoveNotesDbHelper(app), WarningSignDb(app), RequestDatabase(app))) {
            val database = helper.writableDatabase
            val before = tables(database)
            // An upgrade from version 1 to 2 on an existing database must keep the same number of
            // tables. The helper's class name is the failure message.
            helper.onUpgrade(database, 1, 2)
            assertEquals(helper.javaClass.simpleName, before, tables(database))
        }
    }

    // ---- J9/J19: assessment reminders ----

    @Test
    fun satisfactionReminderIsArmedForTheChosenDayAndTime() {
        db.insertSatisfaction(AssessmentSatisfaction(System.currentTimeMillis(), 40))
        val start = open(Act_satisfaction_start::class.java)
        click(start, R.id.satisfaction_start_image)
        val reminders = follow(start, Act_reminders_assessment::class.java)
        // Opened from the satisfaction screen, the behaviors row is not shown.
        assertFalse(reminders.findViewById<View>(R.id.reminders_assessment_relationship_behaviors_layout).isShown)

        // Tapping the row turns its switch on.
        click(reminders, R.id.reminders_assessment_relationship_satisfaction_layout)
        assertTrue(reminders.findViewById<SwitchCompat>(R.id.reminders_assessment_relationship_satisfaction_switch).isChecked)
        click(reminders, R.id.reminders_assessment_relationship_satisfaction_layout_day)
        val days = latestDialog()
        // Picker value 2 leads to a Wednesday reminder, as the checks below show.
        days.findViewById<NumberPicker>(R.id.number_picker_picker).value = 2
        tapOn(days.findViewById<View>(R.id.number_picker_txt_confirm))
        idle()
        click(reminders, R.id.reminders_assessment_relationship_satisfaction_layout_time)
        val time = latestDialog() as TimePickerDialog
        time.updateTime(19, 30)
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(shows(reminders, "Wednesday"))

        // The next alarm's trigger time must fall on Wednesday at 19:30 in the device's time zone.
        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).peekNextScheduledAlarm()!!
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtMs }
        assertEquals(listOf(Calendar.WEDNESDAY, 19, 30), listOf(at[Calendar.DAY_OF_WEEK], at[Calendar.HOUR_OF_DAY], at[Calendar.MINUTE]))
    }

    @Test
    fun reminderWithoutExactAlarmPermissionStaysOff() {
        // With exact alarms refused, turning on a reminder must fail.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val reminders = open(Act_reminders_assessment::class.java,
            Intent(app, Act_reminders_assessment::class.java).putExtra("satisfaction", false))
        // Setting the switch in code runs the same listener a tap would.
        reminders.findViewById<SwitchCompat>(R.id.reminders_assessment_relationship_behaviors_switch).isChecked = true
        idle()
        assertEquals("Allow exact alarms so reminders arrive on time.", dialogText(latestDialog()))
        assertFalse(reminders.findViewById<SwitchCompat>(R.id.reminders_assessment_relationship_behaviors_switch).isChecked)
        // Neither the "relationship_behavior" preference nor an alarm may be left behind.
        assertFalse(app.getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean("relationship_behavior", false))
        assertEquals(null, shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).peekNextScheduledAlarm())
    }
}
