package gov.va.mobilehealth.ncptsd.couplescoach

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.storage.App
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ToolDataStore
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The plan tools (safety plan, problem solving, time out) opened as the tools list opens them. */
@RunWith(RobolectricTestRunner::class)
class PlansTest {
    private val app get() = RuntimeEnvironment.getApplication() as App

    @Before
    fun setUp() {
        Backend.start()
        app.contentResolver.acquireContentProviderClient(app.packageName + ".com.squareup.picasso")!!.close()
        app.loadTools(app)
    }

    private fun idle() {
        for (i in 0 until 4) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun texts(v: View, out: MutableList<String> = ArrayList()): List<String> {
        if (v.visibility != View.VISIBLE) return out
        if (v is TextView && v.text.isNotEmpty()) out.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        return out
    }

    private fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val a = Robolectric.buildActivity(cls, intent).setup().get()
        idle()
        return a
    }

    /** Opens the tool as the tools list does and returns the texts of its first screen. */
    private fun launch(toolId: Int): List<String> {
        val home = open(Intent(app, Activity::class.java))
        ToolDataStore.launchTool(home, toolId)
        idle()
        val started = shadowOf(home).nextStartedActivityForResult
            ?: throw AssertionError("nothing opened for tool $toolId")
        val a = open(started.intent)
        val root = a.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 4000)
        return texts(root)
    }

    private fun assertShows(seen: List<String>, text: String) =
        assertTrue("expected \"$text\" on " + seen, seen.any { it.contains(text) })

    @Test
    fun safetyPlanOpensOnItsIntro() {
        assertShows(launch(ToolIds.myBrareRio()), "A safety plan helps you know what to do")
    }

    @Test
    fun problemSolvingOpensOnItsInfo() {
        assertShows(launch(ToolIds.problemSolving()), "Problem solving helps you work through a problem")
    }

    @Test
    fun timeOutOpensOnItsStart() {
        val seen = launch(ToolIds.timeOut())
        assertTrue("time out text on " + seen,
            seen.any { it.contains("time out is a planned break") || it.contains("make a plan together") })
    }
}
