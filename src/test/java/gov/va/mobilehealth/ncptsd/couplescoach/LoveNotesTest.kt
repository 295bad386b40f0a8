/*
 * Drives the love-notes screens end to end under Robolectric, with two simulated phones taking
 * turns in one app process. `use` saves the outgoing phone's preferences, profile file and notes
 * database into its Phone holder, then restores the incoming phone's copies, clears the session
 * cache, sets the Android ID and runs a profile sync if the phone holds a token. The helpers open
 * Act_home on the Notes tab, tap views, follow the activities each screen starts and read rows
 * back through the list adapter. Meanwhile the phone not in hand talks straight to the backend
 * over HTTP with its saved bearer token. Almost every step waits through waitFor, which alternates
 * running the main looper with short real sleeps so that background tasks can finish.
 */
package gov.va.mobilehealth.ncptsd.couplescoach

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.dialogs.PartnerResetDialog
import app.fragments.tabs.MessagesFragment
import app.sync.tasks.LoginTask
import app.sync.tasks.ProfileSyncTask
import app.sync.tasks.ProfileSyncTask2
import app.sync.tasks.RecordUploadTask
import app.sync.tasks.TokenRequestTask
import com.google.android.material.tabs.TabLayout
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_home
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_love_notes.Act_choose_avatar
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_love_notes.Act_picture_messages
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_love_notes.Act_question_select_answer
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_love_notes.Act_questions
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_love_notes.Act_sentiments
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_love_notes.Act_share_something
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_love_notes.Act_stickers
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_love_notes.Act_sub_sentiments
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.NavigationListener
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.NetworkListener
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.SettingsListener
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LoveNotesDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LoveNotesDbInfo
import gov.va.mobilehealth.ncptsd.couplescoach.storage.SessionCache
import java.net.HttpURLConnection
import java.time.Duration
import java.net.URL
import java.net.URLEncoder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Love notes between two partners' phones. One phone is in the test's hands at a time: its
 * preferences (login token, flags), profile and notes database are swapped in, and what changed
 * meanwhile comes from the backend as its own sync brings it.
 */
@RunWith(RobolectricTestRunner::class)
class LoveNotesTest {
    /**
     * A getter rather than a stored value, so each access asks Robolectric for the application of
     * the test now running.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * The file that use() snapshots and restores; partnerCall reads a phone's bearer token from
     * its snapshot of this file under the key AC.
     */
    private val prefs get() = app.getSharedPreferences("preferences", Context.MODE_PRIVATE)

    /**
     * One simulated device. A null profile or notes value means the file did not exist when the
     * phone was last swapped out, and restoring it leaves no file.
     */
    class Phone(val androidId: String) {
        // A copy of prefs.all. On restore, only String, Boolean, Int and Long values are written
        // back; values of other types fall through the when and are dropped.
        var saved: Map<String, *> = emptyMap<String, Any>()
        var profile: ByteArray? = null
        var notes: ByteArray? = null
    }

    /**
     * The phone whose state is live in the app's storage. It is null before the first use(), so
     * that first call has nothing to save.
     */
    private var current: Phone? = null
    /**
     * Kept so that use() can take the home screen down before swapping the storage under it.
     */
    private var home: ActivityController<Act_home>? = null

    @Before
    fun setUp() {
        Backend.start()
        // The providers the manifest declares (Picasso's, Firebase's), started with the app as on a phone
        AppStart.startProviders()
    }

    /** The background tasks a test started end with it. */
    @After
    fun finishBackgroundWork() = AppStart.finishBackgroundWork()

    // ------------------------------------------------------------------ phones

