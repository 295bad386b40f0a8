/*
 * Fetches all of the pair's notes in the background and makes the local note store match that
 * list. On success, syncMessages updates or inserts every listed note and then deletes any stored
 * note whose id was not listed. On failure, doInBackground keeps the result code and an error
 * text. onPostExecute calls openComposeDialog for a status_code of 55, onSendError when an error
 * text exists, and otherwise onRefreshDone.
 */
package app.sync.tasks

import android.content.ContentValues
import android.content.Context
import android.os.AsyncTask
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.LifecycleListener
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiClient
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LoveNotesDbHelper
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Runs after MessagesFetchTask, which stores only the notes not seen yet: fetches every note of
 * the pair and brings the stored ones up to date, so an answer or an edit made after a note was
 * first fetched shows too. Notes missing locally are added, and notes the list no longer holds
 * (deleted by either partner) are dropped.
 */
class MessageSyncTask(private val context: Context,
                      private val callback: LifecycleListener?) : AsyncTask<Void, Void, Void>() {

    private var response: Map<String, Any>? = null
    private var status: Int = ApiConstants.codeUnknown
    private var resultKey: String? = null
    private var hasStopStatus: Boolean = false

    override fun doInBackground(vararg parms: Void?): Void? {
        buildRequest()

        if (CoachUtils.isSuccessResponse(response, true)) {
            status = ApiConstants.codeOk
            syncMessages(response?.get("payload") as String)
        } else {
            response!!.run {
                status = if (containsKey(ApiConstants.resultKey)) this[ApiConstants.resultKey] as Int else ApiConstants.codeUnknown
                resultKey = if (containsKey(ApiConstants.errorKey)) this[ApiConstants.errorKey] as String else CoachUtils.getErrorMessage(context, status)
            }
        }

        return null
    }

    fun syncMessages(payload: String) {
        try {
            val dbHelper = LoveNotesDbHelper(context)
            val responseObj = JSONObject(payload).getJSONObject("response")
            if (responseObj.getInt("status_code") == 55) {
                hasStopStatus = true
                return
            }

            // userId is null when no profile is stored. In that case the comparison below is
            // always false and no note is marked as the user's own.
            val userId = CoachHelpers.loadProfile(context)?.userId
            val items = responseObj.getJSONArray("body")
            val ids = HashSet<String>()
            // ids collects every listed id so that the pass below can tell which stored notes the
            // list no longer holds.
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                val id = item.getString("id")
                ids.add(id)
                val data = item.getString("data")
                // The update changes a stored note and the insert adds a missing one; each does
                // nothing in the other case.
                dbHelper.updateNoteData(id, data)
                // created_at arrives in seconds and is stored in milliseconds, so 90 becomes
                // 90,000. The last argument marks a note that this user sent.
                dbHelper.insertNote(id, TimeUnit.SECONDS.toMillis(item.getLong("created_at")), data,
                    item.getJSONObject("sender").getLong("id") == userId)
            }
            // Runs only after the whole list has been read. A JSONException part-way through skips
            // this deletion, so a broken payload never empties the store.
            for (note in dbHelper.allNotes) if (note.id !in ids) dbHelper.deleteNote(note.id)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun onPostExecute(result: Void?) {
        callback?.run {
            if (hasStopStatus) {
                openComposeDialog()
            } else {
                val text = resultKey
                if (text != null) onSendError(text) else onRefreshDone()
            }
        }
    }

    fun buildRequest() {
        val params = ContentValues()
        params.put("unread", "false")
        params.put("skip", "0")
        // take is Int.MAX_VALUE with skip 0 and unread false, so one request asks for every note,
        // read or not.
        params.put("take", "2147483647")

        response = ApiClient.sendRequest(context, AppConstants.messagesFetchUrl, params, ApiConstants.methodGet, true, false, false)
    }
}
