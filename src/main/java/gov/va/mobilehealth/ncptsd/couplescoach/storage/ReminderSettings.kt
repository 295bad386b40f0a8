/*
 * Stores and schedules the six reminder types. Each reminder has an enabled flag under its key, a
 * frequency under key+"_frequency" and a last trigger time under key+"_time". setReminderEnabled
 * reads these, computes the next trigger with nextDailyFromMillis or nextWeeklyOnDay, and passes
 * it to scheduleAlarm, which registers one exact broadcast to AlarmReceiverReminders keyed by the
 * reminder's type. cancelReminder rebuilds the same PendingIntent to remove that broadcast. The
 * other members show time and frequency pickers that return accessibility focus to a view, and
 * dialogs that open the exact-alarm settings or turn every reminder off.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.storage

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import app.timepicker.NumberPickerDialog as NumberPickerDialog2
import app.timepicker.TimePickerDialog2
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.Receivers.AlarmReceiverReminders
import java.util.Calendar

class ReminderSettings {
    companion object {
        /**
         * getFrequency falls back to weeklyFrequency when nothing is saved. setReminderEnabled
         * schedules any value other than weekly, once included, as daily.
         */
        private const val dailyFrequency = "daily"
        private const val weeklyFrequency = "weekly"
        private const val onceFrequency = "once"

        /**
         * Each key names a reminder's enabled flag and prefixes its frequency and time entries,
         * for example goal, goal_frequency and goal_time. scheduleAlarm and cancelReminder map
         * these same keys to AlarmReceiverReminders types.
         */
        private const val checkOutAppKey = "check_out_app"
        private const val doMissionKey = "do_mission"
        private const val relationshipSatisfactionKey = "relationship_satisfaction"
        private const val relationshipBehaviorKey = "relationship_behavior"
        private const val goalKey = "goal"
        private const val loveNoteKey = "love_note"

        private const val frequencySuffix = "_frequency"
        private const val timeSuffix = "_time"

        fun getDailyFrequencyValue(): String = dailyFrequency

        fun getOnceFrequencyValue(): String = onceFrequency

        fun getWeeklyFrequencyValue(): String = weeklyFrequency

        fun getFrequencySuffixValue(): String = frequencySuffix

        fun getTimeSuffixValue(): String = timeSuffix

        fun getCheckOutAppKeyValue(): String = checkOutAppKey

        fun getDoMissionKeyValue(): String = doMissionKey

        fun getGoalKeyValue(): String = goalKey

        fun getLoveNoteKeyValue(): String = loveNoteKey

        fun getRelationshipBehaviorKeyValue(): String = relationshipBehaviorKey

        fun getRelationshipSatisfactionKeyValue(): String = relationshipSatisfactionKey

        /**
         * Returns weekly when the reminder has no saved frequency. The !! throws if
         * CoachUtils.getPreferences returns null.
         */
        fun getFrequency(context: Context, propertyReminder: String): String {
            val prefs = CoachUtils.getPreferences(context)!!
            return prefs.getString("$propertyReminder$frequencySuffix", weeklyFrequency)!!
        }

        fun getFrequencyPrefKey(propertyReminder: String): String {
            return "$propertyReminder$frequencySuffix"
        }

        /**
         * -1 means no time has been saved yet, and setReminderEnabled tests for exactly this
         * value.
         */
        fun getLastScheduledTime(context: Context, propertyReminder: String): Long {
            val prefs = CoachUtils.getPreferences(context)!!
            return prefs.getLong("$propertyReminder$timeSuffix", -1L)
        }

        /**
         * True when at least one of the six flags is set. The return expression reads the flags
         * again and stops at the first true one.
         */
        fun hasAnyReminderEnabled(context: Context): Boolean {
            isReminderEnabled(context, checkOutAppKey)
            isReminderEnabled(context, doMissionKey)
            isReminderEnabled(context, relationshipSatisfactionKey)
            isReminderEnabled(context, relationshipBehaviorKey)
            isReminderEnabled(context, goalKey)
            isReminderEnabled(context, loveNoteKey)

            return isReminderEnabled(context, checkOutAppKey) ||
                    isReminderEnabled(context, doMissionKey) ||
                    isReminderEnabled(context, relationshipSatisfactionKey) ||
                    isReminderEnabled(context, relationshipBehaviorKey) ||
                    isReminderEnabled(context, goalKey) ||
                    isReminderEnabled(context, loveNoteKey)
        }

        /**
         * A missing flag counts as disabled.
         */
        fun isReminderEnabled(context: Context, propertyReminder: String): Boolean {
            val prefs = CoachUtils.getPreferences(context)!!
            return prefs.getBoolean(propertyReminder, false)
        }

        /**
         * Persists the flag, then schedules or cancels the alarm. Enabling needs a saved time that
         * supplies the hour and minute, plus the weekday for weekly reminders. The next trigger is
         * computed relative to now, so an old saved time still yields a future alarm.
         */
        fun setReminderEnabled(
            context: Context,
            enabled: Boolean,
            propertyReminder: String
        ) {
            if (enabled) {
                val editor = CoachUtils.getPreferencesEditor(context)!!
                // commit writes synchronously, so the flag is stored before the alarm is set.
                editor.putBoolean(propertyReminder, true).commit()

                var scheduledTime = getLastScheduledTime(context, propertyReminder)
                val frequency = getFrequency(context, propertyReminder)

                // No time saved yet: default to 10:00
                if (scheduledTime == -1L) {
                    val cal = CoachUtils2.getBaseCalendar()
                    cal.set(Calendar.HOUR_OF_DAY, 10)
                    cal.set(Calendar.MINUTE, 0)
                    cal.set(Calendar.SECOND, 0)
                    cal.set(Calendar.MILLISECOND, 0)
                    cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)

                    // nextDailyFromMillis reads only cal's hour and minute, so the stored default
                    // is the next 10:00 after now; for example, Tuesday 11:30 gives Wednesday
                    // 10:00. The weekday set above does not carry over. Instead, the weekday of
                    // this stored date becomes the day a weekly reminder repeats on.
                    scheduledTime = nextDailyFromMillis(cal.timeInMillis)

                    CoachUtils.getPreferencesEditor(context)!!
                        .putLong("$propertyReminder$timeSuffix", scheduledTime)
                        .apply()
                }

                val cal = Calendar.getInstance()
                cal.timeInMillis = scheduledTime

                // Weekly reminders repeat on the weekday of the saved time. Every other frequency
                // fires daily at the saved hour and minute.
                val nextTime =
                    if (frequency == weeklyFrequency) {
                        nextWeeklyOnDay(cal.get(Calendar.DAY_OF_WEEK), scheduledTime)
                    } else {
                        nextDailyFromMillis(scheduledTime)
                    }

                // setExact is one-shot, so only the next occurrence is registered here.
                scheduleAlarm(context, nextTime, propertyReminder, AlarmReceiverReminders::class.java)
            } else {
                val editor = CoachUtils.getPreferencesEditor(context)!!
                editor.putBoolean(propertyReminder, false).commit()

                // cancelReminder writes the false flag again (with apply) and removes this key's
                // pending broadcast.
                cancelReminder(context, propertyReminder, AlarmReceiverReminders::class.java)
            }
        }

        /**
         * Below API 31 exact alarms need no runtime grant, so this returns true. From API 31 the
         * AlarmManager reports whether the app may schedule them right now.
         */
        fun canScheduleExactAlarm(context: Context): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                return true
            }

            val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            return alarmMgr.canScheduleExactAlarms()
        }

        /**
         * With touch exploration active, this shows TimePickerDialog2 with ddListener and the raw
         * initialTimeMillis. Otherwise it shows the platform dialog with listener and the
         * extracted hour and minute. Dismissing or cancelling either dialog calls
         * scheduleAnnounceAndFocus on v_to_focus.
         */
        fun showTimePicker(
            activity: Activity,
            title: String,
            v_to_focus: View,
            listener: TimePickerDialog.OnTimeSetListener,
            ddListener: TimePickerDialog2.OnTimeSetListener,
            initialTimeMillis: Long
        ) {
            val cal = Calendar.getInstance()
            cal.timeInMillis = initialTimeMillis
            val hour = cal.get(Calendar.HOUR_OF_DAY)
            val minute = cal.get(Calendar.MINUTE)

            if (CoachUtils2.isTouchExplorationActive(activity)) {
                val mTimePickerDialog = TimePickerDialog2(activity)
                mTimePickerDialog.show(title, initialTimeMillis, ddListener)
                // set dismiss listener
                mTimePickerDialog.setOnDismissListener { dialog: DialogInterface? ->
                    CoachUtils2.scheduleAnnounceAndFocus(v_to_focus)
                }
                mTimePickerDialog.setOnCancelListener { cancelEvent: DialogInterface? ->
                    CoachUtils2.scheduleAnnounceAndFocus(v_to_focus)
                }

                // Show time picker
                mTimePickerDialog.show()
            } else {
                // The last argument, false, requests a 12-hour clock with AM/PM.
                val timeDialog =
                    TimePickerDialog(activity, listener, hour, minute, false)


                timeDialog.setOnDismissListener { _: DialogInterface? ->
                    CoachUtils2.scheduleAnnounceAndFocus(v_to_focus)
                }

                timeDialog.setOnCancelListener { cancelEvent: DialogInterface? ->
                    CoachUtils2.scheduleAnnounceAndFocus(v_to_focus)
                }

                timeDialog.show()
            }
        }

        /**
         * The PendingIntent's request code is the reminder's type, so each reminder has its own
         * slot and rescheduling one replaces only that one. A key outside the six gets request
         * code 0 and no type extra.
         */
        private fun scheduleAlarm(
            context: Context,
            triggerAtMillis: Long,
            property: String,
            receiver: Class<*>
        ) {
            val intent = Intent(context, receiver)
            val reqType: Int
            when (property) {
                checkOutAppKey -> {
                    intent.putExtra("type", AlarmReceiverReminders.checkOutType)
                    reqType = AlarmReceiverReminders.checkOutType
                }
                doMissionKey -> {
                    intent.putExtra("type", AlarmReceiverReminders.missionType)
                    reqType = AlarmReceiverReminders.missionType
                }
                relationshipSatisfactionKey -> {
                    intent.putExtra("type", AlarmReceiverReminders.satisfactionType)
                    reqType = AlarmReceiverReminders.satisfactionType
                }
                relationshipBehaviorKey -> {
                    intent.putExtra("type", AlarmReceiverReminders.behaviorType)
                    reqType = AlarmReceiverReminders.behaviorType
                }
                goalKey -> {
                    intent.putExtra("type", AlarmReceiverReminders.goalsType)
                    reqType = AlarmReceiverReminders.goalsType
                }
                loveNoteKey -> {
                    intent.putExtra("type", AlarmReceiverReminders.loveNotesType)
                    reqType = AlarmReceiverReminders.loveNotesType
                }
                else -> reqType = 0
            }

            // PendingIntents match on request code and intent, and extras are not compared. This
            // is therefore the same PendingIntent that cancelReminder builds for the key, and
            // FLAG_UPDATE_CURRENT refreshes its extras.
            val pending = PendingIntent.getBroadcast(
                context,
                reqType,
                intent,
                CoachUtils.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)
            )
            val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Cancelling first drops any alarm already pending for this reminder.
            alarmMgr.cancel(pending)

            // RTC_WAKEUP uses wall-clock time and wakes the device. From API 31 the platform
            // accepts setExact only while exact alarms are allowed, which canScheduleExactAlarm
            // reports.
            alarmMgr.setExact(
                AlarmManager.RTC_WAKEUP,
                triggerAtMillis,
                pending
            )
        }

        /**
         * Returns the first moment strictly after now at millis's hour and minute, with seconds
         * and milliseconds zeroed; the date of millis is ignored. For example, with millis at
         * 09:30: now 14:00 gives tomorrow 09:30, now 08:00 gives today 09:30, and now exactly
         * 09:30:00.000 also rolls to tomorrow.
         */
        fun nextDailyFromMillis(millis: Long): Long {
            val now = Calendar.getInstance()
            val baseCal = Calendar.getInstance()
            val nextCal = Calendar.getInstance()

            baseCal.timeInMillis = millis

            val hour = baseCal.get(Calendar.HOUR_OF_DAY)
            val minute = baseCal.get(Calendar.MINUTE)

            nextCal.set(Calendar.HOUR_OF_DAY, hour)
            nextCal.set(Calendar.MINUTE, minute)
            nextCal.set(Calendar.SECOND, 0)
            nextCal.set(Calendar.MILLISECOND, 0)

            if (!isAfter(nextCal, now)) {
                nextCal.add(Calendar.DAY_OF_MONTH, 1)
            }

            return nextCal.timeInMillis
        }

        /**
         * Follows the same rule as nextDailyFromMillis, but from an explicit hour and minute; for
         * example, 9 and 30 at 14:00 give tomorrow 09:30. Milliseconds are zeroed only after the
         * comparison, so during it nextCal keeps the current millisecond value.
         */
        fun nextDailyTriggerTime(hour: Int, minute: Int): Long {
            val now = Calendar.getInstance()
            val nextCal = Calendar.getInstance()

            nextCal.set(Calendar.HOUR_OF_DAY, hour)
            nextCal.set(Calendar.MINUTE, minute)
            nextCal.set(Calendar.SECOND, 0)

            if (!isAfter(nextCal, now)) {
                nextCal.add(Calendar.DAY_OF_MONTH, 1)
            }

            nextCal.set(Calendar.SECOND, 0)
            nextCal.set(Calendar.MILLISECOND, 0)

            return nextCal.timeInMillis
        }

        /**
         * Returns the next time after now on weekday (a Calendar.DAY_OF_WEEK value) at the hour
         * and minute of existingTimeMillis. The date of existingTimeMillis is ignored.
         */
        fun nextWeeklyOnDay(weekday: Int, existingTimeMillis: Long): Long {
            val now = Calendar.getInstance()
            val baseCal = Calendar.getInstance()
            val nextCal = Calendar.getInstance()

            baseCal.timeInMillis = existingTimeMillis

            val hour = baseCal.get(Calendar.HOUR_OF_DAY)
            val minute = baseCal.get(Calendar.MINUTE)

            // Setting DAY_OF_WEEK moves to that weekday within the current calendar week. The
            // week's first day depends on the locale, so the result can be earlier than now.
            nextCal.set(Calendar.DAY_OF_WEEK, weekday)
            nextCal.set(Calendar.HOUR_OF_DAY, hour)
            nextCal.set(Calendar.MINUTE, minute)
            nextCal.set(Calendar.SECOND, 0)
            nextCal.set(Calendar.MILLISECOND, 0)

            // Adding one WEEK_OF_MONTH moves seven days ahead. One step is enough because this
            // week's occurrence is less than a week behind now; for example, Monday 10:00 seen on
            // a Wednesday becomes next Monday 10:00.
            if (!isAfter(nextCal, now)) {
                nextCal.add(Calendar.WEEK_OF_MONTH, 1)
            }

            return nextCal.timeInMillis
        }

        /**
         * Keeps the date of baseMillis, sets the hour and minute, and moves seven days ahead once
         * if that time is not after now. For example, a Tuesday base with hour 9 and minute 0,
         * seen on Wednesday, gives next Tuesday 09:00. With a single step, the result is after now
         * only if the adjusted base time is less than a week old.
         */
        fun nextWeeklyAtHour(baseMillis: Long, hour: Int, minute: Int): Long {
            val now = Calendar.getInstance()
            val baseCal = Calendar.getInstance()
            baseCal.timeInMillis = baseMillis
            baseCal.set(Calendar.HOUR_OF_DAY, hour)
            baseCal.set(Calendar.MINUTE, minute)
            baseCal.set(Calendar.SECOND, 0)

            if (!isAfter(baseCal, now)) {
                baseCal.add(Calendar.DAY_OF_MONTH, 7)
            }
            baseCal.set(Calendar.SECOND, 0)
            baseCal.set(Calendar.MILLISECOND, 0)
            return baseCal.timeInMillis
        }

        /**
         * The check is strict: an equal time counts as not after, so a time matching now is pushed
         * to the next day or week.
         */
        private fun isAfter(cal: Calendar, now: Calendar): Boolean {
            return cal.timeInMillis - now.timeInMillis > 0
        }

        /**
         * Writes the entry that getLastScheduledTime reads, synchronously via commit. It does not
         * reschedule any alarm.
         */
        fun setLastScheduledTime(context: Context, property: String, time: Long) {
            val editor = CoachUtils.getPreferencesEditor(context)!!
            editor.putLong("$property$timeSuffix", time).commit()
        }

        /**
         * Cancelling works only because receiver, intent and request code are built exactly as in
         * scheduleAlarm. Changing either side leaves the old alarm pending.
         */
        fun cancelReminder(
            context: Context,
            propertyReminder: String,
            receiver: Class<*>
        ) {

            val editor = CoachUtils.getPreferencesEditor(context)!!
            editor.putBoolean(propertyReminder, false).apply()

            val intent = Intent(context, receiver)
            val reqType: Int
            when (propertyReminder) {
                checkOutAppKey -> {
                    intent.putExtra("type", AlarmReceiverReminders.checkOutType)
                    reqType = AlarmReceiverReminders.checkOutType
                }
                doMissionKey -> {
                    intent.putExtra("type", AlarmReceiverReminders.missionType)
                    reqType = AlarmReceiverReminders.missionType
                }
                relationshipSatisfactionKey -> {
                    intent.putExtra("type", AlarmReceiverReminders.satisfactionType)
                    reqType = AlarmReceiverReminders.satisfactionType
                }
                relationshipBehaviorKey -> {
                    intent.putExtra("type", AlarmReceiverReminders.behaviorType)
                    reqType = AlarmReceiverReminders.behaviorType
                }
                goalKey -> {
                    intent.putExtra("type", AlarmReceiverReminders.goalsType)
                    reqType = AlarmReceiverReminders.goalsType
                }
                loveNoteKey -> {
                    intent.putExtra("type", AlarmReceiverReminders.loveNotesType)
                    reqType = AlarmReceiverReminders.loveNotesType
                }
                else -> reqType = 0
            }

            val pending = PendingIntent.getBroadcast(
                context,
                reqType,
                intent,
                CoachUtils.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)
            )

            val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmMgr.cancel(pending)
        }

        /**
         * Grant opens the exact-alarm settings screen. Cancel only closes the dialog and changes
         * no reminder.
         */
        fun showRequestPermissionDialog(context: Context) {
            val permission_request = context.getString(R.string.reminder_permission_request)

            CoachUtils.createAlertDialog(context, permission_request)
                .setPositiveButton(R.string.grant_permissions) { d, which ->
                    onPermissionGrantClick(context, d, which)
                }
                .setNegativeButton(
                    R.string.cancel,

                    ) { d, which -> onPermissionCancelClick(d, which) }
                .create()
                .show()
        }

        private fun onPermissionGrantClick(
            context: Context,
            d: DialogInterface,
            which: Int
        ) {
            openExactAlarmSettings(context)
            d.dismiss()
        }

        private fun onPermissionCancelClick(d: DialogInterface, which: Int) {

            d.dismiss()
        }

        /**
         * Re-enable opens the settings screen. Cancel turns off all six reminders and cancels
         * their alarms.
         */
        fun showPermissionRemovedDialog(context: Context) {
            val message = context.getString(R.string.permission_removed_message)

            CoachUtils.createAlertDialog(context, message)
                .setPositiveButton(
                    R.string.reenable,

                    ) { d, which ->
                    onReenableClick(context, d, which)
                }
                .setNegativeButton(
                    R.string.cancel,

                    ) { d, which ->
                    onDisableRemindersClick(context, d, which)
                }
                .create()
                .show()
        }

        private fun onReenableClick(context: Context, d: DialogInterface, which: Int) {
            openExactAlarmSettings(context)

            d.dismiss()
        }

        /**
         * Each call clears that reminder's flag and removes its pending broadcast through
         * cancelReminder.
         */
        private fun onDisableRemindersClick(
            context: Context,
            d: DialogInterface,
            which: Int
        ) {
            setReminderEnabled(context, false, getCheckOutAppKeyValue())
            setReminderEnabled(context, false, getDoMissionKeyValue())
            setReminderEnabled(context, false, getRelationshipSatisfactionKeyValue())
            setReminderEnabled(context, false, getRelationshipBehaviorKeyValue())
            setReminderEnabled(context, false, getGoalKeyValue())
            setReminderEnabled(context, false, getLoveNoteKeyValue())

            d.dismiss()
        }

        /**
         * Below API 31 this does nothing, since the settings action exists only from that level.
         * The package: URI, with the package name written out here, points the system at this
         * app's own exact-alarm toggle.
         */
        fun openExactAlarmSettings(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val intent = Intent()
                intent.action = Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM

                intent.data =
                    Uri.Builder()
                        .scheme("package")
                        .opaquePart("gov.va.mobilehealth.ncptsd.couplescoach")
                        .build()

                context.startActivity(intent)
            }
        }

        /**
         * Both branches open a picker over AppConstants.getPickerLabels, starting at currentIndex.
         * With touch exploration active, this uses NumberPickerDialog2 with listenerTb; otherwise
         * it uses NumberPickerDialog with listener. Each branch passes its own numeric argument (7
         * or 6). Dismissing or cancelling either picker returns focus to v_to_focus.
         */
        fun showFrequencyPicker(
            activity: Activity,
            title: String,
            v_to_focus: View,
            currentIndex: Int,
            listener: NumberPickerDialog.OnNumberSelectedListener,
            listenerTb: NumberPickerDialog2.NumberSelectedListener
        ) {
            if (CoachUtils2.isTouchExplorationActive(activity)) {
                val mTimePickerDialog = NumberPickerDialog2(activity)

                mTimePickerDialog.showLabels(
                    title,
                    currentIndex,
                    7,
                    AppConstants.getPickerLabels(),
                    listenerTb,
                    false
                )
                // set dismiss listener
                mTimePickerDialog.setOnDismissListener { dialog: DialogInterface? ->
                    onPickerDismiss(
                        v_to_focus,
                        dialog
                    )
                }
                mTimePickerDialog.setOnCancelListener { cancelEvent: DialogInterface? ->
                    onPickerCancel(
                        v_to_focus,
                        cancelEvent
                    )
                }

                // Show number picker
                mTimePickerDialog.show()
            } else {
                val mgr = NumberPickerDialog(activity)
                mgr.showLabelPicker(
                    currentIndex,
                    6,
                    AppConstants.getPickerLabels(),
                    listener
                )

                mgr.setOnDismissListener { dialog: DialogInterface? ->
                    onDialogDismiss(
                        v_to_focus,
                        dialog
                    )
                }
                mgr.setOnCancelListener { cancelEvent: DialogInterface? ->
                    onDialogCancel(
                        v_to_focus,
                        cancelEvent
                    )
                }
                mgr.show()
            }
        }

        /**
         * Each of the four handlers below schedules an announcement and a focus move to
         * v_to_focus.
         */
        private fun onPickerDismiss(
            v_to_focus: View,
            dialog: DialogInterface?
        ) {
            CoachUtils2.scheduleAnnounceAndFocus(v_to_focus)
        }

        private fun onPickerCancel(
            v_to_focus: View,
            cancelEvent: DialogInterface?
        ) {
            CoachUtils2.scheduleAnnounceAndFocus(v_to_focus)
        }

        private fun onDialogDismiss(
            v_to_focus: View,
            dialog: DialogInterface?
        ) {
            CoachUtils2.scheduleAnnounceAndFocus(v_to_focus)
        }

        private fun onDialogCancel(
            v_to_focus: View,
            cancelEvent: DialogInterface?
        ) {
            CoachUtils2.scheduleAnnounceAndFocus(v_to_focus)
        }
    }
}