    private fun use(phone: Phone) {
        // The outgoing phone's home screen is taken through pause, stop and destroy before its
        // files are replaced.
        home?.pause()?.stop()?.destroy()
        home = null
        val profileFile = app.getFileStreamPath("profile")
        val notesFile = app.getDatabasePath(LoveNotesDbInfo.databaseName)
        // Snapshots the outgoing phone. HashMap copies the map, so later edits to the preferences
        // do not change what that phone saved.
        current?.let {
            it.saved = HashMap(prefs.all)
            it.profile = if (profileFile.exists()) profileFile.readBytes() else null
            it.notes = if (notesFile.exists()) notesFile.readBytes() else null
        }
        // clear() in the same editor drops keys that the incoming phone never had. commit() writes
        // synchronously, so the values are in place before any task reads them.
        val editor = prefs.edit().clear()
        for ((k, v) in phone.saved) {
            when (v) {
                is String -> editor.putString(k, v)
                is Boolean -> editor.putBoolean(k, v)
                is Int -> editor.putInt(k, v)
                is Long -> editor.putLong(k, v)
            }
        }
        editor.commit()
        // The file is deleted before it is written, so a phone with no saved profile ends with no
        // file rather than with the previous phone's.
        app.deleteFile("profile")
        phone.profile?.let { profileFile.writeBytes(it) }
        app.deleteDatabase(LoveNotesDbInfo.databaseName)
        phone.notes?.let { notesFile.writeBytes(it) }
        // Cleared so that whatever the cache held for the outgoing phone is not carried over to
        // the incoming one.
        SessionCache.getOrCreate()?.clear()
        // Each phone has its own Android ID; pairedPhones pairs the phones through the MD5 hash of
        // A's ID.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, phone.androidId)
        current = phone
        // Only a phone that is logged in syncs its profile. Success, error and cancel all end the
        // wait, so a failed sync does not fail the test here.
        if (CoachUtils.hasAuthToken(app)) {
            var synced = false
            ProfileSyncTask(app, object : SettingsListener {
                override fun onSuccess(success: Boolean) { synced = true }
                override fun onError(message: String) { synced = true }
                override fun onCancel() { synced = true }
            }).execute()
            waitFor("profile") { synced }
        }
    }

    /**
     * LoginTask gets no listener, so the only sign that it finished is a token appearing in
     * storage.
     */
    private fun login(phone: Phone) {
        use(phone)
        LoginTask(app, null).execute()
        waitFor("login") { CoachUtils.hasAuthToken(app) }
    }

    /** A and B logged in, paired through A's invite code, with avatars when asked; B in hand. */
    private fun pairedPhones(avatars: Boolean = true): Pair<Phone, Phone> {
        // The nanoTime suffix gives each test its own device IDs.
        val a = Phone("phone-a-" + System.nanoTime())
        val b = Phone("phone-b-" + System.nanoTime())
        // B logs in last, so B is in hand when the token request runs.
        login(a)
        login(b)
        var paired = false
        // B redeems A's code, which is the MD5 hash of A's Android ID. onPartnerResetNeeded does
        // nothing, so that answer ends in the pairing wait timing out.
        TokenRequestTask(app, CoachUtils.md5Hash(a.androidId), object : NavigationListener {
            override fun onSuccess() { paired = true }
            override fun onPartnerResetNeeded() {}
            override fun onError(message: String) { throw AssertionError(message) }
        }).execute()
        waitFor("pairing") { paired }
        // Each phone in turn gets the flag and, when asked, an avatar. Because b comes last, the
        // function returns with B in hand.
        for (p in listOf(a, b)) {
            use(p)
            // as the paired dialog leaves it
            prefs.edit().putBoolean(AppConstants.getUP1(), true).commit()
            if (avatars) {
                ProfileSyncTask2(app, 0, R.drawable.avatar_tree, null).execute()
                // Polls the profile stored on disk until it carries an avatar.
                waitFor("avatar") { CoachHelpers.loadProfile(app)?.myAvatar != null }
            }
        }
        return Pair(a, b)
    }

