package gov.va.mobilehealth.ncptsd.couplescoach.CC.callback

/**
 * Outcome of a love-note update: the id of the updated note, or the error text.
 */
interface ContentListener {
    fun onAnswerSaved(id: String)

    fun onFailure(message: String)
}
