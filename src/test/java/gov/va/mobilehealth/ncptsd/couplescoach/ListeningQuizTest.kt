/*
 * Runs the listening and quiz tools end to end under Robolectric: each is launched, tapped through
 * screen by screen, and checked for texts, enabled states, dialogs and stored results. Two-partner
 * tests simulate two phones in one process. use() saves the current phone's preferences, restores
 * the other phone's, wipes the tool database and local files, sets the phone's android id and,
 * when it is logged in, waits for its profile to sync. pairedPhones logs both phones in, pairs
 * them and leaves B in hand, so every later step calls use() to choose which phone acts.
 */
package gov.va.mobilehealth.ncptsd.couplescoach

import android.app.Activity
import android.os.Looper
import android.view.View
import app.sync.tasks.LoginTask
import app.sync.tasks.ProfileSyncTask
import app.sync.tasks.TokenRequestTask
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The listening and quiz tools: channel checking, active listening, the love quiz, our patterns and
 * the suggestions screen, each run from the tool launcher as the user taps through.
 */
@RunWith(RobolectricTestRunner::class)
class ListeningQuizTest : ToolScreens() {
    // ---- two phones: one in the test's hands at a time (its preferences and tool data swapped in) ----

    private val prefs get() = app.getSharedPreferences("preferences", android.content.Context.MODE_PRIVATE)

    /**
     * A simulated phone: its android id, plus a snapshot of its preferences kept while another
     * phone is in use.
     */
    class Phone(val androidId: String) {
        // Stays empty until the phone is first swapped out, so a new phone starts with cleared
        // preferences.
        var saved: Map<String, *> = emptyMap<String, Any>()
    }

    /**
     * The phone whose data is live in the app; null before the first use().
     */
    private var current: Phone? = null

