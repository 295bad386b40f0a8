package gov.va.mobilehealth.ncptsd.couplescoach.CC.callback

/**
 * Only pause carries a reason string.
 */
interface LifecycleListener {
    fun onResume()

    fun onPause(reason: String)

    fun onDestroy()
}
