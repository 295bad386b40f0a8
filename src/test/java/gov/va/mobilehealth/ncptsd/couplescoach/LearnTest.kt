/*
 * Robolectric tests for Learn lessons and search, the about and settings pages, feedback mail and
 * crisis contacts. home takes a new user from the splash through the license, tutorial and
 * invitation screens to Act_home, and keeps its controller for the one test that pauses and
 * resumes it. Views are found by their visible text with find and tapped with tap, which climbs to
 * the nearest clickable parent; each started screen is caught with next and built with open. A
 * stub contacts provider answers every pick with "Friend <id>", so crisis contacts can be added
 * without a real address book.
 */
package gov.va.mobilehealth.ncptsd.couplescoach

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_home
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_splash
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_learn.Act_learn
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Learn
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContactDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class])
class LearnTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set by home; used to pause and resume Act_home around a change made on another screen.
     */
    private lateinit var homeController: ActivityController<Act_home>

    /** The device's address book: one contact per id, named "Friend <id>". */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
            MatrixCursor(arrayOf("_id", "display_name")).apply { addRow(arrayOf(uri.lastPathSegment, "Friend " + uri.lastPathSegment)) }
        // The other operations return no type, no URI and zero rows changed.
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Before
    fun setUp() {
        Backend.start()
        AppStart.startProviders()
        // The device: an id, a contacts app, and the storage permission its user grants when asked
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "learn-device")
        // Registered under the contacts authority, so URIs returned from a pick resolve to
        // Contacts.
        Robolectric.setupContentProvider(Contacts::class.java, "com.android.contacts")
        // Media and notification permissions are granted up front; READ_CONTACTS is granted only
        // by the tests that call for it, and one test leaves it out to see the refusal.
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_AUDIO",
            "android.permission.READ_MEDIA_VIDEO", "android.permission.POST_NOTIFICATIONS")
    }

    /** The background tasks a test started end with it. */
    @After
    fun finishBackgroundWork() = AppStart.finishBackgroundWork()

    /**
     * Moves the main looper's clock forward by 300 ms and runs what comes due, so short posted
     * delays run too.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    private fun texts(v: View, out: MutableList<String> = ArrayList()): List<String> {
        if (v.visibility != View.VISIBLE) return out
        if (v is TextView && v.text.isNotEmpty()) out.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        return out
    }

    /**
     * Depth first, returns the first visible TextView whose whole text equals label; invisible
     * subtrees are skipped, so a hidden view with the same text is never found.
     */
    private fun find(v: View, label: String): View? {
        if (v.visibility != View.VISIBLE) return null
        if (v is TextView && v.text.toString() == label) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), label)?.let { return it }
        return null
    }

    private fun screen(a: Activity) = texts(a.window.decorView)

    /**
     * Waits up to 50 rounds of a 50 ms sleep and 300 ms of looper time for act to start something;
     * returns null when nothing starts, and open then fails on it.
     */
    private fun next(act: Activity): Intent? {
        for (i in 0 until 50) {
            Thread.sleep(50)
            idle()
            shadowOf(act).nextStartedActivity?.let { return it }
        }
        return null
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> open(n: Intent?): T {
        val a = Robolectric.buildActivity(Class.forName(n!!.component!!.className) as Class<T>, n).setup().get()
        idle()
        return a
    }

    // A tap lands on the view with this text, or on the clickable view that holds it
    private fun tap(root: View, label: String) {
        var v: View = find(root, label) ?: error("no \"$label\" on the screen")
        // Climbs to the nearest clickable ancestor, for labels that sit inside a clickable row; it
        // stops at the root view when no ancestor is clickable.
        while (!v.isClickable && v.parent is View) v = v.parent as View
        tapOn(v)
        idle()
    }

    private fun tap(a: Activity, label: String) = tap(a.window.decorView, label)

    private fun tap(a: Activity, id: Int) {
        tapOn(a.findViewById(id))
        idle()
    }

    /**
     * The decor view of the newest dialog, so tap, find and texts can search it.
     */
    private fun dialog() = ShadowDialog.getLatestDialog().window!!.decorView

    // From the app's start to its home screen, as a new user: accept, skip the tutorial and the invitation, refuse the download
    private fun home(): Act_home {
        // The splash starts the license agreement, which is built and accepted.
        var a: Activity = open(next(Robolectric.buildActivity(Act_splash::class.java).setup().get()))
        tap(a, "Accept")
        a = open(next(a))
        // The first Skip leaves the tutorial; the second leaves the invitation, whose dialog is
        // closed with OK.
        tap(a, "Skip")
        a = open(next(a))
        tap(a, "Skip")
        tap(dialog(), "OK")
        val n = next(a)!!
        // The last step must start Act_home; its controller is kept for pause and resume later.
        assertEquals(Act_home::class.java.name, n.component!!.className)
        homeController = Robolectric.buildActivity(Act_home::class.java, n).setup()
        idle()
        // The download offer shows only when no expansion file is on the device
        ShadowDialog.getLatestDialog()?.window?.decorView?.let { d -> if (find(d, "No") != null) tap(d, "No") }
        return homeController.get()
    }

    private fun list(a: Activity, id: Int): RecyclerView {
        val rv = a.findViewById<RecyclerView>(id)
        // Measures 1080 px wide and up to 20000 px tall, then lays out, so the RecyclerView binds
        // rows for as many items as fit and texts can read them without a real screen.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1080, 20000)
        return rv
    }

    /**
     * Texts of the rows list has laid out, top to bottom.
     */
    private fun rows(a: Activity, id: Int) = texts(list(a, id))

    private fun learnTab(home: Act_home, level: Int) {
        // Stores the level first, then goes to home and back to Learn, so the Learn list is shown
        // after the level is saved.
        CoachHelpers.saveLevel(home, level)
        openDrawer(home)
        tap(home, R.id.lateral_menu_layout_home)
        openDrawer(home)
        tap(home, R.id.lateral_menu_layout_learn)
    }

    private fun addContact(crisis: Activity, id: String) {
        tap(crisis, R.id.crisisAddButton)
        tap(dialog(), "Pick from your contacts")
        // The picker is started for a result; the test checks it is ACTION_PICK and answers it
        // itself.
        val pick = shadowOf(crisis).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // The result data points at contact id, which Contacts answers as "Friend <id>".
        shadowOf(crisis).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.android.contacts/contacts/$id")))
        idle()
    }

    private fun crisisScreen(home: Act_home): Activity {
        openDrawer(home)
        tap(home, R.id.lateral_menu_layout_professional_resources)
        // Crisis contacts sits on the professional resources page; the screen it starts is
        // returned built.
        tap(home, "Crisis contacts")
        return open(next(home))
    }

    @Test
    fun learnTabsOpenLessonAndKeepFavourite() {
        val home = home()
        learnTab(home, 1)
        assertEquals(listOf("Making time together", "Setting shared goals", "Why small steps matter"), rows(home, R.id.home_learn_list))
        tap(home, "All")
        val all = rows(home, R.id.home_learn_list)
        // All has 20 adapter items; positions 10 to 14 show a "Level 3" header placed among the
        // lesson titles.
        assertEquals(20, list(home, R.id.home_learn_list).adapter!!.itemCount)
        assertEquals(listOf("Appreciation", "Level 3", "Noticing the good", "Saying thank you", "Showing respect"), all.subList(10, 15))

        tap(home, "Saying thank you")
        val lesson: Activity = open(next(home))
        assertTrue(screen(lesson).containsAll(listOf("Thanks", "Thanks for small things matter as much as thanks for big ones.")))
        val image = lesson.findViewById<ImageView>(R.id.learn_img)
        for (i in 0 until 50) if (image.drawable == null) { Thread.sleep(50); idle() } // loaded off the main thread
        assertNotNull(image.drawable)
        tap(lesson, R.id.learn_toolbar_img_favorite)
        // The star stores the lesson under its id, learn_3_2 for Saying thank you.
        assertTrue(UserDataDbHelper(app).hasLearn("learn_3_2"))
        tap(lesson, "Tips")
        assertTrue(screen(open(next(lesson))).contains("Say thank you for one everyday task."))

        // Once the lesson is finished, the Favorites tab on home lists only the starred lesson.
        lesson.finish()
        tap(home, "Favorites")
        assertEquals(listOf("Saying thank you"), rows(home, R.id.home_learn_list))
    }

    @Test
    fun lessonTextKeepsEachPart() {
        // The text holds a quoted heading and line, two tips links and a picture link, a list with
        // a link in it, and inline code; each part must reach the screen as text of its own, and
        // none may show the word null.
        val text = "> ## Before you talk\n> Pick a quiet time.\n\n" +
            "[Tips](tips://) [More tips](tips://) ![Picture](file://alert_icon)\n\n" +
            "- Take a break\n- See [Tips](tips://)\n\nTry `one step`"
        val learn = Learn("learn_1_1", "Talking", "Talking", text, null, "level_1", "level_1")
        val lesson: Activity = open(Intent(app, Act_learn::class.java).putExtra("file", learn))
        val content = lesson.findViewById<ViewGroup>(R.id.learn_layout_content)
        val shown = texts(content).map { it.trim() }
        assertTrue(shown.toString(), shown.containsAll(listOf("Before you talk", "Pick a quiet time.", "Tips", "More tips",
            "Take a break", "See Tips", "Try")))
        assertFalse(shown.contains("null"))
        // Each child of the content layout is taken as a ViewGroup and its direct ImageView
        // children are counted; across them all exactly one image is expected, for the single
        // picture link.
        assertEquals(1, (0 until content.childCount).sumOf { i ->
            (content.getChildAt(i) as ViewGroup).let { b -> (0 until b.childCount).count { b.getChildAt(it) is ImageView } } })
    }

    @Test
    fun searchFiltersByTitleAndOpensLesson() {
        val home = home()
        learnTab(home, 1)
        tap(home, R.id.home_toolbar_img_search)
        val search: Activity = open(next(home))
        // The upper-case LISTEN still finds "Listening to understand", so the title match ignores
        // case.
        search.findViewById<TextView>(R.id.search_learn_edit).text = "LISTEN"
        idle()
        assertEquals(listOf("Listening to understand"), rows(search, R.id.search_learn_recycler))
        tap(search, "Listening to understand")
        val n = next(search)!!
        // The lesson goes to the next screen as a serialized Learn under "file"; learn_2_1 is its
        // id.
        assertEquals("learn_2_1", (n.getSerializableExtra("file") as Learn).id)
        assertTrue(screen(open(n)).contains("Listening well means hearing the feeling behind the words."))
    }

    @Test
    fun aboutOpensHowToUseAndTexts() {
        val home = home()
        openDrawer(home)
        tap(home, R.id.lateral_menu_layout_about)
        tap(home, "How to use")
        val guide: Activity = open(next(home))
        val pager = guide.findViewById<ViewPager>(R.id.how_to_use_pager)
        // Twelve pages; one Next tap moves from page 0 to page 1.
        assertEquals(12, pager.adapter!!.count)
        assertTrue(screen(guide).contains("This guide shows the main parts of the app."))
        tap(guide, R.id.how_to_use_next)
        assertEquals(1, pager.currentItem)

        tap(home, "Project team")
        assertTrue(screen(open(next(home))).contains("The app was made by a team of psychologists, researchers and software developers."))
    }

    @Test
    fun privacyPolicyFromSettings() {
        val home = home()
        openDrawer(home)
        tap(home, R.id.lateral_menu_layout_settings)
        tap(home, "Privacy policy")
        assertTrue(screen(open(next(home))).contains("We do not sell your data."))
    }

    @Test
    fun professionalLinksAndCrisisContacts() {
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS")
        val home = home()
        openDrawer(home)
        tap(home, R.id.lateral_menu_layout_professional_resources)
        tap(home, "Other resources")
        assertTrue(screen(open(next(home))).contains("Your family doctor can refer you to a counselor."))

        val crisis = crisisScreen(home)
        // The first row is the intro text, so added contacts follow it: after two adds the last
        // two rows are theirs.
        assertTrue(rows(crisis, R.id.contactsList).contains("Add personal contacts that you can contact for support."))
        addContact(crisis, "11")
        addContact(crisis, "12")
        assertEquals(listOf("Friend 11", "Friend 12"), rows(crisis, R.id.contactsList).takeLast(2))

        // Adapter position 1 is the first contact, Friend 11, after the intro row; a long click
        // asks to delete it and Yes confirms.
        list(crisis, R.id.contactsList).findViewHolderForAdapterPosition(1)!!.itemView.performLongClick()
        idle()
        tap(dialog(), "Yes")
        assertEquals(listOf("Friend 12"), ContactDbHelper(app).getAll().map { it.name })
        assertEquals("Friend 12", rows(crisis, R.id.contactsList).last())
    }

    @Test
    fun feedbackShowsDisclaimerOnceThenMails() {
        val home = home()
        openDrawer(home)
        tap(home, R.id.lateral_menu_layout_send_us_feedback)
        assertTrue(screen(home).contains("We want to hear what works for you and what does not."))
        tap(home, R.id.send_feedback_btn_email)
        assertTrue(texts(dialog()).contains("Do not include personal health details in your e-mail."))
        tap(dialog(), "Do not show again")
        tap(dialog(), "I understand")
        // The mail intent comes wrapped in a chooser under EXTRA_INTENT.
        val mail = next(home)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto", mail.data!!.scheme)

        val shown = ShadowDialog.getShownDialogs().size
        tap(home, R.id.send_feedback_btn_email)
        // No dialog is shown between the two counts.
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        assertEquals(Intent.ACTION_SENDTO, next(home)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
    }

    @Test
    fun suggestedLessonsFollowTheLevel() {
        val home = home()
        openDrawer(home)
        tap(home, R.id.lateral_menu_layout_learn)
        // Without a saved level nothing is suggested; level 4 then suggests three lessons.
        assertEquals(0, list(home, R.id.home_learn_list).adapter!!.itemCount)
        learnTab(home, 4)
        assertEquals(listOf("Finding options", "Naming the problem", "Taking a break"), rows(home, R.id.home_learn_list))
    }

    @Test
    fun searchWithoutMatchShowsNothingAndClears() {
        val home = home()
        learnTab(home, 1)
        tap(home, R.id.home_toolbar_img_search)
        val search: Activity = open(next(home))
        val edit = search.findViewById<TextView>(R.id.search_learn_edit)
        edit.text = "zebra"
        idle()
        // No title matches zebra; Clear then empties the field and hides itself.
        assertEquals(0, list(search, R.id.search_learn_recycler).adapter!!.itemCount)
        tap(search, "Clear")
        assertEquals("", edit.text.toString())
        assertEquals(View.GONE, search.findViewById<View>(R.id.search_learn_txt_clear).visibility)
    }

    @Test
    fun unstarredLessonLeavesFavourites() {
        val home = home()
        learnTab(home, 2)
        tap(home, "Checking in daily")
        val lesson: Activity = open(next(home))
        tap(lesson, R.id.learn_toolbar_img_favorite)
        lesson.finish()
        tap(home, "Favorites")
        assertEquals(listOf("Checking in daily"), rows(home, R.id.home_learn_list))

        tap(home, "Checking in daily")
        val again: Activity = open(next(home))
        // Home is paused while the lesson is unstarred and resumed after, so the empty Favorites
        // list shows that home reloads it on resume.
        homeController.pause()
        tap(again, R.id.learn_toolbar_img_favorite)
        assertFalse(UserDataDbHelper(app).hasLearn("learn_2_3"))
        again.finish()
        homeController.resume()
        idle()
        assertEquals(0, list(home, R.id.home_learn_list).adapter!!.itemCount)
    }

    @Test
    fun contactStaysUnlessDeleteConfirmed() {
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS")
        val crisis = crisisScreen(home())
        addContact(crisis, "21")
        // Position 1 is Friend 21, after the intro row; answering No keeps it stored.
        list(crisis, R.id.contactsList).findViewHolderForAdapterPosition(1)!!.itemView.performLongClick()
        idle()
        tap(dialog(), "No")
        assertEquals(listOf("Friend 21"), ContactDbHelper(app).getAll().map { it.name })
    }

    @Test
    fun contactsRefusedShowNoPicker() {
        val crisis = crisisScreen(home())
        val shown = ShadowDialog.getShownDialogs().size
        tap(crisis, R.id.crisisAddButton)
        assertTrue(shadowOf(crisis).lastRequestedPermission.requestedPermissions.contains("android.permission.READ_CONTACTS"))
        // Denies READ_CONTACTS through the activity's permission callback.
        crisis.onRequestPermissionsResult(80, arrayOf("android.permission.READ_CONTACTS"), intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        // Takes every intent started for a result until none is left; none of them may be a pick.
        val started = generateSequence { shadowOf(crisis).nextStartedActivityForResult }.map { it.intent.action }.toList()
        assertFalse(started.contains(Intent.ACTION_PICK))
    }

    @Test
    fun disclaimerComesBackUnlessTicked() {
        val home = home()
        openDrawer(home)
        tap(home, R.id.lateral_menu_layout_send_us_feedback)
        tap(home, R.id.send_feedback_btn_email)
        tap(dialog(), "I understand")
        assertNotNull(next(home))
        tap(home, R.id.send_feedback_btn_email)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(texts(dialog()).contains("Before you write"))
    }

    @Test
    fun howToUseEndsWithDone() {
        val home = home()
        openDrawer(home)
        tap(home, R.id.lateral_menu_layout_about)
        tap(home, "How to use")
        val guide: Activity = open(next(home))
        // Eleven Next taps move from page 0 to the last of the twelve pages, where Next is hidden
        // and Done finishes the guide.
        for (i in 1..11) tap(guide, R.id.how_to_use_next)
        assertEquals(View.GONE, guide.findViewById<View>(R.id.how_to_use_next).visibility)
        assertTrue(screen(guide).contains("Settings"))
        tap(guide, "Done")
        assertTrue(guide.isFinishing)
    }
}
