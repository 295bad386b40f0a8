package gov.va.mobilehealth.ncptsd.couplescoach.CC.callback

/**
 * Outcome of deleting a love note: the id of the deleted note, or the error text.
 */
interface LoginListener {
    fun onDeleted(id: String)

    fun onError(message: String)
}
