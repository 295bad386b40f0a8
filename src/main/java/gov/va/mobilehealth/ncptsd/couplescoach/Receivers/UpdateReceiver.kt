/*
 * Goes through the stored reminders and, for each one currently enabled, calls
 * ReminderSettings.setReminderEnabled with true again for its key. This is done only when exact
 * alarms can be scheduled. Reminders that are disabled are left untouched, so the set of enabled
 * reminders is the same before and after.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ReminderSettings

class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // update alarm managers
        if (context == null) return
        // Without exact-alarm permission, nothing is re-applied.
        if (ReminderSettings.canScheduleExactAlarm(context)) {
            // Only reminders already enabled are touched; passing true keeps them enabled.
            if (ReminderSettings.isReminderEnabled(context, ReminderSettings.getGoalKeyValue()))
                ReminderSettings.setReminderEnabled(context, true, ReminderSettings.getGoalKeyValue())
            if (ReminderSettings.isReminderEnabled(context, ReminderSettings.getDoMissionKeyValue()))
                ReminderSettings.setReminderEnabled(context, true, ReminderSettings.getDoMissionKeyValue())
            if (ReminderSettings.isReminderEnabled(context, ReminderSettings.getLoveNoteKeyValue()))
                ReminderSettings.setReminderEnabled(context, true, ReminderSettings.getLoveNoteKeyValue())
            if (ReminderSettings.isReminderEnabled(context, ReminderSettings.getRelationshipBehaviorKeyValue()))
                ReminderSettings.setReminderEnabled(context, true, ReminderSettings.getRelationshipBehaviorKeyValue())
            if (ReminderSettings.isReminderEnabled(context, ReminderSettings.getRelationshipSatisfactionKeyValue()))
                ReminderSettings.setReminderEnabled(context, true, ReminderSettings.getRelationshipSatisfactionKeyValue())
            if (ReminderSettings.isReminderEnabled(context, ReminderSettings.getCheckOutAppKeyValue()))
                ReminderSettings.setReminderEnabled(context, true, ReminderSettings.getCheckOutAppKeyValue())
            if (ReminderSettings.isReminderEnabled(context, ReminderSettings.getCheckOutAppKeyValue()))
                ReminderSettings.setReminderEnabled(context, true, ReminderSettings.getCheckOutAppKeyValue())
        }
    }
}
