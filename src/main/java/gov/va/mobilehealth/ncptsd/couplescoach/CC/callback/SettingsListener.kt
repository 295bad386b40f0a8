package gov.va.mobilehealth.ncptsd.couplescoach.CC.callback

/**
 * Outcome of a profile sync: success (for the profile fetch, whether the user has a partner), the
 * error text, or the partner has reset the app (status 55).
 */
interface SettingsListener {
    fun onSuccess(success: Boolean)

    fun onError(message: String)

    fun onCancel()
}
