package gov.va.mobilehealth.ncptsd.couplescoach.Receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ReminderSettings

/**
 * Re-applies every reminder that is already enabled. Disabled reminders are never switched on
 * here.
 */
class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // update alarm managers
        if (context == null) return
        // Without exact-alarm permission no reminder is touched, and enabled ones keep their
        // stored state.
        if (ReminderSettings.canScheduleExactAlarm(context)) {
            if (ReminderSettings.isReminderEnabled(context, ReminderSettings.goalKeyValue))
                ReminderSettings.setReminderEnabled(context, true, ReminderSettings.goalKeyValue)
            if (ReminderSettings.isReminderEnabled(context, ReminderSettings.doMissionKeyValue))
                ReminderSettings.setReminderEnabled(context, true, ReminderSettings.doMissionKeyValue)
            if (ReminderSettings.isReminderEnabled(context, ReminderSettings.loveNoteKeyValue))
                ReminderSettings.setReminderEnabled(context, true, ReminderSettings.loveNoteKeyValue)
            if (ReminderSettings.isReminderEnabled(context, ReminderSettings.relationshipBehaviorKeyValue))
                ReminderSettings.setReminderEnabled(context, true, ReminderSettings.relationshipBehaviorKeyValue)
            if (ReminderSettings.isReminderEnabled(context, ReminderSettings.relationshipSatisfactionKeyValue))
                ReminderSettings.setReminderEnabled(context, true, ReminderSettings.relationshipSatisfactionKeyValue)
            if (ReminderSettings.isReminderEnabled(context, ReminderSettings.checkOutAppKeyValue))
                ReminderSettings.setReminderEnabled(context, true, ReminderSettings.checkOutAppKeyValue)
            if (ReminderSettings.isReminderEnabled(context, ReminderSettings.checkOutAppKeyValue))
                ReminderSettings.setReminderEnabled(context, true, ReminderSettings.checkOutAppKeyValue)
        }
    }
}
