/*
 * Holds the fixed database file name and version, readable only through getters.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.storage

object DatabaseConfig {
    private val DATABASE_VERSION = 1
    private val DATABASE_NAME = "tools.db"

    fun getDatabaseName(): String = DATABASE_NAME

    fun getDatabaseVersion(): Int = DATABASE_VERSION
}
