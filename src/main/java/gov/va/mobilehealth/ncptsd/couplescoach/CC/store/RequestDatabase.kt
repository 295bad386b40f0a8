/*
 * Persists outgoing API requests and caches API results in SQLite, each result keyed by its
 * api-params string. saveResult and deleteByParams ask hasParams whether the key exists before
 * updating, inserting or deleting; loadResult returns a row only while it is younger than
 * ApiConstants.cacheMaxAgeMillis and deletes it otherwise. Writers close writableDatabase before
 * returning; hasParams leaves it open because its callers share that handle and close it.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.CC.store

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class RequestDatabase(context: Context) : SQLiteOpenHelper(context, DbConstants.DB_NAME, null, DbConstants.VERSION) {

    /**
     * Reads by position, so it relies on SELECT * returning RESULTS columns in their created
     * order.
     */
    private fun readResult(cursor: Cursor): CachedResult {
        val result = CachedResult()

        result.params = cursor.getString(0)
        result.time = cursor.getLong(1)
        result.api = cursor.getString(2)
        result.type = cursor.getInt(3)
        result.payload = cursor.getString(4)

        return result
    }

    private fun toRequestValues(request: ApiRequest): ContentValues {
        val values = ContentValues()

        values.put(DbConstants.TIME_COLUMN, request.time)
        values.put(DbConstants.API_COLUMN, request.api)
        values.put(DbConstants.TYPE_COLUMN, request.type)
        values.put(DbConstants.PARAMS_COLUMN, request.params)

        return values
    }

    private fun toResultValues(result: CachedResult): ContentValues {
        val values = ContentValues()

        values.put(DbConstants.API_PARAMS_COLUMN, result.params)
        values.put(DbConstants.TIME_COLUMN, result.time)
        values.put(DbConstants.API_COLUMN, result.api)
        values.put(DbConstants.TYPE_COLUMN, result.type)
        values.put(DbConstants.PAYLOAD_COLUMN, result.payload)

        return values
    }

    fun hasParams(apiParams : String?): Boolean {
        val db = writableDatabase
        val query = "SELECT 1 FROM " + DbConstants.RESULTS_TABLE + " WHERE " + DbConstants.API_PARAMS_COLUMN + " =? "

        val cursor = db.rawQuery(query, arrayOf(apiParams))
        // True only if a row matches, so it reports whether the key is cached.
        val result = cursor.moveToFirst()

        cursor.close()

        return result
    }

    fun deleteByParams(apiParams: String) {
        val db = writableDatabase

        // When no row has the key, nothing is deleted and no error follows.
        if (hasParams(apiParams)) {
            db.delete(DbConstants.RESULTS_TABLE, DbConstants.API_PARAMS_COLUMN + " =? ", arrayOf(apiParams))
        }

        db.close()
    }

    fun insertRequest(request: ApiRequest) {
        val db = writableDatabase
        val values = toRequestValues(request)

        // time is the primary key, so a request with an existing time is not inserted and insert
        // returns -1.
        db.insert(DbConstants.REQUESTS_TABLE, null, values)
        db.close()
    }

    fun saveResult(result: CachedResult) {
        val db = writableDatabase
        val values = toResultValues(result)

        // Update if the key exists, else insert, keeping one RESULTS row per key.
        if (hasParams(result.params)) {
            db.update(DbConstants.RESULTS_TABLE, values, DbConstants.API_PARAMS_COLUMN + " =? ", arrayOf(result.params))
        } else {
            db.insert(DbConstants.RESULTS_TABLE, null, values)
        }

        db.close()
    }

    override fun onCreate(database: SQLiteDatabase) {
        val createRequestsTableQuery = ("CREATE TABLE " + DbConstants.REQUESTS_TABLE + "("
                + DbConstants.TIME_COLUMN + " LONG PRIMARY KEY,"
                + DbConstants.API_COLUMN + " TEXT,"
                + DbConstants.TYPE_COLUMN + " INTEGER,"
                + DbConstants.PARAMS_COLUMN + " TEXT)")

        // type is declared TEXT, so the Int from toResultValues is stored as text and readResult's
        // getInt converts it back.
        val createResultsTableQuery = ("CREATE TABLE " + DbConstants.RESULTS_TABLE + "("
                + DbConstants.API_PARAMS_COLUMN + " TEXT PRIMARY KEY,"
                + DbConstants.TIME_COLUMN + " LONG,"
                + DbConstants.API_COLUMN + " TEXT,"
                + DbConstants.TYPE_COLUMN + " TEXT,"
                + DbConstants.PAYLOAD_COLUMN + " TEXT)")

        database.execSQL(createRequestsTableQuery)
        database.execSQL(createResultsTableQuery)
    }

    /**
     * This drops the tables and recreates them empty.
     */
    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        database.execSQL("DROP TABLE IF EXISTS " + DbConstants.REQUESTS_TABLE)
        database.execSQL("DROP TABLE IF EXISTS " + DbConstants.RESULTS_TABLE)
        onCreate(database)
    }

    fun loadResult(apiParams: String): CachedResult? {
        val db = writableDatabase
        var result = CachedResult()

        val query = "SELECT * FROM " + DbConstants.RESULTS_TABLE + " WHERE " + DbConstants.API_PARAMS_COLUMN + " =? "
        val cursor = db.rawQuery(query, arrayOf(apiParams))

        // The key is unique, so this runs at most once; with no match, result keeps time 0.
        if (cursor.moveToFirst()) {
            do {
                result = readResult(cursor)
            } while (cursor.moveToNext())
        }

        cursor.close()

        // check if result has expired
        var expired = false
        val currentTimeMillis = System.currentTimeMillis()

        // Example: a row saved 51 days ago exceeds the 50-day limit; a missing row has time 0, so
        // the gap is the whole clock value and counts as expired.
        if (currentTimeMillis - result.time > ApiConstants.cacheMaxAgeMillis) {
            expired = true
        }

        // return result only if it's not expired
        if (expired) {
            // deleteByParams closes the database, so only the other branch closes it here.
            deleteByParams(apiParams)

            return null
        } else {
            db.close()
            return result
        }
    }
}
