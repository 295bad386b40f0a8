package gov.va.mobilehealth.ncptsd.couplescoach.CC.callback

/**
 * Outcome of sending a love note: sent, the error text, or the partner has reset the app
 * (status 55).
 */
interface NetworkListener {
    fun onSendSuccess()

    fun onSendError(message: String)

    fun showInfoDialog()
}
