/*
 * Fetches the profile in the background, builds a UserProfile from the response body and saves it
 * to the "profile" file. doInBackground sends the GET and then either parses the payload or keeps
 * the result code and an error text. onPostExecute calls onCancel for a status_code of 55, onError
 * when an error text exists, and otherwise onSuccess. The flag passed to onSuccess tells whether
 * the body named a partner.
 */
package app.sync.tasks

import android.content.ContentValues
import android.content.Context
import android.os.AsyncTask
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.SettingsListener
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiClient
import gov.va.mobilehealth.ncptsd.couplescoach.Data.UserProfile
import org.json.JSONException
import org.json.JSONObject

/**
 * Fetches the profile of the user and the partner and saves it to the internal file "profile", as
 * ProfileSyncTask2 does after an update. The callback gets onSuccess(paired), the error text, or
 * onCancel when the partner has reset the app.
 */
class ProfileSyncTask(private val context: Context,
                      private val callback: SettingsListener?) : AsyncTask<Void, Void, Void>() {

    private var response: Map<String, Any>? = null
    private var status: Int = ApiConstants.codeUnknown
    private var resultKey: String? = null
    private var sessionExpired: Boolean = false
    private var paired: Boolean = false

    override fun doInBackground(vararg parms: Void?): Void? {
        buildRequest()

        if (CoachUtils.isSuccessResponse(response, true)) {
            status = ApiConstants.codeOk
            parseProfile(response?.get("payload") as String)
        } else {
            response!!.run {
                status = if (containsKey(ApiConstants.resultKey)) this[ApiConstants.resultKey] as Int else ApiConstants.codeUnknown
                resultKey = if (containsKey(ApiConstants.errorKey)) this[ApiConstants.errorKey] as String else CoachUtils.getErrorMessage(context, status)
            }
        }

        return null
    }

    fun parseProfile(payload: String) {
        try {
            val responseObj = JSONObject(payload).getJSONObject("response")
            // A status_code of 55 saves nothing, and the callback gets onCancel.
            if (responseObj.getInt("status_code") == 55) {
                sessionExpired = true
                return
            }
            val body = responseObj.getJSONObject("body")
            // paired is true only when partner_id is present and non-null; its value itself is not
            // used.
            paired = CoachUtils.hasNonNullJsonValue(body, "partner_id")

            // Each absent or null field takes a default: id -1, level 0, partner level 0,
            // same_level false, and no avatar.
            val id = if (CoachUtils.hasNonNullJsonValue(body, "id")) body.getLong("id") else -1L
            val level = if (CoachUtils.hasNonNullJsonValue(body, "level")) body.getInt("level") else 0
            val image = avatarName(body, "image")
            val partnerImage = avatarName(body, "partner_image")
            // A present partner_level also sets the partner flag in the preferences before its
            // value is read. The flag is never cleared here.
            val partnerLevel = if (CoachUtils.hasNonNullJsonValue(body, "partner_level")) {
                CoachUtils.getPreferencesEditor(context)!!
                    .putBoolean(AppConstants.partnerFlagKey(), true)
                    .apply()
                body.getInt("partner_level")
            } else 0
            val sameLevel = if (CoachUtils.hasNonNullJsonValue(body, "same_level")) body.getBoolean("same_level") else false

            // A JSONException in any field above skips this save and leaves the file untouched.
            // The callback still gets onSuccess, because no error text was set.
            CoachUtils.saveObjectToFile(context, UserProfile(id, level, image, partnerImage, partnerLevel, sameLevel), "profile")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * The server writes "Tree-Two" for the drawable tree_two, and "null" for no avatar.
     */
    private fun avatarName(body: JSONObject, key: String): String? {
        // A null field and the text "null" in any letter case, such as "NULL", both give null.
        // Otherwise dashes become underscores and letters become lower case, so "Big-Oak" turns
        // into "big_oak".
        val value = if (CoachUtils.hasNonNullJsonValue(body, key)) body.getString(key) else null
        return if (value != null && !value.equals("null", ignoreCase = true)) value.replace("-", "_").lowercase() else null
    }

    override fun onPostExecute(result: Void?) {
        callback?.run {
            if (sessionExpired) {
                onCancel()
            } else {
                val text = resultKey
                if (text != null) onError(text) else onSuccess(paired)
            }
        }
    }

    fun buildRequest() {
        response = ApiClient.sendRequest(context, AppConstants.profileTable(), ContentValues(), ApiConstants.methodGet, true, false, false)
    }
}
