/*
 * Posts a caller-supplied list of missions to the coach API on a background thread and reports the
 * id the server returned for the last one created. doInBackground skips missions flagged
 * isRecurring, and, unless skipExisting is set, those whose JSON tag already holds an id.
 * storeMission sends each remaining mission and leaves the reply in the shared response field. A
 * successful reply goes to parsePayload, which updates lastMissionId; the first failure stops the
 * loop and sets resultValue. onPostExecute then sends resultValue to onError, or lastMissionId to
 * onSuccess.
 */
package app.sync.tasks

import android.content.ContentValues
import android.content.Context
import android.os.AsyncTask
import gov.va.mobilehealth.ncptsd.couplescoach.Data.UserProgress
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.AnswerListener
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiClient
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MissionUploadTask : AsyncTask<Void, Void, Void> {
    private val callback: AnswerListener?
    private val appContext: Context
    private val missions: ArrayList<UserProgress>
    private var status: Int = 0
    /**
     * When true, the tag is not parsed, and missions that already hold an id are posted again.
     */
    private val skipExisting: Boolean
    /**
     * Stays "" when nothing is posted successfully, so onSuccess can receive an empty string.
     */
    private var lastMissionId: String = ""
    private var response: Map<String, Any?>? = null
    private var resultValue: String? = null

    // Keeps the id of the last created mission, the body may hold one object or a list
    @Throws(JSONException::class)
    fun parsePayload(payload: String) {
        // A missing "response" object, or an id that is not a number, makes this throw
        // JSONException. Example: a body of [{"id":5},{"id":9}] leaves "9". An empty list, or a
        // body that is neither an array nor an object, leaves the previous value.
        val responseObj: JSONObject = JSONObject(payload).getJSONObject("response")
        if (responseObj.get("body") is JSONArray) {
            val details = responseObj.getJSONArray("body")
            for (index in 0 until details.length()) {
                lastMissionId = details.getJSONObject(index).getLong("id").toString()
            }
        } else if (responseObj.get("body") is JSONObject) {
            lastMissionId = responseObj.getJSONObject("body").getLong("id").toString()
        }
    }

    constructor(context: Context,
                missions: ArrayList<UserProgress>,
                skipExisting: Boolean, callback: AnswerListener?) {
        this.status = ApiConstants.codeUnknown
        this.appContext = context
        this.missions = missions
        this.callback = callback
        this.skipExisting = skipExisting
    }

    override fun doInBackground(vararg params: Void?): Void? {
        val coachUtils = CoachUtils
        for(mission in missions){
            var shouldSkip = false
            // Unless told otherwise, missions that already carry a server id are not sent again
            if (!skipExisting) {
                // The tag must be valid JSON, or the JSONObject constructor throws.
                val json = JSONObject(mission.tag)
                shouldSkip = coachUtils.hasNonNullJsonValue(json, "id")
            }
            if (mission.isRecurring || shouldSkip) {
                continue
            }
            storeMission(mission)
            if (coachUtils.isSuccessResponse(response, true)) {
                status = ApiConstants.codeOk
                // The "payload" entry must be a String. Each success overwrites lastMissionId, so
                // after several posts it holds the id from the latest reply.
                val payload: String = response?.get("payload") as String
                parsePayload(payload)
            } else {
                // Without a status key, resultValue gets the message for an unknown code and the
                // callback gets onError.
                if(response!!.containsKey(ApiConstants.resultKey)){
                    // The status entry must be an Int and the error entry a String, or these casts
                    // throw. The error entry is read only when a status entry exists.
                    status = response!!.get(ApiConstants.resultKey) as Int
                    if(response!!.containsKey(ApiConstants.errorKey)){
                        resultValue = response?.get(ApiConstants.errorKey) as String
                    }else{
                        resultValue = coachUtils.getErrorMessage(
                            appContext,
                            status
                        )
                    }
                }else{
                    status = ApiConstants.codeUnknown
                    resultValue = coachUtils.getErrorMessage(appContext, status)
                }
                break
            }
        }
        return null
    }

    override fun onPostExecute(v: Void?) {
        if (callback != null) {
            if(resultValue != null){
                callback.onError(resultValue.toString())
            }else {
                callback.onSuccess(lastMissionId)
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
        // order must be non-null, or !! throws. The other fields are sent as their string forms,
        // with type fixed to "rel".
        details.put("level", mission.order!!.toString())
        val api = ApiClient
        response = api.sendRequest(
            appContext, AppConstants.apiUrl(), details,
            ApiConstants.methodPost, true, false, false
        )
    }
}
