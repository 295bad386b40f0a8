package gov.va.mobilehealth.ncptsd.couplescoach.CC.callback

/**
 * Outcome of pairing through an invite code: paired, the user must reset first (status 55), or the
 * error text.
 */
interface NavigationListener {
    fun onSuccess()

    fun onPartnerResetNeeded()

    fun onError(message: String)
}
