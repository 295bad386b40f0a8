/*
 * Stores love notes in a local SQLite database, one row per note, keyed by a text id and holding a
 * date, a mine flag and a data string. Each insert, update and delete opens the writable database,
 * runs one statement and closes it again. allNotes reads every row back as Notification objects
 * ordered by date. onCreate builds the notes table and a notifications table; onUpgrade drops both
 * and rebuilds them, discarding stored rows.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Notification
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils

class LoveNotesDbHelper(context: Context) :
    SQLiteOpenHelper(
        context, LoveNotesDbInfo.databaseName, null,
        LoveNotesDbInfo.version
    ) {
    private val notesTable = "LOVE_NOTES"
    private val idColumn = "id"
    private val dateColumn = "date"
    private val mineColumn = "mine"
    private val dataColumn = "data"

    private val notificationsTable = "LOVE_NOTES_NOTIFICATIONS"
    private val notifIdColumn = "id"
    private val notifDateColumn = "date"
    private val bodyColumn = "body"

    /**
     * This column order is the order SELECT * returns, and readNote relies on it: id, date, mine,
     * data.
     */
    private val createNotesSql = "CREATE TABLE $notesTable(" +
            "$idColumn TEXT PRIMARY KEY, " +
            "$dateColumn LONG, " +
            "$mineColumn INT, " +
            "$dataColumn TEXT)"


    private val createNotificationsSql = "CREATE TABLE $notificationsTable(" +
            "$notifIdColumn TEXT PRIMARY KEY, " +
            "$notifDateColumn LONG, " +
            "$bodyColumn TEXT)"

    private fun toContentValues(id: String, date: Long, data: String, mine: Boolean): ContentValues {
        val content = ContentValues()
        content.put(idColumn, id)
        content.put(dateColumn, date)
        content.put(dataColumn, data)
        // The flag is stored as an int via CoachUtils.booleanToInt, and readNote turns it back
        // with intToBoolean.
        content.put(mineColumn, CoachUtils.booleanToInt(mine))
        return content
    }

    /**
     * Reads by position, so the cursor must come from SELECT * on the notes table. The
     * Notification constructor takes data before mine, the reverse of the column order.
     */
    fun readNote(cursor: Cursor): Notification {
        val id = cursor.getString(0)
        val date = cursor.getLong(1)
        val mine = CoachUtils.intToBoolean(cursor.getInt(2))

        val data = cursor.getString(3)
        return Notification(id, date, data, mine)
    }

    fun updateNote(
        id: String, date: Long, data: String,
        mine: Boolean
    ) {
        // sqlEscapeString wraps the id in single quotes and doubles any inner quote, so it can be
        // spliced into the where clause as a literal.
        val realId = DatabaseUtils.sqlEscapeString(id)
        val db = this.writableDatabase
        val content = toContentValues(id, date, data, mine)
        // Rewrites every column of the matching row; if no row has this id, nothing changes and no
        // row is created.
        db.update(notesTable, content, "$idColumn = $realId", null)
        db.close()
    }

    fun updateNoteData(id: String, data: String) {
        val realId = DatabaseUtils.sqlEscapeString(id)
        val db = this.writableDatabase
        val content = ContentValues()
        content.put(dataColumn, data)
        // Changes only the data column, leaving date and mine as they were.
        db.update(notesTable, content, "$idColumn = $realId", null)
        db.close()
    }

    fun insertNote(id: String, date: Long, data: String, mine: Boolean) {
        val db = this.writableDatabase
        val content = toContentValues(id, date, data, mine)
        // insert returns -1 instead of throwing when the id already exists, so a duplicate id
        // leaves the stored note unchanged.
        db.insert(notesTable, null, content)
        db.close()
    }


    fun deleteDatabase(context: Context) {
        // Removes the whole database file by name, both tables included.
        context.deleteDatabase(LoveNotesDbInfo.databaseName)
    }

    fun deleteNote(id: String) {
        val realId = DatabaseUtils.sqlEscapeString(id)
        val db = this.writableDatabase
        db.delete(notesTable, "$idColumn = $realId", null)
        db.close()
    }

    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(createNotesSql)
        db?.execSQL(createNotificationsSql)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        db?.execSQL("DROP TABLE IF EXISTS $notesTable")
        db?.execSQL("DROP TABLE IF EXISTS $notificationsTable")
        onCreate(db)
    }

    val allNotes: ArrayList<Notification>
        get() {
            // Oldest note first; an empty table yields an empty list.
            val q = "SELECT * FROM $notesTable ORDER BY $dateColumn ASC"
            val db = this.writableDatabase
            val c = db.rawQuery(q, null)
            val notes = ArrayList<Notification>()
            if (c.moveToFirst()) {
                do {
                    val note = readNote(c)
                    notes.add(note)
                } while (c.moveToNext())
            }
            c.close()
            db.close()
            return notes
        }
}
