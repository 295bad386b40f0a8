/*
 * Step five of the problem-solving flow takes the problem, possible solutions and chosen solution
 * from its arguments. It lets the user pick a plan end date and a check-in date and time, and
 * optionally turn on try-plan and check-in reminders. Picked values are kept in the fragment's
 * fields, and each picker callback writes a field and then redraws labels through updateDateLabels
 * or updateFrequencyViews. updateSaveButton enables the host's next action once both dates exist.
 * Saving starts from a local broadcast heard only between onResume and onPause; savePlan stores or
 * updates the plan, schedules exact alarms for a new plan when the switches are on, opens the
 * recap screen and finishes the activity.
 */
package app.coach.problemsolving.steps

import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.PendingIntent
import android.app.TimePickerDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.SwitchCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.res.ViewIds
import app.timepicker.DatePickerDialog2
import app.timepicker.TimePickerDialog2
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_jText
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_problem_solving.Act_problem_solving
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_problem_solving.Act_problem_solving_flow
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_problem_solving.Act_problem_solving_recap
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeTracker
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.NumberPickerDialog
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ReminderSettings
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.Receivers.AlarmReceiverProblemSolvingReminders
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Random
import org.json.JSONObject

/**
 * Must be hosted by Act_problem_solving_flow, because onCreate casts the activity and the host's
 * plan, fromNone, title and next-button state are used throughout.
 */
class ProblemSolvingStep5Fragment : BaseFragment() {

    /**
     * Host activity, assigned in onCreate by a plain cast, so any other host throws
     * ClassCastException there.
     */
    lateinit var act: Act_problem_solving_flow
    /**
     * Rebuilt in every onResume and unregistered in onPause, so onResume must run before onPause
     * for this lateinit to be set.
     */
    lateinit var bRec: BroadcastReceiver

    /**
     * Text from the earlier steps, read from the arguments in onCreate and passed unchanged to the
     * repository by savePlan.
     */
    lateinit var problem: String
    lateinit var possible_solutions: String
    lateinit var solution: String

    /**
     * Plan end moment in epoch milliseconds, where -1 means not chosen yet. Together with
     * checkinDate it gates the next action in updateSaveButton.
     */
    private var untilDate = -1L
    /**
     * Check-in moment in epoch milliseconds, holding date and time together, where -1 means not
     * chosen. saveDate keeps its time of day and updateTime keeps its day.
     */
    private var checkinDate = -1L

    /**
     * Repeat choice for the try-plan alarm, one of ReminderSettings' frequency values. It starts
     * as daily and is changed only by showFrequencyMenu.
     */
    private var frequency: String = ReminderSettings.getDailyFrequencyValue()
    /**
     * Trigger moment of the try-plan reminder, separate from untilDate. It starts at the current
     * moment and is moved by applyPickedTime and showFrequencyPicker.
     */
    var tryPlanTime: Long = System.currentTimeMillis()
    /**
     * Trigger moment of the check-in reminder alarm, set from the reminder time row through
     * applyPickedTime. It is separate from checkinDate, which the date and time labels show and
     * the repository stores.
     */
    private var checkinTime: Long = System.currentTimeMillis()

