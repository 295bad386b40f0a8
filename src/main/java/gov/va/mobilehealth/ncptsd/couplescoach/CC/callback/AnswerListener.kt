package gov.va.mobilehealth.ncptsd.couplescoach.CC.callback

/**
 * Outcome of a mission upload or download: the id of the last mission the server created (empty
 * when none), or the error text.
 */
interface AnswerListener {
    fun onSuccess(id: String)

    fun onError(message: String)
}
