/*
 * Base for the Robolectric screen tests. It keeps its own stack of activity controllers: open
 * pauses the front screen and sets up the new one, next opens whatever an activity last started
 * for a result, and settle, run after every tap, destroys finishing activities, hands their
 * results to the caller and resumes the one below. To read a screen, it idles the main looper,
 * lays the decor view out at phone size and collects visible texts depth-first. Each test starts
 * the backend and providers and loads the tools first.
 */
package gov.va.mobilehealth.ncptsd.couplescoach

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import gov.va.mobilehealth.ncptsd.couplescoach.storage.App
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ToolDataStore
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * What the tool tests share: the app as the splash leaves it, the screens open as the system would
 * hold them (the last one in front), what a screen shows, and the user's taps.
 */
abstract class ToolScreens {
    protected val app get() = RuntimeEnvironment.getApplication() as App

    @Before
    fun startApp() {
        Backend.start()
        // The system starts the app's providers with the app (Picasso's gives Picasso its context)
        AppStart.startProviders()
        // What the splash does at each start
        app.loadTools(app)
    }

    /** The screens left open are closed, so their steps stop listening for "next", and background tasks end. */
    @After
    fun closeScreens() {
        // Closed newest first. Only the front screen is still resumed, so only it needs pause and
        // stop before destroy.
        for (s in shown.reversed()) {
            if (s.inFront) s.ctl.pause().stop()
            s.ctl.destroy()
        }
        idle()
        AppStart.finishBackgroundWork()
    }

    protected fun idle() {
        // Each of the four rounds sleeps 20 ms of real time before idling the looper, so work
        // posted from other threads during the sleep gets run.
        for (i in 0 until 4) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    protected fun texts(v: View, out: MutableList<String> = ArrayList()): List<String> {
        // A hidden or gone view hides all its children too, so the list holds only what a user
        // could see, in tree order.
        if (v.visibility != View.VISIBLE) return out
        if (v is TextView && v.text.isNotEmpty()) out.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        return out
    }

    protected fun screen(a: Activity): List<String> {
        idle()
        val root = a.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 4000)
        return texts(root)
    }

    protected fun assertShows(a: Activity, vararg expected: String) {
        val seen = screen(a)
        // Matches by substring, so an expected text passes when it is part of a longer label.
        for (e in expected) assertTrue("expected \"$e\" on " + a.javaClass.simpleName + ": " + seen, seen.any { it.contains(e) })
    }

    protected fun find(v: View, text: String): View? {
        if (v.visibility != View.VISIBLE) return null
        if (v is TextView && v.text.toString() == text) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Taps the row or button that shows the text. */
    protected fun tapText(a: Activity, text: String) {
        screen(a)
        var v: View? = find(a.window.decorView, text) ?: throw AssertionError("no \"$text\" on " + screen(a))
        // Climbs from the label to the nearest ancestor with a click listener, such as a row
        // around its title. If no ancestor has one, v ends null and the !! throws.
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        tapOn(v!!)
        settle()
    }

    protected fun tap(a: Activity, id: Int) {
        screen(a)
        tapOn(a.findViewById(id))
        settle()
    }

    protected fun type(a: Activity, id: Int, text: String) {
        a.findViewById<EditText>(id).setText(text)
        idle()
    }

    protected fun dialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        settle()
    }

    private class Shown(val ctl: ActivityController<out Activity>, val caller: Activity?, val requestCode: Int) {
        var inFront = true
    }
    private val shown = ArrayList<Shown>()

    protected fun open(intent: Intent, caller: Activity? = null, requestCode: Int = -1): Activity {
        // Only the last screen can be in front; it is paused and stopped so the new one covers it.
        shown.lastOrNull()?.let { if (it.inFront) { it.ctl.pause().stop(); it.inFront = false } }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val ctl = Robolectric.buildActivity(cls, intent).setup()
        shown.add(Shown(ctl, caller, requestCode))
        settle()
        return ctl.get()
    }

    /** Closes the finished activities, hands their results back and brings the one below forward. */
    protected fun settle() {
        idle()
        while (true) {
            // Loops until no screen is finishing, because delivering a result or resuming a screen
            // can make that screen finish too.
            val done = shown.lastOrNull { it.ctl.get().isFinishing } ?: break
            if (done.inFront) done.ctl.pause().stop()
            done.ctl.destroy()
            shown.remove(done)
            val a = done.ctl.get()
            // Only screens opened through next carry a caller and a requestCode of 0 or more;
            // open's default of -1 sends no result.
            if (done.caller != null && done.requestCode >= 0) {
                shadowOf(done.caller).receiveResult(a.intent, shadowOf(a).resultCode, shadowOf(a).resultIntent)
            }
            // The screen below is restarted only if it was stopped. When a lower screen finished,
            // the front one stays as it is.
            shown.lastOrNull()?.let { if (!it.inFront) { it.ctl.restart().resume(); it.inFront = true } }
            idle()
        }
    }

    /** The screen the activity opened last. */
    protected fun next(from: Activity): Activity {
        val started = shadowOf(from).nextStartedActivityForResult
            ?: throw AssertionError("nothing opened from " + from.javaClass.simpleName)
        return open(started.intent, from, started.requestCode)
    }

    /** The tool opened as a tap on it in the tools list opens it. */
    protected fun launch(toolId: Int): Activity {
        val home = open(Intent(app, Activity::class.java))
        ToolDataStore.launchTool(home, toolId)
        return next(home)
    }

    protected fun waitFor(what: String, done: () -> Boolean) {
        // At most 100 rounds of idle, each with at least 80 ms of sleep, so a condition gets about
        // eight seconds before the test fails.
        for (i in 0 until 100) {
            if (done()) return
            idle()
        }
        throw AssertionError("timed out waiting for $what")
    }
}
