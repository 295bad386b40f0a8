/*
 * Sends an empty POST to a fixed endpoint and tells an optional DialogListener whether it worked.
 * requestData fills responseData, and doInBackground converts it into status plus, on failure, an
 * error text. onPostExecute then picks onShareError or onPromptSent.
 */
package app.sync.tasks

import android.content.ContentValues
import android.content.Context
import android.os.AsyncTask
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.DialogListener
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiClient

// Async task that sends a request to the server and reports the result
class SimpleRequestTask(private var context: Context, private var callback: DialogListener?) : AsyncTask<Void, Void, Void>() {
    private var responseText: String? = null
    private var status: Int = ApiConstants.codeUnknown
    /**
     * Written by requestData on the background thread and read right after in doInBackground; null
     * until the request returns.
     */
    private var responseData: Map<String, Any>? = null

    override fun doInBackground(vararg params: Void?): Void? {
        requestData()

        // On success responseText stays null, which onPostExecute turns into onPromptSent.
        if (CoachUtils.isSuccessResponse(responseData, false)) {
            status = ApiConstants.codeOk

        } else {
            // When the server's result entry is absent, status is set to codeUnknown, the same as
            // its starting value.
            status = if (responseData!!.containsKey(ApiConstants.resultKey)) {
                responseData!![ApiConstants.resultKey] as Int
            } else { ApiConstants.codeUnknown }

            // The message comes from the response's error entry if present, otherwise from
            // CoachUtils.getErrorMessage for status.
            responseText = if (responseData!!.containsKey(ApiConstants.errorKey)) {
                responseData!![ApiConstants.errorKey] as String
            } else { CoachUtils.getErrorMessage(context, status) }
        }
        return null
    }

    override fun onPostExecute(result: Void?) {
        callback?.let {
            responseText?.let {
                callback!!.onShareError(responseText!!)
            } ?: kotlin.run {
                callback!!.onPromptSent()
            }
        }
    }

    fun requestData() {
        val payload = ContentValues()
        val endPoint = AppConstants.simpleRequestEndpoint()

        responseData = ApiClient.sendRequest(context, endPoint, payload, ApiConstants.methodPost, false, false, false)
    }
}
