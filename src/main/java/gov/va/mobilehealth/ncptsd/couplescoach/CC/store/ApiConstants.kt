package gov.va.mobilehealth.ncptsd.couplescoach.CC.store

import java.util.concurrent.TimeUnit

class ApiConstants {
    companion object {
        /**
         * The private setter means only this companion can change baseUrl and host.
         */
        var baseUrl: String = "https://backend.example/api/"
            private set
        var host: String = "backend.example"
            private set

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

        private val codeNoConnection = -1000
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
