/*
 * Name and schema version of the contacts database used by ContactDbHelper.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.storage

object ContactDbConfig {
    val databaseName: String = "contacts.db"
    val version: Int = 1
}
