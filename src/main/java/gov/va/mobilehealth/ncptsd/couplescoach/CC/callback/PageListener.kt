package gov.va.mobilehealth.ncptsd.couplescoach.CC.callback

/**
 * Outcome of prompting the partner about a mission: sent, or the error text.
 */
interface PageListener {
    fun onDismissed()

    fun onError(message: String)
}
