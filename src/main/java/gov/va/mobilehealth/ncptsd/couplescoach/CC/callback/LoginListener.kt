package gov.va.mobilehealth.ncptsd.couplescoach.CC.callback

/**
 * Login outcome: a user string on success, a message on failure.
 */
interface LoginListener {
    fun onLoginSuccess(user: String)

    fun onLoginError(message: String)
}
