package gov.va.mobilehealth.ncptsd.couplescoach.CC.callback

/**
 * Outcome of sharing a tool result with the partner: shared, or the error text.
 */
interface ReminderListener {
    fun showSharedConfirmation()

    fun onShareFailure(message: String)
}
