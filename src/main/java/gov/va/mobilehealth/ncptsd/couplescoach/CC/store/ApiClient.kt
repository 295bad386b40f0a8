/*
 * Performs one blocking HTTP exchange per call with HttpURLConnection and turns the outcome into a
 * plain map, so network failures come back as codes rather than exceptions. The URL is built
 * first, and the params are attached as a query or a body according to the method. The response
 * code and body are then read and passed through errorMessage, which reads the server's JSON
 * envelope. The finally block disconnects the connection on every path. The network I/O runs on
 * the calling thread, so calls must come from a background thread on Android.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.CC.store

import android.content.ContentValues
import android.content.Context
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException

/**
 * The app's one client for its server. Every sync task calls sendRequest.
 */
class ApiClient {
    companion object {

        /**
         * Sends params to ApiConstants.baseUrl + endPoint (an endPoint that is a full http(s) URL is
         * used as it is) and returns the response map:
         * - "result": the HTTP code, or ApiConstants.codeTimeout, codeNoConnection, codeUnknownHost
         *   or codeUnknown when no answer came;
         * - "error": the server's message, set when the HTTP code is not 200 and the body carries
         *   one, or when the body's status_code is neither 0 nor 55 (55 is left to the tasks);
         * - "payload": the body as it came, on a 200 answer when needPayload is true.
         * GET and DELETE send the params as a query string, PUT and POST as a form body. The saved
         * token goes in the Authorization header. The last two flags (cache the result, queue when
         * offline) are false at every call, so RequestDatabase is not used.
         */
        @JvmStatic
        fun sendRequest(context: Context, endPoint: String, params: ContentValues, mode: Int,
                        needPayload: Boolean, cacheResult: Boolean, queueOffline: Boolean): Map<String, Any> {
            // Only the keys that apply are filled, so callers must check for errorKey and
            // payloadKey before reading them.
            val response = HashMap<String, Any>()
            var connection: HttpURLConnection? = null
            try {
                val method = methodName(mode)
                val form = encode(params)
                // A relative endPoint loses one leading slash and is joined straight onto baseUrl,
                // so baseUrl must supply its own trailing slash. For example, "/user" becomes
                // baseUrl + "user".
                var url = if (endPoint.startsWith("http://") || endPoint.startsWith("https://")) endPoint
                          else ApiConstants.baseUrl + endPoint.removePrefix("/")
                val inQuery = method == "GET" || method == "DELETE"
                if (inQuery && form.isNotEmpty()) {
                    // An endPoint that already has a query gets the params appended with "&". For
                    // example, "list?page=2" with a=b becomes "list?page=2&a=b".
                    url += (if (url.contains("?")) "&" else "?") + form
                }

                connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = method
                connection.connectTimeout = ApiConstants.connectTimeoutMillis
                connection.readTimeout = ApiConstants.readTimeoutMillis
                connection.setRequestProperty("Accept", "application/json")
                // Without a saved token, the request goes out with no Authorization header.
                if (CoachUtils.hasAuthToken(context)) {
                    connection.setRequestProperty("Authorization", "Bearer " + CoachUtils.getAuthToken(context))
                }
                if (!inQuery) {
                    val bytes = form.toByteArray(Charsets.UTF_8)
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                    // The declared length is the encoded byte array's size, which matches exactly
                    // what is written next.
                    connection.setFixedLengthStreamingMode(bytes.size)
                    connection.outputStream.use { it.write(bytes) }
                }

                val code = connection.responseCode
                // Codes of 400 and above carry their body on errorStream. That stream can be null,
                // and the body is then empty.
                val stream = if (code < 400) connection.inputStream else connection.errorStream
                val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""

                response[ApiConstants.resultKey] = code
                // The status_code rule applies only to a 200 answer. For any other code, including
                // 201 or 204, any message in the body becomes the error.
                val message = errorMessage(body, code == ApiConstants.codeOk)
                if (message != null) {
                    response[ApiConstants.errorKey] = message
                }
                // The payload is the raw text; callers parse it themselves.
                if (code == ApiConstants.codeOk && needPayload) {
                    response[ApiConstants.payloadKey] = body
                }
            } catch (e: SocketTimeoutException) {
                // SocketTimeoutException is a subclass of IOException, so it must be caught before
                // the generic IOException below to get its own code.
                response[ApiConstants.resultKey] = ApiConstants.codeTimeout
            } catch (e: UnknownHostException) {
                // UnknownHostException is an IOException too, and it stays above the generic catch
                // for the same reason.
                response[ApiConstants.resultKey] = ApiConstants.codeUnknownHost
            } catch (e: MalformedURLException) {
                // MalformedURLException is also an IOException; without this catch it would be
                // reported as no connection.
                response[ApiConstants.resultKey] = ApiConstants.codeUnknown
            } catch (e: IOException) {
                // Any other I/O failure, such as a refused connection, is reported as no
                // connection.
                response[ApiConstants.resultKey] = ApiConstants.codeNoConnection
            } finally {
                connection?.disconnect()
            }
            return response
        }

        private fun methodName(mode: Int): String {
            // Any mode not listed falls back to POST.
            return when (mode) {
                ApiConstants.methodGet -> "GET"
                ApiConstants.methodPut -> "PUT"
                ApiConstants.methodDelete -> "DELETE"
                else -> "POST"
            }
        }

        private fun encode(params: ContentValues): String {
            val parts = ArrayList<String>()
            for (key in params.keySet()) {
                // A key whose value is null is left out entirely rather than sent empty.
                val value = params.getAsString(key) ?: continue
                // URLEncoder uses form encoding, so a space becomes "+" and an "&" inside a value
                // becomes "%26".
                parts.add(URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8"))
            }
            return parts.joinToString("&")
        }

        /**
         * The body is {"response":{"status_code":N,"message":"...","body":...}}. On a 200 answer
         * only a status other than 0 and 55 is an error; otherwise any message the body has is.
         */
        private fun errorMessage(body: String, ok: Boolean): String? {
            val envelope = try {
                // A body that is not a JSON object, or that has no "response" object, yields no
                // error message at all.
                JSONObject(body).optJSONObject("response")
            } catch (e: JSONException) {
                null
            } ?: return null
            // A missing status_code counts as 0, which is success.
            val status = envelope.optInt("status_code", 0)
            val message = envelope.optString("message", "")
            if (ok) {
                if (status == 0 || status == 55) return null
                // For example, status 12 with no message gives "Error 12".
                return if (message.isNotEmpty()) message else "Error $status"
            }
            return if (message.isNotEmpty()) message else null
        }
    }
}
