/*
 * Sends a GET for one message by its id and tells a ResultListener whether it succeeded.
 * doInBackground runs buildRequest first, which fills response, and then sets status and resultKey
 * from that reply. onPostExecute runs on the main thread after the background work. It turns
 * resultKey into onError or onSuccess, so the callback learns only success or an error text.
 */
package app.sync.tasks

import android.content.ContentValues
import android.content.Context
import android.os.AsyncTask
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.ResultListener
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiClient
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils

/**
 * Fetches one message with a GET request. The callback gets the error text, or onSuccess
 * when no text was set.
 */
class MessageByIdTask (private val context: Context,
                       private val messageId: Long,
                       private val callback: ResultListener?) : AsyncTask<Void, Void, Void>() {

    private var response: Map<String, Any>? = null
    private var status: Int = ApiConstants.codeUnknown
    /**
     * Null means success. doInBackground sets it only in the failure branch.
     */
    private var resultKey: String? = null

    override fun doInBackground(vararg parms: Void?): Void? {
        buildRequest()

        // When this check is true, resultKey stays null, so onPostExecute reports onSuccess.
        if (CoachUtils.isSuccessResponse(response, false)) {
            status = ApiConstants.codeOk
        } else {
            response!!.run {
                // The status is the reply's result entry when present, or codeUnknown otherwise.
                status = if (containsKey(ApiConstants.resultKey)) this[ApiConstants.resultKey] as Int else ApiConstants.codeUnknown
                // An error entry in the reply wins. Otherwise getErrorMessage maps the status,
                // possibly codeUnknown, to text.
                resultKey = if (containsKey(ApiConstants.errorKey)) this[ApiConstants.errorKey] as String else CoachUtils.getErrorMessage(context, status)
            }
        }

        return null
    }

    override fun onPostExecute(result: Void?) {
        callback?.run {
            val text = resultKey
            // With a null callback nothing is reported.
            if (text != null) onError(text) else onSuccess()
        }
    }

    fun buildRequest() {
        val params = ContentValues()
        // messageId is turned into text first, so id 42 is formatted into messageByIdUrl as "42".
        // params stays empty.
        val path = String.format(AppConstants.messageByIdUrl, messageId.toString())
        response = ApiClient.sendRequest(context, path, params, ApiConstants.methodGet, false, false, false)
    }
}
