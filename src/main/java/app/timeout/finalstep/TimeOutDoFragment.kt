/*
 * Runs the last step of a nine-step time-out flow, where the user picks a start date and time and
 * can turn on a reminder with its own date and time. Tapping a field opens a date or time picker,
 * and every picker result goes through a setter that merges the new fields into startMillis or
 * reminderMillis and then redraws all four labels. The reminder switch can only stay on when exact
 * alarms may be scheduled. While the fragment is resumed, a local broadcast receiver waits for the
 * app action and then hands the switch state and reminderMillis to the host activity's
 * scheduleTimeOut.
 */
package app.timeout.finalstep

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.TimePicker

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.res.ViewIds
import app.timepicker.DatePickerDialog2
import app.timepicker.TimePickerDialog2

import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_time_out.Act_time_out_do
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ReminderSettings

import java.text.SimpleDateFormat
import java.util.Calendar

class TimeOutDoFragment : BaseFragment() {
    lateinit var act:Act_time_out_do
    /**
     * The value -1 means no start has been picked yet; the setters and showDatePicker then fall
     * back to the current moment.
     */
    private var startMillis:Long = -1
    /**
     * Readable from outside but written only here; onViewCreated replaces the -1 with a default
     * before any handler can run.
     */
    var reminderMillis:Long = -1
        private set
    /**
     * A new receiver is created in each onResume and unregistered in onPause, so only one is
     * registered at a time.
     */
    lateinit var bRec:BroadcastReceiver

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Throws a ClassCastException if the fragment is hosted by any other activity; onResume
        // and the receiver rely on act being set here first.
        act = activity as Act_time_out_do
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.frag_time_out_do_9_agree, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The default reminder is exactly one week from now, for example 10:15 on the 3rd becomes
        // 10:15 on the 10th. It is reset every time the view is recreated.
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, 7)
        reminderMillis = cal.timeInMillis

        view.findViewById<AppCompatTextView>(ViewIds.time_out_do_9_txt_date)!!.setOnClickListener { onStartDateClick(it) }
        // The time handlers get the whole page view, which the time picker uses instead of the
        // tapped label.
        view.findViewById<AppCompatTextView>(ViewIds.time_out_do_9_txt_time)!!.setOnClickListener { onStartTimeClick(view, it) }
        view.findViewById<LinearLayout>(ViewIds.time_out_do_9_reminder_layout_date)!!.setOnClickListener { onReminderDateClick(it) }
        view.findViewById<LinearLayout>(ViewIds.time_out_do_9_reminder_layout_time)!!.setOnClickListener {onReminderTimeClick(view, it) }
        view.findViewById<LinearLayout>(ViewIds.time_out_do_9_layout_reminder)!!.setOnClickListener { onReminderLayoutClick(it) }
        // Also fired when the code sets isChecked itself, as in onReminderLayoutClick and the
        // permission fallback.
        view.findViewById<SwitchCompat>(ViewIds.time_out_do_9_switch_reminder)!!.setOnCheckedChangeListener { button, checked ->
            onReminderToggled(button, checked)
        }
        initRoundButtons()
    }

    private fun onStartDateClick(v:View) {
        // Two listeners are built because showDatePicker picks one of two dialog types at runtime,
        // and both routes end in setStartDate.
        val listener = DatePickerDialog.OnDateSetListener {
                _view, year, month, dayOfMonth -> onStartDatePicked(_view, year, month, dayOfMonth)
        }
        val listenerTb = object: DatePickerDialog2.DateSetListener {
            override fun onDateSet(year: Int, month: Int, dayOfMonth: Int) {
                setStartDate(year, month, dayOfMonth)
            }
        }
        val title = getString(R.string.pick_a_date)
        // This label is passed so focus can return to it once the dialog closes.
        val ll = requireView().findViewById<AppCompatTextView>(ViewIds.time_out_do_9_txt_date)!!
        showDatePicker(title, ll, startMillis, listener, listenerTb)
    }

    private fun onStartDatePicked(view: DatePicker, year:Int, month:Int, dayOfMonth:Int) {
        setStartDate(year, month, dayOfMonth)
    }

    /**
     * Keeps the time of day already held in startMillis and replaces only the date, so 14:30 on
     * the 3rd changed to the 10th stays 14:30. With no start yet, the current time of day is kept.
     * The month is zero-based, as Calendar expects.
     */
    fun setStartDate(year:Int, month:Int, dayOfMonth:Int) {
        val cal = Calendar.getInstance()
        if (startMillis != -1L) {
            cal.timeInMillis = startMillis
        }
        cal.set(Calendar.YEAR, year)
        cal.set(Calendar.MONTH, month)
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        startMillis = cal.timeInMillis
        updateDisplayedTimes()
    }

    private fun onStartTimeClick(pageView:View, v:View) {
        val listener = TimePickerDialog.OnTimeSetListener { _view, hourOfDay, minute ->
                onStartTimePicked(_view, hourOfDay, minute)
        }
        val listenerTb = object: TimePickerDialog2.OnTimeSetListener {
            override fun onTimeSet(hourOfDay: Int, minute: Int) {
                setStartTime(hourOfDay, minute)
            }
        }
        val title = getString(R.string.pick_a_time)
        // startMillis is passed even when it is -1, so the picker receives the unset marker as is.
        ReminderSettings.showTimePicker(requireActivity(), title, pageView, listener, listenerTb, startMillis)
    }

    private fun onStartTimePicked(view: TimePicker, hourOfDay:Int, minute:Int) {
        setStartTime(hourOfDay, minute)
    }

    private fun onReminderDateClick(v:View) {
        val listener = DatePickerDialog.OnDateSetListener {
                _view, year, month, dayOfMonth -> onReminderDatePicked(_view, year, month, dayOfMonth)
        }
        val listenerTb = object: DatePickerDialog2.DateSetListener {
            override fun onDateSet(year: Int, month: Int, dayOfMonth: Int) {
                setReminderDate(year, month, dayOfMonth)
            }
        }
        val title = getString(R.string.pick_a_date)
        val ll = requireView().findViewById<LinearLayout>(ViewIds.time_out_do_9_reminder_layout_date)!!
        showDatePicker(title, ll, reminderMillis, listener, listenerTb)
    }

    private fun onReminderDatePicked(view: DatePicker, year:Int, month:Int, dayOfMonth:Int) {
        setReminderDate(year, month, dayOfMonth)
    }

    /**
     * Works like setStartDate but on reminderMillis, which is never -1 after onViewCreated, so the
     * if branch always runs here.
     */
    fun setReminderDate(year:Int, month:Int, dayOfMonth:Int) {
        val cal = Calendar.getInstance()
        if (reminderMillis != -1L) {
            cal.timeInMillis = reminderMillis
        }
        cal.set(Calendar.YEAR, year)
        cal.set(Calendar.MONTH, month)
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        reminderMillis = cal.timeInMillis
        updateDisplayedTimes()
    }

    private fun onReminderTimeClick(pageView:View, v:View) {
        val listener = TimePickerDialog.OnTimeSetListener { _view, hourOfDay, minute ->
                onReminderTimePicked(_view, hourOfDay, minute)
        }
        val listenerTb = object: TimePickerDialog2.OnTimeSetListener {
            override fun onTimeSet(hourOfDay: Int, minute: Int) {
                setReminderTime(hourOfDay, minute)
            }
        }
        val title = getString(R.string.pick_a_time)
        // The picker is seeded with the current reminder, so it opens on the default of one week
        // from now until the user changes it.
        ReminderSettings.showTimePicker(
            requireActivity(), title, pageView, listener, listenerTb, reminderMillis
        )
    }

    private fun onReminderTimePicked(view: TimePicker, hourOfDay:Int, minute:Int) {
        setReminderTime(hourOfDay, minute)
    }

    /**
     * Tapping the row flips the switch, which in turn runs onReminderToggled. Without exact-alarm
     * permission it only shows the request dialog and leaves the switch as it is.
     */
    private fun onReminderLayoutClick(v:View) {
        val ctx = context ?: return
        if (ReminderSettings.canScheduleExactAlarm(ctx)) {
            val checkreminder = requireView().findViewById<SwitchCompat>(ViewIds.time_out_do_9_switch_reminder)!!
            checkreminder.isChecked = !checkreminder.isChecked
        }
        else {
            ReminderSettings.showRequestPermissionDialog(ctx)
        }
    }

    private fun onReminderToggled(button:CompoundButton, checked:Boolean) {
        val ctx = context ?: return
        // Switching off here runs this listener again with checked false, which takes the last
        // branch and hides the reminder fields.
        if (!ReminderSettings.canScheduleExactAlarm(ctx) && checked) {
            ReminderSettings.showRequestPermissionDialog(ctx)
            requireView().findViewById<SwitchCompat>(ViewIds.time_out_do_9_switch_reminder)!!.isChecked = false
        }
        else if (checked) {
            requireView().findViewById<LinearLayout>(ViewIds.time_out_do_9_reminder_layout).visibility = View.VISIBLE
        }
        else {
            requireView().findViewById<LinearLayout>(ViewIds.time_out_do_9_reminder_layout).visibility = View.GONE
        }
    }

    /**
     * Unlike the other setters there is no -1 check, because reminderMillis always holds the
     * onViewCreated default. Seconds and milliseconds are carried over from the earlier value,
     * since only hour and minute are set.
     */
    fun setReminderTime(hourOfDay:Int, minute:Int) {
        val cal = Calendar.getInstance()
        cal.timeInMillis = reminderMillis
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay)
        cal.set(Calendar.MINUTE, minute)
        reminderMillis = cal.timeInMillis
        updateDisplayedTimes()
    }

    /**
     * For example, a start date of the 10th picked earlier plus 09:05 gives 09:05 on the 10th.
     */
    fun setStartTime(hourOfDay:Int, minute:Int) {
        val cal = Calendar.getInstance()
        // no date picked yet: keep today's date instead of the epoch
        if (startMillis != -1L) {
            cal.timeInMillis = startMillis
        }
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay)
        cal.set(Calendar.MINUTE, minute)
        startMillis = cal.timeInMillis
        updateDisplayedTimes()
    }

    /**
     * Tints the progress row for the current level and marks steps 1 to 8 with the same drawable.
     * The row's content description reads as step 9 out of 9 for screen readers.
     */
    fun initRoundButtons() {
        val help = LevelTheme
        val wrap = requireView().findViewById<LinearLayout>(ViewIds.top_timeout_rounds_layout)
        help.applyLevelGroupColor(requireActivity(), wrap)
        requireView().findViewById<View>(ViewIds.top_timeout_step_1)!!
            .setBackgroundResource(R.drawable.round_white_stroke_full)
        requireView().findViewById<View>(ViewIds.top_timeout_step_2)!!
            .setBackgroundResource(R.drawable.round_white_stroke_full)
        requireView().findViewById<View>(ViewIds.top_timeout_step_3)!!
            .setBackgroundResource(R.drawable.round_white_stroke_full)
        requireView().findViewById<View>(ViewIds.top_timeout_step_4)!!
            .setBackgroundResource(R.drawable.round_white_stroke_full)
        requireView().findViewById<View>(ViewIds.top_timeout_step_5)!!
            .setBackgroundResource(R.drawable.round_white_stroke_full)
        requireView().findViewById<View>(ViewIds.top_timeout_step_6)!!
            .setBackgroundResource(R.drawable.round_white_stroke_full)
        requireView().findViewById<View>(ViewIds.top_timeout_step_7)!!
            .setBackgroundResource(R.drawable.round_white_stroke_full)
        requireView().findViewById<View>(ViewIds.top_timeout_step_8)!!
            .setBackgroundResource(R.drawable.round_white_stroke_full)
        wrap.contentDescription = "${getString(R.string.step)} 9 ${getString(R.string.out_of)} 9"
    }

    /**
     * When millis is -1 the dialog opens on today. With touch exploration active the accessible
     * DatePickerDialog2 is used and given the title, month, day, -1 and listenerTb. Otherwise the
     * platform dialog is used with listener.
     */
    fun showDatePicker(title:String, view:View, millis:Long, listener:DatePickerDialog.OnDateSetListener, listenerTb:DatePickerDialog2.DateSetListener) {
        val cal = Calendar.getInstance()
        if (millis != -1L) {
            cal.timeInMillis = millis
        }
        val year = cal.get(Calendar.YEAR)
        val month = cal.get(Calendar.MONTH)
        val day = cal.get(Calendar.DATE)
        if (CoachUtils2.isTouchExplorationActive(requireActivity())) {
            val dp = DatePickerDialog2(requireActivity())
            dp.init(title,month, day, -1, listenerTb)
            dp.setOnDismissListener {onStartDialogDismiss(view, it)}
            dp.setOnCancelListener {onStartDialogCancel(view, it)}
            dp.show()
        }
        else {
            val datePicker = DatePickerDialog(
                requireActivity(), listener,
                year, month, day
            )
            // Blocks dates before the current moment in the standard picker only; the
            // DatePickerDialog2 branch sets no such limit.
            datePicker.datePicker.minDate = System.currentTimeMillis()
            datePicker.setOnDismissListener {onPickerDialogDismiss(view, it)}
            datePicker.setOnCancelListener {onPickerDialogCancel(view, it)}
            datePicker.show()
        }
    }

    /**
     * All four dismiss and cancel handlers do the same thing, which is to schedule an announcement
     * and move focus back to the view that opened the dialog.
     */
    private fun onStartDialogDismiss(view:View, di:DialogInterface) {
        CoachUtils2.scheduleAnnounceAndFocus(view)
    }

    private fun onStartDialogCancel(view:View, di:DialogInterface) {
        CoachUtils2.scheduleAnnounceAndFocus(view)
    }

    private fun onPickerDialogDismiss(view:View, di:DialogInterface) {
        CoachUtils2.scheduleAnnounceAndFocus(view)
    }

    private fun onPickerDialogCancel(view:View, di:DialogInterface) {
        CoachUtils2.scheduleAnnounceAndFocus(view)
    }

    /**
     * Both formats use the default locale and time zone, and HH:mm is 24-hour, so 5:05 pm shows as
     * 17:05. The start labels stay untouched while startMillis is -1, but the reminder labels are
     * always filled because reminderMillis always holds a real value.
     */
    fun updateDisplayedTimes() {
        var sdf = SimpleDateFormat("MM/dd/yyyy")
        var sdfTime = SimpleDateFormat("HH:mm")
        if (startMillis != -1L) {
            val goinnertv = requireView().findViewById<AppCompatTextView>(ViewIds.time_out_do_9_txt_date)!!
            goinnertv.text = sdf.format(startMillis)

            val innertime = requireView().findViewById<AppCompatTextView>(ViewIds.time_out_do_9_txt_time)!!
            innertime.text = sdfTime.format(startMillis)
        }

        val reminderdate = requireView().findViewById<AppCompatTextView>(ViewIds.time_out_do_9_reminder_txt_date)!!
        reminderdate.text = sdf.format(reminderMillis)

        val remindertime = requireView().findViewById<AppCompatTextView>(ViewIds.time_out_do_9_reminder_txt_time)!!
        remindertime.text = sdfTime.format(reminderMillis)
    }

    override fun onResume() {
        super.onResume()
        // The filter already limits the receiver to this action, and onReceive checks the action
        // once more.
        val intentFilter: IntentFilter = IntentFilter(AppConstants.broadcastAction())
        bRec = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == AppConstants.broadcastAction()) {
                    // The switch is read when the broadcast arrives, so the scheduleTimeOut call
                    // gets whatever the user last chose.
                    val whenInner = requireView().findViewById<SwitchCompat>(ViewIds.time_out_do_9_switch_reminder)!!.isChecked
                    act.scheduleTimeOut(whenInner, reminderMillis)
                }
            }
        }
        // Asks the host activity to show its action with the save label while this step is
        // visible.
        act.setNameAction(true, getString(R.string.save))
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(bRec, intentFilter)
    }

    override fun onPause() {
        super.onPause()
        // Unregisters the receiver that onResume created, so no broadcast reaches scheduleTimeOut
        // while the fragment is paused.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(bRec)
    }
}
