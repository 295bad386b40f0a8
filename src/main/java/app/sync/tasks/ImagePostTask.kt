/*
 * Posts a type, a data string and, when an image Uri is given, a Base64 copy of that image to an
 * endpoint built from the time value, then reports the outcome to an optional QuestionListener.
 * doInBackground calls requestPost, which fills responseData, and then derives status and
 * responseText from it. onPostExecute runs on the main thread afterwards and reads only
 * responseText to choose between onError and onSuccess.
 */
package app.sync.tasks

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.QuestionListener
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiClient

// Async task to post data, with an optional image, to the server
class ImagePostTask(private var context: Context, private val type: String, private val time: Long, private val data: String, private val imageUri: Uri?) : AsyncTask<Void, Void, Void>() {
    private var responseText: String? = null
    private var status: Int = ApiConstants.codeUnknown
    private var responseData: Map<String, Any>? = null
    private var listener: QuestionListener? = null

    /**
     * The primary constructor leaves listener null, and with a null listener onPostExecute reports
     * nothing.
     */
    constructor(context: Context, type: String, time: Long, data: String, image: Uri?, listener: QuestionListener) : this(context, type, time, data, image) {
        this.listener = listener
    }

    override fun doInBackground(vararg params: Void?): Void? {
        requestPost()

        // On success responseText stays null, which onPostExecute reports as onSuccess.
        if (CoachUtils.isSuccessResponse(responseData, false)) {
            status = ApiConstants.codeOk

        } else {
            // Falls back to codeUnknown when the response has no result entry; the cast assumes
            // that entry is an Int.
            status = if (responseData!!.containsKey(ApiConstants.resultKey)) {
                responseData!![ApiConstants.resultKey] as Int
            } else { ApiConstants.codeUnknown }

            // Prefers the server's own error text and otherwise looks one up from status, so
            // status must be assigned first.
            responseText = if (responseData!!.containsKey(ApiConstants.errorKey)) {
                responseData!![ApiConstants.errorKey] as String
            } else { CoachUtils.getErrorMessage(context, status) }
        }
        return null
    }

    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)
        listener?.let {
            responseText?.let {
                listener!!.onError(responseText!!)
            } ?: kotlin.run {
                listener!!.onSuccess()
            }
        }
    }

    fun requestPost() {
        val payload = ContentValues()
        payload.put("type", type)
        payload.put("data", data)
        // takeIf yields payload only when imageUri is non-null, so the image entry is added just
        // in that case and the !! below cannot fail.
        payload.takeIf { imageUri != null }?.run {
            val base64 = CoachUtils.encodeImageToBase64(context, imageUri!!)
            payload.put("image", base64)
        }
        // The time is written as a decimal string into the endpoint format; for example, 1700L
        // becomes "1700".
        val endPoint = String.format(AppConstants.imagePostEndpointFormat(), time.toString())
        responseData = ApiClient.sendRequest(context, endPoint, payload, ApiConstants.methodPost, false, false, false)
    }
}
