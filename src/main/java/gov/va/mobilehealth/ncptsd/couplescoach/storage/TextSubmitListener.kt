package gov.va.mobilehealth.ncptsd.couplescoach.storage

/**
 * Callback for submitted text.
 */
interface TextSubmitListener {
    fun onTextSubmitted(text: String)
}
