/*
 * Posts new data for one record to a record-specific route on a background thread and reports back
 * to a ContentListener. submitRecord builds the route and stores the reply in response, and
 * doInBackground then checks that reply. On failure it fills resultValue, which onPostExecute uses
 * to pick onFailure over onAnswerSaved.
 */
package app.sync.tasks

import android.content.ContentValues
import android.content.Context
import android.os.AsyncTask
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.ContentListener
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiClient

class RecordUpdateTask : AsyncTask<Void, Void, Void> {
    private val recordId: String
    private val callback: ContentListener?
    private val appContext: Context
    private val recordData: String
    private var status: Int = 0
    private var response: Map<String, Any?>? = null
    private var resultValue: String? = null

    constructor(context: Context, id: String,
                data: String,
                callback: ContentListener?) {
        this.status = ApiConstants.codeUnknown
        this.recordId = id
        this.appContext = context
        this.recordData = data
        this.callback = callback
    }

    override fun doInBackground(vararg params: Void?): Void? {
        submitRecord()
        val coachUtils = CoachUtils
        // On the failure branch, resultValue is set either way. It takes the server's error entry
        // if present, or else getErrorMessage for the status, which is codeUnknown when the status
        // entry is missing.
        if (coachUtils.isSuccessResponse(response, false)){
            status = ApiConstants.codeOk
        }else {
            if(response!!.containsKey(ApiConstants.resultKey)){
                // The status entry must be an Int and the error entry a String, or these casts
                // throw.
                status = response!!.get(ApiConstants.resultKey) as Int
            }else{
                status = ApiConstants.codeUnknown
            }
            if(response!!.containsKey(ApiConstants.errorKey)){
                resultValue = response?.get(ApiConstants.errorKey) as String
            }else{
                resultValue = coachUtils.getErrorMessage(
                    appContext,
                    status
                )
            }
        }
        return null
    }

    override fun onPostExecute(v: Void?) {
        if (callback != null) {
            // resultValue is only set on the failure branch. When it is null, onAnswerSaved
            // gets the record id.
            if(resultValue != null){
                callback.onFailure(resultValue.toString())
            }else {
                callback.onAnswerSaved(recordId)
            }
        }
    }

    fun submitRecord() {
        // recordId fills the placeholder in recordUrlFormat, so the id travels in the path, while
        // only "data" goes in the body.
        val route = String.format(AppConstants.recordUrlFormat(), recordId)
        val details = ContentValues()
        details.put("data", recordData)
        val api = ApiClient
        response = api.sendRequest(
            appContext, route, details, ApiConstants.methodPost,
            false, false, false
        )
    }
}
