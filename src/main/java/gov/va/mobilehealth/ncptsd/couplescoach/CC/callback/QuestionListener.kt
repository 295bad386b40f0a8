package gov.va.mobilehealth.ncptsd.couplescoach.CC.callback

/**
 * Outcome of posting a mission update: posted, or the error text.
 */
interface QuestionListener {
    fun onSuccess()

    fun onError(message: String)
}
