/*
 * Names the SQLite file, its REQUESTS and RESULTS tables and their columns; raising VERSION makes
 * RequestDatabase drop and recreate both tables, losing their rows.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.CC.store

object DbConstants {
    const val VERSION = 1

    const val DB_NAME = "requests.db"

    const val REQUESTS_TABLE = "REQUESTS"
    const val RESULTS_TABLE = "RESULTS"

    const val TIME_COLUMN = "time"
    const val API_COLUMN = "api"
    const val TYPE_COLUMN = "type"
    const val PARAMS_COLUMN = "params"
    const val PAYLOAD_COLUMN = "payload"
    const val API_PARAMS_COLUMN = "api_params"
}
