package gov.va.mobilehealth.ncptsd.couplescoach.CC.callback

/**
 * Outcome of stopping a shared mission: stopped, or the error text.
 */
interface TimerListener {
    fun onSuccess()

    fun onError(message: String)
}
