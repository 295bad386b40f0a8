/*
 * Keeps Category entries, each an id and a name, in a two-column SQLite table, CONTACTS, keyed by
 * the text id. insertContact and getAll convert through toValues and cursorToContact, and
 * deleteContact removes entries by id. Each of these three methods opens the writable database and
 * closes it before returning.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Category

class ContactDbHelper(context: Context) : SQLiteOpenHelper(
    context,
    ContactDbConfig.databaseName,
    null,
    ContactDbConfig.version
) {
    private val tableName = "CONTACTS"
    /**
     * _id is a TEXT primary key, so ids are compared as strings and the same id cannot be stored
     * twice.
     */
    private val idColumn = "_id"
    private val nameColumn = "name"

    override fun onCreate(database: SQLiteDatabase?) {
        database?.execSQL(createTableSql)
    }

    // Drops the table and recreates it empty.
    override fun onUpgrade(database: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        database?.execSQL("DROP TABLE IF EXISTS $tableName")
        onCreate(database)
    }

    private val createTableSql = "CREATE TABLE " +
            tableName + " ( " +
            idColumn + " TEXT PRIMARY KEY, " +
            nameColumn + " TEXT)"

    /**
     * A duplicate id makes insert return -1, which is ignored, so the name already stored is kept.
     */
    fun insertContact(contact: Category) {
        val db = this.writableDatabase
        val values = toValues(contact)

        db.insert(tableName, null, values)
        db.close()
    }

    fun deleteContact(id: String){
        val db = this.writableDatabase
        // The id is bound as a parameter; an id not in the table deletes nothing.
        db.delete(tableName,"$idColumn=?",arrayOf(id))
        db.close()
    }

    fun getAll(): ArrayList<Category> {
        val list = ArrayList<Category>()

        // There is no ORDER BY, so the list comes back in whatever order SQLite returns the rows.
        val query =  "SELECT * FROM $tableName"

        val db = this.writableDatabase
        val cursor = db.rawQuery(query, null)

        if (cursor.moveToFirst()) {
            do {
                val contact = cursorToContact(cursor)
                list.add(contact)
            } while (cursor.moveToNext())
        }

        cursor.close()
        db.close()

        return list
    }

    private fun cursorToContact(cursor: Cursor): Category {
        // Positions 0 and 1 follow the column order in createTableSql.
        return Category(
            id = cursor.getString(0),
            name = cursor.getString(1)
        )
    }

    private fun toValues(contact: Category): ContentValues {
        val values = ContentValues()
        values.put(idColumn, contact.id)
        values.put(nameColumn, contact.name)

        return values
    }
}
