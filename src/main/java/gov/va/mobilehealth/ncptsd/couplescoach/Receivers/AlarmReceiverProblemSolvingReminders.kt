/*
 * Each alarm firing re-arms the next reminder and then posts a notification that opens the splash
 * activity. onReceive reads the id, try_plan and frequency extras, picks one of two message
 * strings from try_plan, and hands the same values to scheduleAlarm. scheduleAlarm finds the next
 * daily or weekly time through ReminderSettings and sets an exact alarm whose broadcast comes back
 * to this receiver, so the reminder keeps chaining itself. If exact alarms are not allowed, no
 * next alarm is set and the chain stops after this firing.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Receivers

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_splash
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ReminderSettings
import gov.va.mobilehealth.ncptsd.couplescoach.R
import java.util.Calendar
import kotlin.random.Random

class AlarmReceiverProblemSolvingReminders : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null) {
            // -1 means the extra was absent; in that case a fresh random id is used as the
            // rescheduled alarm's request code.
            val id = intent.getIntExtra("id", -1)
            val tryPlan = intent.getBooleanExtra("try_plan", false)
            val frequency = intent.getStringExtra("frequency")
            val message = if (tryPlan)
                context!!.getString(R.string.time_end_plan)
            else
                context!!.getString(R.string.time_check_plan)

            // The next alarm is armed before the notification is built, and it reuses tryPlan and
            // frequency. The frequency extra must be present, because it is asserted non-null
            // here.
            scheduleAlarm(context, tryPlan, frequency!!, if (id != -1) id else Random.nextInt())

            // A new random id serves as both the notification id and the PendingIntent request
            // code, so each notification gets its own PendingIntent and FLAG_UPDATE_CURRENT does
            // not overwrite the extras of an earlier one.
            val notificationId = Random.nextInt()
            val notificationIntent = Intent(context, Act_splash::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("onNotificationStart", true)
                putExtra("notification_id", notificationId)
            }

            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val pendingIntent = PendingIntent.getActivity(
                context, notificationId, notificationIntent,
                CoachUtils.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)
            )

            val builder: NotificationCompat.Builder
            builder = NotificationCompat.Builder(context, context.getString(R.string.notif_channel_id))
            builder.setSmallIcon(R.drawable.alert_icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setContentText(message)
                .setContentIntent(pendingIntent)

            notificationManager.notify(notificationId, builder.build())
        }
    }

    /**
     * Does nothing when ReminderSettings reports that exact alarms cannot be scheduled.
     */
    fun scheduleAlarm(context: Context, tryPlan: Boolean, frequency: String, reminderId: Int) {
        if (ReminderSettings.canScheduleExactAlarm(context)) {
            // Only an exact match with the weekly value picks the weekly path; any other frequency
            // string is treated as daily.
            val scheduleTime = if (frequency == ReminderSettings.getWeeklyFrequencyValue()) {
                ReminderSettings.nextWeeklyOnDay(
                    Calendar.getInstance()[Calendar.DAY_OF_WEEK],
                    System.currentTimeMillis()
                )
            } else {
                ReminderSettings.nextDailyFromMillis(System.currentTimeMillis())
            }
            val intent = Intent(context, AlarmReceiverProblemSolvingReminders::class.java).apply {
                putExtra("id", reminderId)
                putExtra("try_plan", tryPlan)
                // Every chained alarm carries the received frequency, so later firings keep the
                // same schedule.
                putExtra("frequency", frequency)
            }
            // Using reminderId as the request code makes this PendingIntent match the one from the
            // previous firing with the same id. That lets the cancel below clear the old alarm
            // before the new one is set.
            val alarmIntent = PendingIntent.getBroadcast(
                context,
                reminderId,
                intent,
                CoachUtils.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)
            )
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(alarmIntent)
            // RTC_WAKEUP fires at the wall-clock time in scheduleTime and wakes the device if it
            // is asleep.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, scheduleTime, alarmIntent)
        }
    }
}
