package gov.va.mobilehealth.ncptsd.couplescoach.CC.callback

/**
 * Delivers either a payload string or an empty-result signal.
 */
interface ResultListener {
    fun onResult(payload: String)

    fun onEmpty()
}
