/*
 * Sends a DELETE request for one record and reports the outcome to a LoginListener; the record URL
 * is recordUrlFormat filled with the id. doInBackground calls buildRequest first, which stores the
 * reply in response, and then derives status and resultKey from that reply. onPostExecute, which
 * AsyncTask runs on the main thread after doInBackground, reads only resultKey to choose between
 * onError and onDeleted.
 */
package app.sync.tasks

import android.content.ContentValues
import android.content.Context
import android.os.AsyncTask
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.LoginListener
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiClient
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils

/**
 * Looks up one item by its string id. On success the id is passed back through onDeleted so the
 * caller knows which note went.
 */
class ItemLookupTask(private val context: Context,
                     private val id: String,
                     private val callback: LoginListener?) : AsyncTask<Void, Void, Void>() {

    /**
     * The reply map that buildRequest fills. doInBackground reads it right after the request.
     */
    private var response: Map<String, Any>? = null
    private var status: Int = ApiConstants.codeUnknown
    /**
     * Error text for the callback. It stays null unless the request failed.
     */
    private var resultKey: String? = null

    override fun doInBackground(vararg parms: Void?): Void? {
        buildRequest()

        // When this check is true, resultKey stays null and onPostExecute reports onDeleted(id).
        if (CoachUtils.isSuccessResponse(response, false)) {
            status = ApiConstants.codeOk
        } else {
            response!!.run {
                // On failure the status comes from the reply's result entry, or codeUnknown when
                // that entry is absent.
                status = if (containsKey(ApiConstants.resultKey)) this[ApiConstants.resultKey] as Int else ApiConstants.codeUnknown
                // An error entry sent in the reply wins. Otherwise getErrorMessage turns the
                // status into text.
                resultKey = if (containsKey(ApiConstants.errorKey)) this[ApiConstants.errorKey] as String else CoachUtils.getErrorMessage(context, status)
            }
        }

        return null
    }

    override fun onPostExecute(result: Void?) {
        callback?.run {
            val text = resultKey
            // With a null callback the outcome is not reported at all.
            if (text != null) onError(text) else onDeleted(id)
        }
    }

    fun buildRequest() {
        // The id is formatted into recordUrlFormat as given, and the DELETE carries no parameters.
        val url = String.format(AppConstants.recordUrlFormat(), id)
        response = ApiClient.sendRequest(context, url, ContentValues(), ApiConstants.methodDelete, false, false, false)
    }
}
