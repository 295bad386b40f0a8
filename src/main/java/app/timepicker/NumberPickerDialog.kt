/*
 * Shows a dialog where the user picks one entry from a popup menu anchored to a single row, then
 * reports the chosen value through NumberSelectedListener. One of the two setup methods must run
 * before the dialog is shown: showRange lists the numbers 1 to range minus 1, and showLabels lists
 * given labels. Both write selectedIndex, which each menu click overwrites and Confirm sends;
 * Cancel only dismisses the dialog.
 */
package app.timepicker

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu

import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2

class NumberPickerDialog(context: Context) : Dialog(
    context
) {
    private var listener: NumberSelectedListener? = null
    /**
     * The value handed to the listener on Confirm; it starts at the index passed to the setup
     * method, with -1 read as 0.
     */
    private var selectedIndex = 0
    /**
     * Example: range 6 lists 1 to 5, each with an item id equal to its number, so selectedIndex
     * becomes the picked number itself.
     */
    fun showRange(title: String, index: Int, range: Int, listener: NumberSelectedListener) {
        this.listener = listener
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.number_picker_layout_tb)
        // The window width is the screen width divided by 1.1 and truncated, e.g. 1080 gives 981.
        window!!.setLayout(
            (CoachUtils.getScreenWidth(context) / 1.1).toInt(),
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        val texViewTitle: TextView = findViewById<TextView>(R.id.number_picker_title)
        val layout: LinearLayout = findViewById<LinearLayout>(R.id.number_picker_layout)
        val txt: TextView = findViewById<TextView>(R.id.number_picker_txt)
        texViewTitle.text = title
        // Slot 0 is never filled, because the loop starts at 1.
        val data = arrayOfNulls<String>(range)
        val popup = PopupMenu(context, layout)
        for (i in 1 until range) {
            data[i] = i.toString()
            popup.menu.add(-1, i, i, data[i])
        }
        if (index == -1) selectedIndex = 0 else selectedIndex = index
        txt.text = data[selectedIndex]
        layout.contentDescription = context.getString(R.string.selected) + " " + data[selectedIndex]
        popup.setOnMenuItemClickListener(
            PopupMenu.OnMenuItemClickListener { item ->
                selectedIndex = item.itemId
                txt.text = data[selectedIndex]
                layout.contentDescription =
                    context.getString(R.string.selected) + " " + data[selectedIndex]
                CoachUtils2.scheduleAnnounceAndFocus(layout)
                true
            }
        )
        layout.setOnClickListener(View.OnClickListener { v: View? -> popup.show() })
        if (index == -1) selectedIndex = 0 else selectedIndex = index
        val textViewConfirm: TextView = findViewById<TextView>(R.id.number_picker_txt_confirm)
        val textViewCancel: TextView = findViewById<TextView>(R.id.number_picker_txt_cancel)
        textViewCancel.setOnClickListener(View.OnClickListener { v: View? -> dismiss() })
        textViewConfirm.setOnClickListener(View.OnClickListener { v: View? ->
            this.listener!!.onSelected(
                selectedIndex
            )
            dismiss()
        })
    }

    /**
     * The first n labels of DATA become menu items whose ids are their array indexes, so n must
     * not exceed DATA.size. With adjust, a pick stores its index plus one, e.g. label 2 stores 3.
     */
    fun showLabels(
        title: String,
        index: Int,
        n: Int,
        DATA: Array<String>,
        listener: NumberSelectedListener,
        adjust: Boolean
    ) {
        this.listener = listener
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.number_picker_layout_tb)
        window!!.setLayout(
            (CoachUtils.getScreenWidth(context) / 1.1).toInt(),
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        val texViewTitle: AppCompatTextView = findViewById<AppCompatTextView>(R.id.number_picker_title)
        val layout = findViewById<LinearLayout>(R.id.number_picker_layout)
        val txt: TextView = findViewById<AppCompatTextView>(R.id.number_picker_txt)
        texViewTitle.text = title
        val popup = PopupMenu(context, layout)
        for (i in 0 until n) {
            popup.menu.add(-1, i, i, DATA[i])
        }
        if (index <= -1) selectedIndex = 0 else selectedIndex = index
        // With adjust, the stored value is one past the index of its label
        if (adjust) {
            txt.text = selectedIndex.toString()
            // Example: a stored 3 is described by DATA[2]; a stored 0 has no label before it, so
            // DATA[0] is used.
            if (selectedIndex == 0) layout.contentDescription =
                context.getString(R.string.selected) + " " + DATA[selectedIndex] else layout.contentDescription =
                context.getString(R.string.selected) + " " + DATA[selectedIndex - 1]
        } else {
            // Without adjust, index is the label index itself.
            txt.text = DATA[selectedIndex]
            layout.contentDescription =
                context.getString(R.string.selected) + " " + DATA[selectedIndex]
        }
        popup.setOnMenuItemClickListener(
            PopupMenu.OnMenuItemClickListener { item ->
                selectedIndex = item.itemId
                // The text and description always use the picked item's own label, even when the
                // stored value is shifted.
                if (adjust) selectedIndex = item.itemId + 1
                txt.text = DATA[item.itemId]
                layout.contentDescription =
                    context.getString(R.string.selected) + " " + DATA[item.itemId]
                CoachUtils2.scheduleAnnounceAndFocus(layout)
                true
            }
        )
        layout.setOnClickListener(View.OnClickListener { v: View? -> popup.show() })
        if (index == -1) selectedIndex = 0 else selectedIndex = index
        val textViewConfirm: TextView = findViewById<TextView>(R.id.number_picker_txt_confirm)
        val textViewCancel: TextView = findViewById<TextView>(R.id.number_picker_txt_cancel)
        textViewCancel.setOnClickListener(View.OnClickListener { v: View? -> dismiss() })
        // Sends selectedIndex unchanged, so with adjust the listener gets the one-based value.
        textViewConfirm.setOnClickListener(View.OnClickListener { v: View? ->
            this.listener!!.onSelected(
                selectedIndex
            )
            dismiss()
        })
    }

    /**
     * onSelected receives the number itself, the label index or the shifted label index, depending
     * on the setup method and the adjust setting used.
     */
    interface NumberSelectedListener {
        fun onSelected(index: Int)
    }
}
