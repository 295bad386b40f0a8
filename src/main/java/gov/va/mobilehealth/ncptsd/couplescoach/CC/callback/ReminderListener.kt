package gov.va.mobilehealth.ncptsd.couplescoach.CC.callback

/**
 * Setting a reminder carries no id; a triggered reminder does.
 */
interface ReminderListener {
    fun onReminderSet()

    fun onReminderTriggered(id: String)
}
