/*
 * Sends locally stored missions to the coach API on a background thread, after first pulling
 * server data with a GET. doInBackground runs fetchPayload, reads missions from
 * MissionDatabase.getAvailableMissions for the level CoachHelpers.getLevel returns, and posts each
 * eligible one through storeMission. storeMission leaves the reply in the shared response field,
 * which the loop checks right after each call. The first failed post stops the loop and leaves its
 * text in resultId, which onPostExecute turns into onError; otherwise onSuccess runs.
 */
package app.sync.tasks

import android.content.ContentValues
import android.content.Context
import android.os.AsyncTask
import gov.va.mobilehealth.ncptsd.couplescoach.Data.UserProgress
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionDatabase
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionManager
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.AnswerListener
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiClient
import org.json.JSONObject

class MissionDownloadTask : AsyncTask<Void, Void, Void> {
    private val callback: AnswerListener?
    private val appContext: Context
    /**
     * Starts as codeUnknown; doInBackground sets it to codeOk or to the status code taken from a
     * failed reply.
     */
    private var status: Int = 0
    /**
     * Reply to the latest POST, written by storeMission and read by doInBackground straight after
     * each call.
     */
    private var response: Map<String, Any?>? = null
    private var resultId: String? = null

    constructor(context: Context, callback: AnswerListener?) {
        this.status = ApiConstants.codeUnknown
        this.appContext = context
        this.callback = callback
    }

    override fun doInBackground(vararg params: Void?): Void? {
        // fetchPayload finishes before the local query below. A failed GET sets no resultId, so on
        // its own it does not lead to onError.
        fetchPayload()
        val coachUtils = CoachUtils
        val store = MissionDatabase(appContext)
        val list = store.getAvailableMissions(
            CoachHelpers.getLevel(appContext),
            coachUtils.booleanToInt(true),
            coachUtils.booleanToInt(false)
        )
        // With no missions, or only skipped ones, resultId stays null and the callback gets
        // onSuccess. Example: if the second of three missions fails, the first stays posted, the
        // third is never sent and onError gets the second one's text.
        for (mission in list) {
            val json = JSONObject(mission.tag)
            if (mission.isRecurring) {
                continue
            }
            // Missions that already carry a server id are not sent again
            if (coachUtils.hasNonNullJsonValue(json, "id")) {
                continue
            }
            storeMission(mission)
            if (coachUtils.isSuccessResponse(response, false)) {
                status = ApiConstants.codeOk
            } else {
                // Without a status key, the status is unknown and the callback gets onError.
                if(response!!.containsKey(ApiConstants.resultKey)){
                    // The status entry must be an Int and the error entry a String, or these casts
                    // throw. The error entry is read only when a status entry is present.
                    status = response!!.get(ApiConstants.resultKey) as Int
                    if(response!!.containsKey(ApiConstants.errorKey)){
                        resultId = response?.get(ApiConstants.errorKey) as String
                    }else{
                        resultId = coachUtils.getErrorMessage(
                            appContext,
                            status
                        )
                    }
                }else{
                    status = ApiConstants.codeUnknown
                    resultId = coachUtils.getErrorMessage(
                        appContext,
                        status
                    )
                }
                break
            }

        }
        return null
    }

    fun fetchPayload() {
        val coachUtils = CoachUtils
        val api = ApiClient
        val fetched = api.sendRequest(
            appContext, AppConstants.apiUrl(),
            ContentValues(), ApiConstants.methodGet, true, false, false
        )
        if (coachUtils.isSuccessResponse(fetched, true)) {
            status = ApiConstants.codeOk
            // Only a successful GET passes its "payload" entry, cast to String, to
            // MissionManager.applyServerUpdates.
            MissionManager.applyServerUpdates(appContext, fetched?.get("payload") as String)
        }
    }

    override fun onPostExecute(v: Void?) {
        if (callback != null) {
            // resultId holds failure text, not an id. onSuccess always receives an empty string.
            if(resultId != null){
                callback.onError(resultId.toString())
            }else {
                callback.onSuccess("")
            }
        }
    }

    fun storeMission(mission: UserProgress) {
        val details = ContentValues()
        details.put("code", mission.step.toString())
        details.put("title", mission.title)
        details.put("mandatory", mission.isEnabled.toString())
        details.put("min_updates", mission.goalCount.toString())
        details.put("type", "rel")
        // order must be non-null, or !! throws. Example: step 3, isEnabled true, goalCount 5 and
        // order 2 are sent as "3", "true", "5" and "2", with type fixed to "rel".
        details.put("level", mission.order!!.toString())
        val api = ApiClient
        response = api.sendRequest(
            appContext, AppConstants.apiUrl(),
            details, ApiConstants.methodPost,
            false, false, false
        )
    }
}
