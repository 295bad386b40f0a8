/*
 * Supplies the SQLite file name and schema version for UserDataDbHelper.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.storage

object DbConfig {
    fun getDatabaseName(): String {
        return "userData.db"
    }

    fun getDatabaseVersion(): Int {
        return 1
    }
}