    /**
     * Both formats are created in onViewCreated, and updateFrequencyViews dereferences them with
     * !!, so it must not run before the view exists.
     */
    private var timeFormat: DateFormat? = null
    private var dayFormat: SimpleDateFormat? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        act = activity as Act_problem_solving_flow
        // Without a bundle the lateinit strings stay unset and both dates stay -1. A bundle
        // lacking any of the three strings throws at the !!. getLong gives 0 for a missing date
        // key, which is why onViewCreated treats 0 like -1.
        arguments?.let {
            problem = it.getString("problem")!!
            possible_solutions = it.getString("possible_solutions")!!
            solution = it.getString("solution")!!
            untilDate = it.getLong("until_date")
            checkinDate = it.getLong("checkin_date")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_problem_solving_step5, container, false)
    }

    override fun onPause() {
        super.onPause()
        val localBroadcastManager =
            LocalBroadcastManager.getInstance(requireActivity())
        // Pairs with the registration in onResume, so a save broadcast sent while this step is
        // paused is not handled here.
        localBroadcastManager.unregisterReceiver(bRec)
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter(AppConstants.broadcastAction())
        // Any broadcast with AppConstants.broadcastAction() received while resumed saves the plan
        // and ends the activity. The action check repeats the filter's condition inside onReceive.
        bRec = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == AppConstants.broadcastAction()) {
                    savePlan()
                }
            }
        }
        // Set on every resume, so the host shows the save title again whenever this step comes
        // back to the front.
        act.setTitleResource(R.string.save)
        val localBroadcastManager =
            LocalBroadcastManager.getInstance(requireActivity())
        localBroadcastManager.registerReceiver(bRec, filter)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The short time style follows the device locale, and "EEEE" gives the full weekday name;
        // updateFrequencyViews uses both for the try-plan labels.
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
        dayFormat = SimpleDateFormat("EEEE", Locale.getDefault())

        requireView().findViewById<AppCompatButton>(ViewIds.problem_solving_step5_btn_tips).setOnClickListener {
            // The tips come from the "5_tips" key of the problem-solving flow JSON asset.
            // JSONObject and getString throw JSONException if the text is not an object or lacks
            // that key.
            val gson = CoachUtils.readAssetText(
                requireActivity(),
                AppConstants.CONTENT_PATH + ToolIds.problemSolving() + "_flow.json"
            )
            val jsonObject = JSONObject(gson)
            val act = Intent(activity, Act_jText::class.java)
            act.putExtra("content", jsonObject.getString("5_tips"))
            act.putExtra("title", getString(R.string.tips))
            startActivity(act)
        }

        // Resolution Date Picker
        requireView().findViewById<AppCompatTextView>(ViewIds.problem_solving_step5_txt_date_until).setOnClickListener {
            // Both listener kinds route to saveDate with isUntil true, and which one fires depends
            // on which dialog showDatePicker opens.
            val datePickerListener = DatePickerDialog.OnDateSetListener { _, year, month, day ->
                saveDate(year, month, day, true)
            }
            val dialogListener = object : DatePickerDialog2.DateSetListener {
                override fun onDateSet(year: Int, month: Int, day: Int) {
                    saveDate(year, month, day, true)
                }
            }
            showDatePicker(
                getString(R.string.pick_a_date),
                requireView().findViewById(ViewIds.problem_solving_step5_txt_date_until),
                untilDate,
                datePickerListener,
                dialogListener
            )
        }

        // Checkin date picker
        requireView().findViewById<AppCompatTextView>(ViewIds.problem_solving_step5_txt_date_checkin).setOnClickListener {
            // The same pair of listeners, here routed to saveDate with isUntil false, so the
            // result lands in checkinDate.
            val datePickerListener = DatePickerDialog.OnDateSetListener { _, year, month, day ->
                saveDate(year, month, day, false)
            }
            val dialogListener = object : DatePickerDialog2.DateSetListener {
                override fun onDateSet(year: Int, month: Int, day: Int) {
                    saveDate(year, month, day, false)
                }
            }
            showDatePicker(
                getString(R.string.pick_a_date),
                requireView().findViewById(ViewIds.problem_solving_step5_txt_date_until),
                untilDate,
                datePickerListener,
                dialogListener
            )
        }

        // Checkin time picker
        requireView().findViewById<AppCompatTextView>(ViewIds.problem_solving_step5_txt_time_checkin).setOnClickListener {
            // The check-in time of day goes through updateTime with isUntil false, which keeps the
            // day already in checkinDate and redraws the labels.
            val onTimeSetListener = TimePickerDialog.OnTimeSetListener { _, hour, minute ->
                updateTime(hour, minute, false)
            }
            val onTimeSetListener2 = object : TimePickerDialog2.OnTimeSetListener {
                override fun onTimeSet(hour: Int, minute: Int) {
                    updateTime(hour, minute, false)
                }
            }
            // checkinDate seeds the picker and may still be -1 here when no check-in date has been
            // picked.
            ReminderSettings.showTimePicker(
                requireActivity(),
                getString(R.string.pick_a_time),
                view,
                onTimeSetListener,
                onTimeSetListener2,
                checkinDate
            )
        }

        requireView().findViewById<LinearLayout>(ViewIds.problem_solving_step5_add_until_to_calendar).setOnClickListener {
            // Once an end date exists, opens the device calendar's event editor with only a title
            // filled in; otherwise it asks the user to pick a date first.
            if (untilDate != -1L) {
                val calendarIntent = Intent(Intent.ACTION_EDIT)
                calendarIntent.type = "vnd.android.cursor.item/event"
                calendarIntent.putExtra("title", "End of our plan period")
                startActivity(calendarIntent)
            } else {
                CoachUtils.showOkDialog(requireActivity(), getString(R.string.first_select_a_date))
            }
        }

        requireView().findViewById<LinearLayout>(ViewIds.problem_solving_step5_add_checkin_to_calendar).setOnClickListener {
            if (checkinDate != -1L) {
                val calendarIntent = Intent(Intent.ACTION_EDIT)
                calendarIntent.type = "vnd.android.cursor.item/event"
                calendarIntent.putExtra("title", "Check-In on our plan")
                startActivity(calendarIntent)
            } else {
                CoachUtils.showOkDialog(requireActivity(), getString(R.string.first_select_a_date))
            }
        }

        // Opens the daily or weekly choice for the try-plan reminder.
        requireView().findViewById<LinearLayout>(ViewIds.problem_solving_step5_reminder_control_frequency).setOnClickListener {
            showFrequencyMenu(requireView().findViewById(ViewIds.problem_solving_step5_reminder_control_frequency))
        }

        // Try-plan reminder time; applyPickedTime turns the picked hour and minute into the next
        // trigger in tryPlanTime.
        requireView().findViewById<LinearLayout>(ViewIds.problem_solving_step5_reminder_control_time).setOnClickListener {
            showTimePicker(
                true,
                getString(R.string.try_out_plan_until),
                requireView().findViewById(ViewIds.problem_solving_step5_reminder_control_time)
            )
        }

        // Weekday row, which updateFrequencyViews shows only for a weekly frequency.
        requireView().findViewById<LinearLayout>(ViewIds.problem_solving_step5_reminder_control_day).setOnClickListener {
            showFrequencyPicker(
                requireView().findViewById(ViewIds.problem_solving_step5_reminder_control_day),
                getString(R.string.try_out_plan_until)
            )
        }

        // Check-in reminder time, stored in checkinTime rather than in checkinDate.
        requireView().findViewById<LinearLayout>(ViewIds.problem_solving_step5_checkin_reminder_control_time).setOnClickListener {
            showTimePicker(
                false,
                getString(R.string.next_check_in),
                requireView().findViewById(ViewIds.problem_solving_step5_checkin_reminder_control_time)
            )
        }

        // try out plan switch
        requireView().findViewById<SwitchCompat>(ViewIds.problem_solving_step5_switch_try_plan).setOnCheckedChangeListener { _, b ->
            val context = context ?: return@setOnCheckedChangeListener
            // Turning the switch on without exact-alarm permission shows the permission dialog and
            // flips the switch back. Setting isChecked to false fires this listener again with b
            // false, which reaches the else branch and hides the reminder layout. Turning the
            // switch off never needs the permission.
            if (!ReminderSettings.canScheduleExactAlarm(context) && b) {
                ReminderSettings.showRequestPermissionDialog(context)
                // revert check
                requireView().findViewById<SwitchCompat>(ViewIds.problem_solving_step5_switch_try_plan).isChecked = false
            } else {
                updateFrequencyViews()
            }
        }

        // Checkin switch
        requireView().findViewById<SwitchCompat>(ViewIds.problem_solving_step5_switch_checkin)
            .setOnCheckedChangeListener { _, b ->
                val context = context ?: return@setOnCheckedChangeListener
                // Same permission rule as the try-plan switch.
                if (!ReminderSettings.canScheduleExactAlarm(context) && b) {
                    ReminderSettings.showRequestPermissionDialog(context)
                    // revert check
                    requireView().findViewById<SwitchCompat>(ViewIds.problem_solving_step5_switch_checkin).isChecked = false
                } else {
                    updateFrequencyViews()
                }
            }

        // A tap anywhere on the row toggles the switch, which then runs the switch's own listener.
        // Without permission only the dialog appears and the switch is left as it was.
        requireView().findViewById<LinearLayout>(ViewIds.problem_solving_step5_try_plan_switch_row).setOnClickListener {
            val context = context ?: return@setOnClickListener
            if (ReminderSettings.canScheduleExactAlarm(context)) {
                requireView().findViewById<SwitchCompat>(ViewIds.problem_solving_step5_switch_try_plan).let {
                    it.isChecked = !it.isChecked
                }
            } else {
                ReminderSettings.showRequestPermissionDialog(context)
            }
        }
        requireView().findViewById<LinearLayout>(ViewIds.problem_solving_step5_checkin_switch_row).setOnClickListener {
            val context = context ?: return@setOnClickListener
            if (ReminderSettings.canScheduleExactAlarm(context)) {
                requireView().findViewById<SwitchCompat>(ViewIds.problem_solving_step5_switch_checkin).let {
                    it.isChecked = !it.isChecked
                }
            } else {
                ReminderSettings.showRequestPermissionDialog(context)
            }
        }

        // Starts disabled; updateSaveButton at the end recomputes the state from the dates that
        // were passed in.
        act.setNextEnabled(false)

        // A value of 0 is skipped too, because a missing argument key reads as 0 and would
        // otherwise be shown as if it had been picked.
        if (untilDate != -1L && untilDate != 0L) {
            updateDateLabels(true)
        }
        if (checkinDate != -1L && checkinDate != 0L) {
            updateDateLabels(false)
        }
        // For an existing plan savePlan only updates the stored record and schedules no alarms, so
        // the toggles would have no effect.
        if (act.plan != null) {
            // Hide the reminder toggles when changing an existing plan
            requireView().findViewById<LinearLayout>(ViewIds.problem_solving_step5_try_plan_switch_row).visibility = View.GONE
            requireView().findViewById<LinearLayout>(ViewIds.problem_solving_step5_checkin_switch_row).visibility = View.GONE
        }
        updateSaveButton()
    }

    companion object {
        /**
         * The keys written here are the ones onCreate reads back. Pass -1 for a date the user has
         * not chosen.
         */
        fun newInstance(
            problem: String,
            possibleSolutions: String,
            solution: String,
            untilDate: Long,
            checkinDate: Long
        ): ProblemSolvingStep5Fragment {
            val fragment = ProblemSolvingStep5Fragment()
            val bundle = Bundle()
            bundle.putString("problem", problem)
            bundle.putString("possible_solutions", possibleSolutions)
            bundle.putString("solution", solution)
            bundle.putLong("until_date", untilDate)
            bundle.putLong("checkin_date", checkinDate)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * isTryPlan picks both the field that seeds the picker and the field that applyPickedTime
     * writes.
     */
    fun showTimePicker(isTryPlan: Boolean, titleString: String, view: View) {
        val listener = TimePickerDialog.OnTimeSetListener { _, hour, minute ->
            applyPickedTime(hour, minute, isTryPlan)
        }
        val listener2 = object : TimePickerDialog2.OnTimeSetListener {
            override fun onTimeSet(hour: Int, minute: Int) {
                applyPickedTime(hour, minute, isTryPlan)
            }
        }
        val currentTimeInMillis = if (isTryPlan) tryPlanTime else checkinTime
        ReminderSettings.showTimePicker(requireActivity(), titleString, view, listener, listener2, currentTimeInMillis)
    }


    /**
     * Redraws either the end-date label or the check-in date and time labels from the stored
     * milliseconds, as two-digit month/day/year, and then re-evaluates the next action.
     */
    fun updateDateLabels(isUntil: Boolean) {
        val timeFormat = DateFormat.getTimeInstance(SimpleDateFormat.SHORT)
        val dateFormat = SimpleDateFormat("MM/dd/yy", Locale.getDefault())
        if (isUntil) {
            requireView().findViewById<AppCompatTextView>(ViewIds.problem_solving_step5_txt_date_until).text =
                CoachUtils.capitalize(dateFormat.format(untilDate))
        } else {
            requireView().findViewById<AppCompatTextView>(ViewIds.problem_solving_step5_txt_date_checkin).text =
                CoachUtils.capitalize(dateFormat.format(checkinDate))
            requireView().findViewById<AppCompatTextView>(ViewIds.problem_solving_step5_txt_time_checkin).text =
                CoachUtils.capitalize(timeFormat.format(checkinDate))
        }
        updateSaveButton()
    }

    /**
     * Shows or hides the try-plan and check-in reminder blocks to match their switches. It then
     * writes the frequency, weekday and time labels from frequency, tryPlanTime and checkinTime,
     * and runs after every change to those fields.
     */
    fun updateFrequencyViews() {

        if (requireView().findViewById<SwitchCompat>(ViewIds.problem_solving_step5_switch_try_plan).isChecked) {
            requireView().findViewById<LinearLayout>(ViewIds.problem_solving_step5_try_plan_reminder_layout).visibility =
                View.VISIBLE

            // Any frequency other than daily is shown as weekly, with the weekday row visible.
            if (frequency == ReminderSettings.getDailyFrequencyValue()) {
                requireView().findViewById<LinearLayout>(ViewIds.problem_solving_step5_reminder_control_day).visibility =
                    View.GONE
                requireView().findViewById<AppCompatTextView>(ViewIds.problem_solving_step5_txt_frequency).text =
                    getString(R.string.daily)
                requireView().findViewById<LinearLayout>(ViewIds.problem_solving_step5_reminder_control_frequency).contentDescription =
                    getString(R.string.daily)
            } else {
                requireView().findViewById<LinearLayout>(ViewIds.problem_solving_step5_reminder_control_day).visibility =
                    View.VISIBLE
                requireView().findViewById<AppCompatTextView>(ViewIds.problem_solving_step5_txt_frequency).text =
                    getString(R.string.weekly)
                requireView().findViewById<LinearLayout>(ViewIds.problem_solving_step5_reminder_control_frequency).contentDescription =
                    getString(R.string.weekly)
            }
            requireView().findViewById<AppCompatTextView>(ViewIds.problem_solving_step5_txt_day).text =
                dayFormat!!.format(tryPlanTime)
            requireView().findViewById<AppCompatTextView>(ViewIds.problem_solving_step5_txt_time).text =
                timeFormat!!.format(tryPlanTime)
        } else {
            requireView().findViewById<LinearLayout>(ViewIds.problem_solving_step5_try_plan_reminder_layout).visibility =
                View.GONE
        }

        if (requireView().findViewById<SwitchCompat>(ViewIds.problem_solving_step5_switch_checkin).isChecked) {
            requireView().findViewById<LinearLayout>(ViewIds.problem_solving_step5_checkin_reminder_layout).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(ViewIds.problem_solving_step5_checkin_reminder_layout).visibility =
                View.GONE
        }

        // The check-in reminder time label is written even while its layout is hidden.
        requireView().findViewById<AppCompatTextView>(ViewIds.problem_solving_step5_txt_checkin_reminder_time).text =
            timeFormat!!.format(checkinTime)
    }

    /**
     * Runs when the broadcast receiver registered in onResume fires. It ends by starting the recap
     * screen and finishing the host activity, so nothing on this screen is used afterwards.
     */
    fun savePlan() {
        val trackerHelper = ChangeRepository(requireActivity())
        val eP = act.plan
        // Editing an existing plan rewrites the record numbered eP.number with a new timestamp,
        // and this branch schedules no reminders.
        if (eP != null) {
            trackerHelper.updateProblem(
                eP.number,
                problem,
                possible_solutions,
                solution,
                System.currentTimeMillis(),
                untilDate,
                checkinDate
            )
        } else {
            trackerHelper.saveProblem(
                problem,
                possible_solutions,
                solution,
                System.currentTimeMillis(),
                untilDate,
                checkinDate
            )

            // Set checkin
            if (requireView().findViewById<SwitchCompat>(ViewIds.problem_solving_step5_switch_checkin).isChecked) {
                // A fresh random id serves as both the request code and the "id" extra, so this
                // PendingIntent differs from other plans' unless two random values collide.
                // Cancelling first clears any alarm already bound to the same PendingIntent.
                val id3 = Random().nextInt()
                val intent3 = Intent(context, AlarmReceiverProblemSolvingReminders::class.java)
                intent3.putExtra("id", id3)

                intent3.putExtra("try_plan", false)
                // The check-in alarm uses the once frequency and fires at checkinTime, the
                // reminder time picked on this screen.
                intent3.putExtra("frequency", ReminderSettings.getOnceFrequencyValue())

                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    id3,
                    intent3,
                    CoachUtils.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)
                )


                val am = act.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                am.cancel(pendingIntent)
                am.setExact(AlarmManager.RTC_WAKEUP, checkinTime, pendingIntent)
            }

            // set try plan reminders
            if (requireView().findViewById<SwitchCompat>(ViewIds.problem_solving_step5_switch_try_plan).isChecked) {
                // Same scheme as the check-in alarm, but the receiver gets try_plan true with the
                // chosen frequency, and the first alarm fires at tryPlanTime.
                val id3 = Random().nextInt()
                val intent3 = Intent(context, AlarmReceiverProblemSolvingReminders::class.java)
                intent3.putExtra("id", id3)

                intent3.putExtra("try_plan", true)
                intent3.putExtra("frequency", frequency)


                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    id3,
                    intent3,
                    CoachUtils.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)
                )


                val am = act.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                am.cancel(pendingIntent)

                am.setExact(AlarmManager.RTC_WAKEUP, tryPlanTime, pendingIntent)
            }
        }

        // Act_problem_solving is started before the recap, so the recap is launched last. The
        // local Intents named act in this block and below shadow the activity field within their
        // scope, while the processGoalCheckIns call still uses the field.
        if (act.fromNone) {
            val act = Intent(activity, Act_problem_solving::class.java)
            startActivity(act)
        }
        CoachHelpers.processGoalCheckIns(act.application, act)

        BadgeTracker.trackAddedToolContent(activity, ToolIds.problemSolving())


        val act = Intent(activity, Act_problem_solving_recap::class.java)
        // lastSavedPlan is read only after saveProblem or updateProblem has run.
        act.putExtra("plan", trackerHelper.lastSavedPlan)
        startActivity(act)

        // activity is null once the fragment is detached, and then no finish happens.
        activity?.finish()
    }


    /**
     * Only the hour and minute change; the day already stored is kept. A check-in time picked
     * before its date falls on today.
     */
    fun updateTime(hour: Int, minute: Int, isUntil: Boolean) {
        val c = Calendar.getInstance()
        if (isUntil) {
            c.timeInMillis = untilDate
        } else if (checkinDate != -1L) {
            c.timeInMillis = checkinDate
        }
        // Seconds and milliseconds keep their old values. For example, a stored check-in at 14:30
        // given hour 9 and minute 5 becomes 09:05 on the same day.
        c[Calendar.HOUR_OF_DAY] = hour
        c[Calendar.MINUTE] = minute
        if (isUntil) {
            untilDate = c.timeInMillis
        } else {
            checkinDate = c.timeInMillis
        }
        updateDateLabels(isUntil)
    }

    /**
     * Only year, month and day change; month is zero-based, as both the date pickers and Calendar
     * use it. The end date takes its time of day from the current moment, because nothing is
     * preserved for it.
     */
    fun saveDate(year: Int, month: Int, day: Int, isUntil: Boolean) {
        val c = Calendar.getInstance()
        //preserve time from previous
        if (!isUntil) {
            if (checkinDate != -1L) {
                c.timeInMillis = checkinDate
            }
        }
        c[Calendar.YEAR] = year
        c[Calendar.MONTH] = month
        c[Calendar.DAY_OF_MONTH] = day
        if (isUntil) {
            untilDate = c.timeInMillis
        } else {
            checkinDate = c.timeInMillis
        }
        updateDateLabels(isUntil)
    }

    /**
     * Turns a picked hour and minute into the next trigger moment. The try-plan reminder uses its
     * frequency, while the check-in reminder is treated as once, which is not weekly and so takes
     * the daily branch.
     */
    fun applyPickedTime(hour: Int, minute: Int, isTryPlan: Boolean) {
        val frequencyForChoicesScreen : String
        val tryPlanTimeMillis :Long
        if(isTryPlan) {
            frequencyForChoicesScreen = frequency
            tryPlanTimeMillis = tryPlanTime
        } else {
            frequencyForChoicesScreen = ReminderSettings.getOnceFrequencyValue()
            tryPlanTimeMillis = checkinTime
        }

        // The weekly branch passes the stored trigger moment to nextWeeklyAtHour along with the
        // hour and minute. Every other frequency uses nextDailyTriggerTime, which receives only
        // the hour and minute.
        val next = when (frequencyForChoicesScreen) {
            ReminderSettings.getWeeklyFrequencyValue() -> ReminderSettings.nextWeeklyAtHour(tryPlanTimeMillis, hour, minute)
            else -> ReminderSettings.nextDailyTriggerTime(hour, minute)
        }

        if (isTryPlan) tryPlanTime = next else checkinTime = next
        updateFrequencyViews()
    }

    /**
     * Opens a date picker seeded from date, or from today when date is -1.
     */
    fun showDatePicker(
        title: String,
        view: View,
        date: Long,
        listener: DatePickerDialog.OnDateSetListener,
        listener2: DatePickerDialog2.DateSetListener
    ) {
        val calendar = Calendar.getInstance()
        if (date != -1L) {
            calendar.timeInMillis = date
        }

        val year = calendar[Calendar.YEAR]
        val month = calendar[Calendar.MONTH]
        val day = calendar[Calendar.DAY_OF_MONTH]

        // With touch exploration active, the app's DatePickerDialog2 is shown instead of the
        // platform dialog, and its result arrives through listener2.
        if (CoachUtils2.isTouchExplorationActive(requireActivity())) {
            // custom dialog start
            val tbPickerDialog: DatePickerDialog2 = DatePickerDialog2(requireActivity())
            tbPickerDialog.init(title, month, day, -1L, listener2)
            // On dismiss or cancel, focus and announcement are scheduled back to the passed view,
            // so a screen reader returns to the row that opened the picker.
            tbPickerDialog.setOnDismissListener { CoachUtils2.scheduleAnnounceAndFocus(view) }
            tbPickerDialog.setOnCancelListener { CoachUtils2.scheduleAnnounceAndFocus(view) }
            tbPickerDialog.show()
            // custom dialog end
        } else {
            val dialog = DatePickerDialog(
                requireActivity(),
                listener,
                year,
                month,
                day
            )

            // The platform picker blocks days before the current moment.
            dialog.datePicker.minDate = System.currentTimeMillis()
            dialog.setOnDismissListener { CoachUtils2.scheduleAnnounceAndFocus(view) }
            dialog.setOnCancelListener { CoachUtils2.scheduleAnnounceAndFocus(view) }
            dialog.show()
        }
    }

    /**
     * The selected index is looked up in AppConstants.getWeekDays(), and tryPlanTime is moved to
     * that weekday.
     */
    fun showFrequencyPicker(view: LinearLayout, titleString: String) {
        // Shared by both listener types, so either picker moves tryPlanTime, redraws the labels
        // and restores focus the same way. An index outside AppConstants.getWeekDays() throws.
        val handleSelection = { fr: Int ->
            val day = AppConstants.getWeekDays()[fr]
            tryPlanTime = ReminderSettings.nextWeeklyOnDay(day, tryPlanTime)
            updateFrequencyViews()
            CoachUtils2.scheduleAnnounceAndFocus(view)
        }

        val listener2 = object : NumberPickerDialog.OnNumberSelectedListener {
            override fun onNumberSelected(fr: Int) {
                handleSelection(fr)
            }
        }

        val listener3 =
            object : app.timepicker.NumberPickerDialog.NumberSelectedListener {
                override fun onSelected(fr: Int) {
                    handleSelection(fr)
                }
            }
        // Preselects the weekday that tryPlanTime currently falls on, converted from
        // Calendar.DAY_OF_WEEK by CoachUtils2.weekDayToIndex.
        val tCalendar = Calendar.getInstance()
        tCalendar.timeInMillis = tryPlanTime

        val day = CoachUtils2.weekDayToIndex(tCalendar[Calendar.DAY_OF_WEEK])

        ReminderSettings.showFrequencyPicker(requireActivity(), titleString, view, day, listener2, listener3)
    }


    /**
     * Popup listing the frequencies from R.menu.menu_frequency, anchored to the frequency row.
     */
    fun showFrequencyMenu(v: LinearLayout) {
        val menu = PopupMenu(requireActivity(), v, 5)
        menu.menuInflater.inflate(R.menu.menu_frequency, menu.menu)

        // Items other than fr_daily and fr_weekly leave frequency unchanged but still redraw and
        // announce. Returning true marks the click as handled.
        menu.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.fr_daily -> {
                    frequency = ReminderSettings.getDailyFrequencyValue()
                }

                R.id.fr_weekly -> {
                    frequency = ReminderSettings.getWeeklyFrequencyValue()
                }
            }
            updateFrequencyViews()
            v.announceForAccessibility(getString(R.string.selected) + " " + getString(R.string.frequency) + " " + menuItem.title)
            true
        }
        menu.show()
    }

    /**
     * Enabled only when neither date is -1.
     */
    fun updateSaveButton() {
        if (untilDate != -1L && checkinDate != -1L) {
            act.setNextEnabled(true)
        } else {
            act.setNextEnabled(false)
        }
    }
}
