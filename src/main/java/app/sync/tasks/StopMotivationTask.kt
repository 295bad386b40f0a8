/*
 * Posts a stop motivation text for one mission on a background thread and reports the result to a
 * TimerListener. submitStopMotivation builds the route from missionId and stores the reply in
 * response, and doInBackground then checks that reply. On failure it fills resultValue, which
 * onPostExecute uses to pick onError over onSuccess.
 */
package app.sync.tasks

import android.content.ContentValues
import android.content.Context
import android.os.AsyncTask
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.TimerListener
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiClient

class StopMotivationTask : AsyncTask<Void, Void, Void> {
    private val stopMotivation: String
    private val callback: TimerListener?
    private val missionId: Long
    private val appContext: Context
    private var status: Int = 0
    private var response: Map<String, Any?>? = null
    private var resultValue: String? = null

    constructor(context: Context, missionId: Long,
                motivation: String,
                callback: TimerListener?) {
        this.status = ApiConstants.codeUnknown
        this.missionId = missionId
        this.stopMotivation = motivation
        this.appContext = context
        this.callback = callback
    }

    override fun doInBackground(vararg params: Void?): Void? {
        submitStopMotivation()
        val coachUtils = CoachUtils
        // On the failure branch, resultValue is set either way. It takes the server's error entry
        // if present, or else getErrorMessage for the status, which falls back to codeUnknown
        // without a status entry.
        if (coachUtils.isSuccessResponse(response, false)) {
            status = ApiConstants.codeOk
        } else {
            if(response!!.containsKey(ApiConstants.resultKey)) {
                // The status entry must be an Int and the error entry a String, or these casts
                // throw.
                status = response!!.get(ApiConstants.resultKey) as Int
            }else{
                status = ApiConstants.codeUnknown
            }
            if(response!!.containsKey(ApiConstants.errorKey)) {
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
            // resultValue is only set on the failure branch. onSuccess runs when it is still
            // null.
            if(resultValue != null){
                callback.onError(resultValue.toString())
            }else {
                callback.onSuccess()
            }
        }
    }

    fun submitStopMotivation() {
        val details = ContentValues()
        details.put("stop_motivation", stopMotivation)
        // missionId is turned into a String first, so the format's placeholder receives "17" for
        // 17. The motivation goes in the body under "stop_motivation".
        val route = String.format(AppConstants.stopUrlFormat(), missionId.toString())
        val api = ApiClient
        response = api.sendRequest(
            appContext, route, details, ApiConstants.methodPost,
            false, false, false
        )
    }
}
