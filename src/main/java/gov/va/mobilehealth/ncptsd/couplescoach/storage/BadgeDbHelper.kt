/*
 * Stores Milestone records as rows of one SQLite table, BADGES, keyed by each milestone's stage.
 * toValues maps a Milestone to columns for inserting, and cursorToBadge maps a row back by column
 * position, so both must stay in step with createTableSql. Each query and update method opens the
 * writable database, runs one statement and closes the database before returning. The single-badge
 * lookups keep the last row the cursor visits, while the list queries collect every row. Updates
 * touch only the progresses, completed and shown_popup columns of the row whose badge_id equals
 * the badge's stage.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Milestone

class BadgeDbHelper(context: Context) : SQLiteOpenHelper(
    context,
    BadgeDbConfig.databaseName,
    null,
    BadgeDbConfig.version
) {
    /**
     * Column names listed in the same order as createTableSql; cursorToBadge relies on that order,
     * reading positions 0 to 12.
     */
    private val tableName = "BADGES"
    private val idColumn = "badge_id"
    private val nameColumn = "badge_name"
    private val congratsTextColumn = "badge_congrats_text"
    private val contentBeforeColumn = "badge_content_before_completition"
    private val contentAfterColumn = "badge_content_after_completition"
    private val imageColumn = "badge_image"
    private val ctaColumn = "badge_cta"
    private val ctaButtonColumn = "badge_cta_btn"
    private val triggerColumn = "badge_trigger"
    private val progressesColumn = "badge_progresses"
    private val completedColumn = "badge_completed"
    private val argumentsColumn = "arguments"
    private val shownPopupColumn = "shown_popup"

    /**
     * SQLiteOpenHelper calls this only when the database file has no schema yet; a null database
     * skips table creation.
     */
    override fun onCreate(database: SQLiteDatabase?) {
        database?.execSQL(createTableSql)
    }

    // Drops the table and recreates it empty.
    override fun onUpgrade(database: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        database?.execSQL("DROP TABLE IF EXISTS $tableName")
        onCreate(database)
    }

    /**
     * Initialized while the helper is constructed, before any writableDatabase call can reach
     * onCreate, so it is already set when onCreate reads it. An INTEGER PRIMARY KEY makes badge_id
     * the table's rowid, so each stage can appear only once.
     */
    private val createTableSql =
        "CREATE TABLE " +
                tableName + "(" +
                idColumn + " INTEGER PRIMARY KEY, " +
                nameColumn + " TEXT, " +
                congratsTextColumn + " TEXT, " +
                contentBeforeColumn + " TEXT, " +
                contentAfterColumn + " TEXT, " +
                imageColumn + " TEXT, " +
                ctaColumn + " TEXT, " +
                ctaButtonColumn + " TEXT, " +
                triggerColumn + " TEXT, " +
                progressesColumn + " TEXT, " +
                completedColumn + " INTEGER, " +
                argumentsColumn + " TEXT, " +
                shownPopupColumn + " INTEGER" + ")"


    /**
     * Writes every column. If a row with the same stage already exists, SQLiteDatabase.insert
     * reports the constraint failure by returning -1, which is ignored here, so the stored row is
     * kept unchanged.
     */
    fun insertBadge(badge: Milestone) {
        val db = this.writableDatabase
        val values = toValues(badge)
        db.insert(tableName, null, values)
        db.close()
    }

    // Returns the last matching row, or null if none matches.
    fun findByTrigger(trigger: String): Milestone? {
        // The trigger is bound as a parameter. Because rows are sorted by name, "last" means the
        // match whose name sorts highest; for example, names Alpha and Beta on one trigger return
        // Beta.
        val query =
            "SELECT * FROM " + tableName + " WHERE " +
                    triggerColumn + " = ?" +
                    " ORDER BY " + nameColumn + " ASC"
        var badge: Milestone? = null

        val db = this.writableDatabase
        val cursor = db.rawQuery(query, arrayOf(trigger))

        if (cursor.moveToFirst()) {
            do {
                badge = cursorToBadge(cursor)
            } while (cursor.moveToNext())
        }

        cursor.close()
        db.close()

        return badge
    }

    fun findById(id: Int): Milestone? {
        // The Int id is written straight into the SQL; findById(3) builds WHERE badge_id = 3.
        // Since badge_id is the primary key, at most one row matches, so the result is that row or
        // null.
        val query =
            "SELECT * FROM " + tableName + " WHERE " +
                    idColumn + " = " + id +
                    " ORDER BY " + nameColumn + " ASC"
        var badge: Milestone? = null

        val db = this.writableDatabase
        val cursor = db.rawQuery(query, null)

        if (cursor.moveToFirst()) {
            do {
                badge = cursorToBadge(cursor)
            } while (cursor.moveToNext())
        }

        cursor.close()
        db.close()

        return badge
    }

    /**
     * Returns every badge in ascending stage order; an empty table gives an empty list, never
     * null.
     */
    fun getAll(): ArrayList<Milestone> {
        val list = ArrayList<Milestone>()

        val query = "SELECT * FROM $tableName ORDER BY $idColumn ASC"
        val db = this.writableDatabase
        val cursor = db.rawQuery(query, null)

        if (cursor.moveToFirst()) {
            do {
                val badge = cursorToBadge(cursor)
                list.add(badge)
            } while (cursor.moveToNext())
        }

        cursor.close()
        db.close()

        return list
    }

    fun getCompleteThingsBadges(): ArrayList<Milestone> {
        val list = ArrayList<Milestone>()

        // The trailing % makes this a LIKE match on trigger values that begin with
        // complete_things; results are sorted by name, not by stage.
        val query =
            "SELECT * FROM " + tableName + " WHERE " +
                    triggerColumn + " LIKE '" + "complete_things" + "%'" +
                    " ORDER BY " + nameColumn + " ASC"
        val db = this.writableDatabase
        val cursor = db.rawQuery(query, null)

        if (cursor.moveToFirst()) {
            do {
                val badge = cursorToBadge(cursor)
                list.add(badge)
            } while (cursor.moveToNext())
        }

        cursor.close()
        db.close()

        return list
    }

    /**
     * Columns and properties pair up differently from their names: extraText goes to badge_cta,
     * extraNote to badge_cta_btn, footer to arguments and repeatable to shown_popup. cursorToBadge
     * reads each column back into the same property.
     */
    private fun toValues(badge: Milestone): ContentValues {
        val values = ContentValues()
        values.put(idColumn, badge.stage)
        values.put(nameColumn, badge.name)
        values.put(congratsTextColumn, badge.congrats_text)
        values.put(contentBeforeColumn, badge.content_before_completition)
        values.put(contentAfterColumn, badge.content_after_completition)
        values.put(imageColumn, badge.image)
        values.put(ctaColumn, badge.extraText)
        values.put(ctaButtonColumn, badge.extraNote)
        values.put(triggerColumn, badge.trigger)
        values.put(progressesColumn, badge.progresses)
        values.put(completedColumn, CoachUtils.booleanToInt(badge.completed))
        values.put(argumentsColumn, badge.footer)
        values.put(shownPopupColumn, badge.repeatable)

        return values
    }

    /**
     * Reads by fixed index, so it expects a SELECT * row from BADGES in createTableSql order;
     * reordering or adding columns would shift every field after the change.
     */
    fun cursorToBadge(cursor: Cursor): Milestone {
        return Milestone(
            stage = cursor.getInt(0),
            name = cursor.getString(1),
            congrats_text = cursor.getString(2),
            content_before_completition = cursor.getString(3),
            content_after_completition = cursor.getString(4),
            image = cursor.getString(5),
            extraText = cursor.getString(6),
            extraNote = cursor.getString(7),
            trigger = cursor.getString(8),
            progresses = cursor.getString(9),
            completed = CoachUtils.intToBoolean(cursor.getInt(10)),
            footer = cursor.getString(11),
            repeatable = CoachUtils.intToBoolean(cursor.getInt(12))
        )
    }

    /**
     * The loop overwrites badge on each row, so the result is the completed badge with shown_popup
     * 0 whose name sorts last, or null when there is none.
     */
    fun findFirstUnshownCompleted(): Milestone?
    {
        val query =
            "SELECT * FROM " + tableName + " WHERE " +
                    shownPopupColumn + " = 0 AND " +
                    completedColumn + " = 1" +
                    " ORDER BY " + nameColumn + " ASC"
        var badge: Milestone? = null

        val db = this.writableDatabase
        val cursor = db.rawQuery(query, null)

        if (cursor.moveToFirst()) {
            do {
                badge = cursorToBadge(cursor)
            } while (cursor.moveToNext())
        }

        cursor.close()
        db.close()

        return badge
    }

    /**
     * Removes the badges.db file through the given Context rather than through this helper.
     * Because every method closes its connection, the next writableDatabase call reopens the file
     * and onCreate builds an empty table.
     */
    fun deleteDatabase(context: Context) {
        context.deleteDatabase(BadgeDbConfig.databaseName)
    }

    /**
     * Writes only the progresses column, matched by badge.stage, and ignores the Milestone's other
     * fields. If no row has that id, nothing changes.
     */
    fun updateProgresses(badge: Milestone) {
        val db = this.writableDatabase

        val values = ContentValues()
        values.put(progressesColumn, badge.progresses)

        db.update(tableName, values, "$idColumn = ${badge.stage}", null)
        db.close()
    }

    /**
     * Sets completed no matter what the passed badge's completed field says. The Milestone object
     * itself is not modified, so it must be reloaded to reflect the stored value.
     */
    fun markCompleted(badge: Milestone) {
        val db = this.writableDatabase

        val values = ContentValues()
        values.put(completedColumn, CoachUtils.booleanToInt(true))

        db.update(tableName, values, "$idColumn = ${badge.stage}", null)
        db.close()
    }

    /**
     * Sets shown_popup on the row matched by stage; findFirstUnshownCompleted filters on this
     * column.
     */
    fun markShown(badge: Milestone) {
        val db = this.writableDatabase

        val values = ContentValues()
        values.put(shownPopupColumn, CoachUtils.booleanToInt(true))

        db.update(tableName, values, "$idColumn = ${badge.stage}", null)
        db.close()
    }
}
