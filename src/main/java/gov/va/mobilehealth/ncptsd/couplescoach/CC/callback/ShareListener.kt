package gov.va.mobilehealth.ncptsd.couplescoach.CC.callback

/**
 * Sharing passes the text; cancellation passes nothing.
 */
interface ShareListener {
    fun onShare(text: String)

    fun onShareCancelled()
}
