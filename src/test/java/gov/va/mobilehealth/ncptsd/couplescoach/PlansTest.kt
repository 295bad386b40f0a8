/*
 * Robolectric tests that drive the plan tools through their screens and check the saved result.
 * The tools covered are the safety plan, with contacts picked through a fake contacts provider;
 * the problem-solving plan, with its check-in alarm, shared CSV, edit and delete; and the time
 * out, with its preparation, break and reminder. Most tests start a tool by its id and walk
 * forward with taps and typed text. They then check the text on screen, the activities started,
 * the alarms and notifications, and the stored preferences. The private helpers hold steps that
 * several tests share. throughTheBreak expects a time-out screen whose code word is Pineapple and
 * whose meeting place is The kitchen table.
 */
package gov.va.mobilehealth.ncptsd.couplescoach

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.NumberPicker
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_problem_solving.Act_problem_solving_info
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_time_out.Act_time_out_do
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.Receivers.AlarmReceiverProblemSolvingReminders
import gov.va.mobilehealth.ncptsd.couplescoach.Receivers.AlarmReceiverReminders
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog

/**
 * The plan tools (safety plan, problem solving, time out), each opened as the tools list opens
 * it and followed screen by screen to its saved result.
 */
@RunWith(RobolectricTestRunner::class)
class PlansTest : ToolScreens() {

