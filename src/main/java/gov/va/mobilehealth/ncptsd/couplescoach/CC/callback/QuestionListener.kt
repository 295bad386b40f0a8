package gov.va.mobilehealth.ncptsd.couplescoach.CC.callback

/**
 * Questions are reported by string id, then once when all are done.
 */
interface QuestionListener {
    fun onQuestionLoaded(id: String)

    fun onQuestionsDone()
}
