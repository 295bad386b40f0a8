/*
 * Name and schema version passed to LoveNotesDbHelper's SQLite open helper.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.storage

object LoveNotesDbInfo {
    val version = 1
    val databaseName = "love_notes.db"
}
