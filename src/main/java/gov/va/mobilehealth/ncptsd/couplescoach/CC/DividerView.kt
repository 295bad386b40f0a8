/*
 * Draws one solid line centred across the view. onDraw picks the direction from the view's current
 * size on every pass, so a change in layout turns the line without any extra call.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.CC

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A straight line through the middle of the view, along its longer side, such as the line that
 * joins the entries of the mission history. The line is as thick as the view's shorter side.
 */
class DividerView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    constructor(context: Context) : this(context, null)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    // The line colour as an ARGB int; setting it redraws the line.
    var color: Int = Color.LTGRAY
        set(value) {
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.color = color
        val w = width.toFloat()
        val h = height.toFloat()
        // A square view takes this vertical branch. For example, a 4 by 100 px view gets a 4 px
        // stroke at x = 2, running from top to bottom.
        if (h >= w) {
            paint.strokeWidth = w
            canvas.drawLine(w / 2, 0f, w / 2, h, paint)
        } else {
            paint.strokeWidth = h
            canvas.drawLine(0f, h / 2, w, h / 2, paint)
        }
    }
}
