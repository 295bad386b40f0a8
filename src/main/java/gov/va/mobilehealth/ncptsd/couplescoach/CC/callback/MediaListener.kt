package gov.va.mobilehealth.ncptsd.couplescoach.CC.callback

/**
 * Outcome of the missions payload sync: applied (empty is the needTemplates flag the task was
 * given), the error text, or the partner has reset the app (status 55).
 */
interface MediaListener {
    fun onLoadFinished(empty: Boolean)

    fun onLoadError(message: String)

    fun showPartnerPromptFromMedia()
}
