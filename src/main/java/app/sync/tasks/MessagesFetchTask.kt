/*
 * Downloads the unread messages, stores each one as a note in the local LoveNotesDbHelper
 * database, and then tells a SyncListener how it went. doInBackground calls buildRequest. On
 * success it hands the payload text to parseMessages, which writes the rows; on failure it fills
 * status and resultKey from the reply. parseMessages can set hasStopStatus. onPostExecute checks
 * that flag first, so it overrides both the error path and the success path.
 */
package app.sync.tasks

import android.content.ContentValues
import android.content.Context
import android.os.AsyncTask
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.SyncListener
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiClient
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LoveNotesDbHelper
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class MessagesFetchTask (private val context: Context,
                         private val callback: SyncListener?) : AsyncTask<Void, Void, Void>() {

    private var response: Map<String, Any>? = null
    private var status: Int = ApiConstants.codeUnknown
    private var resultKey: String? = null
    /**
     * Set only when the payload's status_code is 55. It is false in every other case, including a
     * failed request.
     */
    private var hasStopStatus: Boolean = false

    override fun doInBackground(vararg parms: Void?): Void? {
        buildRequest()

        if (CoachUtils.isSuccessResponse(response, true)) {
            status = ApiConstants.codeOk
            // Parsing runs on the worker thread, so all inserts finish before onPostExecute runs.
            parseMessages(response?.get("payload") as String)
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

    fun parseMessages(payload: String) {
        try {
            val dbHelper = LoveNotesDbHelper(context)
            val responseObj = JSONObject(payload)
            // A payload without a response object or a status_code throws JSONException, which is
            // caught below, so no note is stored.
            val statusCode = responseObj.getJSONObject("response").getInt("status_code")

            // A status_code of 55 stops parsing before any note is stored, and the callback gets
            // showComposeDialog instead of a result or error.
            if (statusCode == 55) {
                hasStopStatus = true
                return
            }

            val resultsArray = responseObj.getJSONObject("response").getJSONArray("body")

            var i = 0
            val j = resultsArray.length()

            // Each element of body becomes one note. An empty array stores nothing, and the
            // callback still ends in startMessageLoad.
            while (i < j) {
                val itemObject = resultsArray.getJSONObject(i)
                val itemId = itemObject.getString("id")
                val itemDate = itemObject.getLong("created_at")
                val itemBody = itemObject.getString("data")
                val senderId = itemObject.getJSONObject("sender").getLong("id")
                // The profile is loaded again for every message. isMine is true when the sender id
                // equals the profile's userId.
                val profile = CoachHelpers.loadProfile(context)!!
                val isMine = senderId == profile.userId
                // created_at is read as seconds, so a value of 90 is stored as 90000 milliseconds.
                val timestamp = TimeUnit.SECONDS.toMillis(itemDate)
                dbHelper.insertNote(itemId, timestamp, itemBody, isMine)

                i++
            }

        } catch (e: JSONException) {
            // A malformed element ends the loop, and the notes stored before it remain. resultKey
            // stays null, so the callback still gets startMessageLoad.
            e.printStackTrace()
        }
    }

    override fun onPostExecute(result: Void?) {
        callback?.run {
            if (hasStopStatus) {
                showComposeDialog()
            } else {
                val text = resultKey
                // The error text wins over success. startMessageLoad runs only when neither the
                // stop flag nor an error was set.
                if (text != null) onLoadError(text) else startMessageLoad()
            }
        }
    }

    fun buildRequest() {
        val params = ContentValues()
        params.put("unread", "true")
        params.put("skip", "0")
        // take is Int.MAX_VALUE written as text and skip is 0, so one request asks for up to
        // 2147483647 unread messages, starting from the first.
        params.put("take", "2147483647")

        response = ApiClient.sendRequest(context, AppConstants.messagesFetchUrl, params, ApiConstants.methodGet, true, false, false)
    }
}
