package gov.va.mobilehealth.ncptsd.couplescoach.CC.callback

/**
 * Outcome of rejecting a mission: confirmed by the server, or the error text.
 */
interface ErrorListener {
    fun onRejectConfirmed()

    fun onError(message: String)
}