    /** The phone in hand sends a note the way the share screens do. */
    private fun upload(type: String, data: String) {
        // Any error callback, or the reset dialog callback, throws instead of setting done.
        var done = false
        RecordUploadTask(app, type, data, object : NetworkListener {
            override fun onSendSuccess() { done = true }
            override fun onSendError(error: String) { throw AssertionError(error) }
            override fun showInfoDialog() { throw AssertionError("reset") }
        }).execute()
        waitFor("upload") { done }
    }

    // ------------------------------------------------------------------ screens

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Each of up to 200 rounds runs the looper, checks the condition, sleeps 50 ms of real time
     * and advances the virtual clock by 100 ms. That allows about 10 s of real time and 20 s of
     * virtual time before the timeout. The real sleep lets background threads make progress, and
     * the clock step fires any delayed main-thread posts. The check comes after the first idle, so
     * a condition that already holds returns without any sleep.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        for (i in 0 until 200) {
            idle()
            if (check()) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Home, then the Notes tab, as the user taps it. */
    private fun openNotes(): Act_home {
        // setup() runs create, start and resume. The controller is stored so that the next use()
        // can destroy it.
        val controller = Robolectric.buildActivity(Act_home::class.java).setup()
        home = controller
        waitFor("home") { controller.get().findViewById<TabLayout>(R.id.home_tablayout) != null }
        // Tab index 3; the !! fails if the layout has fewer than four tabs.
        controller.get().findViewById<TabLayout>(R.id.home_tablayout).getTabAt(3)!!.select()
        idle()
        return controller.get()
    }

    /** Back on the notes screen after another screen: it resumes and reloads. */
    private fun backToNotes() {
        // Pausing and then resuming runs the screen's resume path, as happens when the user
        // returns from a child screen.
        home!!.pause().resume()
        idle()
    }

    private fun tap(act: Activity, id: Int) = tap(act.findViewById(id))

    /** A user's tap: a disabled view takes none. */
    private fun tap(v: View) {
        // A disabled view still gets the idle, so assertions after the call see the screen as it
        // settled.
        if (v.isEnabled) tapOn(v)
        idle()
    }

    /** A pull on the list: the layout tells its refresh listener. */
    private fun pull(layout: SwipeRefreshLayout) {
        // SwipeRefreshLayout calls its listener only from a real drag gesture, so the private
        // listener field is read by reflection. getDeclaredField throws NoSuchFieldException if
        // the library has no field by that name.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        field.isAccessible = true
        (field.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idle()
    }

    /**
     * Works only for rows that are laid out; the !! fails for a position with no view holder.
     */
    private fun row(list: RecyclerView, i: Int): View = list.findViewHolderForAdapterPosition(i)!!.itemView

    private fun <T : Activity> opened(from: Activity, cls: Class<T>): T {
        // Takes the next started intent off the queue, checks its target class, and builds that
        // activity from the same intent, as the system would.
        val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("nothing opened")
        assertEquals(cls.name, intent.component!!.className)
        val act = Robolectric.buildActivity(cls, intent).setup().get()
        idle()
        return act
    }

    /** The child closes and its result goes back to the screen that opened it. */
    private fun closed(child: Activity, parent: Activity) {
        // Waits for the child to finish, then hands its result code and data to the parent, whose
        // onActivityResult then runs.
        waitFor(child.javaClass.simpleName + " closing") { child.isFinishing }
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        idle()
    }

    /**
     * Collects text depth-first. A view that is not VISIBLE hides its whole subtree, and empty
     * TextViews add nothing.
     */
    private fun texts(v: View, out: MutableList<String> = ArrayList()): List<String> {
        if (v.visibility != View.VISIBLE) return out
        if (v is TextView && v.text.isNotEmpty()) out.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        return out
    }

    /** Row i of the notes list as the adapter draws it. */
    private fun noteRow(act: Activity, i: Int): View {
        val list = act.findViewById<RecyclerView>(R.id.love_notes_messages_list)
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // A fresh holder is created and bound whether or not the row is on screen, so any index
        // works. The view it returns is not in the list, though, so taps go through shownNoteRow.
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(i))
        adapter.bindViewHolder(holder, i)
        return holder.itemView
    }

    /** Row i of the notes list as the screen shows it, where the user taps it. */
    private fun shownNoteRow(act: Activity, i: Int): View {
        val list = act.findViewById<RecyclerView>(R.id.love_notes_messages_list)
        // Scrolling alone does not lay out the children. Measuring and laying out the root at a
        // fixed 1080 by 4000 pixels makes the RecyclerView bind the row at position i so that
        // row() can find it.
        list.scrollToPosition(i)
        val root = list.rootView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 4000)
        return row(list, i)
    }

