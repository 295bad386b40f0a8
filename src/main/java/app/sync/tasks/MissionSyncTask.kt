/*
 * Requests one mission by posting an empty body to an endpoint formatted with missionId, and
 * reports the result to an optional PageListener. doInBackground stores the response and turns it
 * into status and, on failure, an error text. onPostExecute calls onError with that text, or
 * onDismissed when none was set.
 */
package app.sync.tasks

import android.content.ContentValues
import android.content.Context
import android.os.AsyncTask
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.PageListener
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiClient

// Async task to get a mission from the server
class MissionSyncTask(private var context: Context, private val missionId: String, private var callback: PageListener?) : AsyncTask<Void, Void, Void>() {
    private var responseText: String? = null
    private var status: Int = ApiConstants.codeUnknown
    private var responseData: Map<String, Any>? = null

    override fun doInBackground(vararg params: Void?): Void? {
        requestMission()

        if (CoachUtils.isSuccessResponse(responseData, false)) {
            status = ApiConstants.codeOk

        } else {
            // codeUnknown is used when the response carries no result entry.
            status = if (responseData!!.containsKey(ApiConstants.resultKey)) {
                responseData!![ApiConstants.resultKey] as Int
            } else { ApiConstants.codeUnknown }

            // A server-supplied error string wins; otherwise a message is derived from status.
            responseText = if (responseData!!.containsKey(ApiConstants.errorKey)) {
                responseData!![ApiConstants.errorKey] as String
            } else { CoachUtils.getErrorMessage(context, status) }
        }
        return null
    }

    override fun onPostExecute(result: Void?) {
        callback?.let {
            responseText?.let {
                callback!!.onError(responseText!!)
            } ?: kotlin.run {
                callback!!.onDismissed()
            }
        }
    }

    fun requestMission() {
        val payload = ContentValues()
        // missionId fills the format's placeholder, and the empty ContentValues still goes out as
        // the POST body.
        val endPoint = String.format(AppConstants.missionEndpointFormat(), missionId)
        responseData = ApiClient.sendRequest(context, endPoint, payload, ApiConstants.methodPost, false, false, false)
    }
}
