package gov.va.mobilehealth.ncptsd.couplescoach.storage

import android.app.Dialog
import android.content.Context
import android.view.ViewGroup
import android.view.Window
import android.widget.NumberPicker
import android.widget.TextView

import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.R

/**
 * A custom dialog that displays either a numeric or labeled NumberPicker
 * with accessibility announcements.
 *
 * Uses a callback interface to return the selected value.
 */
class NumberPickerDialog(context: Context) : Dialog(context) {

    /**
     * Each show call replaces this listener, and the OK button reads it.
     */
    private var listener: OnNumberSelectedListener? = null

    /**
     * Listener interface to receive selected number from NumberPicker.
     */
    interface OnNumberSelectedListener {
        fun onNumberSelected(pickedNumber: Int)
    }

    /**
     * Sets up the dialog with a NumberPicker with numeric values.
     *
     * @param pickedNumber Currently selected value.
     * @param maxValue Maximum number in range.
     * @param onNumberSelectedListener Listener to handle selection.
     */
    fun showNumberPicker(
        pickedNumber: Int,
        maxValue: Int,
        onNumberSelectedListener: OnNumberSelectedListener
    ) {
        listener=onNumberSelectedListener;
        // requestWindowFeature must come before setContentView, or Android throws. That allows
        // only one show call per dialog instance.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.number_picker_layout)
        // The width is the screen width divided by 1.2, e.g. 1080 gives 900. The height wraps the
        // content.
        window!!.setLayout((CoachUtils.getScreenWidth(context) / 1.2).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        val picker = findViewById<NumberPicker>(R.id.number_picker_picker)
        picker.minValue = 1
        picker.maxValue = maxValue
        // -1 means no earlier choice.
        if (pickedNumber == -1) picker.value = picker.minValue else picker.value = pickedNumber
        val btnOkay = findViewById<TextView>(R.id.number_picker_txt_confirm)
        val btnCancel = findViewById<TextView>(R.id.number_picker_txt_cancel)

        // Disable wrapping of the selector wheel
        picker.wrapSelectorWheel = false

        // Announce the selected value for accessibility
        picker.setOnValueChangedListener { picker, oldVal, newVal ->
            picker.contentDescription =
                (context.getString(R.string.selected_number) + " " + Integer.toString(newVal))
            // Both the description and the live announcement are updated, so TalkBack reads the
            // value on change and again on refocus.
            picker.announceForAccessibility(
                context.getString(R.string.selected_number)  + " " + Integer.toString(newVal)
            )
        }
        btnCancel.setOnClickListener { this.dismiss() }
        btnOkay.setOnClickListener {
            // Return the picked value
            listener!!.onNumberSelected(picker.value)
            dismiss()
        }
    }

    /**
     * Sets up the dialog with a NumberPicker with labeled values.
     *
     * @param pickedNumber Index of selected value.
     * @param maxValue Maximum index in labels.
     * @param labels Array of labels.
     * @param onNumberSelectedListener Listener to handle selection.
     */
    fun showLabelPicker(
        pickedNumber: Int,
        maxValue: Int,
        labels: Array<String>,
        onNumberSelectedListener: OnNumberSelectedListener
    ) {
        listener=onNumberSelectedListener;
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.number_picker_layout)
        window!!.setLayout((CoachUtils.getScreenWidth(context) / 1.2).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        val picker = findViewById<NumberPicker>(R.id.number_picker_picker)
        picker.minValue = 0
        picker.maxValue = maxValue
        // Blocks focus on the inner text field, so the labels cannot be edited by typing.
        picker.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        // Default to 0 when no number was picked
        if (pickedNumber == -1) picker.value = 0 else picker.value = pickedNumber

        // Disable wrapping of the selector wheel
        picker.wrapSelectorWheel = false
        // displayedValues needs at least maxValue + 1 labels, since minValue is 0; fewer throws
        // IllegalArgumentException.
        picker.displayedValues = labels

        val btnOkay = findViewById<TextView>(R.id.number_picker_txt_confirm)
        val btnCancel = findViewById<TextView>(R.id.number_picker_txt_cancel)

        // Announce the selected label for accessibility
        picker.setOnValueChangedListener { newPicker, oldVal, newVal ->
            newPicker.contentDescription =
                (context.getString(R.string.selected) + " " + labels[newVal])
            // labels is indexed by newVal directly, which works only because minValue is 0.
            newPicker.announceForAccessibility(
                context.getString(R.string.selected) + " " + labels[newVal]
            )
        }
        btnCancel.setOnClickListener { this.dismiss() }
        btnOkay.setOnClickListener {
            listener!!.onNumberSelected(picker.value)
            dismiss()
        }

    }

}
