/*
 * Records RangeFeedback entries in the MESSAGES table as pairs of id and range text, so callers
 * can check by id whether an entry is stored and remove entries by range. The insert, lookup and
 * delete methods each open the writable database and close it before returning.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.storage

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import gov.va.mobilehealth.ncptsd.couplescoach.Data.RangeFeedback

class MessageDbHelper(context: Context) : SQLiteOpenHelper(
    context,
    MessageDbConfig.databaseName,
    null,
    MessageDbConfig.version
) {
    private val tableName = "MESSAGES"
    private val idColumn  = "message_id"
    private val textColumn = "ws_text"

    override fun onCreate(database: SQLiteDatabase?) {
        database?.execSQL(createTableSql)
    }

    // Drops the table and recreates it empty.
    override fun onUpgrade(database: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        database?.execSQL("DROP TABLE IF EXISTS $tableName")
        onCreate(database)
    }

    private val createTableSql =
        "CREATE TABLE " +
                tableName + "(" +
                idColumn + " TEXT PRIMARY KEY, " +
                textColumn + " TEXT)"

    /**
     * A duplicate message_id makes insert return -1, which is ignored here, so the range stored
     * first stays.
     */
    fun insertMessage(message: RangeFeedback) {
        val db = this.writableDatabase
        val values = toValues(message)
        db.insert(tableName, null, values)
        db.close()
    }

    /**
     * Becomes true as soon as the cursor has any row; with message_id as the primary key there is
     * at most one.
     */
    fun hasMessage(id: String): Boolean {
        var result = false

        val query = "SELECT * FROM " + tableName + " WHERE " +
                idColumn + " = ?"
        val db = this.writableDatabase
        val cursor = db.rawQuery(query, arrayOf(id))

        if (cursor.moveToFirst()) {
            do {
                result = true
            } while (cursor.moveToNext())
        }

        cursor.close()
        db.close()

        return  result
    }

    /**
     * The range value is stored in ws_text, the column that deleteByRange matches on.
     */
    private fun toValues(rangeFeedback: RangeFeedback): ContentValues {
        val values = ContentValues()
        values.put(idColumn, rangeFeedback.id)
        values.put(textColumn, rangeFeedback.range)

        return values
    }
    /**
     * Deletes coach.db through the Context; the next writableDatabase call recreates an empty
     * table through onCreate.
     */
    fun deleteDatabase(context: Context) {
        context.deleteDatabase(MessageDbConfig.databaseName)
    }

    /**
     * Removes every row whose ws_text equals range exactly, which may cover several ids at once.
     */
    fun deleteByRange(range: String){
        val db = this.writableDatabase
        db.delete(tableName,"$textColumn = ?", arrayOf(range))
        db.close()
    }
}
