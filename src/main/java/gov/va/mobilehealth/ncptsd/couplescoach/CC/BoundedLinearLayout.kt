/*
 * Caps a LinearLayout's measured size. onMeasure passes each incoming MeasureSpec through bound
 * before LinearLayout's normal measuring runs, so every child is measured against the capped size.
 * The setters store a cap and request a layout pass, so a new cap applies on the next measure.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.CC

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * A LinearLayout that never measures wider or taller than its bounds. A bound of 0 means none, so
 * the layout behaves as a plain LinearLayout until a bound is set.
 */
class BoundedLinearLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    constructor(context: Context) : this(context, null)

    private var mBoundedWidth = 0
    private var mBoundedHeight = 0

    // Widths in pixels, e.g. the screen width minus the avatars beside a message bubble.
    fun setmBoundedWidth(boundedWidth: Int) {
        mBoundedWidth = boundedWidth
        // Without requestLayout, the new cap would wait for some unrelated layout pass before
        // taking effect.
        requestLayout()
    }

    fun setmBoundedHeight(boundedHeight: Int) {
        mBoundedHeight = boundedHeight
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(bound(widthMeasureSpec, mBoundedWidth), bound(heightMeasureSpec, mBoundedHeight))
    }

    // A spec larger than the bound (or unbounded) becomes AT_MOST the bound; a smaller spec stays.
    private fun bound(measureSpec: Int, bound: Int): Int {
        val size = MeasureSpec.getSize(measureSpec)
        if (bound > 0 && (MeasureSpec.getMode(measureSpec) == MeasureSpec.UNSPECIFIED || size > bound)) {
            // An EXACTLY spec keeps its mode, so a fixed or match_parent size becomes exactly the
            // bound. An UNSPECIFIED spec, or an AT_MOST spec above the bound, becomes AT_MOST the
            // bound. For example, bound 600 with AT_MOST 1080 gives AT_MOST 600.
            val mode = if (MeasureSpec.getMode(measureSpec) == MeasureSpec.EXACTLY) MeasureSpec.EXACTLY else MeasureSpec.AT_MOST
            return MeasureSpec.makeMeasureSpec(bound, mode)
        }
        return measureSpec
    }
}
