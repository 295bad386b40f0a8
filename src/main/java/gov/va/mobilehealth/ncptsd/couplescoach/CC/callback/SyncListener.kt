package gov.va.mobilehealth.ncptsd.couplescoach.CC.callback

/**
 * Sync start and done carry no data; errors carry a message.
 */
interface SyncListener {
    fun onSyncStart()

    fun onSyncError(message: String)

    fun onSyncDone()
}
