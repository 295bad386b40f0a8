/*
 * Sends the invite code in one POST and reports the outcome on the main thread. On a successful
 * response only the payload's status_code is read: 55 sets resetNeeded, and any other value counts
 * as paired. onPostExecute checks onPartnerResetNeeded first, then calls onError when an error
 * text exists, and otherwise onSuccess.
 */
package app.sync.tasks

import android.content.ContentValues
import android.content.Context
import android.os.AsyncTask
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.NavigationListener
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiClient
import org.json.JSONException
import org.json.JSONObject

/**
 * Pairs the user with the partner whose invite code (the md5 of the partner's device id) the link
 * carried. A status_code of 55 means the user already has another partner and must reset first.
 */
class TokenRequestTask(private val context: Context,
                       private val code: String,
                       private val callback: NavigationListener?) : AsyncTask<Void, Void, Void>() {

    private var response: Map<String, Any>? = null
    private var status: Int = ApiConstants.codeUnknown
    private var resultKey: String? = null
    private var resetNeeded: Boolean = false

    override fun doInBackground(vararg parms: Void?): Void? {
        buildRequest()

        if (CoachUtils.isSuccessResponse(response, true)) {
            status = ApiConstants.codeOk
            try {
                val statusCode = JSONObject(response?.get("payload") as String)
                    .getJSONObject("response").getInt("status_code")
                resetNeeded = statusCode == 55
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        } else {
            response!!.run {
                status = if (containsKey(ApiConstants.resultKey)) this[ApiConstants.resultKey] as Int else ApiConstants.codeUnknown
                // Without an "error" entry, the error text comes from getErrorMessage for the
                // result code, or for codeUnknown when the map has no result code.
                resultKey = if (containsKey(ApiConstants.errorKey)) this[ApiConstants.errorKey] as String else CoachUtils.getErrorMessage(context, status)
            }
        }

        return null
    }

    override fun onPostExecute(result: Void?) {
        callback?.run {
            if (resetNeeded) {
                onPartnerResetNeeded()
            } else {
                val text = resultKey
                if (text != null) onError(text) else onSuccess()
            }
        }
    }

    fun buildRequest() {
        val params = ContentValues()
        // The code is sent as the single request parameter under "code".
        params.put("code", code)
        response = ApiClient.sendRequest(context, AppConstants.pairEndpoint(), params, ApiConstants.methodPost, true, false, false)
    }
}
