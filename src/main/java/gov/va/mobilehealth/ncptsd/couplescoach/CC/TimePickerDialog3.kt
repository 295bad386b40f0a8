/*
 * Builds its whole layout in code: a title, a row of equal-width NumberPicker columns, and cancel
 * and OK text buttons. Both public setters go through build. Each passes one label-resource and
 * maximum pair per wheel, plus a callback that receives the wheel values in the same order. build
 * requests a window feature and sets the content, so it should run once per dialog and before
 * show(). The listener fires only from OK.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.CC

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import gov.va.mobilehealth.ncptsd.couplescoach.R

/**
 * Dialog that picks a length of time on three number wheels (days, hours and minutes, or hours,
 * minutes and seconds) and reports it to the listener. Each wheel starts at 0.
 */
class TimePickerDialog3(context: Context) : Dialog(context) {

    /**
     * Values arrive in wheel order, and each lies within its wheel's 0..max range.
     */
    fun interface OnDurationSetListener {
        fun onDurationSet(days: Int, hourOfDay: Int, minute: Int)
    }

    /**
     * Builds the dialog; call show() afterwards. OK reports the three values, cancel reports
     * nothing, and both close the dialog.
     */
    fun setTitleAndListener(title: String, listener: OnDurationSetListener) {
        // The longest pick here is MAX_DAYS days, 23 hours and 59 minutes, that is, 7 days 23
        // hours 59 minutes.
        build(title, listOf(R.string.day to MAX_DAYS, R.string.hour to 23, R.string.minutes to 59)) {
            listener.onDurationSet(it[0], it[1], it[2])
        }
    }

    /** The same dialog on hours, minutes and seconds. */
    fun setup(title: String, listener: (Int, Int, Int) -> Unit) {
        build(title, listOf(R.string.hours to 23, R.string.minutes to 59, R.string.seconds to 59)) {
            listener(it[0], it[1], it[2])
        }
    }

    private fun build(title: String, wheelsOf: List<Pair<Int, Int>>, onOk: (List<Int>) -> Unit) {
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        // 16 dp in pixels, so 32 px at density 2.0. It serves both as the dialog's padding and as
        // each button's padding.
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(padding, padding, padding, padding)

        val titleTxt = TextView(context)
        titleTxt.text = title
        titleTxt.textSize = 18f
        titleTxt.gravity = Gravity.CENTER
        root.addView(titleTxt)

        val wheels = LinearLayout(context)
        wheels.orientation = LinearLayout.HORIZONTAL
        wheels.gravity = Gravity.CENTER
        // The pickers come back in wheelsOf order, which is the order of the list handed to onOk.
        val pickers = wheelsOf.map { (label, max) -> addWheel(wheels, context.getString(label), max) }
        root.addView(wheels)

        val buttons = LinearLayout(context)
        buttons.orientation = LinearLayout.HORIZONTAL
        buttons.gravity = Gravity.END
        // Cancel is added first, so with END gravity OK sits at the far right.
        val cancelTxt = addButton(buttons, context.getString(R.string.cancel), padding)
        val okTxt = addButton(buttons, context.getString(R.string.ok), padding)
        root.addView(buttons)

        setContentView(root)
        // The width is the screen width divided by 1.2, as in the number picker.
        window!!.setLayout((CoachUtils.getScreenWidth(context) / 1.2).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)

        cancelTxt.setOnClickListener { dismiss() }
        okTxt.setOnClickListener {
            // The values are read at click time, so whatever the wheels show at that moment is
            // reported.
            onOk(pickers.map { it.value })
            dismiss()
        }
    }

    /**
     * A 0..maxValue wheel with its label under it. The label also describes the wheel, and each
     * change is announced, e.g. "Hour 5".
     */
    private fun addWheel(parent: LinearLayout, label: String, maxValue: Int): NumberPicker {
        val column = LinearLayout(context)
        column.orientation = LinearLayout.VERTICAL
        column.gravity = Gravity.CENTER_HORIZONTAL
        val picker = NumberPicker(context)
        picker.minValue = 0
        picker.maxValue = maxValue
        picker.value = 0
        // With wrapping off, scrolling past the maximum does not jump back to 0.
        picker.wrapSelectorWheel = false
        picker.contentDescription = "$label 0"
        picker.setOnValueChangedListener { p, _, newVal ->
            p.contentDescription = "$label $newVal"
            p.announceForAccessibility("$label $newVal")
        }
        column.addView(picker)
        val labelTxt = TextView(context)
        labelTxt.text = label
        labelTxt.gravity = Gravity.CENTER
        column.addView(labelTxt)
        // Zero width with weight 1 shares the row equally among the wheels, whatever their label
        // lengths.
        parent.addView(column, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        return picker
    }

    private fun addButton(parent: LinearLayout, label: String, padding: Int): TextView {
        val button = TextView(context)
        button.text = label
        // Clickable and focusable, so the plain TextView can take a click listener as well as
        // keyboard or accessibility focus.
        button.isClickable = true
        button.isFocusable = true
        button.setPadding(padding, padding, padding, padding)
        parent.addView(button)
        return button
    }

    companion object {
        /**
         * Only the day wheel of setTitleAndListener uses this maximum.
         */
        private const val MAX_DAYS = 7
    }
}
