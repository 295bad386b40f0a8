package gov.va.mobilehealth.ncptsd.couplescoach.CC.store

import java.net.URI
import java.util.concurrent.TimeUnit

class ApiConstants {
    companion object {
        /**
         * The one setting that points the app at a server: the system property
         * "couplescoach.baseUrl" (for example http://127.0.0.1:8080/api/), read at each request.
         * Without it, the placeholder below is used.
         */
        const val baseUrlProperty = "couplescoach.baseUrl"

        /**
         * Only the setting can change baseUrl and host.
         */
        val baseUrl: String
            get() = (System.getProperty(baseUrlProperty) ?: "https://backend.example/api/")
                .let { if (it.endsWith("/")) it else "$it/" }
        val host: String
            get() = URI(baseUrl).host ?: ""

        /**
         * Scheme, host and port of baseUrl, e.g. http://127.0.0.1:8080. The push client's paths
         * start with "/api/" and are sent relative to it.
         */
        val serverRoot: String
            get() = URI(baseUrl).let { it.scheme + "://" + it.rawAuthority }

        /**
         * Request modes for ApiClient.sendRequest. Any other value, such as the push client's -1,
         * sends a POST.
         */
        val methodGet = 0
        val methodPost = 1
        val methodPut = 2
        val methodDelete = 3

        val connectTimeoutMillis = 15000
        val readTimeoutMillis = 30000

        /**
         * Negative codes cannot collide with HTTP status codes such as 200 or 404.
         */
        val codeUnknown = -1
        val codeTimeout = -2
        val codeParseError = -3
        val codeAborted = -4

        val codeOk = 200
        val codeUnauthorized = 401
        val codeNotFound = 404
        private val codeServerError = 500

        val codeNoConnection = -1000
        val codeUnknownHost = -1001
        val codeNetworkDown = -1003
        val codeCanceled = -1004
        val codeInvalidResponse = -2000

        val errorKey = "error"
        val payloadKey = "payload"
        val resultKey = "result"
        private val infoKey = "info"

        /**
         * 50 days is 50 × 86,400,000 = 4,320,000,000 ms, which exceeds Int range, so it is a Long.
         */
        val cacheMaxAgeMillis = TimeUnit.DAYS.toMillis(50)
    }
}
