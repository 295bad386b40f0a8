/*
 * Sends the user's chosen level and optional image to the server's profile table, then turns the
 * reply into a saved UserProfile or an error for a SettingsListener. The work runs in order:
 * doInBackground calls sendRequest, which fills responseMap, and then branches on whether that
 * response counts as a success. On success, parsePayload reads the JSON payload, may write a
 * partner flag to preferences, and writes the profile to a file named "profile". The fields
 * sessionExpired and resultUrl, set during the background work, are what onPostExecute later reads
 * on the main thread to pick which callback to fire.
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

class ProfileSyncTask2(
    private val context: Context,
    private val levelValue: Int,
    private val imageResId: Int,
    private val callback: SettingsListener?
) : AsyncTask<Void?, Void?, Void?>() {

    /**
     * Envelope returned by ApiClient.sendRequest; doInBackground reads it right after sendRequest
     * fills it.
     */
    private var responseMap: Map<String, Any>? = null
    /**
     * Holds error text, not a URL; any non-null value makes onPostExecute report onError.
     */
    private var resultUrl: String? = null
    private var level: Int = ApiConstants.codeUnknown
    private var sessionExpired: Boolean = false

    override fun doInBackground(vararg voids: Void?): Void? {
        sendRequest()
        // When the response reports success, it carries a JSON string under "payload";
        // otherwise the level and image are read straight from the envelope map.
        if (CoachUtils.isSuccessResponse(responseMap, true)) {
            level = ApiConstants.codeOk
            parsePayload(responseMap?.get("payload") as String)
        } else {
            // responseMap must be non-null here, so sendRequest has to have run first.
            val env = responseMap!!
            level = if (env.containsKey(ApiConstants.resultKey))
                env[ApiConstants.resultKey] as Int
            else
                ApiConstants.codeUnknown
            // The envelope's own error entry wins; otherwise CoachUtils builds a message from the
            // level code read just above.
            resultUrl = if (env.containsKey(ApiConstants.errorKey))
                env[ApiConstants.errorKey] as String
            else
                CoachUtils.getErrorMessage(context, level)
        }
        return null
    }

    fun parsePayload(resultStr: String) {
        try {
            val base = JSONObject(resultStr)
            // A status code of 55 ends parsing without saving a profile, and onPostExecute then
            // reports onCancel before anything else.
            if (base.getJSONObject("response").getInt("status_code") == 55) {
                sessionExpired = true
                return
            }
            val body = base.getJSONObject("response")
                .getJSONObject("body")
            val id = if (CoachUtils.hasNonNullJsonValue(body, "id"))
                body.getLong("id") else -1L
            val lvl = if (CoachUtils.hasNonNullJsonValue(body, "level"))
                body.getInt("level") else 0

            val imageStr = if (CoachUtils.hasNonNullJsonValue(body, "image"))
                body.getString("image") else null
            // A literal "null" string counts as no image; otherwise the name maps back to resource
            // style, so "Heart-Blue" becomes "heart_blue".
            val img = if (imageStr != null && !imageStr.equals("null", ignoreCase = true))
                imageStr.replace("-", "_").lowercase() else null
            val partnerImgStr = if (CoachUtils.hasNonNullJsonValue(body, "partner_image"))
                body.getString("partner_image") else null
            val partnerImg = if (partnerImgStr != null && !partnerImgStr.equals("null", ignoreCase = true))
                partnerImgStr.replace("-", "_").lowercase() else null
            // The partner flag is written to preferences only when partner_level is present,
            // before the profile is saved.
            val partnerLevel = if (CoachUtils.hasNonNullJsonValue(body, "partner_level")) {
                val pl = body.getInt("partner_level")
                CoachUtils.getPreferencesEditor(context)!!
                    .putBoolean(AppConstants.partnerFlagKey(), true)
                    .apply()
                pl
            } else 0
            val partnerSameLevel = if (CoachUtils.hasNonNullJsonValue(body, "same_level"))
                body.getBoolean("same_level") else false

            val profile = UserProfile(id, lvl, img, partnerImg, partnerLevel, partnerSameLevel)
            CoachUtils.saveObjectToFile(context, profile, "profile")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * The checks run in a set order: an expired session first, then an error, and otherwise
     * success. With a null callback nothing is reported.
     */
    override fun onPostExecute(aVoid: Void?) {
        if (callback != null) {
            if (sessionExpired) {
                callback.onCancel()
            } else if (resultUrl != null) {
                callback.onError(resultUrl!!)
            } else {
                callback.onSuccess(true)
            }
        }
    }

    fun sendRequest() {
        val values = ContentValues()
        // The level goes out as a string.
        values.put("level", levelValue.toString())
        // An imageResId of -1 means no image is sent. Otherwise the resource entry name is turned
        // into server style, so "heart_blue" becomes "heart-blue". This is the reverse of the
        // mapping in parsePayload.
        if (imageResId != -1) {
            val imageName = context.getResources().getResourceEntryName(imageResId)
            values.put("image", imageName.replace("_", "-"))
        }
        val tableName = AppConstants.profileTable()
        val where = ApiConstants.methodPost
        // ApiConstants.methodPost goes in the argument held in the variable named where.
        val env = ApiClient.sendRequest(context, tableName, values, where, true, false, false)
        responseMap = env
    }
}