    /** Every row of the notes list: "me: ..." or "partner: ..." with what it says. */
    private fun noteRows(act: Activity): List<String> {
        // The count is 0 while the list has no adapter.
        val count = act.findViewById<RecyclerView>(R.id.love_notes_messages_list).adapter?.itemCount ?: 0
        return (0 until count).map { i ->
            val row = noteRow(act, i)
            val mine = row.findViewById<View>(R.id.item_my_love_note_layout)
            // A row counts as mine when it holds the my-note layout; otherwise the partner layout
            // is used. Its content description supplies the text.
            val layout = mine ?: row.findViewById(R.id.item_partner_love_note_layout)
            (if (mine != null) "me: " else "partner: ") + layout.contentDescription
        }
    }

    private fun openShare(notes: Act_home, button: Int): Act_share_something {
        tap(notes, R.id.love_notes_messages_btn_send_message)
        val share = opened(notes, Act_share_something::class.java)
        tap(share, button)
        return share
    }

    /** The share screen closes on a sent note, and the list shows it. */
    private fun sent(share: Activity, notes: Act_home, count: Int) {
        // By this point the share screen has already received its child's result, so the share
        // screen itself has to be finishing.
        assertTrue(share.isFinishing)
        backToNotes()
        waitFor("note $count in the list") { noteRows(notes).size == count }
    }

    /**
     * MessagesFragment lives inside a child fragment manager of one of the activity's fragments.
     * first() throws NoSuchElementException if no such fragment exists.
     */
    private fun messagesFragment(act: Act_home): MessagesFragment =
        act.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .first { it is MessagesFragment } as MessagesFragment