    /**
     * The outgoing phone's preferences are snapshotted before the clear, and then the incoming
     * ones are written back. Only String, Boolean, Int and Long values are restored.
     */
    private fun use(phone: Phone) {
        current?.let { it.saved = HashMap(prefs.all) }
        val editor = prefs.edit().clear()
        for ((k, v) in phone.saved) {
            when (v) {
                is String -> editor.putString(k, v)
                is Boolean -> editor.putBoolean(k, v)
                is Int -> editor.putInt(k, v)
                is Long -> editor.putLong(k, v)
            }
        }
        // commit writes synchronously, so the restored values are in place before the files are
        // removed and the profile sync reads them.
        editor.commit()
        // Tool data is not kept per phone: each switch starts from an empty tools.db and without
        // the QuateRa and profile files.
        app.deleteDatabase("tools.db")
        app.deleteFile("QuateRa")
        app.deleteFile("profile")
        // Swapping the android id makes later requests identify the phone in hand.
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, phone.androidId)
        current = phone
        // A logged-in phone downloads its profile again, and the call blocks until the profile can
        // be loaded.
        if (gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils.hasAuthToken(app)) {
            ProfileSyncTask(app, null).execute()
            waitFor("profile") { gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers.loadProfile(app) != null }
        }
    }

    /** A and B logged in and paired through A's invite code; B in hand. */
    private fun pairedPhones(): Pair<Phone, Phone> {
        // nanoTime suffixes give every run new device ids, so backend state left by earlier tests
        // does not match these phones.
        val a = Phone("phone-a-" + System.nanoTime())
        val b = Phone("phone-b-" + System.nanoTime())
        // Each phone is made current and logged in in turn, and the loop waits until an auth token
        // is stored.
        for (p in listOf(a, b)) {
            use(p)
            LoginTask(app, null).execute()
            waitFor("login") { gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils.hasAuthToken(app) }
        }
        var paired = false
        // Runs while B is in hand and passes md5Hash of A's id as the pairing code; an error fails
        // the test from inside the callback.
        TokenRequestTask(app, gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils.md5Hash(a.androidId),
            object : gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.NavigationListener {
                override fun onSuccess() { paired = true }
                override fun onPartnerResetNeeded() {}
                override fun onError(message: String) { throw AssertionError(message) }
            }).execute()
        waitFor("pairing") { paired }
        // Sets the getUP1 preference to true on both phones; the loop ends on B, which stays in
        // hand.
        for (p in listOf(a, b)) {
            use(p)
            prefs.edit().putBoolean(gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants.getUP1(), true).commit()
        }
        return Pair(a, b)
    }

    /** Taps the dialog button that shows the text. */
    private fun tapDialog(text: String) {
        val d = org.robolectric.shadows.ShadowDialog.getLatestDialog() ?: throw AssertionError("no dialog")
        var v: View? = find(d.window!!.decorView, text) ?: throw AssertionError("no \"$text\" on " + texts(d.window!!.decorView))
        // Climbs from the matching text to the nearest ancestor that has a click listener; the
        // earlier throw reports the dialog's texts when the label is missing.
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        tapOn(v!!)
        idle()
    }

    /** The love quiz from the tool's start to its results, each item rated as given. */
    private fun loveQuiz(scores: List<Int>): Activity {
        // The intro's start button is used when it is present; otherwise the quiz button on the
        // tool's main screen.
        var screen = launch(ToolIds.quateRa())
        if (screen.findViewById<View>(R.id.butQuateRaIntroStartQuiz) != null) tap(screen, R.id.butQuateRaIntroStartQuiz)
        else tap(screen, R.id.love_quiz_btn_quiz)
        val flow = next(screen)
        // Each score is set on the slider before next is tapped, and the number of scores must
        // equal the quiz's item count (12 in these tests) for the last next to open the results.
        for (score in scores) {
            flow.findViewById<android.widget.SeekBar>(R.id.view_question_slider).progress = score
            idle()
            tap(flow, R.id.love_quiz_next)
        }
        return next(flow)
    }

    // ---- jobs ----

    @Test
    fun channelCheckingSameChannelGivesFeedbackAndSuggestions() {
        val info = launch(ToolIds.channelChecking())
        assertTrue(screen(info).contains("Channel checking"))
        tap(info, R.id.tool_intro_btn_start)
        val menu = next(info)
        assertTrue(screen(menu).containsAll(listOf("Know the channels", "Same channel", "Fine-tune channels")))
        tap(menu, R.id.sameChannelLayout)
        val intro = next(menu)
        tap(intro, R.id.chck_questionary_start_btn_start)
        val quiz = next(intro)
        assertTrue(screen(quiz).containsAll(listOf("Question 1 of 3", "Who wants to talk?")))
        // The second and third answers are the same, which the results screen reports as the same
        // channel.
        tapText(quiz, "I do")
        tapText(quiz, "Share feelings")
        tapText(quiz, "Share feelings")
        val results = next(quiz)
        assertTrue(screen(results).containsAll(listOf("Same channel", "You are on the same channel: both of you want to share feelings.")))
        tap(results, R.id.channel_checking_results_suggestions)
        val sugg = next(results)
        val first = screen(sugg)
        // Refreshing must change the suggestions shown.
        tap(sugg, R.id.tool_suggestions_btn_refresh_suggestions)
        assertNotEquals(first, screen(sugg))
    }

    @Test
    fun fineTuneNeedsAnAnswerBeforeSend() {
        val info = launch(ToolIds.channelChecking())
        tap(info, R.id.tool_intro_btn_start)
        val menu = next(info)
        tap(menu, R.id.fineTuneLayout)
        val intro = next(menu)
        tap(intro, R.id.chck_questionary_start_btn_start)
        val quiz = next(intro)
        // SEND stays off until an answer is picked
        assertFalse(quiz.findViewById<View>(R.id.chck_questionary_send).isEnabled)
        tapText(quiz, "It gets heated")
        assertTrue(quiz.findViewById<View>(R.id.chck_questionary_send).isEnabled)
        tap(quiz, R.id.chck_questionary_send)
        val results = next(quiz)
        assertTrue(screen(results).containsAll(listOf("Fine-tuning", "Take a short break, then check the channel again.")))
    }

    @Test
    fun ourPatternsQuestionnaireToFeedback() {
        val info = launch(ToolIds.zalviLix())
        tap(info, R.id.tool_intro_btn_get_started)
        val quiz = next(info)
        // Two Always answers followed by six Never give a strong approach result and a mixed
        // second pattern.
        for (i in 0 until 8) {
            tapText(quiz, if (i < 2) "Always" else "Never")
        }
        val feedback = next(quiz)
        assertTrue(screen(feedback).containsAll(listOf("Approach", "You move toward the problem (strongly).", "Mixed")))
        tap(feedback, R.id.our_patterns_feedback_txt_close)
        val main = next(feedback)
        assertTrue(screen(main).contains("Approach/Mixed"))
    }

    @Test
    fun loveQuizToMyStyles() {
        val info = launch(ToolIds.quateRa())
        tap(info, R.id.butQuateRaIntroStartQuiz)
        val flow = next(info)
        for (i in 0 until 12) {
            // i % 6 == 2 rates items 3 and 9 at 90 and the others at 30, which makes quality time
            // the top style.
            flow.findViewById<android.widget.SeekBar>(R.id.view_question_slider).progress = if (i % 6 == 2) 90 else 30
            idle()
            tap(flow, R.id.love_quiz_next)
        }
        val results = next(flow)
        assertTrue(screen(results).containsAll(listOf("Quality time", "You feel most loved through time together without distractions.")))
        val tabs = results.findViewById<com.google.android.material.tabs.TabLayout>(R.id.love_quiz_result_tab_layout)
        tabs.getTabAt(1)!!.select()
        // no partner: the tab offers to share
        assertTrue(screen(results).contains("Share results"))
    }

    /** The expansion file as the store leaves it, and a player that can open its clips. */
    private fun expansionFile(vararg clips: String) {
        // Creates the obb folder for the package and writes the archive there, with each clip as a
        // 64-byte entry under audio/active_listening inside the package-named folder.
        val dir = java.io.File(android.os.Environment.getExternalStorageDirectory(), "Android/obb/" + app.packageName)
        dir.mkdirs()
        java.util.zip.ZipOutputStream(java.io.FileOutputStream(java.io.File(dir, "main.50." + app.packageName + ".obb"))).use { zip ->
            for (clip in clips) {
                zip.putNextEntry(java.util.zip.ZipEntry("main.50." + app.packageName + "/audio/active_listening/" + clip + ".mp3"))
                zip.write(ByteArray(64))
                zip.closeEntry()
            }
        }
        // Every media source reports a 3000 ms duration and no preparation delay, so the players
        // can prepare and play.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider { org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0) }
    }

    @Test
    fun activeListeningOnMyOwn() {
        // Supplies the practice and response clips that the show-understanding steps play.
        expansionFile("su_practice_1", "su_practice_2", "su_response_1_1", "su_response_1_2", "su_response_2_1", "su_response_2_2")
        val intro = launch(ToolIds.activeListening())
        tap(intro, R.id.active_listening_intro_btn_start)
        val startup = next(intro)
        tap(startup, R.id.active_listening_startup_layout_dont_ask)
        tap(startup, R.id.active_listening_startup_button)
        val own = next(startup)
        tap(own, R.id.active_listening_myself_layout_show_interest)
        val interest = next(own)
        // Next stays off until an interest is picked
        assertFalse(interest.findViewById<View>(R.id.active_listening_myself_show_interest_1_txt_next).isEnabled)
        tapText(interest, "Nod")
        tap(interest, R.id.active_listening_myself_show_interest_1_txt_next)
        val end = next(interest)
        assertTrue(screen(end).contains("Nod"))
        tap(end, R.id.active_listening_myself_show_interest_end_txt_next)

        tap(own, R.id.active_listening_myself_layout_recognize_feelings)
        val rf = next(own)
        tap(rf, R.id.recognize_feelings_start_txt_start)
        val hear = next(rf)
        tap(hear, R.id.recognize_feelings_txt_choose)
        val choose = next(hear)
        tapText(choose, "Sad")
        tap(choose, R.id.recognize_feelings_choose_txt_next)
        val result = next(choose)
        assertTrue(screen(result).containsAll(listOf("Well done, you saw the feeling:", "Sad")))
        tap(result, R.id.recognize_feelings_result_txt_continue)

        tap(own, R.id.active_listening_myself_layout_show_understanding)
        val su = next(own)
        tap(su, R.id.tvOpenActiveListening)
        val practice = next(su)
        // Gives the practice clip virtual time to prepare before the button is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        tap(practice, R.id.show_understanding_practice_btn)
        val responses = next(practice)
        tapText(responses, "Response 1")
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        tap(responses, R.id.tvDone)
        // all three done: the done dialog, and the date on the hub
        assertTrue(texts(org.robolectric.shadows.ShadowDialog.getLatestDialog()!!.window!!.decorView).contains("Try it with your partner next."))
        // A fresh build of the hub activity reads the stored completion date.
        val again = Robolectric.buildActivity(own.javaClass, own.intent).setup().get()
        assertTrue(screen(again).any { it.startsWith("Last completed on ") })
    }

    @Test
    fun activeListeningWithPartner() {
        val intro = launch(ToolIds.activeListening())
        tap(intro, R.id.active_listening_intro_btn_partner)
        val startup = next(intro)
        tap(startup, R.id.active_listening_startup_button)
        val text = next(startup)
        tap(text, R.id.partnerTextStartTimer)
        val timer = next(text)
        // After two seconds of virtual time the countdown must read 04:57.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertTrue(screen(timer).contains("04:57"))
        tap(timer, R.id.partnerTimerTips)
        val tips = next(timer)
        assertTrue(screen(tips).any { it.startsWith("Let your partner") || it.startsWith("Say back") || it.startsWith("Ask what") })
        tap(timer, R.id.partnerTimerEnd)
        val end = next(timer)
        tap(end, R.id.endTimerContinue)
        val text2 = next(end)
        // The second round swaps roles, and ending it shows the completion dialog.
        assertTrue(screen(text2).contains("Now switch: the listener becomes the speaker."))
        tap(text2, R.id.partnerTextStartTimer)
        val timer2 = next(text2)
        tap(timer2, R.id.partnerTimerEnd)
        val end2 = next(timer2)
        tap(end2, R.id.endTimerContinue)
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()!!
        assertTrue(texts(dialog.window!!.decorView).contains("You practiced active listening with your partner."))
    }

    @Test
    fun loveQuizSharedBetweenPartners() {
        val (a, b) = pairedPhones()
        // pairedPhones left B in hand, so A is switched in first.
        use(a)
        // A's top style: quality time (items 3 and 9); with a partner the result is uploaded
        val resultsA = loveQuiz(listOf(20, 20, 90, 20, 20, 20, 20, 20, 90, 20, 20, 20))
        // Each poll idles 600 ms so the upload's posted callbacks run, and polling stops once the
        // latest quiz is marked completed.
        waitFor("upload") { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600)); ChangeRepository(app).latestQuiz!!.isCompleted }
        // Extra real and virtual time lets work that follows the upload settle before the tabs are
        // used.
        Thread.sleep(500)
        idle()
        val tabs = resultsA.findViewById<com.google.android.material.tabs.TabLayout>(R.id.love_quiz_result_tab_layout)
        tabs.getTabAt(1)!!.select()
        idle()
        // A asks B to take the quiz
        tapText(resultsA, "Ask your partner to take the love quiz")
        // Confirms the prompt dialog; the wait below passes only when the sent message shows.
        tapDialog("OK")
        waitFor("prompt sent") { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.let { texts(it.window!!.decorView).contains("Your prompt has been sent.") } == true }

        // Switching to B wipes A's tool data, so B's screens hold only B's own quiz and whatever
        // is downloaded from A.
        use(b)
        // B's top style: gifts (items 1 and 7)
        val resultsB = loveQuiz(listOf(90, 20, 20, 20, 20, 20, 90, 20, 20, 20, 20, 20))
        waitFor("upload") { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600)); ChangeRepository(app).latestQuiz!!.isCompleted }
        Thread.sleep(500)
        idle()
        tap(resultsB, R.id.love_quiz_results_info)
        val main = next(resultsB)
        // Polls until A's style has reached B's main screen.
        waitFor("partner's styles") { screen(main).contains("Quality time") }
        assertTrue(screen(main).containsAll(listOf("Gifts", "Quality time")))
        tap(main, R.id.love_quiz_btn_results)
        val results = next(main)
        val tabs2 = results.findViewById<com.google.android.material.tabs.TabLayout>(R.id.love_quiz_result_tab_layout)
        tabs2.getTabAt(1)!!.select()
        assertTrue(screen(results).contains("Your partner feels most loved through time together without distractions."))
        tabs2.getTabAt(2)!!.select()
        assertTrue(screen(results).containsAll(listOf("Your love styles are different.", "Gifts", "Quality time")))
    }

    @Test
    fun ourPatternsSharedBetweenPartners() {
        val (a, b) = pairedPhones()
        for (p in listOf(a, b)) {
            use(p)
            val info = launch(ToolIds.zalviLix())
            tap(info, R.id.tool_intro_btn_get_started)
            val quiz = next(info)
            // i < 2 == (p === a) makes A answer Always on the first two items and Never after,
            // while B answers the other way round.
            for (i in 0 until 8) tapText(quiz, if (i < 2 == (p === a)) "Always" else "Never")
            val feedback = next(quiz)
            tap(feedback, R.id.our_patterns_feedback_txt_close)
            val main = next(feedback)
            tap(main, R.id.our_patterns_btn_share)
            tapDialog("Share")
            waitFor("shared") { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.let { texts(it.window!!.decorView).contains("Results shared with your partner") } == true }
        }
        // B is still in hand after the loop, so the partner feedback shown is A's.
        val main = launch(ToolIds.zalviLix())
        // The partner feedback button enables only once the partner's shared answers have arrived.
        waitFor("partner's answers") { main.findViewById<View>(R.id.our_patterns_btn_partner_feedback).isEnabled }
        tap(main, R.id.our_patterns_btn_partner_feedback)
        val partner = next(main)
        assertTrue(screen(partner).containsAll(listOf("Approach", "You move toward the problem (strongly).")))
    }
}
