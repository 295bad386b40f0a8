package gov.va.mobilehealth.ncptsd.couplescoach.CC.callback

/**
 * Session end supplies a token; start carries no data.
 */
interface SessionListener {
    fun onSessionStart()

    fun onSessionEnd(token: String)

    fun onSessionError(message: String)
}
