/*
 * Stores warning-sign entries, each a text plus a custom flag, in one SQLite table inside the
 * database file named by DbConfig2. insert writes rows, while getAll and getLast turn rows into
 * ExpandableText through fromCursor; each of these opens the database and closes it before
 * returning.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.model.ExpandableText
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils

class WarningSignDb(c: Context)
    : SQLiteOpenHelper(c, DbConfig2.getDbName(), null, DbConfig2.getDbVersion()) {

    private val tableName: String = "WARNING_SIGNS"
    private val idColumn: String = "ws_id"
    private val textColumn: String = "ws_text"
    private val customColumn: String = "ws_custom"

    /**
     * The column order here fixes the indexes fromCursor reads: id 0, text 1, custom 2.
     */
    private val createTableSql: String = "CREATE TABLE " + tableName +
            "(" +
                idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                textColumn + " TEXT, " +
                customColumn + " INTEGER" +
            ")"

    private fun buildValues(text: String, custom: Boolean)
            : ContentValues {
        val retVal: ContentValues = ContentValues()

        retVal.put(textColumn, text)
        retVal.put(customColumn, custom)

        return retVal
    }

    /**
     * Reads by position, so the cursor's columns must follow the table's order, as SELECT * does
     * here; the id at index 0 is skipped.
     */
    fun fromCursor(cursor: Cursor): ExpandableText {
        val text: String = cursor.getString(1)
        val custom: Boolean = CoachUtils.intToBoolean(cursor.getInt(2))

        return ExpandableText(text, custom)
    }

    fun insert(text: String, custom: Boolean) {
        val dbWriter = this.writableDatabase
        val values: ContentValues = buildValues(text, custom)

        dbWriter.insert(tableName, null, values)

        dbWriter.close()
    }

    /**
     * Deletes the whole database file, not just this table, so anything else stored in that file
     * goes too.
     */
    fun wipe(c: Context) {
        c.deleteDatabase(DbConfig2.getDbName())
    }

    fun getAll(): ArrayList<ExpandableText> {
        val retList: ArrayList<ExpandableText> = ArrayList()
        val fetchSql: String = "SELECT * FROM $tableName"
        val dbReader: SQLiteDatabase
        val cursor: Cursor

        dbReader = this.writableDatabase
        cursor = dbReader.rawQuery(fetchSql, null)

        if (cursor.moveToFirst()) {
            do {
                retList.add(fromCursor(cursor))
            } while (cursor.moveToNext())
        }

        cursor.close()
        dbReader.close()

        return retList
    }

    override fun onCreate(p0: SQLiteDatabase?) {
        p0?.execSQL(createTableSql)
    }

    /**
     * Runs only when the version in DbConfig2 rises, and it discards every stored row before
     * rebuilding the empty table.
     */
    override fun onUpgrade(p0: SQLiteDatabase?, p1: Int, p2: Int) {
        if (p0 != null) {
            val dropTableSql = "DROP TABLE IF EXISTS ${tableName}"

            p0.execSQL(dropTableSql)
            onCreate(p0)
        }
    }

    /**
     * Sorting by id descending with limit 1 returns the newest row, because AUTOINCREMENT ids only
     * grow, so the loop runs at most once.
     */
    fun getLast(): ExpandableText {
        var retVal: ExpandableText? = null
        val selSql = "SELECT * FROM " + tableName +
                " order by + " + idColumn + " DESC limit 1"
        val dbObj: SQLiteDatabase = this.writableDatabase
        val cursor = dbObj.rawQuery(selSql, null)

        if (cursor.moveToFirst()) {
            do {
                retVal = fromCursor(cursor)
            } while (cursor.moveToNext())
        }

        cursor.close()
        dbObj.close()

        // On an empty table retVal stays null, and this throws a NullPointerException.
        return retVal!!
    }
}
