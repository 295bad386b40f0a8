package gov.va.mobilehealth.ncptsd.couplescoach.CC.callback

/**
 * Outcome of fetching the partner's shared tool result: its data (empty when nothing is shared),
 * the error text, or the partner has reset the app (status 55).
 */
interface SessionListener {
    fun onDataLoaded(data: String)

    fun onError(message: String)

    fun showDialog()
}
