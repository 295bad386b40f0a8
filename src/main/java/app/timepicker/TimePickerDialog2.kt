/*
 * Shows a dialog where a time is chosen as hour, minutes and AM or PM, each picked from a popup
 * menu anchored to its layout. The choice lives in the hour, minutes and am fields. show can
 * preset these from a millisecond time, and each menu handler updates its field, its text and the
 * layout's accessibility description. Confirming converts the 12-hour choice to an hour of day and
 * passes it with the minutes to the OnTimeSetListener before dismissing. show must be called to
 * build the content and wire every click handler, since the constructor sets none of this up.
 */
package app.timepicker

import android.app.Dialog
import android.content.Context
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.R
import java.util.Calendar

class TimePickerDialog2(context: Context) : Dialog(context) {

    /**
     * show stores the listener here, but confirming uses the listener handed to show directly
     * rather than this field.
     */
    private var listener: OnTimeSetListener? = null

    /**
     * These defaults stand for 12:00 AM, matching the descriptions set when show gets no preset
     * time.
     */
    private var hour = 12
    private var minutes = 0
    private var am = true

    private fun onHoursClick(imageLayout: LinearLayout, hoursTxt: TextView, view: View) {

        val popup = PopupMenu(context, imageLayout)
        popup.menuInflater.inflate(R.menu.menu_hours, popup.menu)
        popup.setOnMenuItemClickListener {
            onHourSelected(hoursTxt, imageLayout, it)
        }
        popup.show()
    }

    private fun onHourSelected(hoursTxt: TextView, imageLayout: LinearLayout, it: MenuItem?): Boolean {
        // The menu item title is parsed as the hour, so menu_hours titles must be integer strings;
        // e.g. "07" gives 7, and a non-numeric title throws NumberFormatException.
        hour = it!!.title.toString().toInt()
        hoursTxt.text = it.title
        CoachUtils.setDescription(context, imageLayout, context.getString(R.string.hour) + " " + hour.toString())
        CoachUtils2.scheduleAnnounceAndFocus(imageLayout)
        return true
    }

    private fun onMinutesClick(imageLayout: LinearLayout, minutesTxt: TextView, view: View) {

        val popup = PopupMenu(context, imageLayout)
        popup.menuInflater.inflate(R.menu.menu_minutes, popup.menu)
        popup.setOnMenuItemClickListener {
            onMinuteSelected(minutesTxt, imageLayout, it)
        }
        popup.show()
    }

    private fun onMinuteSelected(minutesTxt: TextView, imageLayout: LinearLayout, it: MenuItem?): Boolean {
        minutes = it!!.title.toString().toInt()
        minutesTxt.text = it.title
        CoachUtils.setDescription(context, imageLayout, context.getString(R.string.minutes) + " " + minutes.toString())
        CoachUtils2.scheduleAnnounceAndFocus(imageLayout)
        return true
    }

    private fun onAmPmClick(imageLayout: LinearLayout, ampmTxt: TextView, view: View) {

        val popup = PopupMenu(context, imageLayout)
        popup.menuInflater.inflate(R.menu.menu_ampm, popup.menu)
        popup.setOnMenuItemClickListener {
            onAmPmSelected(ampmTxt, imageLayout, it)
        }
        popup.show()
    }

    private fun onAmPmSelected(ampmTxt: TextView, imageLayout: LinearLayout, it: MenuItem?): Boolean {
        // Only the am and pm item ids change the field. Any other id leaves am as it was but still
        // triggers the announcement.
        when (it!!.itemId) {
            R.id.am -> {
                am = true
                ampmTxt.text = "AM"
                CoachUtils.setDescription(context, imageLayout, "AM")
            }
            R.id.pm -> {
                am = false
                ampmTxt.text = "PM"
                CoachUtils.setDescription(context, imageLayout, "PM")
            }
        }
        CoachUtils2.scheduleAnnounceAndFocus(imageLayout)
        return true
    }

    private fun onCancelClick(view: View) {
        dismiss()
    }

