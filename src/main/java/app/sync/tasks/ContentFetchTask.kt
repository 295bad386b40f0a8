/*
 * Runs one GET for the partner's shared result under the given name in the background and reports
 * the outcome on the main thread. doInBackground sends the request and then either parses the
 * payload or keeps the result code and an error text. onPostExecute calls showDialog for a
 * status_code of 55, onError when an error text exists, and otherwise onDataLoaded. The data it
 * passes stays empty if the payload lacks it or fails to parse.
 */
package app.sync.tasks

import android.content.ContentValues
import android.content.Context
import android.os.AsyncTask
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.SessionListener
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiClient
import org.json.JSONException
import org.json.JSONObject

/**
 * Fetches the tool result the partner shared under a name ("QuateRa" or "ZalviLix", the names
 * ProfileSaveTask sends). The data is the text the partner sent, empty when nothing is shared.
 */
class ContentFetchTask(private val context: Context,
                       private val name: String,
                       private val callback: SessionListener?) : AsyncTask<Void, Void, Void>() {

    private var response: Map<String, Any>? = null
    private var status: Int = ApiConstants.codeUnknown
    private var resultKey: String? = null
    private var hasStopStatus: Boolean = false
    private var data: String = ""

    override fun doInBackground(vararg parms: Void?): Void? {
        buildRequest()

        if (CoachUtils.isSuccessResponse(response, true)) {
            status = ApiConstants.codeOk
            parseData(response?.get("payload") as String)
        } else {
            // A failed response map must be non-null here. When it has no "error" entry, the text
            // comes from getErrorMessage for the result code, or for codeUnknown when no code is
            // present.
            response!!.run {
                status = if (containsKey(ApiConstants.resultKey)) this[ApiConstants.resultKey] as Int else ApiConstants.codeUnknown
                resultKey = if (containsKey(ApiConstants.errorKey)) this[ApiConstants.errorKey] as String else CoachUtils.getErrorMessage(context, status)
            }
        }

        return null
    }

    fun parseData(payload: String) {
        try {
            val responseObj = JSONObject(payload).getJSONObject("response")
            if (responseObj.getInt("status_code") == 55) {
                hasStopStatus = true
                return
            }
            // optString falls back to an empty string when body has no "data" field. A missing
            // body throws, and the exception is caught and logged below.
            data = responseObj.getJSONObject("body").optString("data", "")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun onPostExecute(result: Void?) {
        callback?.run {
            if (hasStopStatus) {
                showDialog()
            } else {
                val text = resultKey
                if (text != null) onError(text) else onDataLoaded(data)
            }
        }
    }

    fun buildRequest() {
        // The name fills the placeholder of the shared-result path format, for example "ZalviLix".
        val path = String.format(AppConstants.sharedResultUrlFormat(), name)
        response = ApiClient.sendRequest(context, path, ContentValues(), ApiConstants.methodGet, true, false, false)
    }
}
