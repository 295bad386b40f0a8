/*
 * Logs in by posting this device's ANDROID_ID. On success, it wipes local files and preferences
 * and then stores the returned auth token, session token and device id. doInBackground runs
 * requestLogin, then either passes the payload string to saveLogin or records status and an error
 * text. onPostExecute then calls onNetworkError when that text is set and onSetupComplete
 * otherwise, provided a callback was given.
 */
package app.sync.tasks

import android.content.ContentValues
import android.content.Context
import android.os.AsyncTask
import android.provider.Settings
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.ShareListener
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ToolDataStore
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiClient
import org.json.JSONObject

// Async task posts a login request to the server
class LoginTask(private var context: Context, private var callback: ShareListener?) : AsyncTask<Void, Void, Void>() {
    private var responseText: String? = null
    private var status: Int = ApiConstants.codeUnknown
    private var responseData: Map<String, Any>? = null
    /**
     * Set by requestLogin from Settings.Secure.ANDROID_ID; saveLogin reads that setting again
     * rather than this field.
     */
    private var deviceId: String? = null

    override fun doInBackground(vararg params: Void?): Void? {
        requestLogin()

        if (CoachUtils.isSuccessResponse(responseData, true)) {
            status = ApiConstants.codeOk
            // The payload entry is the raw JSON text that saveLogin parses, and the cast assumes
            // it is a String.
            val payload = responseData!!["payload"] as String
            saveLogin(payload)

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

    fun saveLogin(payload: String) {
        val root = JSONObject(payload)
        // Expects response.body to hold token and id strings; a missing key makes getJSONObject or
        // getString throw JSONException, which nothing here catches.
        val body = root.getJSONObject("response").getJSONObject("body")
        val authToken = body.getString("token")
        val sessionToken = body.getString("id")

        // Clear previous local files and data
        ToolDataStore.deleteSavedFiles(context)
        val prefs = CoachUtils.getPreferencesEditor(context)!!
        // commit applies the clear synchronously, and it runs before any of the token and device
        // id saves below.
        prefs.clear().commit()

        // Save the auth and session token and device
        CoachUtils.saveAuthToken(context, authToken)
        CoachUtils.saveSessionToken(context, sessionToken)
        val id = Settings.Secure.getString(context.contentResolver,
                Settings.Secure.ANDROID_ID)
        CoachUtils.saveDeviceId(context, id)
    }

    override fun onPostExecute(result: Void?) {
        callback?.let {
            responseText?.let {
                callback!!.onNetworkError(responseText!!)
            } ?: kotlin.run {
                callback!!.onSetupComplete()
            }
        }
    }

    fun requestLogin() {
        deviceId = Settings.Secure.getString(context.contentResolver,
                Settings.Secure.ANDROID_ID)

        val payload = ContentValues()
        payload.put("device_id", deviceId)
        val endPoint = AppConstants.loginEndpoint()
        responseData = ApiClient.sendRequest(context, endPoint, payload, ApiConstants.methodPost, true, false, false)
    }
}
