package gov.va.mobilehealth.ncptsd.couplescoach.CC.callback

/**
 * Only the page start reports a URL.
 */
interface PageListener {
    fun onPageStarted(url: String)

    fun onPageFinished()
}
