/*
 * Lets the user turn on and schedule one assessment reminder, either relationship satisfaction or
 * relationship behaviors, chosen by the boolean "satisfaction" intent extra, and hides the row for
 * the other one. Taps on the row, switch, frequency, day and time controls land in onClick or
 * onCheckedChanged. These check ReminderSettings.canScheduleExactAlarm before turning a reminder
 * on or opening a picker. Picker callbacks write the frequency or next trigger time through
 * ReminderSettings, mark the reminder enabled and call refreshReminderViews(false), which redraws
 * the visible row from stored settings through updateReminderRow. Views are looked up through a
 * small per-activity cache, and both date formats must be assigned before the first refresh.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities

import android.app.TimePickerDialog
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import app.res.ViewIds
import app.timepicker.TimePickerDialog2
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.NumberPickerDialog
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ReminderSettings
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.LinearLayoutClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Implements both listener interfaces itself, so a single onClick and a single onCheckedChanged
 * serve every control and tell them apart by view id.
 */
class Act_reminders_assessment :
    BaseBadgeActivity(),
    View.OnClickListener,
    CompoundButton.OnCheckedChangeListener {

    /**
     * Set once in onCreate from the intent; true shows only the satisfaction row, false shows only
     * the behaviors row.
     */
    private var satisfactionMode = false
    /**
     * Both formats are lateinit and assigned in onCreate before refreshReminderViews(true); any
     * call to updateReminderRow before that would throw UninitializedPropertyAccessException.
     */
    private lateinit var timeFormat: java.text.DateFormat
    /**
     * Pattern EEEE yields the full weekday name in the default locale, for example Thursday, for
     * the weekly day row.
     */
    private lateinit var dayFormat: SimpleDateFormat

    /**
     * Keyed by resource id; holds each view found so far for the life of this activity.
     */
    private val viewCache = mutableMapOf<Int, View>()

    // Looks up a view once and keeps it; missing views are not cached
    private fun <T : View> findViewCached(id: Int): T? {
        // The stored View is cast with as?, so asking for a type the view is not yields null
        // instead of a ClassCastException, and the callers' !! then throws NullPointerException.
        @Suppress("UNCHECKED_CAST")
        return viewCache.getOrPut(id) {
            // Because getOrPut is inline, this return leaves findViewCached itself before getOrPut
            // can store anything for the id.
            findViewById(id) ?: return null
        } as? T
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // An intent with no extras at all closes the screen before any layout is inflated; an
        // intent with extras but no satisfaction key falls back to the behaviors row.
        if (intent.extras == null) {
            finish()
            return
        }
        satisfactionMode = intent.getBooleanExtra("satisfaction", false)
        setContentView(R.layout.act_reminders_assessment)

        // Listeners go on both reminder rows even though refreshReminderViews then hides one; a
        // row set to GONE receives no taps.
        findViewCached<LinearLayoutClickable>(ViewIds.reminders_assessment_relationship_satisfaction_layout)!!.setOnClickListener(this)
        findViewCached<LinearLayoutClickable>(ViewIds.reminders_assessment_relationship_satisfaction_layout_frequency)!!.setOnClickListener(this)
        findViewCached<LinearLayoutClickable>(ViewIds.reminders_assessment_relationship_satisfaction_layout_day)!!.setOnClickListener(this)
        findViewCached<LinearLayoutClickable>(ViewIds.reminders_assessment_relationship_satisfaction_layout_time)!!.setOnClickListener(this)
        // The switch listener is attached before the first refresh, so when refreshReminderViews
        // sets isChecked from storage, onCheckedChanged runs whenever the checked state actually
        // changes.
        findViewCached<SwitchCompat>(ViewIds.reminders_assessment_relationship_satisfaction_switch)!!.setOnCheckedChangeListener(this)

        findViewCached<LinearLayoutClickable>(ViewIds.reminders_assessment_relationship_behaviors_layout)!!.setOnClickListener(this)
        findViewCached<LinearLayoutClickable>(ViewIds.reminders_assessment_relationship_behaviors_layout_frequency)!!.setOnClickListener(this)
        findViewCached<LinearLayoutClickable>(ViewIds.reminders_assessment_relationship_behaviors_layout_day)!!.setOnClickListener(this)
        findViewCached<LinearLayoutClickable>(ViewIds.reminders_assessment_relationship_behaviors_layout_time)!!.setOnClickListener(this)
        findViewCached<SwitchCompat>(ViewIds.reminders_assessment_relationship_behaviors_switch)!!.setOnCheckedChangeListener(this)

        // Toolbar colour and page background are taken from LevelTheme for the user's level.
        LevelTheme.applyLevelToolbarColor(applicationContext, findViewCached<Toolbar>(ViewIds.reminders_assessment_toolbar)!!)
        LevelTheme.applyUserLevelBackground(applicationContext, findViewCached<LinearLayout>(ViewIds.reminders_assessment_layout)!!)

        // Adjust margins for status bar
        val mlp = findViewCached<Toolbar>(ViewIds.reminders_assessment_toolbar)!!
            .layoutParams as LinearLayout.LayoutParams
        // The cast requires the toolbar's parent to be a LinearLayout; the top margin equals the
        // status bar height reported by CoachUtils.
        mlp.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)
        // Formatting for time
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)

        // Formatting for days
        dayFormat = SimpleDateFormat("EEEE", Locale.getDefault())
        // Must follow both format assignments; true hides the other reminder's row and loads the
        // switch state from storage.
        refreshReminderViews(true)
        // The cached toolbar becomes the action bar with a back arrow and no title, and
        // onOptionsItemSelected handles the arrow.
        setSupportActionBar(findViewCached<Toolbar>(ViewIds.reminders_assessment_toolbar))
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    /**
     * syncSwitch is true only from onCreate; callbacks pass false so the switch is not rewritten
     * from inside its own listener or after a picker. The row hidden in the true pass stays
     * hidden, since nothing here sets it visible again.
     */
    fun refreshReminderViews(syncSwitch: Boolean) {
        if (satisfactionMode) {
            if (syncSwitch) {
                findViewCached<LinearLayoutClickable>(ViewIds.reminders_assessment_relationship_behaviors_layout)!!.visibility = View.GONE
                findViewCached<LinearLayout>(ViewIds.reminders_assessment_relationship_behaviors_layout_control)!!.visibility = View.GONE
                // If this changes the switch, onCheckedChanged runs; when the stored reminder is
                // on but exact alarms are not allowed, that handler shows the permission dialog
                // and unchecks the switch, which then stores the reminder as off.
                findViewCached<SwitchCompat>(ViewIds.reminders_assessment_relationship_satisfaction_switch)!!.isChecked =
                    ReminderSettings.isReminderEnabled(
                        this,
                        ReminderSettings.getRelationshipSatisfactionKeyValue()
                    )
            }
            // Whatever syncSwitch is, the visible row's texts, visibility and accessibility
            // descriptions are rebuilt from ReminderSettings.
            updateReminderRow(
                ReminderSettings.getRelationshipSatisfactionKeyValue(),
                findViewCached<LinearLayoutClickable>(ViewIds.reminders_assessment_relationship_satisfaction_layout)!!,
                findViewCached<LinearLayout>(ViewIds.reminders_assessment_relationship_satisfaction_layout_control)!!,
                findViewCached<LinearLayoutClickable>(ViewIds.reminders_assessment_relationship_satisfaction_layout_frequency)!!,
                findViewCached<LinearLayoutClickable>(ViewIds.reminders_assessment_relationship_satisfaction_layout_day)!!,
                findViewCached<LinearLayoutClickable>(ViewIds.reminders_assessment_relationship_satisfaction_layout_time)!!,
                findViewCached<AppCompatTextView>(ViewIds.reminders_assessment_relationship_satisfaction_txt_frequency)!!,
                findViewCached<AppCompatTextView>(ViewIds.reminders_assessment_relationship_satisfaction_txt_day)!!,
                findViewCached<AppCompatTextView>(ViewIds.reminders_assessment_relationship_satisfaction_txt_time)!!,
                getString(R.string.track_relationship_satisfaction)
            )
        } else {
            // Same steps as the branch above, for the behaviors reminder and its views.
            if (syncSwitch) {
                findViewCached<LinearLayoutClickable>(ViewIds.reminders_assessment_relationship_satisfaction_layout)!!.visibility = View.GONE
                findViewCached<LinearLayout>(ViewIds.reminders_assessment_relationship_satisfaction_layout_control)!!.visibility = View.GONE
                findViewCached<SwitchCompat>(ViewIds.reminders_assessment_relationship_behaviors_switch)!!.isChecked =
                    ReminderSettings.isReminderEnabled(
                        this,
                        ReminderSettings.getRelationshipBehaviorKeyValue()
                    )
            }
            updateReminderRow(
                ReminderSettings.getRelationshipBehaviorKeyValue(),
                findViewCached<LinearLayoutClickable>(ViewIds.reminders_assessment_relationship_behaviors_layout)!!,
                findViewCached<LinearLayout>(ViewIds.reminders_assessment_relationship_behaviors_layout_control)!!,
                findViewCached<LinearLayoutClickable>(ViewIds.reminders_assessment_relationship_behaviors_layout_frequency)!!,
                findViewCached<LinearLayoutClickable>(ViewIds.reminders_assessment_relationship_behaviors_layout_day)!!,
                findViewCached<LinearLayoutClickable>(ViewIds.reminders_assessment_relationship_behaviors_layout_time)!!,
                findViewCached<AppCompatTextView>(ViewIds.reminders_assessment_relationship_behaviors_txt_frequency)!!,
                findViewCached<AppCompatTextView>(ViewIds.reminders_assessment_relationship_behaviors_txt_day)!!,
                findViewCached<AppCompatTextView>(ViewIds.reminders_assessment_relationship_behaviors_txt_time)!!,
                getString(R.string.track_relationship_behaviors)
            )
        }
    }

    /**
     * Only updates views for one reminder: it reads the enabled state, frequency and last
     * scheduled time stored under property and writes no settings. reminderText starts every
     * accessibility description so each control names its reminder.
     */
    fun updateReminderRow(
        property: String,
        layout: LinearLayout,
        layoutControl: LinearLayout,
        layoutFrequency: LinearLayout,
        layoutDay: LinearLayout,
        layoutTime: LinearLayout,
        txtFrequency: AppCompatTextView,
        txtDay: AppCompatTextView,
        txtTime: AppCompatTextView,
        reminderText: String
    ) {
        // The enabled branch fills the frequency, day and time rows; the disabled branch only
        // updates the description and hides them.
        if (ReminderSettings.isReminderEnabled(this, property)) {
            CoachUtils.setDescription(
                this,
                layout,
                reminderText + " " + (getString(R.string.is_switch) + " " + getString(R.string.on))
            )
            layoutControl.visibility = View.VISIBLE
            val frequency = ReminderSettings.getFrequency(this, property)
            // A frequency equal to neither the daily nor the weekly value leaves the day row and
            // frequency text as they were; only the time row below is refreshed.
            if (frequency == ReminderSettings.getDailyFrequencyValue()) {
                // Daily reminders have no weekday, so the day row is hidden.
                layoutDay.visibility = View.GONE
                txtFrequency.setText(R.string.daily)
                CoachUtils.setDescription(
                    this,
                    layoutFrequency,
                    reminderText + " " + getString(R.string.frequency) + getString(R.string.daily)
                )
            } else if (frequency == ReminderSettings.getWeeklyFrequencyValue()) {
                layoutDay.visibility = View.VISIBLE
                txtFrequency.setText(R.string.weekly)
                CoachUtils.setDescription(
                    this,
                    layoutFrequency,
                    reminderText + " " + getString(R.string.frequency) + getString(R.string.weekly)
                )
                // The weekday comes from the stored last scheduled time rather than from a
                // separate day setting; a stored time falling on a Thursday shows Thursday.
                txtDay.text = CoachUtils.capitalize(
                    dayFormat.format(ReminderSettings.getLastScheduledTime(this, property))
                )
                CoachUtils.setDescription(
                    this,
                    layoutDay,
                    reminderText + " " + getString(R.string.on) + " " +
                            CoachUtils.capitalize(
                                dayFormat.format(ReminderSettings.getLastScheduledTime(this, property))
                            )
                )
            }
            // The visible time uses the locale's short time style, for example 9:30 AM in US
            // English, while the spoken description below goes through CoachUtils.formatTime
            // instead.
            txtTime.text = timeFormat.format(
                ReminderSettings.getLastScheduledTime(this, property)
            )
            CoachUtils.setDescription(
                this,
                layoutTime,
                reminderText + " " + getString(R.string.at) + " " +
                        CoachUtils.formatTime(ReminderSettings.getLastScheduledTime(this, property))
            )
        } else {
            CoachUtils.setDescription(
                this,
                layout,
                reminderText + " " + (getString(R.string.is_switch) + " " + getString(R.string.off))
            )
            // Hiding the control block removes the frequency, day and time rows together; their
            // texts keep whatever values they last had.
            layoutControl.visibility = View.GONE
        }
    }

    /**
     * Each when branch reads the cached switch's id at run time and compares it with
     * buttonView.id; a button matching neither branch only triggers the refresh at the end.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (buttonView.id) {
            findViewCached<View>(ViewIds.reminders_assessment_relationship_satisfaction_switch)!!.id -> {
                // Only switching on needs the exact-alarm permission; switching off is always
                // stored. When switching on is blocked, the dialog opens and the switch is forced
                // back off. That re-enters this method with isChecked false, which stores the
                // reminder as disabled before this outer call continues.
                if (!ReminderSettings.canScheduleExactAlarm(this) && isChecked) {
                    ReminderSettings.showRequestPermissionDialog(this)
                    (findViewCached<View>(ViewIds.reminders_assessment_relationship_satisfaction_switch) as SwitchCompat)
                        .isChecked = false
                } else {
                    // The new checked state is stored under this reminder's key.
                    ReminderSettings.setReminderEnabled(
                        this,
                        isChecked,
                        ReminderSettings.getRelationshipSatisfactionKeyValue()
                    )
                }
            }

            // Same handling as the satisfaction switch above, for the behaviors reminder.
            findViewCached<View>(ViewIds.reminders_assessment_relationship_behaviors_switch)!!.id -> {
                if (!ReminderSettings.canScheduleExactAlarm(this) && isChecked) {
                    ReminderSettings.showRequestPermissionDialog(this)
                    (findViewCached<View>(ViewIds.reminders_assessment_relationship_behaviors_switch) as SwitchCompat)
                        .isChecked = false
                } else {
                    ReminderSettings.setReminderEnabled(
                        this,
                        isChecked,
                        ReminderSettings.getRelationshipBehaviorKeyValue()
                    )
                }
            }
        }
        // Runs after every switch change, including the nested one caused by forcing the switch
        // off; false keeps refreshReminderViews from setting the switch again and looping.
        refreshReminderViews(false)
    }

    /**
     * Every branch first checks canScheduleExactAlarm; without it the permission dialog opens and
     * no setting changes.
     */
    override fun onClick(v: View) {
        when (v.id) {
            findViewCached<View>(ViewIds.reminders_assessment_relationship_satisfaction_layout)!!.id -> {
                if (ReminderSettings.canScheduleExactAlarm(this)) {
                    val switchCompat =
                        findViewCached<View>(ViewIds.reminders_assessment_relationship_satisfaction_switch) as SwitchCompat
                    // Tapping the whole row flips the switch, and the switch's listener then
                    // stores the change. Unlike the switch itself, this path checks the permission
                    // before turning a reminder off as well as on.
                    switchCompat.isChecked = !switchCompat.isChecked
                } else {
                    ReminderSettings.showRequestPermissionDialog(this)
                }
            }

            findViewCached<View>(ViewIds.reminders_assessment_relationship_satisfaction_layout_frequency)!!.id -> {
                if (ReminderSettings.canScheduleExactAlarm(this)) {
                    // The frequency, day and time rows each open a picker bound to this reminder's
                    // key, anchored on the tapped row.
                    showFrequencyMenu(
                        findViewCached<View>(ViewIds.reminders_assessment_relationship_satisfaction_layout_frequency) as LinearLayoutClickable,
                        ReminderSettings.getRelationshipSatisfactionKeyValue()
                    )
                } else {
                    ReminderSettings.showRequestPermissionDialog(this)
                }
            }

            findViewCached<View>(ViewIds.reminders_assessment_relationship_satisfaction_layout_day)!!.id -> {
                if (ReminderSettings.canScheduleExactAlarm(this)) {
                    showDayPicker(
                        findViewCached<View>(ViewIds.reminders_assessment_relationship_satisfaction_layout_day) as LinearLayoutClickable,
                        ReminderSettings.getRelationshipSatisfactionKeyValue(),
                        getString(R.string.track_relationship_satisfaction)
                    )
                } else {
                    ReminderSettings.showRequestPermissionDialog(this)
                }
            }

            findViewCached<View>(ViewIds.reminders_assessment_relationship_satisfaction_layout_time)!!.id -> {
                if (ReminderSettings.canScheduleExactAlarm(this)) {
                    showTimePicker(
                        ReminderSettings.getRelationshipSatisfactionKeyValue(),
                        getString(R.string.track_relationship_satisfaction),
                        findViewCached<View>(ViewIds.reminders_assessment_relationship_satisfaction_layout_time) as LinearLayoutClickable
                    )
                } else {
                    ReminderSettings.showRequestPermissionDialog(this)
                }
            }

            // The behaviors branches below repeat the satisfaction ones with the behaviors key,
            // views and title.
            findViewCached<View>(ViewIds.reminders_assessment_relationship_behaviors_layout)!!.id -> {
                if (ReminderSettings.canScheduleExactAlarm(this)) {
                    val switchCompat =
                        findViewCached<View>(ViewIds.reminders_assessment_relationship_behaviors_switch) as SwitchCompat
                    switchCompat.isChecked = !switchCompat.isChecked
                } else {
                    ReminderSettings.showRequestPermissionDialog(this)
                }
            }

            findViewCached<View>(ViewIds.reminders_assessment_relationship_behaviors_layout_frequency)!!.id -> {
                if (ReminderSettings.canScheduleExactAlarm(this)) {
                    showFrequencyMenu(
                        findViewCached<View>(ViewIds.reminders_assessment_relationship_behaviors_layout_frequency) as LinearLayoutClickable,
                        ReminderSettings.getRelationshipBehaviorKeyValue()
                    )
                } else {
                    ReminderSettings.showRequestPermissionDialog(this)
                }
            }

            findViewCached<View>(ViewIds.reminders_assessment_relationship_behaviors_layout_day)!!.id -> {
                if (ReminderSettings.canScheduleExactAlarm(this)) {
                    showDayPicker(
                        findViewCached<View>(ViewIds.reminders_assessment_relationship_behaviors_layout_day) as LinearLayoutClickable,
                        ReminderSettings.getRelationshipBehaviorKeyValue(),
                        getString(R.string.track_relationship_behaviors)
                    )
                } else {
                    ReminderSettings.showRequestPermissionDialog(this)
                }
            }

            findViewCached<View>(ViewIds.reminders_assessment_relationship_behaviors_layout_time)!!.id -> {
                if (ReminderSettings.canScheduleExactAlarm(this)) {
                    showTimePicker(
                        ReminderSettings.getRelationshipBehaviorKeyValue(),
                        getString(R.string.track_relationship_behaviors),
                        findViewCached<View>(ViewIds.reminders_assessment_relationship_behaviors_layout_time) as LinearLayoutClickable
                    )
                } else {
                    ReminderSettings.showRequestPermissionDialog(this)
                }
            }
        }
    }

    fun showFrequencyMenu(
        layout: LinearLayout,
        property: String
    ) {
        // Gravity.RIGHT aligns the popup with the right edge of the tapped row.
        val popup = PopupMenu(this, layout, Gravity.RIGHT)
        popup.menuInflater.inflate(R.menu.menu_frequency, popup.menu)

        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.fr_daily -> {
                    // commit writes synchronously, so the new frequency is already stored when
                    // setReminderEnabled and the refresh below read the settings; the !! throws if
                    // CoachUtils returns no editor.
                    val editor = CoachUtils.getPreferencesEditor(this)!!
                    editor.putString(
                        ReminderSettings.getFrequencyPrefKey(property),
                        ReminderSettings.getDailyFrequencyValue()
                    ).commit()

                    // Picking a frequency also marks the reminder enabled.
                    ReminderSettings.setReminderEnabled(this, true, property)
                }

                R.id.fr_weekly -> {
                    val editor = CoachUtils.getPreferencesEditor(this)!!
                    editor.putString(
                        ReminderSettings.getFrequencyPrefKey(property),
                        ReminderSettings.getWeeklyFrequencyValue()
                    ).commit()

                    ReminderSettings.setReminderEnabled(this, true, property)
                }
            }
            // Update UI
            refreshReminderViews(false)

            // The spoken confirmation uses the chosen item's title from the menu resource. An item
            // id matching neither case writes nothing but is still refreshed and announced.
            layout.announceForAccessibility(
                "${getString(R.string.selected)} ${getString(R.string.frequency)} ${item.title}"
            )
            CoachUtils2.scheduleAnnounceAndFocus(layout)
            // Returning true tells PopupMenu the click was handled.
            true
        }
        popup.show()
    }

    fun showDayPicker(
        layout: LinearLayout,
        property: String, reminderString: String
    ) {
        // Two listener types are built because ReminderSettings.showFrequencyPicker takes one for
        // each picker implementation; both bodies run the same steps.
        val listener = object : NumberPickerDialog.OnNumberSelectedListener {
            override fun onNumberSelected(number: Int) {
                // number indexes AppConstants.getWeekDays(), and the new trigger is computed from
                // that day together with the stored last scheduled time. An index outside the list
                // throws an IndexOutOfBoundsException.
                val nextTime = ReminderSettings.nextWeeklyOnDay(
                    AppConstants.getWeekDays()[number],
                    ReminderSettings.getLastScheduledTime(applicationContext, property)
                )
                // The new time is stored before setReminderEnabled runs, and only then is the row
                // redrawn and focus moved back to the day row.
                ReminderSettings.setLastScheduledTime(applicationContext, property, nextTime)
                ReminderSettings.setReminderEnabled(applicationContext, true, property)
                refreshReminderViews(false)

                CoachUtils2.scheduleAnnounceAndFocus(layout)
            }
        }

        // Same steps as the listener above, for the app.timepicker picker's callback type.
        val compatListener = object : app.timepicker.NumberPickerDialog.NumberSelectedListener {
            override fun onSelected(number: Int) {
                val nextTime = ReminderSettings.nextWeeklyOnDay(
                    AppConstants.getWeekDays()[number],
                    ReminderSettings.getLastScheduledTime(applicationContext, property)
                )
                ReminderSettings.setLastScheduledTime(applicationContext, property, nextTime)
                ReminderSettings.setReminderEnabled(applicationContext, true, property)
                refreshReminderViews(false)

                CoachUtils2.scheduleAnnounceAndFocus(layout)
            }
        }

        // Show dialog with current day selected
        val cal = Calendar.getInstance()
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). weekDayToIndex turns
        // it into the index of the preselected entry.
        cal.timeInMillis = ReminderSettings.getLastScheduledTime(applicationContext, property)

        // The fourth argument is the index preselected in the picker, derived from the weekday of
        // the stored time.
        ReminderSettings.showFrequencyPicker(
            this@Act_reminders_assessment,
            reminderString,
            layout,
            CoachUtils2.weekDayToIndex(cal.get(Calendar.DAY_OF_WEEK)),
            listener,
            compatListener
        )
    }

    fun showTimePicker(
        timeProperty: String, title: String, view: View
    ) {
        // Both the platform TimePickerDialog callback and the TimePickerDialog2 callback route to
        // saveReminderTime, so either picker stores the time in the same way.
        val listener = TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
            saveReminderTime(hourOfDay, minute, timeProperty)
        }

        val compat = object : TimePickerDialog2.OnTimeSetListener {
            override fun onTimeSet(hour: Int, minute: Int) {
                saveReminderTime(hour, minute, timeProperty)
            }
        }

        // The picker opens at the stored last scheduled time for this reminder.
        ReminderSettings.showTimePicker(
            this@Act_reminders_assessment,
            title, view, listener,
            compat,
            ReminderSettings.getLastScheduledTime(applicationContext, timeProperty)
        )
    }

    /**
     * Only weekly reminders pass the stored time into the calculation, so the weekday can only
     * come from it there. Every other frequency value, including an unrecognised one, goes through
     * nextDailyTriggerTime, which sees hour and minute alone. For example, choosing 21:15 calls
     * nextWeeklyAtHour(last, 21, 15) for a weekly reminder and nextDailyTriggerTime(21, 15) for a
     * daily one.
     */
    fun saveReminderTime(hourOfDay: Int, minute: Int, propertyReminder: String) {
        val frequency = ReminderSettings.getFrequency(applicationContext, propertyReminder)
        val last = ReminderSettings.getLastScheduledTime(applicationContext, propertyReminder)

        val nextTime =
            if (frequency == ReminderSettings.getWeeklyFrequencyValue()) {
                ReminderSettings.nextWeeklyAtHour(
                    last, hourOfDay, minute
                )
            } else {
                ReminderSettings.nextDailyTriggerTime(
                    hourOfDay,
                    minute
                )
            }

        // The computed time is stored first, then the reminder is marked enabled, so setting a
        // time also switches the reminder on.
        ReminderSettings.setLastScheduledTime(applicationContext, propertyReminder, nextTime)

        ReminderSettings.setReminderEnabled(applicationContext, true, propertyReminder)

        // Update UI
        refreshReminderViews(false)
    }

    /**
     * The up arrow finishes the activity, but the call still falls through to super and returns
     * its result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