    /** The other phone, in its own hands, talks to the backend (its app is not on this screen). */
    private fun partnerCall(phone: Phone, method: String, path: String, form: String): String {
        // Every path here lacks a leading slash, and the base URL property is joined to it as is.
        val c = URL(System.getProperty("couplescoach.baseUrl") + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        // The token comes from the phone's last snapshot, taken when it was swapped out. A phone
        // that was never swapped out has an empty map and sends "Bearer null".
        c.setRequestProperty("Authorization", "Bearer " + phone.saved["AC"])
        // The body is sent only when there is a form, so DELETE calls send none.
        if (form.isNotEmpty()) {
            c.doOutput = true
            c.outputStream.use { it.write(form.toByteArray()) }
        }
        // Reading the input stream completes the request; an error status makes HttpURLConnection
        // throw an IOException here.
        return c.inputStream.bufferedReader().use { it.readText() }
    }

    private fun partnerSends(phone: Phone, data: String) {
        // A form-encoded body whose JSON data is URL-encoded as UTF-8.
        partnerCall(phone, "POST", "messages", "type=sentiment&data=" + URLEncoder.encode(data, "UTF-8"))
    }

    private fun partnerDeletes(phone: Phone, id: String) {
        partnerCall(phone, "DELETE", "messages/$id", "")
    }

    /**
     * Returns -1 when no row contains the text; shownNoteRow then has no row to find.
     */
    private fun rowWith(act: Activity, text: String): Int = noteRows(act).indexOfFirst { it.contains(text) }

    private fun assertShows(rows: List<String>, start: String) {
        assertTrue(rows.toString(), rows.any { it.startsWith(start) })
    }

    /**
     * The cast throws if the latest dialog is not an AlertDialog.
     */
    private fun latestAlert(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    private fun alertText(): String = latestAlert().findViewById<TextView>(android.R.id.message)!!.text.toString()

    // ------------------------------------------------------------------ the jobs

    @Test
    fun readTheConversation() {
        // pairedPhones returns with B in hand, so the first note is B's.
        val (a, b) = pairedPhones()
        upload(AppConstants.sentimentType, """{"type":"sentiment","sentiment":"loving","message":"I miss you."}""")
        // A's picture upload is followed by a load of A's list, which then holds B's sentiment as
        // well.
        use(a)
        upload(AppConstants.getPictureType(), """{"type":"picture","pictureId":2}""")
        val notes = openNotes()
        waitFor("two notes") { noteRows(notes).size == 2 }
        assertShows(noteRows(notes), "partner: Sentiment I miss you.")
        assertShows(noteRows(notes), "me: Picture message Let's have dinner together")
        // B's phone writes again; a pull on A's list brings it
        partnerSends(b, """{"type":"sentiment","sentiment":"grateful","message":"Thank you for today."}""")
        // B's note reaches the backend only, and A's list picks it up when the pull triggers a
        // sync.
        pull(notes.findViewById(R.id.love_notes_messages_swipe_refresh))
        waitFor("third note") { noteRows(notes).size == 3 }
        assertShows(noteRows(notes), "partner: Sentiment Thank you for today.")
    }

    @Test
    fun chooseAnAvatar() {
        // Without avatars, the Notes tab shows the welcome text and the avatar buttons.
        val (a, b) = pairedPhones(avatars = false)
        use(a)
        var notes = openNotes()
        assertTrue(texts(notes.window.decorView).contains("Welcome to Love Notes. Your notes and your partner's notes show here."))
        tap(notes, R.id.homeLoveNotesChooseAvatarButton)
        val choose = opened(notes, Act_choose_avatar::class.java)
        assertFalse(choose.findViewById<View>(R.id.chooseAvatarTxtSave).isEnabled) // nothing chosen yet
        // Row 1 of the avatar grid; the label confirms that it is the flower.
        tap(row(choose.findViewById(R.id.chooseAvatarRecycler), 1))
        assertEquals("Avatar: Flower", choose.findViewById<TextView>(R.id.chooseAvatarTxtAvatarSelected).text.toString())
        tap(choose, R.id.chooseAvatarTxtSave)
        waitFor("saved") { ShadowDialog.getLatestDialog() is AlertDialog }
        assertEquals("To change your avatar, tap on it.", alertText())
        // Confirming the alert finishes the chooser, and its result goes back to the notes screen.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        closed(choose, notes)
        assertTrue(notes.findViewById<View>(R.id.love_notes_messages_list).isShown)
        // Sticker 0 shows on B's side as the heart.
        upload(AppConstants.stickerType, """{"type":"sticker","stickerId":0}""")
        // B lets the app pick, and sees A's flower by A's note
        use(b)
        notes = openNotes()
        // Randomize picks an avatar for B, and the dialog that follows must be confirmed before
        // the list shows.
        tap(notes, R.id.homeLoveNotesRandomizeButton)
        waitFor("picked") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.defaultAvatarOkButton) != null }
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.defaultAvatarOkButton))
        waitFor("A's note") { noteRows(notes).size == 1 }
        assertShows(noteRows(notes), "partner: Sticker message Heart")
        // B's copy of A's note shows A's avatar, which B's phone learned through sync.
        assertEquals("Flower, partner avatar", noteRow(notes, 0).findViewById<View>(R.id.item_partner_love_note_image).contentDescription)
    }

    @Test
    fun sendEachKind() {
        val (a, b) = pairedPhones()
        use(a)
        val notes = openNotes()
        // a sentiment: a feeling, then what to say
        var share = openShare(notes, R.id.share_something_btn_sentiment)
        val sentiments = opened(share, Act_sentiments::class.java)
        // With no feeling chosen, Next starts nothing, and the null check consumes no intent.
        tap(sentiments, R.id.sentiments_txt_next) // no feeling chosen: nothing opens
        assertNull(shadowOf(sentiments).nextStartedActivity)
        tap(row(sentiments.findViewById(R.id.sentiments_recycler), 0))
        tap(sentiments, R.id.sentiments_txt_next)
        val sub = opened(sentiments, Act_sub_sentiments::class.java)
        // The button inside the third sub-sentiment row.
        tap(row(sub.findViewById(R.id.sub_sentiments_recycler), 2).findViewById(R.id.sub_sentiment_btn))
        tap(sub, R.id.sub_sentiments_txt_send)
        // Results pass back in order: from sub-sentiments to sentiments, then from sentiments to
        // the share screen, which closes after that.
        closed(sub, sentiments)
        closed(sentiments, share)
        sent(share, notes, 1)
        // a sticker
        share = openShare(notes, R.id.share_something_btn_emoji)
        val stickers = opened(share, Act_stickers::class.java)
        tap(row(stickers.findViewById(R.id.stickers_recycler), 1))
        tap(stickers, R.id.stickers_txt_send)
        closed(stickers, share)
        sent(share, notes, 2)
        // a picture message
        share = openShare(notes, R.id.share_something_btn_picture)
        val pictures = opened(share, Act_picture_messages::class.java)
        tap(pictures, R.id.ln_photo_message_layout)
        tap(pictures, R.id.picture_messages_send)
        closed(pictures, share)
        sent(share, notes, 3)
        // a question
        share = openShare(notes, R.id.share_something_btn_question)
        val questions = opened(share, Act_questions::class.java)
        tap(questions, R.id.ln_question_layout)
        tap(questions, R.id.questions_txt_send)
        closed(questions, share)
        sent(share, notes, 4)
        // Every note A sent is drawn on A's phone as mine.
        assertTrue(noteRows(notes).all { it.startsWith("me: ") })
        use(b)
        val partnerNotes = openNotes()
        // The same four notes reach B through B's own sync.
        waitFor("A's four notes") { noteRows(partnerNotes).size == 4 }
        val rows = noteRows(partnerNotes)
        assertShows(rows, "partner: Sentiment You mean a lot to me.")
        assertShows(rows, "partner: Sticker message Hug")
        assertShows(rows, "partner: Picture message Thinking of you")
        assertShows(rows, "partner: Question What would you like to do this weekend?")
    }

    @Test
    fun answerAndDeleteAQuestion() {
        val (a, b) = pairedPhones()
        use(a)
        // Two question records from A. Their order in B's list is not relied on, because rows are
        // found by their question text.
        upload(AppConstants.getQuestionRecordType(), """{"hasAnswered":false,"type":"survey","indexOfQuestion":1}""")
        upload(AppConstants.getQuestionRecordType(), """{"hasAnswered":false,"type":"survey","indexOfQuestion":2}""")
        use(b)
        val notes = openNotes()
        waitFor("two questions") { noteRows(notes).size == 2 }
        // The survey button is tapped on a laid-out row, the way a user reaches it.
        tap(shownNoteRow(notes, rowWith(notes, "How was your day?")).findViewById(R.id.ln_survey_btn))
        val answer = opened(notes, Act_question_select_answer::class.java)
        // Save stays disabled until an answer is chosen, so the tap does nothing.
        tap(answer, R.id.question_answers_txt_save) // no answer chosen: Save is off
        assertFalse(answer.isFinishing)
        // The answer in row 1, which the later assertion shows as Busy.
        tap(row(answer.findViewById(R.id.question_answers_recycler), 1).findViewById(R.id.item_answer_txt))
        tap(answer, R.id.question_answers_txt_save)
        waitFor("answer saved") { answer.isFinishing }
        backToNotes()
        waitFor("answer shown") { noteRows(notes).any { it.contains("How was your day?\nAnswer Busy") } }
        // the other question goes
        tap(shownNoteRow(notes, rowWith(notes, "What should we have for dinner?")).findViewById(R.id.ln_survey_btn))
        val delete = opened(notes, Act_question_select_answer::class.java)
        // Row 3 is the footer, which holds the delete button.
        tap(row(delete.findViewById(R.id.question_answers_recycler), 3).findViewById(R.id.item_answer_footer_btn_delete))
        assertEquals("Delete this from Love Notes?", alertText())
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("deleted") { delete.isFinishing }
        backToNotes()
        waitFor("one note left") { noteRows(notes).size == 1 }
        // The local database agrees with the list: only the answered question remains.
        assertEquals(1, LoveNotesDbHelper(app).allNotes.size)
        // The asker sees B's answer on its own question after syncing.
        use(a)
        val asker = openNotes()
        waitFor("A's list") { noteRows(asker).size == 1 }
        assertShows(noteRows(asker), "me: Question How was your day?\nAnswer Busy")
    }


    // ------------------------------------------------------------------ rules and errors

    @Test
    fun noteToNoPartnerIsRefused() {
        // A phone that logs in but never pairs.
        login(Phone("phone-alone-" + System.nanoTime()))
        prefs.edit().putBoolean(AppConstants.getUP1(), true).commit()
        ProfileSyncTask2(app, 0, R.drawable.avatar_sun, null).execute()
        waitFor("avatar") { CoachHelpers.loadProfile(app)?.myAvatar != null }
        val notes = openNotes()
        val share = openShare(notes, R.id.share_something_btn_emoji)
        val stickers = opened(share, Act_stickers::class.java)
        tap(row(stickers.findViewById(R.id.stickers_recycler), 0))
        tap(stickers, R.id.stickers_txt_send)
        waitFor("refusal") { ShadowDialog.getLatestDialog() is AlertDialog }
        assertEquals("You are not connected with a partner yet.", alertText())
        // The refusal leaves the sticker screen open and stores no note.
        assertFalse(stickers.isFinishing)
        assertTrue(LoveNotesDbHelper(app).allNotes.isEmpty())
    }

    @Test
    fun partnerResetOffersReset() {
        val (a, b) = pairedPhones()
        use(a)
        val notes = openNotes()
        partnerCall(b, "POST", "login", "device_id=" + b.androidId) // B resets the app
        pull(notes.findViewById(R.id.love_notes_messages_swipe_refresh))
        // The reset dialog is added to the fragment manager that holds MessagesFragment.
        waitFor("reset offer") { messagesFragment(notes).parentFragmentManager.fragments.any { it is PartnerResetDialog } }
    }

    @Test
    fun answeringADeletedQuestionFails() {
        val (a, b) = pairedPhones()
        use(a)
        upload(AppConstants.getQuestionRecordType(), """{"hasAnswered":false,"type":"survey","indexOfQuestion":0}""")
        use(b)
        val notes = openNotes()
        waitFor("question") { noteRows(notes).size == 1 }
        tap(shownNoteRow(notes, 0).findViewById(R.id.ln_survey_btn))
        val answer = opened(notes, Act_question_select_answer::class.java)
        // The note's ID comes from B's database, and A deletes the note on the backend while B's
        // answer screen is open.
        partnerDeletes(a, LoveNotesDbHelper(app).allNotes[0].id)
        tap(row(answer.findViewById(R.id.question_answers_recycler), 0).findViewById(R.id.item_answer_txt))
        tap(answer, R.id.question_answers_txt_save)
        waitFor("error") { ShadowDialog.getLatestDialog() is AlertDialog }
        assertEquals("This love note was not found.", alertText())
        // After the not-found error, the answer screen stays open.
        assertFalse(answer.isFinishing)
    }
}
