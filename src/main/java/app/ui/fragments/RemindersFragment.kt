/*
 * Shows and edits six reminders. Each has an on/off switch, a daily or weekly frequency, a weekday
 * and a time, all kept through ReminderSettings under a per-reminder key. Taps on a row's layouts
 * reach onClick, which flips the switch or opens a frequency menu, day picker or time picker.
 * Switch changes reach onCheckedChanged. Each editing path first writes the new value to storage
 * and then calls refreshReminders, which reads storage back and redraws every row through
 * bindReminderRow. A reminder's day and time both come from one stored timestamp, the last
 * scheduled time, so choosing a day or a time rewrites that single value.
 */
package app.ui.fragments

import android.Manifest
import android.app.TimePickerDialog
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.timepicker.NumberPickerDialog as NumberPickerSheet
import app.timepicker.TimePickerDialog2
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.NumberPickerDialog
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ReminderSettings
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Serves as both the click listener and the checked-change listener for every row, so both
 * handlers tell their sources apart by comparing view ids, not by using separate listener objects.
 */
class RemindersFragment : BaseFragment(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Short time style in the default locale, for example 21:05 or 9:05 PM. It is assigned in
     * onViewCreated and must be set before the first bindReminderRow call, because reading a
     * lateinit field before assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var timeFormat: DateFormat
    /**
     * Pattern EEEE gives the full weekday name in the default locale. Only weekly rows use it,
     * through bindReminderRow.
     */
    private lateinit var dayFormat: SimpleDateFormat
    /**
     * The one permission handed to requestPermissions in onViewCreated. Notifications only need a
     * runtime grant from API 33 on.
     */
    private val permissions = arrayOf(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Only inflates the layout. Listener wiring and the first bind wait for onViewCreated, because
     * the handlers and refreshReminders look views up through requireView().
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.frag_reminders, container, false)
    }

    /**
     * Each case compares the sender's id with the id of the matching switch, looked up in the
     * current view, and stores the new state under that reminder's key. A sender matching no case
     * stores nothing but still reaches the refresh.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, enabled: Boolean) {
        when (buttonView.id) {
            requireView().findViewById<SwitchCompat>(R.id.sw_app_checkout).id -> {
                ReminderSettings.setReminderEnabled(requireActivity(), enabled, ReminderSettings.getCheckOutAppKeyValue())
            }
            requireView().findViewById<SwitchCompat>(R.id.sw_do_mission).id -> {
                ReminderSettings.setReminderEnabled(requireActivity(), enabled, ReminderSettings.getDoMissionKeyValue())
            }
            requireView().findViewById<SwitchCompat>(R.id.sw_track_relationship_satisfaction).id -> {
                ReminderSettings.setReminderEnabled(requireActivity(), enabled, ReminderSettings.getRelationshipSatisfactionKeyValue())
            }
            requireView().findViewById<SwitchCompat>(R.id.sw_track_relationship_behaviors).id -> {
                ReminderSettings.setReminderEnabled(requireActivity(), enabled, ReminderSettings.getRelationshipBehaviorKeyValue())
            }
            requireView().findViewById<SwitchCompat>(R.id.sw_track_relationship_goals).id -> {
                ReminderSettings.setReminderEnabled(requireActivity(), enabled, ReminderSettings.getGoalKeyValue())
            }
            requireView().findViewById<SwitchCompat>(R.id.sw_add_love_note).id -> {
                ReminderSettings.setReminderEnabled(requireActivity(), enabled, ReminderSettings.getLoveNoteKeyValue())
            }
        }
        // Passing false redraws the rows, showing or hiding their controls, without writing stored
        // flags back into the switches. The switch that raised this callback keeps the state the
        // user gave it.
        refreshReminders(false)
    }

    /**
     * For each reminder the pattern is the same: the main layout flips its switch, and the
     * frequency, day and time layouts open the matching chooser for that reminder's key. An id
     * listed in no case does nothing.
     */
    override fun onClick(view: View) {
        when (view.id) {

            requireView().findViewById<LinearLayout>(R.id.reminders_check_out_app_layout).id -> {
                val swReminderEnabled = requireView().findViewById<SwitchCompat>(R.id.sw_app_checkout)
                // Only the switch changes here. Because the checked state really changes, the
                // switch calls onCheckedChanged, which stores the new flag and refreshes the rows.
                swReminderEnabled.isChecked = !swReminderEnabled.isChecked
            }
            requireView().findViewById<LinearLayout>(R.id.reminders_check_out_app_layout_frequency).id -> {
                val v = requireView().findViewById<LinearLayout>(R.id.reminders_check_out_app_layout_frequency)
                // The frequency layout is both the popup's anchor and the view that gets the
                // accessibility announcement once an item is picked.
                showFrequencyMenu(v, ReminderSettings.getCheckOutAppKeyValue())
            }
            requireView().findViewById<LinearLayout>(R.id.reminders_check_out_app_layout_day).id -> {
                val v = requireView().findViewById<LinearLayout>(R.id.reminders_check_out_app_layout_day)
                // The reminder's title string names the day chooser, and the day layout is handed
                // over as the row the chooser belongs to.
                showDayPicker(v, ReminderSettings.getCheckOutAppKeyValue(), getString(R.string.check_out_the_app))
            }
            requireView().findViewById<LinearLayout>(R.id.reminders_check_out_app_layout_time).id -> {
                // The title and the time layout go to ReminderSettings.showTimePicker. The chooser
                // starts from this key's stored timestamp.
                showTimePicker(
                    ReminderSettings.getCheckOutAppKeyValue(),
                    getString(R.string.check_out_the_app),
                    requireView().findViewById<LinearLayout>(R.id.reminders_check_out_app_layout_time)
                )
            }

            // The same four cases as the check-out rows, bound to the do-a-mission key and its
            // views.
            requireView().findViewById<LinearLayout>(R.id.reminders_do_a_mission_layout).id -> {
                val swReminderEnabled = requireView().findViewById<SwitchCompat>(R.id.sw_do_mission)
                swReminderEnabled.isChecked = !swReminderEnabled.isChecked
            }
            requireView().findViewById<LinearLayout>(R.id.reminders_do_a_mission_layout_frequency).id -> {
                val v = requireView().findViewById<LinearLayout>(R.id.reminders_do_a_mission_layout_frequency)
                showFrequencyMenu(v, ReminderSettings.getDoMissionKeyValue())
            }
            requireView().findViewById<LinearLayout>(R.id.reminders_do_a_mission_layout_day).id -> {
                val v = requireView().findViewById<LinearLayout>(R.id.reminders_do_a_mission_layout_day)
                showDayPicker(v, ReminderSettings.getDoMissionKeyValue(), getString(R.string.do_a_mission))
            }
            requireView().findViewById<LinearLayout>(R.id.reminders_do_a_mission_layout_time).id -> {
                showTimePicker(
                    ReminderSettings.getDoMissionKeyValue(),
                    getString(R.string.do_a_mission),
                    requireView().findViewById<LinearLayout>(R.id.reminders_do_a_mission_layout_time)
                )
            }

            // The same four cases, bound to the relationship satisfaction key.
            requireView().findViewById<LinearLayout>(R.id.reminders_relationship_satisfaction_layout).id -> {
                val swReminderEnabled = requireView().findViewById<SwitchCompat>(R.id.sw_track_relationship_satisfaction)
                swReminderEnabled.isChecked = !swReminderEnabled.isChecked
            }
            requireView().findViewById<LinearLayout>(R.id.reminders_relationship_satisfaction_layout_frequency).id -> {
                val v = requireView().findViewById<LinearLayout>(R.id.reminders_relationship_satisfaction_layout_frequency)
                showFrequencyMenu(v, ReminderSettings.getRelationshipSatisfactionKeyValue())
            }
            requireView().findViewById<LinearLayout>(R.id.reminders_relationship_satisfaction_layout_day).id -> {
                val v = requireView().findViewById<LinearLayout>(R.id.reminders_relationship_satisfaction_layout_day)
                showDayPicker(v, ReminderSettings.getRelationshipSatisfactionKeyValue(), getString(R.string.track_relationship_satisfaction))
            }
            requireView().findViewById<LinearLayout>(R.id.reminders_relationship_satisfaction_layout_time).id -> {
                showTimePicker(
                    ReminderSettings.getRelationshipSatisfactionKeyValue(),
                    getString(R.string.track_relationship_satisfaction),
                    requireView().findViewById<LinearLayout>(R.id.reminders_relationship_satisfaction_layout_time)
                )
            }

            // The same four cases, bound to the relationship behavior key.
            requireView().findViewById<LinearLayout>(R.id.reminders_relationship_behaviors_layout).id -> {
                val swReminderEnabled = requireView().findViewById<SwitchCompat>(R.id.sw_track_relationship_behaviors)
                swReminderEnabled.isChecked = !swReminderEnabled.isChecked
            }
            requireView().findViewById<LinearLayout>(R.id.reminders_relationship_behaviors_layout_frequency).id -> {
                val v = requireView().findViewById<LinearLayout>(R.id.reminders_relationship_behaviors_layout_frequency)
                showFrequencyMenu(v, ReminderSettings.getRelationshipBehaviorKeyValue())
            }
            requireView().findViewById<LinearLayout>(R.id.reminders_relationship_behaviors_layout_day).id -> {
                val v = requireView().findViewById<LinearLayout>(R.id.reminders_relationship_behaviors_layout_day)
                showDayPicker(v, ReminderSettings.getRelationshipBehaviorKeyValue(), getString(R.string.track_relationship_behaviors))
            }
            requireView().findViewById<LinearLayout>(R.id.reminders_relationship_behaviors_layout_time).id -> {
                showTimePicker(
                    ReminderSettings.getRelationshipBehaviorKeyValue(),
                    getString(R.string.track_relationship_behaviors),
                    requireView().findViewById<LinearLayout>(R.id.reminders_relationship_behaviors_layout_time)
                )
            }

            // The same four cases, bound to the goal key. Its switch and string ids use different
            // words from its layout ids.
            requireView().findViewById<LinearLayout>(R.id.reminders_goal_layout).id -> {
                val swReminderEnabled = requireView().findViewById<SwitchCompat>(R.id.sw_track_relationship_goals)
                swReminderEnabled.isChecked = !swReminderEnabled.isChecked
            }
            requireView().findViewById<LinearLayout>(R.id.reminders_goal_layout_frequency).id -> {
                val v = requireView().findViewById<LinearLayout>(R.id.reminders_goal_layout_frequency)
                showFrequencyMenu(v, ReminderSettings.getGoalKeyValue())
            }
            requireView().findViewById<LinearLayout>(R.id.reminders_goal_layout_day).id -> {
                val v = requireView().findViewById<LinearLayout>(R.id.reminders_goal_layout_day)
                showDayPicker(v, ReminderSettings.getGoalKeyValue(), getString(R.string.track_relationship_goal))
            }
            requireView().findViewById<LinearLayout>(R.id.reminders_goal_layout_time).id -> {
                showTimePicker(
                    ReminderSettings.getGoalKeyValue(),
                    getString(R.string.track_relationship_goal),
                    requireView().findViewById<LinearLayout>(R.id.reminders_goal_layout_time)
                )
            }

            // The same four cases, bound to the love note key.
            requireView().findViewById<LinearLayout>(R.id.reminders_love_note_layout).id -> {
                val swReminderEnabled = requireView().findViewById<SwitchCompat>(R.id.sw_add_love_note)
                swReminderEnabled.isChecked = !swReminderEnabled.isChecked
            }
            requireView().findViewById<LinearLayout>(R.id.reminders_love_note_layout_frequency).id -> {
                val v = requireView().findViewById<LinearLayout>(R.id.reminders_love_note_layout_frequency)
                showFrequencyMenu(v, ReminderSettings.getLoveNoteKeyValue())
            }
            requireView().findViewById<LinearLayout>(R.id.reminders_love_note_layout_day).id -> {
                val v = requireView().findViewById<LinearLayout>(R.id.reminders_love_note_layout_day)
                showDayPicker(v, ReminderSettings.getLoveNoteKeyValue(), getString(R.string.add_a_love_note_for_partner))
            }
            requireView().findViewById<LinearLayout>(R.id.reminders_love_note_layout_time).id -> {
                showTimePicker(
                    ReminderSettings.getLoveNoteKeyValue(),
                    getString(R.string.add_a_love_note_for_partner),
                    requireView().findViewById<LinearLayout>(R.id.reminders_love_note_layout_time)
                )
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every clickable layout and every switch reports to this fragment. All listeners are in
        // place before refreshReminders runs below.
        requireView().findViewById<LinearLayout>(R.id.reminders_check_out_app_layout).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.reminders_check_out_app_layout_frequency).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.reminders_check_out_app_layout_day).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.reminders_check_out_app_layout_time).setOnClickListener(this)
        requireView().findViewById<SwitchCompat>(R.id.sw_app_checkout).setOnCheckedChangeListener(this)

        requireView().findViewById<LinearLayout>(R.id.reminders_do_a_mission_layout).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.reminders_do_a_mission_layout_frequency).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.reminders_do_a_mission_layout_day).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.reminders_do_a_mission_layout_time).setOnClickListener(this)
        requireView().findViewById<SwitchCompat>(R.id.sw_do_mission).setOnCheckedChangeListener(this)

        requireView().findViewById<LinearLayout>(R.id.reminders_relationship_satisfaction_layout).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.reminders_relationship_satisfaction_layout_frequency)
            .setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.reminders_relationship_satisfaction_layout_day).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.reminders_relationship_satisfaction_layout_time).setOnClickListener(this)
        requireView().findViewById<SwitchCompat>(R.id.sw_track_relationship_satisfaction).setOnCheckedChangeListener(
            this
        )

        requireView().findViewById<LinearLayout>(R.id.reminders_relationship_behaviors_layout).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.reminders_relationship_behaviors_layout_frequency)
            .setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.reminders_relationship_behaviors_layout_day).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.reminders_relationship_behaviors_layout_time).setOnClickListener(this)
        requireView().findViewById<SwitchCompat>(R.id.sw_track_relationship_behaviors).setOnCheckedChangeListener(this)

        requireView().findViewById<LinearLayout>(R.id.reminders_goal_layout).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.reminders_goal_layout_frequency).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.reminders_goal_layout_day).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.reminders_goal_layout_time).setOnClickListener(this)
        requireView().findViewById<SwitchCompat>(R.id.sw_track_relationship_goals).setOnCheckedChangeListener(this)

        requireView().findViewById<LinearLayout>(R.id.reminders_love_note_layout).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.reminders_love_note_layout_frequency).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.reminders_love_note_layout_day).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.reminders_love_note_layout_time).setOnClickListener(this)
        requireView().findViewById<SwitchCompat>(R.id.sw_add_love_note).setOnCheckedChangeListener(this)

        // The formats must exist before refreshReminders below, which reads them through
        // bindReminderRow for every enabled row.
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
        dayFormat = SimpleDateFormat("EEEE", Locale.getDefault())

        // Passing true copies each stored enabled flag into its switch. The listeners are already
        // attached, so a switch whose layout default differs from the stored flag raises
        // onCheckedChanged. That stores the same flag again and runs another refresh with false.
        refreshReminders(switchChange = true)

        // The request is made only on TIRAMISU (API 33) or later, and only while the grant is
        // missing. The value 1 is the request code passed with it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    requireContext(), Manifest.permission.POST_NOTIFICATIONS
                )
                != PackageManager.PERMISSION_GRANTED
            ) {

                ActivityCompat.requestPermissions(requireActivity(), permissions, 1)
            }
        }
    }

    /**
     * Turns a picked hour and minute into the next trigger timestamp for the key and stores it as
     * the last scheduled time, the one value the row reads for both day and time. Only a frequency
     * equal to the weekly value takes the weekly branch; any other value, whatever it is, is
     * treated as daily.
     */
    fun saveReminderTime(hour: Int, minute: Int, propertyReminder: String) {
        val frequency = ReminderSettings.getFrequency(requireActivity(), propertyReminder)
        // The previous timestamp is read because nextWeeklyAtHour receives it along with the hour
        // and minute. The daily branch calls nextDailyTriggerTime with the hour and minute only.
        val dateTime = ReminderSettings.getLastScheduledTime(requireActivity(), propertyReminder)

        val nextTriggerTime = if (frequency == ReminderSettings.getWeeklyFrequencyValue()) {
            ReminderSettings.nextWeeklyAtHour(dateTime, hour, minute)
        } else {
            // Daily
            ReminderSettings.nextDailyTriggerTime(hour, minute)
        }

        // The timestamp is stored first and the reminder is then marked enabled in storage, so a
        // picked time always leaves the reminder's stored flag on.
        ReminderSettings.setLastScheduledTime(
            requireActivity(), propertyReminder, nextTriggerTime
        )
        ReminderSettings.setReminderEnabled(requireActivity(), true, propertyReminder)
        // Passing false leaves the switches alone. The row's time, and for weekly rows its day,
        // are redrawn from the new timestamp.
        refreshReminders(switchChange = false)
    }

    //===============================Day picker====================
    fun showDayPicker(layout: LinearLayout, property: String, reminderString: String) {
        // The picked number is used directly as an index into getWeekDays(), so it must lie within
        // that collection's bounds, or the lookup throws.
        val dayListener = object : NumberPickerDialog.OnNumberSelectedListener {
            override fun onNumberSelected(number: Int) {
                val calendarDay = AppConstants.getWeekDays()[number]
                // nextWeeklyOnDay receives both the chosen weekday and the stored timestamp, which
                // is read fresh at selection time, not when the chooser was opened.
                val schedule = ReminderSettings.nextWeeklyOnDay(
                    calendarDay,
                    ReminderSettings.getLastScheduledTime(requireActivity(), property)
                )
                ReminderSettings.setLastScheduledTime(requireActivity(), property, schedule)
                ReminderSettings.setReminderEnabled(requireActivity(), true, property)

                refreshReminders(switchChange = false)
                // Called after the refresh, so the row's description and day text are already
                // updated when CoachUtils2 receives the layout.
                CoachUtils2.scheduleAnnounceAndFocus(layout)
            }
        }

        // A second listener, of the app.timepicker sheet type. Its body repeats the one above, so
        // the stored result is the same whichever listener ReminderSettings.showFrequencyPicker
        // ends up calling.
        val dayPickerDialog = object : NumberPickerSheet.NumberSelectedListener {
            override fun onSelected(number: Int) {
                val calendarDay = AppConstants.getWeekDays()[number]
                val schedule = ReminderSettings.nextWeeklyOnDay(
                    calendarDay,
                    ReminderSettings.getLastScheduledTime(requireActivity(), property)
                )
                ReminderSettings.setLastScheduledTime(requireActivity(), property, schedule)
                ReminderSettings.setReminderEnabled(requireActivity(), true, property)
                refreshReminders(switchChange = false)
                CoachUtils2.scheduleAnnounceAndFocus(layout)
            }
        }

        // Calendar.getInstance uses the default time zone and locale, so the weekday read below is
        // the device's local weekday for the stored instant.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = ReminderSettings.getLastScheduledTime(requireActivity(), property)

        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). It goes through
        // CoachUtils2.weekDayToIndex and is then passed to the picker as currentDay.
        val currentDay = CoachUtils2.weekDayToIndex(calendar.get(Calendar.DAY_OF_WEEK))
        // The day chooser opens through showFrequencyPicker, which receives the title, the row,
        // the starting index and both listeners.
        ReminderSettings.showFrequencyPicker(requireActivity(), reminderString, layout, currentDay, dayListener, dayPickerDialog)
    }

    //=============Frequency popup===========
    fun showFrequencyMenu(layout: LinearLayout, property: String) {
        // Gravity.RIGHT lines the popup up with the right edge of the anchor layout.
        val frequencyPopupMenu = PopupMenu(requireActivity(), layout, Gravity.RIGHT)
        frequencyPopupMenu.menuInflater.inflate(R.menu.menu_frequency, frequencyPopupMenu.menu)
        frequencyPopupMenu.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.fr_daily -> {
                    // commit stores the value before it returns, so getFrequency sees the new
                    // frequency when refreshReminders runs below. The !! throws a
                    // NullPointerException if getPreferencesEditor returns null.
                    CoachUtils.getPreferencesEditor(context)!!.putString(
                        ReminderSettings.getFrequencyPrefKey(property),
                        ReminderSettings.getDailyFrequencyValue()
                    ).commit()

                    // Picking a frequency also turns the reminder on in storage, matching what the
                    // day and time choosers do.
                    ReminderSettings.setReminderEnabled(requireActivity(), true, property)
                }

                R.id.fr_weekly -> {
                    // The same write as the daily case, with the weekly value. bindReminderRow
                    // then shows the day sub-row for this reminder.
                    CoachUtils.getPreferencesEditor(context)!!.putString(
                        ReminderSettings.getFrequencyPrefKey(property),
                        ReminderSettings.getWeeklyFrequencyValue()
                    ).commit()

                    ReminderSettings.setReminderEnabled(requireActivity(), true, property)
                }
            }

            // Runs after any item, including one matched by neither case. Such an item only
            // refreshes and announces.
            refreshReminders(switchChange = false)
            // The announcement ends with the menu item's own title, so the spoken choice follows
            // the menu resource, not the stored value.
            layout.announceForAccessibility(getString(R.string.selected) + " " + getString(R.string.frequency) + " " + menuItem.title)

            // Called after the announcement and the refresh, so the row passed on already shows
            // the new frequency text.
            CoachUtils2.scheduleAnnounceAndFocus(layout)

            // Returning true marks the menu click as handled.
            true
        }

        frequencyPopupMenu.show()
    }

    //=============Time picker===========
    fun showTimePicker(timeProperty: String, title: String, view: View) {
        // The platform listener reports hourOfDay in 0 to 23. Its first argument, the picker
        // widget, is not needed.
        val tpd = TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
            saveReminderTime(hourOfDay, minute, timeProperty)
        }

        // Takes the same hour and minute path as the platform listener, so both choosers store
        // identical results.
        val preferenceTimePicker = object : TimePickerDialog2.OnTimeSetListener {
            override fun onTimeSet(hourOfDay: Int, minute: Int) {
                saveReminderTime(hourOfDay, minute, timeProperty)
            }
        }

        ReminderSettings.showTimePicker(
            requireActivity(), title, view, tpd, preferenceTimePicker,
            ReminderSettings.getLastScheduledTime(requireActivity(), timeProperty)
        )
    }

    //=====Switch change=======
    fun refreshReminders(switchChange: Boolean) {
        if (switchChange) {
            // Setting isChecked raises onCheckedChanged only when the value differs from the
            // switch's current state.
            requireView().findViewById<SwitchCompat>(R.id.sw_app_checkout).isChecked =
                ReminderSettings.isReminderEnabled(requireActivity(), ReminderSettings.getCheckOutAppKeyValue())
        }

        val appCheckLayout = requireView().findViewById<LinearLayout>(R.id.reminders_check_out_app_layout)
        val appCheckFrequencyView = requireView().findViewById<LinearLayout>(R.id.reminders_check_out_app_layout_frequency)
        val appCheckDayView = requireView().findViewById<LinearLayout>(R.id.reminders_check_out_app_layout_day)
        val appCheckTimeView = requireView().findViewById<LinearLayout>(R.id.reminders_check_out_app_layout_time)
        val txtFrequency = requireView().findViewById<AppCompatTextView>(R.id.reminders_check_out_app_txt_frequency)
        val txtDay = requireView().findViewById<AppCompatTextView>(R.id.reminders_check_out_app_txt_day)
        val txtTime = requireView().findViewById<AppCompatTextView>(R.id.reminders_check_out_app_txt_time)

        // Each bindReminderRow call receives, in order: the key, the row, its control container,
        // the three clickable sub-rows, their three text views and the spoken reminder name.
        bindReminderRow(
            ReminderSettings.getCheckOutAppKeyValue(),
            appCheckLayout, requireView().findViewById<LinearLayout>(R.id.reminders_check_out_app_layout_control), appCheckFrequencyView,
            appCheckDayView, appCheckTimeView,
            txtFrequency, txtDay, txtTime,
            getString(R.string.check_out_the_app)
        )

        //=============Do a mission================================================================
        if (switchChange) {
            // The same steps for each following reminder: optional switch sync, view lookup, then
            // bindReminderRow with that reminder's key and title.
            requireView().findViewById<SwitchCompat>(R.id.sw_do_mission).isChecked =
                ReminderSettings.isReminderEnabled(requireActivity(), ReminderSettings.getDoMissionKeyValue())
        }

        val missionLayout = requireView().findViewById<LinearLayout>(R.id.reminders_do_a_mission_layout)
        val missionFrequencyView = requireView().findViewById<LinearLayout>(R.id.reminders_do_a_mission_layout_frequency)
        val missionDayView = requireView().findViewById<LinearLayout>(R.id.reminders_do_a_mission_layout_day)
        val missionTimeView = requireView().findViewById<LinearLayout>(R.id.reminders_do_a_mission_layout_time)
        val missionFrequency = requireView().findViewById<AppCompatTextView>(R.id.reminders_do_a_mission_txt_frequency)
        val missionDay = requireView().findViewById<AppCompatTextView>(R.id.reminders_do_a_mission_txt_day)
        val missionTime = requireView().findViewById<AppCompatTextView>(R.id.reminders_do_a_mission_txt_time)

        bindReminderRow(
            ReminderSettings.getDoMissionKeyValue(),
            missionLayout, requireView().findViewById<LinearLayout>(R.id.reminders_do_a_mission_layout_control),
            missionFrequencyView, missionDayView, missionTimeView,
            missionFrequency, missionDay, missionTime,
            getString(R.string.do_a_mission)
        )

        //==============Track relationship satisfaction============
        if (switchChange) {
            requireView().findViewById<SwitchCompat>(R.id.sw_track_relationship_satisfaction).isChecked =
                ReminderSettings.isReminderEnabled(
                    requireActivity(),
                    ReminderSettings.getRelationshipSatisfactionKeyValue()
                )
        }

        val satisfactionLayout =
            requireView().findViewById<LinearLayout>(R.id.reminders_relationship_satisfaction_layout)
        val satisfactionFrequencyView =
            requireView().findViewById<LinearLayout>(R.id.reminders_relationship_satisfaction_layout_frequency)
        val satisfactionDayView =
            requireView().findViewById<LinearLayout>(R.id.reminders_relationship_satisfaction_layout_day)
        val satisfactionTimeView =
            requireView().findViewById<LinearLayout>(R.id.reminders_relationship_satisfaction_layout_time)
        val satisfactionFrequency =
            requireView().findViewById<AppCompatTextView>(R.id.reminders_relationship_satisfaction_txt_frequency)
        val satisfactionDay =
            requireView().findViewById<AppCompatTextView>(R.id.reminders_relationship_satisfaction_txt_day)
        val satisfactionTime =
            requireView().findViewById<AppCompatTextView>(R.id.reminders_relationship_satisfaction_txt_time)

        bindReminderRow(
            ReminderSettings.getRelationshipSatisfactionKeyValue(),
            satisfactionLayout, requireView().findViewById<LinearLayout>(R.id.reminders_relationship_satisfaction_layout_control),
            satisfactionFrequencyView, satisfactionDayView, satisfactionTimeView, satisfactionFrequency, satisfactionDay,
            satisfactionTime,
            getString(R.string.track_relationship_satisfaction)
        )


        //=============Track relationship behaviors======
        if (switchChange) {
            requireView().findViewById<SwitchCompat>(R.id.sw_track_relationship_behaviors).isChecked =
                ReminderSettings.isReminderEnabled(requireActivity(), ReminderSettings.getRelationshipBehaviorKeyValue())
        }

        val behaviorLayout = requireView().findViewById<LinearLayout>(R.id.reminders_relationship_behaviors_layout)
        val behaviorFrequencyView =
            requireView().findViewById<LinearLayout>(R.id.reminders_relationship_behaviors_layout_frequency)
        val behaviorDayView = requireView().findViewById<LinearLayout>(R.id.reminders_relationship_behaviors_layout_day)
        val behaviorTimeView = requireView().findViewById<LinearLayout>(R.id.reminders_relationship_behaviors_layout_time)
        val behaviorFrequency =
            requireView().findViewById<AppCompatTextView>(R.id.reminders_relationship_behaviors_txt_frequency)
        val behaviorDay = requireView().findViewById<AppCompatTextView>(R.id.reminders_relationship_behaviors_txt_day)
        val behaviorTime = requireView().findViewById<AppCompatTextView>(R.id.reminders_relationship_behaviors_txt_time)

        bindReminderRow(
            ReminderSettings.getRelationshipBehaviorKeyValue(), behaviorLayout,
            requireView().findViewById<LinearLayout>(R.id.reminders_relationship_behaviors_layout_control),
            behaviorFrequencyView, behaviorDayView, behaviorTimeView, behaviorFrequency, behaviorDay, behaviorTime,
            getString(R.string.track_relationship_behaviors)
        )

        //==============Track relationship goal====================
        if (switchChange) {
            // The goal reminder's switch id uses the plural "goals", while its layout and text ids
            // use "goal".
            requireView().findViewById<SwitchCompat>(R.id.sw_track_relationship_goals).isChecked =
                ReminderSettings.isReminderEnabled(requireActivity(), ReminderSettings.getGoalKeyValue())
        }

        val goalsLayout = requireView().findViewById<LinearLayout>(R.id.reminders_goal_layout)
        val goalsFrequencyView = requireView().findViewById<LinearLayout>(R.id.reminders_goal_layout_frequency)
        val goalsDayView = requireView().findViewById<LinearLayout>(R.id.reminders_goal_layout_day)
        val goalsTimeView = requireView().findViewById<LinearLayout>(R.id.reminders_goal_layout_time)
        val goalsFrequency = requireView().findViewById<AppCompatTextView>(R.id.reminders_goal_txt_frequency)
        val goalsDay = requireView().findViewById<AppCompatTextView>(R.id.reminders_goal_txt_day)
        val goalsTime = requireView().findViewById<AppCompatTextView>(R.id.reminders_goal_txt_time)

        bindReminderRow(
            ReminderSettings.getGoalKeyValue(), goalsLayout,
            requireView().findViewById<LinearLayout>(R.id.reminders_goal_layout_control),
            goalsFrequencyView, goalsDayView, goalsTimeView, goalsFrequency, goalsDay, goalsTime,
            getString(R.string.track_relationship_goal)
        )

        //=============Love note========================================
        if (switchChange) {
            requireView().findViewById<SwitchCompat>(R.id.sw_add_love_note).isChecked =
                ReminderSettings.isReminderEnabled(requireActivity(), ReminderSettings.getLoveNoteKeyValue())
        }

        val loveNoteLayout = requireView().findViewById<LinearLayout>(R.id.reminders_love_note_layout)
        val loveNoteFrequencyView = requireView().findViewById<LinearLayout>(R.id.reminders_love_note_layout_frequency)
        val loveNoteDayView = requireView().findViewById<LinearLayout>(R.id.reminders_love_note_layout_day)
        val loveNoteTimeView = requireView().findViewById<LinearLayout>(R.id.reminders_love_note_layout_time)
        val loveNoteFrequency = requireView().findViewById<AppCompatTextView>(R.id.reminders_love_note_txt_frequency)
        val loveNoteDay = requireView().findViewById<AppCompatTextView>(R.id.reminders_love_note_txt_day)
        val loveNoteTime = requireView().findViewById<AppCompatTextView>(R.id.reminders_love_note_txt_time)

        bindReminderRow(
            ReminderSettings.getLoveNoteKeyValue(), loveNoteLayout,
            requireView().findViewById<LinearLayout>(R.id.reminders_love_note_layout_control),
            loveNoteFrequencyView, loveNoteDayView, loveNoteTimeView, loveNoteFrequency, loveNoteDay, loveNoteTime,
            getString(R.string.add_a_love_note_for_partner)
        )
    }

    /**
     * Shows one reminder's row from storage. When enabled, the row's description says on, the
     * control container is shown, the frequency decides whether the day sub-row appears, and the
     * time text is rebuilt from the stored timestamp. When disabled, the description says off and
     * the control container is hidden, leaving its texts as they were.
     */
    fun bindReminderRow(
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
        // The enabled flag is read from storage, not from the switch, so a switch not synced by
        // the caller does not affect this row's drawing.
        if (ReminderSettings.isReminderEnabled(requireActivity(), property)) {

            CoachUtils.setDescription(
                requireActivity(), layout,
                reminderText + " " + getString(R.string.is_switch) + " " + getString(R.string.on)
            )

            // VISIBLE reverses the GONE set by the disabled branch of an earlier call.
            layoutControl.visibility = View.VISIBLE

            val frequency = ReminderSettings.getFrequency(requireActivity(), property)
            // A frequency equal to neither stored value skips both branches. The day sub-row's
            // visibility and the frequency text then stay as the last bind left them.
            if (frequency == ReminderSettings.getDailyFrequencyValue()) {
                // Daily reminders have no weekday, so the day sub-row is hidden.
                layoutDay.visibility = View.GONE
                txtFrequency.setText(R.string.daily)
                CoachUtils.setDescription(
                    requireActivity(), layoutFrequency,
                    reminderText + " " + getString(R.string.frequency) + getString(R.string.daily)
                )
            } else if (frequency == ReminderSettings.getWeeklyFrequencyValue()) {
                // Weekly reminders show the day sub-row. Its text and description are both taken
                // from the stored timestamp's weekday.
                layoutDay.visibility = View.VISIBLE
                txtFrequency.setText(R.string.weekly)
                CoachUtils.setDescription(
                    requireActivity(), layoutFrequency,
                    reminderText + " " + getString(R.string.frequency) + getString(R.string.weekly)
                )
                // The full weekday name of the stored timestamp in the default locale, passed
                // through CoachUtils.capitalize before it is shown.
                txtDay.text =
                    CoachUtils.capitalize(dayFormat.format(ReminderSettings.getLastScheduledTime(requireActivity(), property)))

                CoachUtils.setDescription(
                    requireActivity(), layoutDay, reminderText + " " + getString(R.string.on) + " " +
                            CoachUtils.capitalize(dayFormat.format(ReminderSettings.getLastScheduledTime(requireActivity(), property)))
                )
            }

            // The time text uses the short locale format, while the spoken description below uses
            // CoachUtils.formatTime on the same timestamp. The shown and spoken forms come from
            // different formatters.
            txtTime.text = timeFormat.format(ReminderSettings.getLastScheduledTime(requireActivity(), property))
            CoachUtils.setDescription(
                requireActivity(), layoutTime, reminderText + " " + getString(R.string.at) + " " +
                        CoachUtils.formatTime(ReminderSettings.getLastScheduledTime(requireActivity(), property))
            )
        } else {
            // The row still gets a description when off, so it announces its off state.
            CoachUtils.setDescription(
                requireActivity(), layout,
                reminderText + " " + getString(R.string.is_switch) + " " + getString(R.string.off)
            )
            // GONE takes the control container out of the layout, so its frequency, day and time
            // sub-rows cannot be tapped while the reminder is off.
            layoutControl.visibility = View.GONE
        }
    }
}
