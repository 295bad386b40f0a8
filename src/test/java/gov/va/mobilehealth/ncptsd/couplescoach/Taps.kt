/*
 * Drives taps in tests as a user makes them: tapOn lays the view's whole window out at 1080 by
 * 4000 px, asserts the view is shown and has a size, then clicks it; openDrawer taps the home menu
 * button, then twice advances the main looper 500 ms and draws the window.
 */
package gov.va.mobilehealth.ncptsd.couplescoach

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * A user's tap: the view's window is laid out on a phone-sized screen (1080 px wide), and the tap
 * fails on a view that is hidden or has no size there.
 */
fun tapOn(v: View) {
    val root = v.rootView
    // Without this layout pass, width and height stay 0 and the size check below fails.
    root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    root.layout(0, 0, 1080, 4000)
    // The app's own ids (package 0x7f) by name; ids made in code (e.g. 100 + i) by the view
    val name = if (v.id ushr 24 == 0x7f) v.resources.getResourceEntryName(v.id) else v.toString()
    assertTrue("$name is not shown", v.isShown)
    assertTrue("$name has no size: ${v.width} x ${v.height}", v.width > 0 && v.height > 0)
    v.performClick()
}

/** A tap on the home screen's menu button, and the frames that slide its drawer in. */
fun openDrawer(home: Activity) {
    tapOn(home.findViewById(R.id.home_toolbar_layout_menu))
    val frame = Canvas(Bitmap.createBitmap(1080, 4000, Bitmap.Config.ARGB_8888))
    repeat(2) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        home.window.decorView.draw(frame)
    }
}
