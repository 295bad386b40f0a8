package gov.va.mobilehealth.ncptsd.couplescoach.CC.callback

/**
 * Outcome of the prompt sent to the partner: sent, or the error text.
 */
interface DialogListener {
    fun onPromptSent()

    fun onShareError(message: String)
}
