package gov.va.mobilehealth.ncptsd.couplescoach.CC.callback

/**
 * Show passes a title string; dismiss passes nothing.
 */
interface DialogListener {
    fun onDialogShow(title: String)

    fun onDialogDismiss()
}
