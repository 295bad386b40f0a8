/*
 * Posts a typed note to the messages URL and, on success, parses the payload. A status_code of 55
 * only sets sessionExpired; any other code stores the returned id and nested data through
 * LoveNotesDbHelper with the current time. onPostExecute then shows an info dialog when
 * sessionExpired is set, or calls onSendError with any error text. Otherwise it updates love-note
 * badge tracking twice, once with false and once with true, before calling onSendSuccess.
 */
package app.sync.tasks

import android.content.ContentValues
import android.content.Context
import android.os.AsyncTask
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.NetworkListener
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeTracker
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LoveNotesDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiClient
import org.json.JSONException
import org.json.JSONObject

// Async task to send a LoveNote to the server
class RecordUploadTask(private var context: Context, private var type: String, private val data: String, private var callback: NetworkListener?) : AsyncTask<Void, Void, Void>() {
    private var status: Int = ApiConstants.codeUnknown
    private var responseText: String? = null
    private var responseData: Map<String, Any>? = null
    /**
     * Set only in parseResponse, and checked before responseText in onPostExecute, so a flagged
     * response never reaches onSendSuccess.
     */
    private var sessionExpired: Boolean = false

    override fun doInBackground(vararg params: Void?): Void? {
        sendRecord()

        if (CoachUtils.isSuccessResponse(responseData, true)) {
            status = ApiConstants.codeOk
            val parseData = responseData!!["payload"] as String
            parseResponse(parseData)

        } else {
            status = if (responseData!!.containsKey(ApiConstants.resultKey)) {
                responseData!![ApiConstants.resultKey] as Int
            } else { ApiConstants.codeUnknown }

            responseText = if (responseData!!.containsKey(ApiConstants.errorKey)) {
                responseData!![ApiConstants.errorKey] as String
            } else { CoachUtils.getErrorMessage(context, status) }
        }
        return null
    }

    fun parseResponse(rawData: String) {
        try {
            val jsonObject = JSONObject(rawData)
            val statusCode = jsonObject.getJSONObject("response").getInt("status_code")

            // The check runs before the body is read, so such a response needs no id or data and
            // nothing is inserted.
            if (statusCode == 55) {
                sessionExpired = true
                return
            }

            val id = jsonObject.getJSONObject("response").getJSONObject("body").getString("id")
            // The stored text sits two levels down at body.data.data; any missing key jumps to the
            // catch, leaving the note unsaved while the task still reports success.
            val jData = jsonObject.getJSONObject("response").getJSONObject("body").getJSONObject("data").getString("data")

            val db = LoveNotesDbHelper(context)
            // The local time at parsing, not any server value, becomes the stored timestamp.
            val timestamp = System.currentTimeMillis()
            db.insertNote(id, timestamp, jData, true)

        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun onPostExecute(result: Void?) {
        callback?.let {
            if (sessionExpired) {
                callback!!.showInfoDialog()

            } else {
                responseText?.let {
                    callback!!.onSendError(responseText!!)
                } ?: kotlin.run {
                    BadgeTracker.trackLoveNotes(context,false)
                    BadgeTracker.trackLoveNotes(context,true)
                    callback!!.onSendSuccess()
                }
            }
        }
    }

    fun sendRecord() {
        val payload = ContentValues()
        payload.put("type", type)
        payload.put("data", data)
        val endPoint = AppConstants.messagesFetchUrl
        responseData = ApiClient.sendRequest(context, endPoint, payload, ApiConstants.methodPost, true, false, false)
    }

}