    /**
     * The phone's address book, as the contacts app serves it: a picked phone number is a data row
     * with an id of its own and the id of the contact it belongs to.
     */
    class DeviceContacts : ContentProvider() {
        /**
         * Returning true marks the provider as loaded, so it serves queries once it is registered
         * under the contacts authority.
         */
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                           args: Array<out String>?, sortOrder: String?): Cursor {
            // Projection, selection, arguments and sort order are all ignored. Every query gets
            // these five columns and at most one row.
            val c = MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                ContactsContract.CommonDataKinds.Phone.NUMBER))
            // The phone row id is the URI's last path segment. For example, a picked URI ending in
            // 21 finds the row for contact 11. An id not in PHONES leaves the cursor empty instead
            // of failing.
            val row = PHONES[uri.lastPathSegment]
            // The row's own id is echoed from the URI, and the photo thumbnail column is always
            // null.
            if (row != null) c.addRow(arrayOf(uri.lastPathSegment, row[0], row[1], null, row[2]))
            return c
        }
        /**
         * Nothing is writable here: getType and insert return null, and delete and update report
         * zero rows.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        /**
         * The table lives in the companion so the test's picked ids and the provider's lookup read
         * the same map.
         */
        companion object {
            /** Phone rows by their own id: the contact's id, name and number. */
            val PHONES = mapOf("21" to arrayOf("11", "Ann Lee", "555-0101"), "22" to arrayOf("12", "Bob Diaz", "555-0102"))
        }
    }

    /**
     * Walks the tree depth first and collects v itself and every descendant that is an instance of
     * cls, in tree order. Callers rely on that order, for example by taking index 2 of the number
     * pickers. The out list is shared through the recursion, so a single call returns one list.
     */
    private fun <T : View> all(v: View, cls: Class<T>, out: MutableList<T> = ArrayList()): List<T> {
        // The cast cannot fail after isInstance succeeded. The !! only satisfies the nullable
        // return type.
        if (cls.isInstance(v)) out.add(cls.cast(v)!!)
        if (v is ViewGroup) for (i in 0 until v.childCount) all(v.getChildAt(i), cls, out)
        return out
    }

    /** Picks a date in the date dialog that is open. */
    private fun pickDate(daysAhead: Int) {
        // A DatePickerDialog must be the most recent dialog, or this cast throws
        // ClassCastException.
        val d = ShadowDialog.getLatestDialog() as DatePickerDialog
        val c = Calendar.getInstance()
        // Adding to DAY_OF_YEAR carries over into the month and year. For example, 14 days after
        // 25 December gives 8 January of the next year.
        c.add(Calendar.DAY_OF_YEAR, daysAhead)
        // Calendar.MONTH is zero-based, which is the form updateDate expects.
        d.updateDate(c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH])
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    // ---- jobs ----

    @Test
    fun safetyPlanIsMadeWithContactsAndPackingListsAndReviewed() {
        // Registering under ContactsContract.AUTHORITY sends the app's contact lookups for the
        // picked phone row to DeviceContacts.
        Robolectric.setupContentProvider(DeviceContacts::class.java, ContactsContract.AUTHORITY)
        // Both permissions are granted up front. refusedContactsAccessIsExplained covers the case
        // where they are denied.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        val intro = launch(ToolIds.myBrareRio())
        assertShows(intro, "A safety plan helps you know what to do", "Get started")
        tap(intro, R.id.my_safety_plan_intro_btn_continue)
        val create = next(intro)
        assertShows(create, "Who to contact", "Choose people you can call or text")
        tap(create, R.id.my_safety_plan_creation_txt_next)
        // Two people from the phone's contacts, picked by their phone numbers
        for (id in listOf("21", "22")) {
            tap(create, R.id.contacts_choose_fab)
            // A dialog comes before the pick intent, and its positive button lets the pick go
            // ahead.
            dialogButton(DialogInterface.BUTTON_POSITIVE)
            // The pick is started for a result that the test returns itself. The Data URI it
            // returns ends in a PHONES key.
            val pick = shadowOf(create).nextStartedActivityForResult
            assertEquals(Intent.ACTION_PICK, pick.intent.action)
            shadowOf(create).receiveResult(pick.intent, Activity.RESULT_OK,
                Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, id)))
            settle()
        }
        assertShows(create, "Ann Lee", "Bob Diaz")
        tap(create, R.id.my_safety_plan_creation_txt_next)
        assertShows(create, "Make a list of what to take")
        tap(create, R.id.my_safety_plan_creation_txt_next)
        // Basic supplies: two of the list and one of my own
        tapText(create, "Phone and charger")
        tapText(create, "Medicines")
        // The field for the user's own packing item is the first EditText with this id.
        // IME_ACTION_DONE adds its text to the list.
        val own = all(create.window.decorView, EditText::class.java).first { it.id == R.id.item_sp_packing_edt }
        own.setText("Spare keys")
        own.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertShows(create, "Spare keys")
        tap(create, R.id.my_safety_plan_creation_txt_next)
        tapText(create, "ID card")
        tap(create, R.id.my_safety_plan_creation_txt_next)
        assertShows(create, "If you have children")
        tapText(create, "Favorite toy")
        tap(create, R.id.my_safety_plan_creation_txt_next)
        tapText(create, "Leash")
        tap(create, R.id.my_safety_plan_creation_txt_next)
        assertShows(create, "Think about where you can go")
        tap(create, R.id.my_safety_plan_creation_txt_next)
        // An empty place can't be passed
        type(create, R.id.where_house_edit, "x")
        type(create, R.id.where_house_edit, "")
        assertFalse(create.findViewById<View>(R.id.my_safety_plan_creation_txt_next).isEnabled)
        type(create, R.id.where_house_edit, "The bedroom, it locks")
        tap(create, R.id.my_safety_plan_creation_txt_next)
        type(create, R.id.where_outside_edit, "My sister's house")
        tap(create, R.id.my_safety_plan_creation_txt_next)
        assertShows(create, "You finished your safety plan", "Done")
        tap(create, R.id.my_safety_plan_creation_txt_next)
        // Either state counts as the creation screen having closed.
        assertTrue(create.isFinishing || create.isDestroyed)
        // With a plan saved, the intro's continue button now leads to the review.
        assertShows(intro, "Review plan")
        tap(intro, R.id.my_safety_plan_intro_btn_continue)
        val review = next(intro)
        assertShows(review, "Ann Lee", "Bob Diaz", "Phone and charger", "Medicines", "Spare keys", "ID card",
            "Favorite toy", "Leash", "The bedroom, it locks", "My sister's house")
        // Food was never ticked, so only the ticked items reach the saved plan.
        assertFalse(screen(review).contains("Food"))
        // A contact opens in the contacts app; edit opens the plan in the creation screens
        tapText(review, "Ann Lee")
        // The opened URI carries the contact id 11 (the CONTACT_ID column), not the phone row id
        // 21 that was picked.
        assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "11"), shadowOf(review).nextStartedActivity.data)
        tap(review, R.id.my_safety_plan_review_btn_edit)
        val edit = next(review)
        // One tap past the first page of the edit screens reaches the contacts page, which still
        // holds both people.
        tap(edit, R.id.my_safety_plan_creation_txt_next)
        assertShows(edit, "Ann Lee", "Bob Diaz")
    }

    /** Step 2's "we both understand" dialog: continue only once both boxes are ticked. */
    private fun agreeOnStep2(flow: Activity) {
        tap(flow, R.id.continueButton)
        val agree = ShadowDialog.getLatestDialog()
        val go = agree.findViewById<View>(R.id.alert_problem_solving_step_2_btn_continue)
        tapOn(agree.findViewById<CheckBox>(R.id.alert_problem_solving_step_2_checkbox_understand))
        // Ticking only the first box leaves continue disabled. The partner's box is what enables
        // it.
        assertFalse(go.isEnabled)
        tapOn(agree.findViewById<CheckBox>(R.id.alert_problem_solving_step_2_checkbox_my_partner_understands))
        tapOn(go)
        settle()
    }

    @Test
    fun problemSolvingPlanIsMadeSharedEditedAndDeleted() {
        // Exact alarms are allowed so the check-in alarm gets scheduled and can be read back
        // below.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val info = launch(ToolIds.problemSolving())
        assertShows(info, "Problem solving helps you work through a problem")
        tap(info, R.id.tool_intro_btn_get_started)
        val flow = next(info)
        assertShows(flow, "Step 1")
        // No problem written: no next
        assertFalse(flow.findViewById<View>(R.id.continueButton).isEnabled)
        type(flow, R.id.comi_edittext_enter_problem, "We argue about chores")
        tap(flow, R.id.continueButton)
        assertShows(flow, "Step 2", "List as many possible solutions")
        agreeOnStep2(flow)
        assertShows(flow, "Step 3", "Brainstorm together")
        tap(flow, R.id.continueButton)
        // Both solutions are typed into one field, separated by a semicolon.
        type(flow, R.id.edit_solution, "A chore chart; Take turns each week")
        tap(flow, R.id.continueButton)
        assertShows(flow, "Step 4")
        type(flow, R.id.solution_edit, "A chore chart")
        tap(flow, R.id.continueButton)
        assertShows(flow, "Step 5")
        // Step 5 has no next until its dates are chosen.
        assertFalse(flow.findViewById<View>(R.id.continueButton).isEnabled)
        // A check-in time picked before its date falls on today
        tap(flow, R.id.problem_solving_step5_txt_time_checkin)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Today's date in MM/dd/yy form, in the default locale, must appear once the time is set.
        assertShows(flow, SimpleDateFormat("MM/dd/yy", Locale.getDefault()).format(Date()))
        tap(flow, R.id.problem_solving_step5_txt_date_until)
        // The plan runs two weeks, and the check-in is set for one week ahead, inside that span.
        pickDate(14)
        tap(flow, R.id.problem_solving_step5_txt_date_checkin)
        pickDate(7)
        // Turning on the check-in switch is what leads to the single alarm read below.
        tap(flow, R.id.problem_solving_step5_checkin_switch_row)
        tap(flow, R.id.continueButton)
        // The check-in alarm, and the reminder it posts when it fires
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // single() fails if no alarm, or more than one, was scheduled.
        val checkIn = alarms.scheduledAlarms.single()
        // The alarm is fired by handing its pending intent's saved intent straight to the
        // receiver.
        AlarmReceiverProblemSolvingReminders().onReceive(app, shadowOf(checkIn.operation).savedIntent)
        val note = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The notification text must equal the time_check_plan string.
        assertEquals(app.getString(R.string.time_check_plan), note.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The list, then the recap over it (the last started comes first)
        val recapIntent = shadowOf(flow).nextStartedActivity
        val list = open(shadowOf(flow).nextStartedActivity)
        val recap = open(recapIntent)
        assertShows(recap, "We argue about chores", "A chore chart", "Take turns each week")
        // Storage permissions are granted before sending so the CSV export can be written.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        tap(recap, R.id.sendButton)
        // The started activity is a chooser. The real send intent is inside its EXTRA_INTENT.
        val send = shadowOf(recap).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        // Exactly one file is expected, and it is read back through the content resolver.
        val csv = send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.single()
        val text = app.contentResolver.openInputStream(csv)!!.bufferedReader().readText()
        // The whole file is the failure message, so a failing run shows what was written.
        assertTrue(text, text.contains("We argue about chores") && text.contains("A chore chart"))
        tap(recap, R.id.backText)
        // Edit: the same plan with another solution
        tapText(list, "We argue about chores")
        val edit = next(list)
        tap(edit, R.id.problem_solving_edit_modify)
        val again = next(edit)
        // The continue taps pass steps 1 to 5 again, with step 2's dialog in between. Only step
        // 4's chosen solution is changed.
        tap(again, R.id.continueButton)
        agreeOnStep2(again)
        tap(again, R.id.continueButton)
        tap(again, R.id.continueButton)
        type(again, R.id.solution_edit, "Take turns each week")
        tap(again, R.id.continueButton)
        tap(again, R.id.continueButton)
        val recap2 = next(again)
        assertShows(recap2, "Take turns each week")
        tap(recap2, R.id.backText)
        // Finishing the edit screen by hand brings the list back in front before its contents are
        // checked.
        edit.finish()
        settle()
        assertShows(list, "We argue about chores", "Take turns each week")
        // Delete: the list is empty, so the info screen opens in its place
        tapText(list, "We argue about chores")
        val edit2 = next(list)
        // Deleting the plan's only entry, after the confirmation dialog, closes the list and
        // starts the info screen.
        tap(edit2, R.id.problem_solving_edit_delete)
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(list.isFinishing || list.isDestroyed)
        assertEquals(Act_problem_solving_info::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
    }

    /** The time out itself: the code word was used, a 20-minute break, then the question whether to talk again. */
    private fun throughTheBreak(doIt: Activity) {
        tap(doIt, R.id.time_out_do_button)
        // The code word shown here comes from the preparation, or from the extras when the screen
        // is opened directly.
        assertShows(doIt, "Code Word: Pineapple")
        // Neither yes nor no yet: no next
        assertFalse(doIt.findViewById<View>(R.id.time_out_do_button).isEnabled)
        // Answering yes enables the button blocked above.
        tap(doIt, R.id.code_word_yes_radio)
        tap(doIt, R.id.time_out_do_button)
        tap(doIt, R.id.time_out_do_4_txt_date)
        val length = ShadowDialog.getLatestDialog()
        // The third number picker in the duration dialog is set to 20. The expected 00 hours, 20
        // minutes shows that this picker holds the minutes.
        all(length.window!!.decorView, NumberPicker::class.java)[2].value = 20
        // The dialog's confirm button is found by its OK label.
        tapOn(find(length.window!!.decorView, "OK")!!)
        settle()
        assertShows(doIt, "00 hours, 20 minutes")
        tap(doIt, R.id.time_out_do_button)
        assertShows(doIt, "The kitchen table")
        tap(doIt, R.id.time_out_do_button)
        // Two more taps pass two screens that are not checked.
        tap(doIt, R.id.time_out_do_button)
        assertShows(doIt, "Do you feel calm enough to talk with your partner again?")
    }

    @Test
    fun timeOutIsPreparedAndTaken() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val start = launch(ToolIds.timeOut())
        assertShows(start, "time out is a planned break")
        tap(start, R.id.tool_intro_btn_start)
        // The start screen starts two activities. The first intent read opens the overview and the
        // second opens the menu, and the overview is opened last so it sits on top.
        val overviewIntent = shadowOf(start).nextStartedActivity
        val menu = open(shadowOf(start).nextStartedActivity)
        val overview = open(overviewIntent)
        assertShows(overview, "Prep: agree on warning signs")
        // Finishing the overview returns to the menu underneath.
        overview.finish()
        settle()
        tap(menu, R.id.time_out_menu_layout_prep)
        val prep = next(menu)
        assertShows(prep, "Warning signs tell you")
        // This first tap moves to the warning-sign list, where the same button stays disabled
        // until a sign is picked.
        tap(prep, R.id.time_out_prep_txt_back)
        // No sign picked: no next
        assertFalse(prep.findViewById<View>(R.id.time_out_prep_txt_back).isEnabled)
        tapText(prep, "Raising my voice")
        tapText(prep, "Clenching my fists")
        // The user's own warning sign is typed into the first EditText with this id.
        // IME_ACTION_DONE adds it to the list.
        val own = all(prep.window.decorView, EditText::class.java).first { it.id == R.id.item_ws_edt }
        own.setText("Pacing around")
        own.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertShows(prep, "Pacing around")
        tap(prep, R.id.time_out_prep_txt_back)
        // The code-word page starts with its next button disabled until a word is typed.
        assertFalse(prep.findViewById<View>(R.id.time_out_prep_txt_back).isEnabled)
        type(prep, R.id.time_out_prep_3_edt, "Pineapple")
        tap(prep, R.id.time_out_prep_txt_back)
        type(prep, R.id.time_out_prep_4_edt_you, "The park")
        type(prep, R.id.time_out_prep_4_edt_partner, "The garage")
        tap(prep, R.id.time_out_prep_txt_back)
        type(prep, R.id.time_out_prep_5_edt, "The kitchen table")
        tap(prep, R.id.time_out_prep_txt_back)
        // The summary page lists every entry made on the earlier pages.
        assertShows(prep, "Raising my voice", "Clenching my fists", "Pacing around", "Pineapple", "The park", "The garage", "The kitchen table")
        tap(prep, R.id.time_out_prep_txt_back)
        assertTrue(prep.isFinishing || prep.isDestroyed)
        tap(menu, R.id.time_out_menu_layout_do)
        val doIt = next(menu)
        // The do screen shows the warning signs saved in the preparation.
        assertShows(doIt, "Raising my voice", "Pacing around")
        throughTheBreak(doIt)
        tap(doIt, R.id.time_out_do_7_layout_yes)
        tap(doIt, R.id.time_out_do_button)
        tap(doIt, R.id.time_out_do_8_layout_agree)
        tap(doIt, R.id.time_out_do_button)
        tap(doIt, R.id.time_out_do_9_layout_reminder)
        tap(doIt, R.id.time_out_do_button)
        // A reminder a week ahead, for the talk agreed on
        val reminder = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        // The reminder's intent is tagged with the time-out reminder type in its "type" extra.
        assertEquals(AlarmReceiverReminders.timeOutType, shadowOf(reminder.operation).savedIntent.getIntExtra("type", 0))
        // The alarm must be later than six days from now (6 × 24 × 3600 × 1000 = 518,400,000 ms),
        // which checks a reminder about a week ahead without pinning the exact time.
        assertTrue(reminder.triggerAtTime > System.currentTimeMillis() + 6 * 24 * 3600 * 1000L)
        val done = ShadowDialog.getLatestDialog()
        tapOn(done.findViewById<View>(R.id.dialog_frag_time_out_done_btn_continue))
        settle()
        assertTrue(doIt.isFinishing || doIt.isDestroyed)
        // The menu now reports when the time out was last completed.
        assertShows(menu, "Last completed on")
    }

    @Test
    fun refusedContactsAccessIsExplained() {
        val intro = launch(ToolIds.myBrareRio())
        tap(intro, R.id.my_safety_plan_intro_btn_continue)
        val create = next(intro)
        tap(create, R.id.my_safety_plan_creation_txt_next)
        // No permissions are granted in this test, so the add-contact button asks for them.
        tap(create, R.id.contacts_choose_fab)
        val asked = shadowOf(create).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.WRITE_CONTACTS))
        // Every requested permission is answered as denied, one result per entry.
        create.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        settle()
        // The explanation dialog must include the couples_need_access_go_apps string.
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains(app.getString(R.string.couples_need_access_go_apps)))
    }

    @Test
    fun timeOutEndsWithoutBeingMarkedDoneWhenNotComingBack() {
        // The do screen is opened directly. Its ws, code_word and location extras supply the
        // values throughTheBreak expects.
        val doIt = open(Intent(app, Act_time_out_do::class.java).putExtra("ws", arrayListOf("Raising my voice"))
            .putExtra("code_word", "Pineapple").putExtra("location", "The kitchen table"))
        throughTheBreak(doIt)
        tap(doIt, R.id.time_out_do_7_layout_no)
        tap(doIt, R.id.time_out_do_button)
        assertTrue(doIt.isFinishing || doIt.isDestroyed)
        // Answering no ends the time out without writing TIME_OUT_KEY to the preferences.
        assertFalse(CoachUtils.getPreferences(app)!!.contains(AppConstants.TIME_OUT_KEY))
    }
}
