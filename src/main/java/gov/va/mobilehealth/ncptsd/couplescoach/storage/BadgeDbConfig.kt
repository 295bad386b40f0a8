/*
 * Name and schema version that BadgeDbHelper opens the badge database with.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.storage

object BadgeDbConfig {
    val databaseName: String = "badges.db"
    val version: Int = 1
}
