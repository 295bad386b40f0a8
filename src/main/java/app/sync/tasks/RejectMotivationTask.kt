/*
 * Sends a rejection of one message together with the reason text, and reports the outcome to an
 * ErrorListener. buildRequest runs first in doInBackground and fills response. doInBackground sets
 * resultKey only when the request fails. onPostExecute, on the main thread, calls onError with
 * that text, or onRejectConfirmed when it is null.
 */
package app.sync.tasks

import android.content.ContentValues
import android.content.Context
import android.os.AsyncTask
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.ErrorListener
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiClient
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils

/**
 * The reason travels as the reject_motivation parameter of a GET request. The request goes to
 * rejectMotivationUrl formatted with messageId.
 */
class RejectMotivationTask(private val context: Context,
                           private val messageId: Long,
                           private val motivation: String,
                           private val callback: ErrorListener?) : AsyncTask<Void, Void, Void>() {

    private var response: Map<String, Any>? = null
    private var status: Int = ApiConstants.codeUnknown
    private var resultKey: String? = null

    override fun doInBackground(vararg parms: Void?): Void? {
        buildRequest()

        // When this check is true, resultKey stays null, so onPostExecute calls onRejectConfirmed.
        if (CoachUtils.isSuccessResponse(response, false)) {
            status = ApiConstants.codeOk
        } else {
            response!!.run {
                // The status is the reply's result entry when present, or codeUnknown otherwise.
                status = if (containsKey(ApiConstants.resultKey)) this[ApiConstants.resultKey] as Int else ApiConstants.codeUnknown
                // An error entry in the reply wins. Otherwise getErrorMessage maps the status to
                // text.
                resultKey = if (containsKey(ApiConstants.errorKey)) this[ApiConstants.errorKey] as String else CoachUtils.getErrorMessage(context, status)
            }
        }

        return null
    }

    override fun onPostExecute(result: Void?) {
        callback?.run {
            val text = resultKey
            // With a null callback nothing is reported.
            if (text != null) onError(text) else onRejectConfirmed()
        }
    }

    fun buildRequest() {
        val params = ContentValues()
        params.put("reject_motivation", motivation)

        // For messageId 7, the text "7" is formatted into rejectMotivationUrl.
        val path = String.format(AppConstants.rejectMotivationUrl, messageId.toString())
        response = ApiClient.sendRequest(context, path, params, ApiConstants.methodGet, false, false, false)
    }
}
