package gov.va.mobilehealth.ncptsd.couplescoach.CC.callback

/**
 * Both selection and change pass the answer as a string.
 */
interface AnswerListener {
    fun onAnswerSelected(answer: String)

    fun onAnswerChanged(answer: String)
}