    private fun onConfirmClick(listener: OnTimeSetListener, view: View) {
        // convert the 12-hour selection to an hour of day
        var hourOfDay = hour

        // Midnight and noon are the special cases: 12 AM becomes 0 and 12 PM stays 12, while other
        // PM hours add 12, e.g. 3 PM gives 15.
        if (am) {
            if (hourOfDay == 12)
                hourOfDay = 0
        } else {
            if (hourOfDay != 12)
                hourOfDay += 12
        }

        listener.onTimeSet(hourOfDay, minutes)
        dismiss()
    }

    fun show(title: String, time: Long, listener: OnTimeSetListener) {
        this@TimePickerDialog2.listener = listener

        // requestWindowFeature must come before setContentView, since Android rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.time_picker_layout)

        // Stretches the dialog to the screen width while its height wraps the content.
        window!!.setLayout(CoachUtils.getScreenWidth(context), WindowManager.LayoutParams.WRAP_CONTENT)

        val titleTxt = findViewById<TextView>(R.id.time_picker_title)
        val hoursLayout = findViewById<LinearLayout>(R.id.time_picker_hour_layout)
        val minutesLayout = findViewById<LinearLayout>(R.id.time_picker_minutes_layout)
        val ampmLayout = findViewById<LinearLayout>(R.id.time_picker_ampm_layout)

        val hoursTxt = findViewById<TextView>(R.id.time_picker_hour_txt)
        val minutesTxt = findViewById<TextView>(R.id.time_picker_minutes_txt)
        val ampmTxt = findViewById<TextView>(R.id.time_picker_amppm_txt)

        titleTxt.text = title


        // -1 means no preset time
        if (time != -1L) {
            val calendar = CoachUtils2.getBaseCalendar()
            calendar.timeInMillis = time

            // This local hour shadows the field, so the field is written through this.hour; e.g.
            // HOUR_OF_DAY 0 becomes 12 AM, 15 becomes 3 PM, and 9 stays 9 AM.
            var hour = calendar.get(Calendar.HOUR_OF_DAY)
            minutes = calendar.get(Calendar.MINUTE)

            if (hour == 0) {
                this.am = true
                this.hour = 12
            } else if (hour == 12) {
                this.am = false
            } else if (hour > 12) {
                this.hour = hour - 12
                this.am = false
            } else {
                this.hour = hour
                this.am = true
            }

            // %02d pads to two digits, e.g. 5 minutes shows as 05.
            hoursTxt.text = String.format("%02d", this.hour)
            minutesTxt.text = String.format("%02d", this.minutes)

            CoachUtils.setDescription(context, hoursLayout, context.getString(R.string.hour) + " " + this.hour.toString())
            CoachUtils.setDescription(context, minutesLayout, context.getString(R.string.minutes) + " " + this.minutes.toString())

            if (this.am) {
                ampmTxt.text = "AM"
                CoachUtils.setDescription(context, ampmLayout, "AM")
            } else {
                ampmTxt.text = "PM"
                CoachUtils.setDescription(context, ampmLayout, "PM")
            }
        } else {
            CoachUtils.setDescription(context, hoursLayout, context.getString(R.string.hour) + " " + 12.toString())
            CoachUtils.setDescription(context, minutesLayout, context.getString(R.string.minutes) + " " + 0.toString())
            CoachUtils.setDescription(context, ampmLayout, "AM")
        }
        hoursLayout.setOnClickListener { onHoursClick(hoursLayout, hoursTxt, it) }
        minutesLayout.setOnClickListener { onMinutesClick(minutesLayout, minutesTxt, it) }
        ampmLayout.setOnClickListener { onAmPmClick(ampmLayout, ampmTxt, it) }

        val addTxt = findViewById<TextView>(R.id.duration_picker_txt_confirm)
        val cancelTxt = findViewById<TextView>(R.id.duration_picker_txt_cancel)

        // Confirm captures the listener argument of this call, so each call to show binds the
        // buttons to its own listener.
        val onCancelClick = View.OnClickListener { onCancelClick(it) }

        val onConfirmClick = View.OnClickListener { onConfirmClick(listener, it) }

        cancelTxt.setOnClickListener(onCancelClick)
        addTxt.setOnClickListener(onConfirmClick)
    }

    interface OnTimeSetListener {
        fun onTimeSet(hour: Int, minute: Int)
    }
}
