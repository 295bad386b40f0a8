package gov.va.mobilehealth.ncptsd.couplescoach.CC.callback

/**
 * Outcome of accepting a mission the partner proposed: accepted, or the error text.
 */
interface ResultListener {
    fun onSuccess()

    fun onError(message: String)
}
