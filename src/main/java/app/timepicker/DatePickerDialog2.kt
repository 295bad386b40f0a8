/*
 * Shows a month-and-day picker dialog whose choices come from two popup menus and whose result
 * goes to a DateSetListener. init must run first: it sets the content, fills the month and day
 * labels, works out maxDays for the chosen month and wires the click handlers. The month handler
 * updates month, recomputes maxDays and pulls day back into range, and the day handler lists only
 * days up to maxDays. When an initial time is given, months after its month are hidden. In that
 * month, days after its day are also blocked, so a pick cannot pass it. Confirm sends the year
 * captured at init together with the chosen month and day.
 */
package app.timepicker

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu

import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2

import java.util.Calendar
import java.util.Locale

class DatePickerDialog2(context: Context) : Dialog(
    context
) {
    private var listener: DateSetListener? = null
    /**
     * Zero-based month, used both as the index into AppConstants.MONTHS and as the Calendar.MONTH
     * value.
     */
    var month = 0
    /**
     * One-based day of the month; the handlers keep it no larger than maxDays and, in
     * initialMonth, no larger than initialDay.
     */
    var day: Int = 0
    /**
     * Set once in init from the clock; Confirm reports this year, and the user never picks it.
     */
    private var currentYear: Int = 0
    /**
     * Length of the selected month in the current year, e.g. 28 for month 1 (February) in a
     * non-leap year; it sizes the day menu.
     */
    var maxDays: Int = 0

    private val initialMillis = -1L
    /**
     * Stays -1 unless init gets an initial time; otherwise it is the latest month the month menu
     * offers.
     */
    var initialMonth: Int = -1
        private set
    /**
     * Stays -1 unless an initial time is given; otherwise it is the latest day allowed while month
     * equals initialMonth.
     */
    var initialDay: Int = -1
        private set


    /**
     * Builds the whole dialog and must be called before show. An initialMillis of -1 means no
     * upper bound. month must be 0 to 11 because it indexes MONTHS directly.
     */
    fun init(
        title: String, month: Int, day: Int, initialMillis: Long,
        listener: DateSetListener
    ) {
        this.listener = listener
        // The no-title feature has to be requested before setContentView, so calling init a second
        // time on the same dialog would be rejected by Android.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.date_picker_layout)
        // Full screen width, with the height fitted to the content.
        window!!.setLayout(
            CoachUtils.getScreenWidth(
                context
            ), WindowManager.LayoutParams.WRAP_CONTENT
        )

        val texViewTitle = findViewById<TextView>(R.id.date_picker_title)
        val layoutMonth = findViewById<LinearLayout>(R.id.date_picker_month_layout)
        val layoutDay = findViewById<LinearLayout>(R.id.date_picker_day_layout)
        val txtMonth = findViewById<TextView>(R.id.date_picker_month_txt)
        val txtDay = findViewById<TextView>(R.id.date_picker_day_txt)
        texViewTitle.text = title
        currentYear = Calendar.getInstance()[Calendar.YEAR]
        this.month = month
        this.day = day
        txtMonth.text = AppConstants.MONTHS[this.month]
        // The first day is zero-padded, e.g. 5 shows as 05; later updates write the plain number.
        txtDay.text = String.format(Locale.getDefault(), "%02d", this.day)

        // Splits the initial time into month and day in the default time zone; its year is not
        // kept.
        if (initialMillis != -1L) {
            val cal = Calendar.getInstance()
            cal.timeInMillis = initialMillis
            initialMonth = cal[Calendar.MONTH]
            initialDay = cal[Calendar.DAY_OF_MONTH]
        }


        // Day 1 is set before the month so that a date such as the 31st cannot roll into the next
        // month when a 30-day month is set, which would give the wrong maxDays.
        var cal = Calendar.getInstance()
        cal.set(Calendar.DAY_OF_MONTH, 1)
        cal.set(Calendar.MONTH, this.month)
        maxDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH)

        // Screen readers announce the row as the month word followed by its name, and every later
        // change rewrites this description.
        CoachUtils.setDescription(
            context,
            layoutMonth,
            context.getString(R.string.month) + " " + AppConstants.MONTHS[this.month]
        )
        CoachUtils.setDescription(
            context,
            layoutDay,
            context.getString(R.string.day) + " " + this.day.toString()
        )

        // Inflates a fresh menu on each click and hides months after initialMonth before showing
        // it.
        layoutMonth.setOnClickListener { v: View? ->
            val popup = PopupMenu(context, layoutMonth)
            popup.menuInflater.inflate(R.menu.menu_months, popup.menu)

            hideInvalidMonths(popup)
            popup.setOnMenuItemClickListener(
                PopupMenu.OnMenuItemClickListener { item ->
                    when (item.itemId) {
                        // Each menu id maps to a zero-based month; any other id leaves month
                        // unchanged.
                        R.id.mnt0 -> this.month = 0
                        R.id.mnt1 -> this.month = 1
                        R.id.mnt2 -> this.month = 2
                        R.id.mnt3 -> this.month = 3
                        R.id.mnt4 -> this.month = 4
                        R.id.mnt5 -> this.month = 5
                        R.id.mnt6 -> this.month = 6
                        R.id.mnt7 -> this.month = 7
                        R.id.mnt8 -> this.month = 8
                        R.id.mnt9 -> this.month = 9
                        R.id.mnt10 -> this.month = 10
                        R.id.mnt11 -> this.month = 11
                    }
                    txtMonth.text = AppConstants.MONTHS[this.month]
                    layoutMonth.announceForAccessibility(
                        context.getString(R.string.selected).toString() + " " + AppConstants.MONTHS[this.month]
                    )
                    CoachUtils.setDescription(
                        context,
                        layoutMonth,
                        context.getString(R.string.month) + " " + AppConstants.MONTHS[this.month]
                    )
                    CoachUtils2.scheduleAnnounceAndFocus(layoutMonth)
                    // Repeats the day-1-first calculation from init, this time for the newly
                    // picked month.
                    var cal = Calendar.getInstance()
                    cal.set(Calendar.DAY_OF_MONTH, 1)
                    cal.set(Calendar.MONTH, this.month)
                    maxDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH)

                    // Example: with day 31, a switch to month 3 (April) gives maxDays 30, so day
                    // becomes 30.
                    if (this.day > maxDays) {
                        this.day = maxDays
                        txtDay.text = this.day.toString()
                        CoachUtils.setDescription(
                            context,
                            layoutDay,
                            context.getString(R.string.day) + " " + this.day.toString()
                        )
                    }

                    // Don't allow a day past the initial date in the initial month
                    if(initialMonth != -1 && this.month == initialMonth && initialDay < this.day) {
                        // This check runs after the maxDays clamp, so the lower of the two limits
                        // wins.
                        this.day = initialDay
                        txtDay.text = this.day.toString()
                        CoachUtils.setDescription(
                            context,
                            layoutDay,
                            context.getString(R.string.day) + " " + this.day.toString()
                        )
                    }

                    // Returning true marks the menu click as handled.
                    true
                }
            )
            popup.show()
        }

        // The day menu is rebuilt on every click from the current maxDays, so it follows the last
        // month chosen.
        layoutDay.setOnClickListener { v: View? ->
            val dayStrings = arrayOfNulls<String>(maxDays)

            for (i in 0 until maxDays) {
                dayStrings[i] = (i + 1).toString()
            }
            val popup = PopupMenu(context, layoutDay)

            // Allow selection of day valid for selected month
            for (j: Int in 0 until maxDays) {
                // Example: with maxDays 30, month equal to initialMonth and initialDay 10, the
                // entries are 1 to 10; any other month lists all 30.
                if (initialMonth != -1) {
                    // Same Month
                    if (initialMonth == this.month) {
                        if (dayStrings[j]!!.toInt() <= initialDay) {
                            // Item ids are zero-based, but titles are the one-based day numbers.
                            popup.menu.add(-1, j, j, dayStrings[j])
                        }
                    } else { // Other month, all days allowed
                        popup.menu.add(-1, j, j, dayStrings[j])
                    }
                } else {
                    popup.menu.add(-1, j, j, dayStrings[j])
                }
            }
            // Reads the day back from the item title rather than its id, so day matches the number
            // shown.
            popup.setOnMenuItemClickListener(
                PopupMenu.OnMenuItemClickListener { item ->
                    this.day = item.title.toString().toInt()
                    txtDay.text = item.title
                    layoutDay.announceForAccessibility(
                        context.getString(R.string.selected).toString() + " " + item.title
                    )
                    CoachUtils.setDescription(
                        context,
                        layoutDay,
                        context.getString(R.string.day) + " " + item.title.toString()
                    )
                    CoachUtils2.scheduleAnnounceAndFocus(layoutDay)
                    true
                }
            )
            popup.show()
        }

        // Cancel closes the dialog without calling the listener.
        val textViewCancel = findViewById<TextView>(R.id.date_picker_txt_cancel)
        textViewCancel.setOnClickListener { v: View? -> dismiss() }
        val textViewConfirm = findViewById<TextView>(R.id.date_picker_txt_confirm)
        // Reports currentYear with the zero-based month and one-based day, then closes, using
        // init's listener parameter.
        textViewConfirm.setOnClickListener { v: View? ->
            val calendar = Calendar.getInstance()
            calendar[Calendar.MONTH] = this.month
            calendar[Calendar.DAY_OF_MONTH] = this.day
            listener.onDateSet(currentYear, this.month, this.day)
            dismiss()
        }
    }

    // Hides the months after the initial date's month
    fun hideInvalidMonths(popupMenu: PopupMenu) {
        // Case n hides every item from mnt(n+1) to mnt11; e.g. initialMonth 3 leaves months 0 to 3
        // visible, and 11 hides nothing. The popup must come from menu_months so that every id is
        // found.
        if(initialMonth != -1) {
            when (initialMonth) {
                0 -> {
                    popupMenu.menu.findItem(R.id.mnt1).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt2).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt3).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt4).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt5).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt6).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt7).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt8).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt9).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt10).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt11).isVisible = false
                }
                1 -> {
                    popupMenu.menu.findItem(R.id.mnt2).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt3).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt4).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt5).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt6).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt7).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt8).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt9).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt10).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt11).isVisible = false
                }
                2 -> {
                    popupMenu.menu.findItem(R.id.mnt3).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt4).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt5).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt6).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt7).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt8).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt9).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt10).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt11).isVisible = false
                }
                3 -> {
                    popupMenu.menu.findItem(R.id.mnt4).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt5).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt6).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt7).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt8).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt9).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt10).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt11).isVisible = false
                }
                4 -> {
                    popupMenu.menu.findItem(R.id.mnt5).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt6).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt7).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt8).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt9).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt10).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt11).isVisible = false
                }
                5 -> {
                    popupMenu.menu.findItem(R.id.mnt6).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt7).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt8).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt9).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt10).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt11).isVisible = false
                }
                6 -> {
                    popupMenu.menu.findItem(R.id.mnt7).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt8).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt9).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt10).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt11).isVisible = false
                }
                7 -> {
                    popupMenu.menu.findItem(R.id.mnt8).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt9).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt10).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt11).isVisible = false
                }
                8 -> {
                    popupMenu.menu.findItem(R.id.mnt9).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt10).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt11).isVisible = false
                }
                9 -> {
                    popupMenu.menu.findItem(R.id.mnt10).isVisible = false
                    popupMenu.menu.findItem(R.id.mnt11).isVisible = false
                }
                10 -> {
                    popupMenu.menu.findItem(R.id.mnt11).isVisible = false
                }
                else -> {}
            }
        }
    }

    /**
     * Receives the Confirm result: the year taken from the clock, the zero-based month and the
     * one-based day.
     */
    interface DateSetListener {
        fun onDateSet(year: Int, monthOfYear: Int, dayOfMonth: Int)
    }
}
