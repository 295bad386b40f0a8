/*
 * Receives progress as text, as a percent, and when done.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.CC.callback

interface ProgressListener {
    fun onProgressMessage(message: String)

    fun onProgressDone()

    fun onProgress(percent: Int)
}
