/*
 * Posts a name and data pair to the profile endpoint on a background thread and reports the
 * outcome to a ReminderListener. doInBackground calls submitEntry, which stores the reply in
 * response, and then checks that reply. A failure sets resultValue, which onPostExecute uses to
 * choose onShareFailure over showSharedConfirmation.
 */
package app.sync.tasks

import android.content.ContentValues
import android.content.Context
import android.os.AsyncTask
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.ReminderListener
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiClient

class ProfileSaveTask : AsyncTask<Void, Void, Void> {
    private val callback: ReminderListener?
    private val appContext: Context
    private val name: String
    private val data: String
    private var status: Int = 0
    private var response: Map<String, Any?>? = null
    private var resultValue: String? = null

    constructor(context: Context, name: String, data: String,
                callback: ReminderListener?) {
        this.status = ApiConstants.codeUnknown
        this.name = name
        this.data = data
        this.appContext = context
        this.callback = callback
    }

    override fun doInBackground(vararg params: Void?): Void? {
        submitEntry()
        val coachUtils = CoachUtils
        // On the failure branch, resultValue is set either way: from the error entry, or from
        // getErrorMessage for the status.
        if (coachUtils.isSuccessResponse(response, false)) {
            status = ApiConstants.codeOk
        } else {
            // The status and error entries are read independently. A reply with an error entry but
            // no status entry gets status codeUnknown and keeps the server's error text.
            if(response!!.containsKey(ApiConstants.resultKey)) {
                // The status entry must be an Int, or this cast throws; likewise, the error entry
                // below must be a String.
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
            // resultValue is only set on the failure branch. showSharedConfirmation runs when it is
            // still null.
            if(resultValue != null){
                callback.onShareFailure(resultValue.toString())
            }else {
                callback.showSharedConfirmation()
            }
        }
    }

    fun submitEntry() {
        val details = ContentValues()
        details.put("name", name)
        details.put("data", data)
        val api = ApiClient
        response = api.sendRequest(
            appContext, AppConstants.profileUrl(), details,
            ApiConstants.methodPost, false, false, false
        )
    }
}
