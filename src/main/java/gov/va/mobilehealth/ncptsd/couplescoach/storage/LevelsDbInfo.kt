/*
 * Name and schema version of the levels database file.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.storage

object LevelsDbInfo {
    val version = 1
    val databaseName = "levels.db"
}
