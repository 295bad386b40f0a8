package gov.va.mobilehealth.ncptsd.couplescoach.CC.callback

/**
 * Back and next carry no target; navigate names a page.
 */
interface NavigationListener {
    fun onBack()

    fun onNext()

    fun onNavigate(page: String)
}
