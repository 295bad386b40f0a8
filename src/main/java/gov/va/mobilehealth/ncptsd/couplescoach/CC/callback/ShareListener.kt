package gov.va.mobilehealth.ncptsd.couplescoach.CC.callback

/**
 * Outcome of the device login: logged in, or the error text.
 */
interface ShareListener {
    fun onSetupComplete()

    fun onNetworkError(message: String)
}
