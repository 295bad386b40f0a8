package gov.va.mobilehealth.ncptsd.couplescoach.CC.callback

/**
 * Outcome of the love-notes fetch: fetched (the sync goes on), the error text, or the partner has
 * reset the app (status 55).
 */
interface SyncListener {
    fun startMessageLoad()

    fun onLoadError(message: String)

    fun showComposeDialog()
}
