package gov.va.mobilehealth.ncptsd.couplescoach.CC.callback

/**
 * Reports each request URL and connectivity changes between offline and online.
 */
interface NetworkListener {
    fun onRequest(url: String)

    fun onOffline()

    fun onOnline()
}
