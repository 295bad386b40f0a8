package gov.va.mobilehealth.ncptsd.couplescoach.CC.callback

/**
 * Separates error reports carrying a message from plain cancellation.
 */
interface ErrorListener {
    fun onError(message: String)

    fun onCancel()
}
