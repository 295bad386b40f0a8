/*
 * Turns a reminder alarm broadcast into a notification whose text is chosen by the integer "type"
 * extra and whose tap opens the splash activity. For each of the six stored reminder types, it
 * calls ReminderSettings.setReminderEnabled with true for that reminder's key, but only while
 * exact alarms can be scheduled. The satisfaction, behavior, goals and love-note types also put
 * their type code in an "open" extra on the activity intent. The time-out type only sets the text.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Receivers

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
import kotlin.random.Random

class AlarmReceiverReminders : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null) {
            // The default -1 equals checkOutType, so a broadcast without a "type" extra is handled
            // as the check-out reminder.
            val type = intent.getIntExtra("type", -1)
            // This stays empty when type matches none of the seven codes, and the notification is
            // then posted with empty text.
            var bodyString = ""
            // Random per firing, and also used as the PendingIntent request code below, so
            // separate notifications keep separate extras.
            val notificationId = Random.nextInt()
            val notificationIntent = Intent(context, Act_splash::class.java).apply {
                // With CLEAR_TOP plus SINGLE_TOP, an Act_splash already in the task has the
                // activities above it cleared and gets the intent itself instead of a new instance
                // being started.
                flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra("onNotificationStart", true)
                putExtra("notification_id", notificationId)
            }

            when (type) {
                checkOutType -> {
                    bodyString =
                        context!!.getString(R.string.reminder_check_out_app)
                    // When exact alarms are not allowed, the stored setting is left as it is and
                    // only the notification is shown.
                    if (ReminderSettings.canScheduleExactAlarm(context)) {
                        ReminderSettings.setReminderEnabled(
                            context,
                            true,
                            ReminderSettings.getCheckOutAppKeyValue()
                        )
                    }
                }
                missionType -> {
                    bodyString =
                        context!!.getString(R.string.reminder_do_mission)
                    if (ReminderSettings.canScheduleExactAlarm(context)) {
                        ReminderSettings.setReminderEnabled(
                            context,
                            true,
                            ReminderSettings.getDoMissionKeyValue()
                        )
                    }
                }
                satisfactionType -> {
                    bodyString =
                        context!!.getString(R.string.reminder_satisfaction)
                    if (ReminderSettings.canScheduleExactAlarm(context)) {
                        ReminderSettings.setReminderEnabled(
                            context,
                            true,
                            ReminderSettings.getRelationshipSatisfactionKeyValue()
                        )
                    }
                    // The "open" extra carries the type constant itself, for example -3 for
                    // satisfaction, to the splash activity.
                    notificationIntent.putExtra("open", satisfactionType)
                }
                behaviorType -> {
                    bodyString =
                        context!!.getString(R.string.reminder_behavior)
                    if (ReminderSettings.canScheduleExactAlarm(context)) {
                        ReminderSettings.setReminderEnabled(
                            context,
                            true,
                            ReminderSettings.getRelationshipBehaviorKeyValue()
                        )
                    }
                    notificationIntent.putExtra("open", behaviorType)
                }
                goalsType -> {
                    bodyString =
                        context!!.getString(R.string.reminder_goals)
                    if (ReminderSettings.canScheduleExactAlarm(context)) {
                        ReminderSettings.setReminderEnabled(
                            context,
                            true,
                            ReminderSettings.getGoalKeyValue()
                        )
                    }
                    notificationIntent.putExtra("open", goalsType)
                }
                loveNotesType -> {
                    bodyString =
                        context!!.getString(R.string.reminder_love_notes)
                    if (ReminderSettings.canScheduleExactAlarm(context)) {
                        ReminderSettings.setReminderEnabled(
                            context,
                            true,
                            ReminderSettings.getLoveNoteKeyValue()
                        )
                    }
                    notificationIntent.putExtra("open", loveNotesType)
                }
                // Time-out neither changes ReminderSettings nor adds an "open" extra.
                timeOutType -> bodyString =
                    context!!.getString(R.string.do_time_out_now)
            }
            val notificationManager =
                context!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // FLAG_UPDATE_CURRENT replaces the extras of a PendingIntent that matches this request
            // code and intent.
            val pendingIntent = PendingIntent.getActivity(
                context, notificationId, notificationIntent,
                CoachUtils.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)
            )

            val builder = NotificationCompat.Builder(
                context,
                context.getString(R.string.notif_channel_id)
            )
            builder.setSmallIcon(R.drawable.alert_icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setStyle(NotificationCompat.BigTextStyle().bigText(bodyString))
                .setAutoCancel(true)
                .setContentText(bodyString)
                .setContentIntent(pendingIntent)
            notificationManager.notify(notificationId, builder.build())
        }
    }

    /**
     * Type codes sent in the "type" extra. They are all negative, and time-out is set apart at
     * -100.
     */
    companion object {
        val checkOutType = -1
        val missionType = -2
        val satisfactionType = -3
        val behaviorType = -4
        val goalsType = -5
        val loveNotesType = -6
        val timeOutType = -100
    }
}
