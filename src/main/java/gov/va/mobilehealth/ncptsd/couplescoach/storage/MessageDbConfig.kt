/*
 * Name and schema version of the message database that MessageDbHelper opens.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.storage

object MessageDbConfig {
    val databaseName: String = "coach.db"
    val version: Int = 1
}
