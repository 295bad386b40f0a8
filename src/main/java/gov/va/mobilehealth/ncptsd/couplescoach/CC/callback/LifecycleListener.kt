package gov.va.mobilehealth.ncptsd.couplescoach.CC.callback

/**
 * Outcome of the love-notes sync that follows a fetch: done, the error text, or the partner has
 * reset the app (status 55).
 */
interface LifecycleListener {
    fun onRefreshDone()

    fun onSendError(message: String)

    fun openComposeDialog()
}
