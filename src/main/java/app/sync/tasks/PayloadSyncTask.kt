/*
 * Downloads a payload from apiUrl, passes it to MissionManager.applyServerUpdates, and then tells
 * a MediaListener the result. doInBackground runs buildRequest first. On success it applies the
 * payload and keeps the returned flag in valid; on failure it fills status and resultKey.
 * onPostExecute checks valid first and resultKey second, giving three outcomes:
 * showPartnerPromptFromMedia, onLoadError or onLoadFinished.
 */
package app.sync.tasks

import android.content.ContentValues
import android.content.Context
import android.os.AsyncTask
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.MediaListener
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiClient
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionManager

/**
 * needTemplates is not used in the request. It is only handed back through onLoadFinished.
 */
class PayloadSyncTask(private val context: Context,
                      private val needTemplates: Boolean,
                      private val callback: MediaListener?) : AsyncTask<Void, Void, Void>() {

    private var response: Map<String, Any>? = null
    private var status: Int = ApiConstants.codeUnknown
    private var resultKey: String? = null
    /**
     * Only handlePayload sets this, so a failed request always leaves it false.
     */
    private var valid: Boolean = false

    override fun doInBackground(vararg parms: Void?): Void? {
        buildRequest()

        if (CoachUtils.isSuccessResponse(response, true)) {
            status = ApiConstants.codeOk
            // The updates are applied on the worker thread, before onPostExecute reads valid.
            handlePayload(response?.get("payload") as String)
        } else {
            response!!.run {
                status = if (containsKey(ApiConstants.resultKey)) this[ApiConstants.resultKey] as Int else ApiConstants.codeUnknown
                // An error entry in the reply wins. Otherwise getErrorMessage maps the status, or
                // codeUnknown, to text.
                resultKey = if (containsKey(ApiConstants.errorKey)) this[ApiConstants.errorKey] as String else CoachUtils.getErrorMessage(context, status)
            }
        }

        return null
    }

    fun handlePayload(payload: String) {
        // The returned flag alone decides whether onPostExecute shows the partner prompt.
        valid = MissionManager.applyServerUpdates(context, payload)
    }

    override fun onPostExecute(result: Void?) {
        callback?.run {
            // A valid payload takes precedence. In the flagged branch resultKey stays null, so an
            // invalid payload ends in onLoadFinished(needTemplates).
            if (valid) {
                showPartnerPromptFromMedia()
            } else {
                val text = resultKey
                if (text != null) onLoadError(text) else onLoadFinished(needTemplates)
            }
        }
    }

    fun buildRequest() {
        // A GET to apiUrl with no parameters.
        response = ApiClient.sendRequest(context, AppConstants.apiUrl(), ContentValues(), ApiConstants.methodGet, true, false, false)
    }
}
