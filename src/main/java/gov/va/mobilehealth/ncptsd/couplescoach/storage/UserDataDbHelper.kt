/*
 * Stores the user's favorite learn items and tools, goals with their success history, and two
 * kinds of assessment scores in one SQLite file through SQLiteOpenHelper. Each public method opens
 * the writable database, runs a single statement and closes the connection before returning, so
 * calls are independent and may come in any order. Cursor helpers turn rows into model objects by
 * reading columns by position, which ties them to the column order of the CREATE TABLE strings.
 * Favorites store only an id and a level, and reads map that id back onto a catalog built
 * elsewhere.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.storage

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.Data.AssessmentBehavior
import gov.va.mobilehealth.ncptsd.couplescoach.Data.AssessmentSatisfaction
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Goal
import gov.va.mobilehealth.ncptsd.couplescoach.Data.GoalSuccess
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Learn
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Mission
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Every method gets its own connection from writableDatabase and closes it afterwards, including
 * the methods that only read.
 */
class UserDataDbHelper
constructor(context: Context) : SQLiteOpenHelper(context, DbConfig.getDatabaseName(), null, DbConfig.getDatabaseVersion()) {
    // These names feed both the CREATE TABLE strings and every query, so renaming one changes the
    // schema and all statements together. A schema change only reaches existing installs through a
    // higher version in DbConfig, since onCreate runs just once per file.
    private val favLearnTable = "FAV_LEARN"
    private val learnColumnId = "column_id"
    private val learnLevelColumn = "level"

    private val favToolsTable = "FAV_TOOLS"
    private val toolColumnId = "column_id"
    private val toolLevelColumn = "level"

    private val goalsTable = "GOALS"
    private val goalIdColumn = "id"
    private val goalNameColumn = "name"
    private val goalSuccessColumn = "success_array"
    private val goalLastEditColumn = "last_edit"
    private val goalOrderColumn = "goal_order"

    private val satisfactionTable = "ASSESSMENT_SATISFACTION"
    private val satisfactionDateColumn = "date"
    private val satisfactionScoreColumn = "score"

    private val behaviorTable = "ASSESSMENT_BEHAVIOR"
    private val behaviorDateColumn = "date"
    private val behaviorPositiveColumn = "score_positive"
    private val behaviorNegativeColumn = "score_negative"
    private val behaviorTotalColumn = "score_total"

    private val createLearnTableSql = "CREATE TABLE " + this.favLearnTable + "(" + this.learnColumnId + " TEXT PRIMARY KEY," + this.learnLevelColumn + " INTEGER)"
    private val createToolTableSql = "CREATE TABLE " + this.favToolsTable + "(" + this.toolColumnId + " INTEGER PRIMARY KEY," + this.toolLevelColumn + " INTEGER)"
    // Column order here is the order cursorToGoal reads by index: id 0, name 1, success JSON 2,
    // last edit 3, order 4. Inserts leave id out, so SQLite assigns it; INTEGER PRIMARY KEY makes
    // it an alias of the rowid.
    private val createGoalsTableSql = "CREATE TABLE " + this.goalsTable + " ( " + this.goalIdColumn + " INTEGER PRIMARY KEY, " + this.goalNameColumn + " TEXT, " + this.goalSuccessColumn + " TEXT, " + this.goalLastEditColumn + " LONG, " + this.goalOrderColumn + " INTEGER)"
    // The date in milliseconds is the primary key, so two rows can't share the exact same
    // timestamp. A second insert with an equal date fails, and SQLiteDatabase.insert returns -1
    // instead of throwing.
    private val createSatisfactionTableSql = "CREATE TABLE " + this.satisfactionTable + " ( " + this.satisfactionDateColumn + " LONG PRIMARY KEY, " + this.satisfactionScoreColumn + " INTEGER)"
    private val createBehaviorTableSql = "CREATE TABLE " + this.behaviorTable + " ( " + this.behaviorDateColumn + " LONG PRIMARY KEY, " + this.behaviorPositiveColumn + " INTEGER, " + this.behaviorNegativeColumn + " INTEGER, " + this.behaviorTotalColumn + " INTEGER)"

    // Removes the whole database file through the Context, dropping every table and row at once.
    fun deleteDatabase(context: Context) {
        context.deleteDatabase(DbConfig.getDatabaseName())
    }

    // Turns the JSON stored in the success column back into GoalSuccess objects. A null input
    // returns null, and any malformed entry makes the whole result null rather than a partial
    // list. Example: [{"perc":50,"date":5000}] yields one GoalSuccess with date 5000 and perc 50.
    fun parseSuccesses(jsonArray: String?): ArrayList<GoalSuccess>? {
        if (jsonArray != null) {
            try {
                val successesList = ArrayList<GoalSuccess>()
                val array = JSONArray(jsonArray)
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    val perc = obj.getInt("perc")
                    val date = obj.getLong("date")
                    successesList.add(GoalSuccess(date, perc))
                }
                return successesList
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        return null
    }

    // Removes one goal by id. The goal_order values of the remaining goals are left as they were,
    // so gaps in the numbering can appear.
    fun deleteGoal(id: Int) {
        val db = this.writableDatabase
        val sql = this.goalIdColumn + " = " + id
        db.delete(this.goalsTable, sql, null)
        db.close()
    }

    fun deleteLearn(id: String) {
        val db = this.writableDatabase
        val sql = this.learnColumnId + " = ?"
        db.delete(this.favLearnTable, sql, arrayOf(id))
        db.close()
    }

    fun deleteTool(id: Int) {
        val db = this.writableDatabase
        val sql = this.toolColumnId + " = " + id
        db.delete(this.favToolsTable, sql, null)
        db.close()
    }

    // Rewrites the name, last-edit time and success JSON of the row matching goal.id, but not
    // goal_order, which only updateGoalOrder changes. lastEdit comes from the caller here, whereas
    // insertGoal stamps the current time itself. If no row has that id, nothing changes.
    fun updateGoal(goal: Goal) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(goalNameColumn, goal.content)
        values.put(goalLastEditColumn, goal.lastEdit)
        values.put(goalSuccessColumn, this.successesToJson(goal.successes))
        val sql = this.goalIdColumn + " = " + goal.id
        db.update(this.goalsTable, values, sql, null)
        db.close()
    }

    // Stores a caller-chosen position for one goal. Nothing here renumbers the other goals, so
    // keeping positions consistent rests with the caller.
    fun updateGoalOrder(goal: Goal, order: Int) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(goalOrderColumn, order)
        val sql = this.goalIdColumn + " = " + goal.id
        db.update(this.goalsTable, values, sql, null)
        db.close()
    }

    fun getAllBehaviors(): ArrayList<AssessmentBehavior> {
        val results = ArrayList<AssessmentBehavior>()
        // There is no ORDER BY, so rows come back in whatever order SQLite returns them;
        // getBehaviorsDescending gives newest first.
        val sql = "SELECT * FROM " + this.behaviorTable
        val db = this.writableDatabase
        val cursor = db.rawQuery(sql, null)

        // Traversing thru all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                val result = this.cursorToBehavior(cursor)
                results.add(result)
            } while (cursor.moveToNext())
        }

        cursor.close()
        db.close()

        return results
    }

    fun getBehaviorsDescending(): ArrayList<AssessmentBehavior> {
        val results = ArrayList<AssessmentBehavior>()
        val sql = "SELECT * FROM " + this.behaviorTable + " ORDER BY " + this.behaviorDateColumn + " DESC"
        val db = this.writableDatabase
        val cursor = db.rawQuery(sql, null)

        // Traversing thru all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                val result = this.cursorToBehavior(cursor)
                results.add(result)
            } while (cursor.moveToNext())
        }

        cursor.close()
        db.close()

        return results
    }

    // Keeps a row only when CoachUtils.isSameDayMillis is false against every row already kept.
    // Because rows are read newest first, the row kept is the later one. Example: with dates t3 >
    // t2 > t1, where only isSameDayMillis(t3, t2) is true, t3 is kept, t2 is dropped and t1 is
    // kept.
    fun getUniqueBehaviors(): ArrayList<AssessmentBehavior> {
        val results = ArrayList<AssessmentBehavior>()
        val sql = "SELECT * FROM $behaviorTable ORDER BY $behaviorDateColumn DESC"
        val db = this.writableDatabase
        val cursor = db.rawQuery(sql, null)

        // Traversing thru all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                val result = this.cursorToBehavior(cursor)
                results.add(result)
            } while (cursor.moveToNext())
        }

        cursor.close()
        db.close()

        // filter out duplicate days
        val filteredResults = ArrayList<AssessmentBehavior>()
        // Each row is compared with every row already kept, so the cost grows with the square of
        // the row count.
        for (currentBehavior in results) {
            var found = false

            for (filterBehavior in filteredResults) {
                if (CoachUtils.isSameDayMillis(filterBehavior.date, currentBehavior.date)) {
                    found = true
                    break
                }
            }

            if (!found) {
                filteredResults.add(currentBehavior)
            }
        }

        return filteredResults
    }

    fun insertBehavior(behavior: AssessmentBehavior) {
        val db = this.writableDatabase
        val values = ContentValues()
        // satisfactionDateColumn holds "date", the same name as behaviorDateColumn, so the value
        // lands in the behavior table's date column. A behavior with a date already stored is
        // rejected by the primary key, and insert returns -1.
        values.put(satisfactionDateColumn, behavior.date)
        values.put(behaviorPositiveColumn, behavior.score_positive)
        values.put(behaviorNegativeColumn, behavior.score_negative)
        values.put(behaviorTotalColumn, behavior.score_total)
        db.insert(this.behaviorTable, null, values)
        db.close()
    }

    fun getAllSatisfactions(): ArrayList<AssessmentSatisfaction> {
        val results = ArrayList<AssessmentSatisfaction>()
        val sql = "SELECT * FROM " + this.satisfactionTable
        val db = this.writableDatabase
        val cursor = db.rawQuery(sql, null)

        // Traversing thru all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                val result = this.cursorToSatisfaction(cursor)
                results.add(result)
            } while (cursor.moveToNext())
        }

        cursor.close()
        db.close()

        return results
    }
    fun getSatisfactionsDescending(): ArrayList<AssessmentSatisfaction> {
        val results = ArrayList<AssessmentSatisfaction>()
        val sql = "SELECT * FROM " + this.satisfactionTable + " ORDER BY " + this.satisfactionDateColumn + " DESC"
        val db = this.writableDatabase
        val cursor = db.rawQuery(sql, null)

        // Traversing thru all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                val result = this.cursorToSatisfaction(cursor)
                results.add(result)
            } while (cursor.moveToNext())
        }

        cursor.close()
        db.close()

        return results
    }

    fun insertGoal(goal: Goal) {
        val db = this.writableDatabase

        val values = ContentValues()
        values.put(goalNameColumn, goal.content)
        values.put(goalSuccessColumn, this.successesToJson(goal.successes))
        // The last-edit time is set from the current clock here; goal.lastEdit is not used on
        // insert.
        values.put(goalLastEditColumn, System.currentTimeMillis())
        // The new goal's order is the row count before the insert, which places it after the
        // existing goals: with three goals stored, it gets 3. countGoals receives this open db so
        // that the count runs on the same connection before it is closed.
        values.put(goalOrderColumn, this.countGoals(db))

        db.insert(this.goalsTable, null, values)
        db.close()
    }

    // Applies the same one-row-per-day filtering as getUniqueBehaviors, newest row kept, to
    // satisfaction scores.
    fun getUniqueSatisfactions(): ArrayList<AssessmentSatisfaction> {
        val results = ArrayList<AssessmentSatisfaction>()
        val sql = "SELECT * FROM $satisfactionTable ORDER BY $satisfactionDateColumn DESC"
        val db = this.writableDatabase
        val cursor = db.rawQuery(sql, null)

        // Traversing thru all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                val result = this.cursorToSatisfaction(cursor)
                results.add(result)
            } while (cursor.moveToNext())
        }

        cursor.close()
        db.close()

        // filter out duplicate days
        val filteredResults = ArrayList<AssessmentSatisfaction>()
        for (currentBehavior in results) {
            var found = false

            for (filterBehavior in filteredResults) {
                if (CoachUtils.isSameDayMillis(filterBehavior.date, currentBehavior.date)) {
                    found = true
                    break
                }
            }

            if (!found) {
                filteredResults.add(currentBehavior)
            }
        }

        return filteredResults
    }

    fun getLearns(): ArrayList<Learn> {
        // The full catalog comes from LearnsHolder. The table keeps only ids, and each id is
        // mapped back onto a catalog object.
        val allLearns = LearnsHolder.getOrCreateInstance()!!.learns

        val results = ArrayList<Learn>()
        val sql = "SELECT * FROM " + this.favLearnTable
        val db = this.writableDatabase
        val cursor = db.rawQuery(sql, null)

        // Traversing thru all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                // The stored level is not read back; only the id decides which Learn is returned.
                val result = this.cursorToLearn(cursor, allLearns)
                results.add(result)
            } while (cursor.moveToNext())
        }

        cursor.close()
        db.close()

        return results
    }

    // learnColumnId is the primary key, so inserting an id that is already present fails and
    // insert returns -1; hasLearn can check first.
    fun insertLearn(id: String, level: Int) {
        val db = this.writableDatabase
        val values = this.toLearnValues(id, level)
        db.insert(this.favLearnTable, null, values)
        db.close()
    }

    fun getTools(app: Application): ArrayList<Mission> {
        // The tools catalog is rebuilt from the Application on every call, and each stored id is
        // matched against Mission.number.
        val allTools = CoachHelpers.createTools(app)

        val results = ArrayList<Mission>()
        val sql = "SELECT * FROM " + this.favToolsTable
        val db = this.writableDatabase
        val cursor = db.rawQuery(sql, null)

        // Traversing thru all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                val result = this.cursorToTool(cursor, allTools)
                results.add(result)
            } while (cursor.moveToNext())
        }

        cursor.close()
        db.close()

        return results
    }

    // Goals come back in SQLite's row order, not sorted by goal_order; each Goal carries its order
    // value so it can be sorted afterwards.
    fun getGoals(): ArrayList<Goal> {
        val results = ArrayList<Goal>()
        val sql = "SELECT * FROM " + this.goalsTable
        val db = this.writableDatabase
        val cursor = db.rawQuery(sql, null)

        // Traversing thru all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                val result = this.cursorToGoal(cursor)
                results.add(result)
            } while (cursor.moveToNext())
        }

        cursor.close()
        db.close()

        return results
    }

    fun getLatestBehavior(): AssessmentBehavior? {
        var result: AssessmentBehavior? = null
        // DESC with LIMIT 1 yields only the newest behavior, so the loop below runs at most once;
        // an empty table returns null.
        val sql = "SELECT * FROM " + this.behaviorTable + " ORDER BY " + this.behaviorDateColumn + " DESC LIMIT 1"
        val db = this.writableDatabase
        val cursor = db.rawQuery(sql, null)

        if (cursor.moveToFirst()) {
            do {
                result = this.cursorToBehavior(cursor)
            } while (cursor.moveToNext())
        }

        cursor.close()
        db.close()

        return result
    }

    fun getLatestSatisfaction(): AssessmentSatisfaction? {
        var result: AssessmentSatisfaction? = null
        val sql = "SELECT * FROM " + this.satisfactionTable + " ORDER BY " + this.satisfactionDateColumn + " DESC LIMIT 1"
        val db = this.writableDatabase
        val cursor = db.rawQuery(sql, null)

        if (cursor.moveToFirst()) {
            do {
                result = this.cursorToSatisfaction(cursor)
            } while (cursor.moveToNext())
        }

        cursor.close()
        db.close()

        return result
    }

    // Counts every row in the goals table on the connection it is given. It neither opens nor
    // closes a connection, so db stays owned by the caller.
    fun countGoals(db: SQLiteDatabase): Int {
        return DatabaseUtils.queryNumEntries(db, this.goalsTable).toInt()
    }

    fun insertSatisfaction(satisfaction: AssessmentSatisfaction) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(satisfactionDateColumn, satisfaction.date)
        values.put(satisfactionScoreColumn, satisfaction.score)
        db.insert(this.satisfactionTable, null, values)
        db.close()
    }

    // Builds the row for insertLearn; the score argument goes into the level column.
    private fun toLearnValues(id: String, score: Int): ContentValues {
        val values = ContentValues()
        values.put(this.learnColumnId, id)
        values.put(this.learnLevelColumn, score)
        return values
    }

    // Matches the id in column 0 against the catalog and returns the catalog object itself. An id
    // with no match yields a fresh Learn() rather than null. A null catalog throws through the !!.
    fun cursorToLearn(cursor: Cursor, allLearns: ArrayList<Learn>?): Learn {
        val id = cursor.getString(0)
        for (learn in allLearns!!) {
            if (learn.id == id) {
                return learn
            }
        }

        return Learn()
    }

    private fun toToolValues(id: Int, score: Int): ContentValues {
        val values = ContentValues()
        values.put(this.toolColumnId, id)
        values.put(this.toolLevelColumn, score)
        return values
    }

    // Works like cursorToLearn, but matches the integer id against Mission.number; an id with no
    // match yields Mission().
    fun cursorToTool(cursor: Cursor, allTools: ArrayList<Mission>?): Mission {
        val id = cursor.getInt(0)
        for (tool in allTools!!) {
            if (tool.number == id) {
                return tool
            }
        }

        return Mission()
    }

    // Index 0 is the date and index 1 the score, following the CREATE TABLE order; SELECT * is
    // what keeps those positions valid.
    private fun cursorToSatisfaction(cursor: Cursor): AssessmentSatisfaction {
        val date = cursor.getLong(0)
        val score = cursor.getInt(1)
        return AssessmentSatisfaction(date, score)
    }

    // Reads date, positive, negative and total from positions 0 to 3. The stored total is taken as
    // it is, not recomputed from the two parts.
    private fun cursorToBehavior(cursor: Cursor): AssessmentBehavior {
        val date = cursor.getLong(0)
        val scorePositive = cursor.getInt(1)
        val scoreNegative = cursor.getInt(2)
        val scoreTotal = cursor.getInt(3)
        return AssessmentBehavior(date, scorePositive, scoreNegative, scoreTotal)
    }

    // The success column may be NULL, which parseSuccesses turns into a null list.
    private fun cursorToGoal(cursor: Cursor): Goal {
        val id = cursor.getInt(0)
        val content = cursor.getString(1)
        val successes = cursor.getString(2)
        val lastEdit = cursor.getLong(3)
        val order = cursor.getInt(4)
        return Goal(id, content, parseSuccesses(successes), lastEdit, order)
    }

    // The id is bound as a query argument. exists becomes true once any row matches; because the
    // id is the primary key, there is at most one such row.
    fun hasLearn(id: String): Boolean {
        val sql = "SELECT * FROM " + this.favLearnTable + " WHERE " + this.learnColumnId + " = ?"
        val db = this.writableDatabase
        val cursor = db.rawQuery(sql, arrayOf(id))

        var exists = false
        if (cursor.moveToFirst()) {
            do {
                exists = true
            } while (cursor.moveToNext())
        }

        cursor.close()
        db.close()

        return exists
    }

    // The integer id goes straight into the SQL text. As in hasLearn, any matching row makes the
    // result true.
    fun hasTool(id: Int): Boolean {
        val sql = "SELECT * FROM " + this.favToolsTable + " WHERE " + this.toolColumnId + " = " + id
        val db = this.writableDatabase
        val cursor = db.rawQuery(sql, null)

        var exists = false
        if (cursor.moveToFirst()) {
            do {
                exists = true
            } while (cursor.moveToNext())
        }

        cursor.close()
        db.close()

        return exists
    }

    // Counts rows without loading them; one or more behavior rows give true.
    fun hasBehaviors(): Boolean {
        val db = this.writableDatabase
        val count = DatabaseUtils.queryNumEntries(db, this.behaviorTable)
        db.close()
        return count > 0
    }

    // Needs at least two rows, so a single stored behavior gives false here but true from
    // hasBehaviors.
    fun hasMultipleBehaviors(): Boolean {
        val db = this.writableDatabase
        val count = DatabaseUtils.queryNumEntries(db, this.behaviorTable)
        db.close()
        return count > 1
    }

    fun hasMultipleSatisfactions(): Boolean {
        val db = this.writableDatabase
        val count = DatabaseUtils.queryNumEntries(db, this.satisfactionTable)
        db.close()
        return count > 1
    }

    fun hasSatisfactions(): Boolean {
        val db = this.writableDatabase
        val count = DatabaseUtils.queryNumEntries(db, this.satisfactionTable)
        db.close()
        return count > 0
    }

    // Reverses parseSuccesses: each GoalSuccess becomes an object with "perc" and "date", and the
    // list becomes a JSON array string. A null list gives null, which stores NULL in the column,
    // and an empty list gives "[]". Example: one success with perc 80 and date 5000 gives
    // [{"perc":80,"date":5000}].
    fun successesToJson(successesArray: ArrayList<GoalSuccess>?): String? {
        if (successesArray != null) {
            val array = JSONArray()
            for (i in successesArray.indices) {
                val successes = successesArray[i]
                val obj = JSONObject()
                try {
                    obj.put("perc", successes.perc)
                    obj.put("date", successes.date)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                array.put(obj)
            }
            return array.toString()
        }

        return null
    }

    // toolColumnId is the primary key, so adding the same id twice fails and insert returns -1;
    // hasTool can check first.
    fun insertTool(id: Int, score: Int) {
        val db = this.writableDatabase
        val values = this.toToolValues(id, score)
        db.insert(this.favToolsTable, null, values)
        db.close()
    }

    // SQLiteOpenHelper calls this the first time the file is created, and it builds all five
    // tables. db is nullable in this signature, so each statement is skipped if it is null.
    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(this.createLearnTableSql)
        db?.execSQL(this.createToolTableSql)
        db?.execSQL(this.createGoalsTableSql)
        db?.execSQL(this.createSatisfactionTableSql)
        db?.execSQL(this.createBehaviorTableSql)
    }

    // Runs when the version from DbConfig is above the stored one. It drops every table and
    // recreates it empty, so all favorites, goals and scores are lost on an upgrade.
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        db?.execSQL("DROP TABLE IF EXISTS " + this.favLearnTable)
        db?.execSQL("DROP TABLE IF EXISTS " + this.favToolsTable)
        db?.execSQL("DROP TABLE IF EXISTS " + this.goalsTable)
        db?.execSQL("DROP TABLE IF EXISTS " + this.satisfactionTable)
        db?.execSQL("DROP TABLE IF EXISTS " + this.behaviorTable)
        onCreate(db)
    }

    // Deletes every row from both assessment tables while leaving favorites and goals untouched;
    // the empty tables stay in place.
    fun clearAssessments() {
        val db = this.writableDatabase
        db.delete(this.behaviorTable, null, null)
        db.delete(this.satisfactionTable, null, null)
        db.close()
    }
}
