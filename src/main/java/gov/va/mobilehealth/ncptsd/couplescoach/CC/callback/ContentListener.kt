package gov.va.mobilehealth.ncptsd.couplescoach.CC.callback

/**
 * Loaded content arrives as one string; failures as a message.
 */
interface ContentListener {
    fun onContentLoaded(content: String)

    fun onContentError(message: String)
}
