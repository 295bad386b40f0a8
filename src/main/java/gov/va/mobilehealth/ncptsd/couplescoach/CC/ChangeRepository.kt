/*
 * Keeps the tool entries in SQLite through one SQLiteOpenHelper subclass. Table and column names
 * are private string fields, shared by the CREATE statements, the queries and the ContentValues,
 * so each name is written once. Every public method goes through readAll, insert, update, delete
 * or count. Each of these takes the writable connection, runs one statement and closes it. The
 * only state kept in memory is lastSavedPlan. A renamed or added column reaches an existing
 * database only through onUpgrade, which SQLiteOpenHelper runs when the configured version rises.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.CC

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.model.CommunicationStep
import app.model.Feeling
import app.model.FeelingGroup
import app.model.FeelingsLog
import app.model.Item
import app.model.Note
import app.model.QuizAnswer
import app.model.QuizAttempt
import app.model.Rating
import app.model.Reminder
import app.model.SafetyProblem
import app.model.Suggestion
import app.model.Thought
import app.model.ZalviLixResult
import gov.va.mobilehealth.ncptsd.couplescoach.storage.DatabaseConfig
import org.json.JSONArray
import org.json.JSONObject

/**
 * The tools database (tools.db): what the user writes in the tools (emotions, strengths,
 * appreciations, negative communications, problem-solving plans, love quiz attempts, our patterns
 * results, safety-plan list items) and the lists the tool screens read back. Every public method
 * opens its own connection and closes it before returning.
 *
 * A tool with an info screen counts as seen once it holds an entry: the info screen's "get
 * started" leads to the first entry, and with none left the info screen opens again.
 */
class ChangeRepository(context: Context) :
    SQLiteOpenHelper(context, DatabaseConfig.getDatabaseName(), null, DatabaseConfig.getDatabaseVersion()) {

    /**
     * Every table except ZALVILIX and LIST_ITEMS keys on number, an INTEGER PRIMARY KEY
     * AUTOINCREMENT. Numbers therefore rise with each insert and are not reused after a delete,
     * which is what the newest-first queries rely on when they order by number.
     */
    private val numberColumn = "number"

    /**
     * Appreciations and strengths have the same shape, text plus an optional image path, and their
     * methods mirror each other.
     */
    private val appreciationsTable = "APPRECIATIONS"
    private val strengthsTable = "STRENGTHS"
    private val contentColumn = "content"
    private val imageColumn = "image"

    private val communicationsTable = "NEGATIVE_COMMUNICATIONS"
    private val communicationColumn = "communication"
    private val changeColumn = "change"

    private val thoughtsTable = "THOUGHTS"
    private val affectColumn = "affect"
    private val feelColumn = "feel"
    private val becauseColumn = "because"

    private val rewardsTable = "REWARDS"
    private val titleColumn = "title"
    private val detailColumn = "detail"
    /**
     * This holds System.currentTimeMillis() taken at insert time.
     */
    private val timestampColumn = "timestamp"

    private val feelingsTable = "FEELINGS"
    private val feelingsColumn = "feelings"
    private val countColumn = "count"

    private val emotionsTable = "EMOTIONS"
    private val primaryColumn = "primary_emotion"
    private val secondaryColumn = "secondary"
    private val levelColumn = "level"
    private val positiveColumn = "positive"
    private val tagsColumn = "tags"

    private val problemsTable = "PROBLEM_SOLVING"
    private val problemColumn = "problem"
    private val solutionsColumn = "solutions"
    private val solutionColumn = "solution"
    private val startColumn = "start_date"
    private val untilColumn = "until_date"
    private val checkinColumn = "checkin_date"

    private val quizTable = "QUIZ_ATTEMPTS"
    private val answersColumn = "answers"
    private val resultsColumn = "results"
    private val completedColumn = "completed"

    /**
     * This table keys on id instead of number, so its queries and update use idColumn.
     */
    private val patternsTable = "ZALVILIX"
    private val idColumn = "id"
    private val userApproachColumn = "user_approach"
    private val partnerApproachColumn = "partner_approach"
    private val userAvoidanceColumn = "user_avoidance"
    private val partnerAvoidanceColumn = "partner_avoidance"
    private val userPatternColumn = "user_pattern"
    private val partnerPatternColumn = "partner_pattern"
    private val sharedColumn = "shared"

    /**
     * Unlike the other tables, this one's key is TEXT chosen by the caller. SQLite still keeps a
     * hidden rowid for it, which getItemsOfType orders by.
     */
    private val listItemsTable = "LIST_ITEMS"
    private val typeColumn = "type"
    private val textColumn = "text"
    private val enabledColumn = "enabled"

    /**
     * Each CREATE string is built from the fields above, so the SQL and the queries always use the
     * same names.
     */
    private val createAppreciationsSql = "CREATE TABLE $appreciationsTable ($numberColumn INTEGER PRIMARY KEY AUTOINCREMENT, $contentColumn TEXT, $imageColumn TEXT)"
    private val createStrengthsSql = "CREATE TABLE $strengthsTable ($numberColumn INTEGER PRIMARY KEY AUTOINCREMENT, $contentColumn TEXT, $imageColumn TEXT)"
    private val createCommunicationsSql = "CREATE TABLE $communicationsTable ($numberColumn INTEGER PRIMARY KEY AUTOINCREMENT, $communicationColumn TEXT, $changeColumn TEXT)"
    private val createThoughtsSql = "CREATE TABLE $thoughtsTable ($numberColumn INTEGER PRIMARY KEY AUTOINCREMENT, $affectColumn TEXT, $feelColumn TEXT, $becauseColumn TEXT)"
    private val createRewardsSql = "CREATE TABLE $rewardsTable ($numberColumn INTEGER PRIMARY KEY AUTOINCREMENT, $titleColumn TEXT, $detailColumn TEXT, $timestampColumn LONG)"
    // feelings holds the groups as JSON: [{"name": "Sad", "subfeelings": ["Lonely", "Hurt"]}].
    private val createFeelingsSql = "CREATE TABLE $feelingsTable ($numberColumn INTEGER PRIMARY KEY AUTOINCREMENT, $feelingsColumn TEXT, $countColumn INTEGER, $timestampColumn LONG)"
    // secondary holds the sub-emotions as a JSON array text; positive is 1 or 0.
    private val createEmotionsSql = "CREATE TABLE $emotionsTable ($numberColumn INTEGER PRIMARY KEY AUTOINCREMENT, $primaryColumn TEXT, $secondaryColumn TEXT, $levelColumn INTEGER, $positiveColumn INTEGER, $tagsColumn TEXT, $timestampColumn LONG)"
    /**
     * The three dates are the millisecond times passed in by the caller, not times taken here.
     */
    private val createProblemsSql = "CREATE TABLE $problemsTable ($numberColumn INTEGER PRIMARY KEY AUTOINCREMENT, $problemColumn TEXT, $solutionsColumn TEXT, $solutionColumn TEXT, $startColumn LONG, $untilColumn LONG, $checkinColumn LONG)"
    // answers is the JSON object of the answers ({"1": 75, ...}); results the JSON array of the
    // kept styles ([{"score": 75, "style_string": "gifts"}]). completed is 1 once shared.
    private val createQuizSql = "CREATE TABLE $quizTable ($numberColumn INTEGER PRIMARY KEY AUTOINCREMENT, $answersColumn TEXT, $resultsColumn TEXT, $timestampColumn LONG, $completedColumn INTEGER)"
    private val createPatternsSql = "CREATE TABLE $patternsTable ($idColumn INTEGER PRIMARY KEY AUTOINCREMENT, $userApproachColumn INTEGER, $partnerApproachColumn INTEGER, $userAvoidanceColumn INTEGER, $partnerAvoidanceColumn INTEGER, $userPatternColumn INTEGER, $partnerPatternColumn INTEGER, $answersColumn TEXT, $sharedColumn INTEGER, $timestampColumn LONG)"
    // type is the list name ("packing_list", "papers", "packing_children", "packing_pet");
    // enabled is 1 for items the user added, which are the only ones that can be deleted.
    private val createListItemsSql = "CREATE TABLE $listItemsTable ($idColumn TEXT PRIMARY KEY, $typeColumn TEXT, $textColumn TEXT, $enabledColumn INTEGER)"

    /**
     * Set by saveProblem and updateProblem to the plan as just stored, for the recap screen.
     */
    var lastSavedPlan: SafetyProblem? = null
        /**
         * Only saveProblem and updateProblem assign this. It starts null in each new instance and
         * is not restored from the table.
         */
        private set

    /**
     * SQLiteOpenHelper calls this only when the database file has no tables yet. A new table must
     * be added here and also to onUpgrade's drop list.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(createAppreciationsSql)
        db?.execSQL(createStrengthsSql)
        db?.execSQL(createCommunicationsSql)
        db?.execSQL(createThoughtsSql)
        db?.execSQL(createRewardsSql)
        db?.execSQL(createFeelingsSql)
        db?.execSQL(createEmotionsSql)
        db?.execSQL(createProblemsSql)
        db?.execSQL(createQuizSql)
        db?.execSQL(createPatternsSql)
        db?.execSQL(createListItemsSql)
    }

    /**
     * Any version change drops every table and builds them again, so stored tool entries do not
     * survive it. A table missing from this array would survive, and onCreate's plain CREATE TABLE
     * would then fail on it.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        for (table in arrayOf(appreciationsTable, strengthsTable, communicationsTable, thoughtsTable, rewardsTable,
                feelingsTable, emotionsTable, problemsTable, quizTable, patternsTable, listItemsTable)) {
            db?.execSQL("DROP TABLE IF EXISTS $table")
        }
        onCreate(db)
    }

    // Removes the whole database file, so every tool's entries go at once.
    fun deleteDatabase(context: Context) {
        context.deleteDatabase(DatabaseConfig.getDatabaseName())
    }

    // region Appreciations

    // Newest first.
    fun getAppreciationNotes(): ArrayList<Note> {
        return readAll("SELECT * FROM $appreciationsTable ORDER BY $numberColumn DESC", null) { cursor ->
            Note(intOf(cursor, numberColumn), stringOf(cursor, contentColumn) ?: "", stringOf(cursor, imageColumn))
        }
    }

    /**
     * imagePath may be null, and ContentValues stores it as SQL NULL.
     */
    fun addAppreciation(content: String, imagePath: String?) {
        val values = ContentValues()
        values.put(contentColumn, content)
        values.put(imageColumn, imagePath)
        insert(appreciationsTable, values)
    }

    /**
     * This rewrites both columns of the row whose number equals note.number. If that row was
     * deleted, nothing changes.
     */
    fun updateAppreciation(note: Note) {
        val values = ContentValues()
        values.put(contentColumn, note.content)
        values.put(imageColumn, note.label)
        update(appreciationsTable, values, numberColumn, note.number)
    }

    fun deleteAppreciation(number: Int) {
        delete(appreciationsTable, numberColumn, number)
    }

    // endregion

    // region Strengths

    // Newest first.
    fun getAllStrengths(): ArrayList<Reminder> {
        return readAll("SELECT * FROM $strengthsTable ORDER BY $numberColumn DESC", null) { cursor ->
            Reminder(intOf(cursor, numberColumn), stringOf(cursor, contentColumn) ?: "", stringOf(cursor, imageColumn))
        }
    }

    fun addStrength(content: String, imagePath: String?) {
        val values = ContentValues()
        values.put(contentColumn, content)
        values.put(imageColumn, imagePath)
        insert(strengthsTable, values)
    }

    fun updateStrength(strength: Reminder) {
        val values = ContentValues()
        values.put(contentColumn, strength.content)
        values.put(imageColumn, strength.label)
        update(strengthsTable, values, numberColumn, strength.number)
    }

    fun deleteStrength(number: Int) {
        delete(strengthsTable, numberColumn, number)
    }

    // endregion

    // region Negative communication

    // Newest first.
    fun loadCommunications(): ArrayList<CommunicationStep> {
        // A null communication or change reads as an empty string, so the returned steps never
        // hold null text.
        return readAll("SELECT * FROM $communicationsTable ORDER BY $numberColumn DESC", null) { cursor ->
            CommunicationStep(intOf(cursor, numberColumn), stringOf(cursor, communicationColumn) ?: "", stringOf(cursor, changeColumn) ?: "")
        }
    }

    fun addNegativeCommunication(communication: String, change: String) {
        val values = ContentValues()
        values.put(communicationColumn, communication)
        values.put(changeColumn, change)
        insert(communicationsTable, values)
    }

    fun updateNegativeCommunication(step: CommunicationStep) {
        val values = ContentValues()
        values.put(communicationColumn, step.communication)
        values.put(changeColumn, step.change)
        update(communicationsTable, values, numberColumn, step.number)
    }

    fun deleteNegativeCommunication(number: Int) {
        delete(communicationsTable, numberColumn, number)
    }

    // endregion

    // region I-messages, rewards, feelings

    // Saved I-messages, newest first.
    val thoughts: ArrayList<Thought>
        get() = readAll("SELECT * FROM $thoughtsTable ORDER BY $numberColumn DESC", null) { cursor ->
            Thought(intOf(cursor, numberColumn), stringOf(cursor, affectColumn) ?: "", stringOf(cursor, feelColumn) ?: "", stringOf(cursor, becauseColumn) ?: "")
        }

    fun addThought(affect: String, feel: String, because: String) {
        val values = ContentValues()
        values.put(affectColumn, affect)
        values.put(feelColumn, feel)
        values.put(becauseColumn, because)
        insert(thoughtsTable, values)
    }

    fun updateThought(thought: Thought) {
        val values = ContentValues()
        values.put(affectColumn, thought.affect)
        values.put(feelColumn, thought.feel)
        values.put(becauseColumn, thought.because)
        update(thoughtsTable, values, numberColumn, thought.number)
    }

    fun deleteThought(number: Int) {
        delete(thoughtsTable, numberColumn, number)
    }

    // Newest first.
    fun getRewards(): ArrayList<Item> {
        // Title and detail are passed on as read, possibly null, while the timestamp comes back as
        // a long.
        return readAll("SELECT * FROM $rewardsTable ORDER BY $numberColumn DESC", null) { cursor ->
            Item(intOf(cursor, numberColumn), stringOf(cursor, titleColumn), stringOf(cursor, detailColumn), cursor.getLong(cursor.getColumnIndexOrThrow(timestampColumn)))
        }
    }

    fun addReward(title: String, detail: String) {
        val values = ContentValues()
        values.put(titleColumn, title)
        values.put(detailColumn, detail)
        values.put(timestampColumn, System.currentTimeMillis())
        insert(rewardsTable, values)
    }

    // The reward keeps its original time.
    fun updateReward(number: Int, title: String, detail: String) {
        val values = ContentValues()
        values.put(titleColumn, title)
        values.put(detailColumn, detail)
        update(rewardsTable, values, numberColumn, number)
    }

    fun deleteReward(number: Int) {
        delete(rewardsTable, numberColumn, number)
    }

    /**
     * Stores the chosen groups with their selected sub-feelings only; count is the stress level
     * (0 to 100).
     */
    fun addFeeling(feelings: ArrayList<FeelingGroup>, count: Int) {
        val array = JSONArray()
        for (group in feelings) {
            val subs = JSONArray()
            for (feeling in group.subfeelings) {
                if (feeling.isSelected) subs.put(feeling.text)
            }
            // A group keeps its name even when nothing in it is selected. For example, "Sad" with
            // Lonely selected and Hurt not stores {"name":"Sad","subfeelings":["Lonely"]}, and
            // "Angry" with none selected stores an empty array.
            array.put(JSONObject().put("name", group.name).put("subfeelings", subs))
        }
        val values = ContentValues()
        values.put(feelingsColumn, array.toString())
        values.put(countColumn, count)
        values.put(timestampColumn, System.currentTimeMillis())
        insert(feelingsTable, values)
    }

    // Feeling logs, newest first. Every stored sub-feeling was a selected one.
    fun loadAllFeelings(): ArrayList<FeelingsLog> {
        // This sorts by timestamp, not by number. A null feelings value parses as "[]" and gives a
        // log with no groups.
        return readAll("SELECT * FROM $feelingsTable ORDER BY $timestampColumn DESC", null) { cursor ->
            val groups = ArrayList<FeelingGroup>()
            val array = JSONArray(stringOf(cursor, feelingsColumn) ?: "[]")
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                val subs = ArrayList<Feeling>()
                val subArray = obj.optJSONArray("subfeelings") ?: JSONArray()
                for (j in 0 until subArray.length()) {
                    // Every Feeling read back is marked selected, matching what addFeeling kept.
                    // Options that were not chosen do not appear in the log.
                    val feeling = Feeling(subArray.getString(j))
                    feeling.isSelected = true
                    subs.add(feeling)
                }
                // optString returns an empty string when name is missing, so the group is still
                // built.
                groups.add(FeelingGroup(obj.optString("name"), subs))
            }
            FeelingsLog(groups, intOf(cursor, countColumn), cursor.getLong(cursor.getColumnIndexOrThrow(timestampColumn)))
        }
    }

    // endregion

    // region Emotion detector

    fun addChange(emotion: String, subEmotions: JSONArray, positive: Boolean, intensity: Int, tags: String) {
        // Only the insert stamps the time, so the entry sorts by when it was first logged.
        val values = emotionValues(emotion, subEmotions, positive, intensity, tags)
        values.put(timestampColumn, System.currentTimeMillis())
        insert(emotionsTable, values)
    }

    // The entry keeps its original time.
    fun updateChange(number: Int, emotion: String, subEmotions: JSONArray, positive: Boolean, intensity: Int, tags: String) {
        update(emotionsTable, emotionValues(emotion, subEmotions, positive, intensity, tags), numberColumn, number)
    }

    fun deleteEmotion(number: Int) {
        delete(emotionsTable, numberColumn, number)
    }

    // Entries whose emotion, sub-emotions or tags contain the text, newest first.
    fun search(text: String): ArrayList<Rating> {
        // The text is bound as a parameter, so quotes in it cannot change the statement, but % and
        // _ in it still act as LIKE wildcards. SQLite's LIKE ignores ASCII case, so "sad" matches
        // "Sad". Because secondary is JSON text, a match can fall inside it. Empty text matches
        // every entry with any of the three columns set.
        val pattern = "%$text%"
        val sql = "SELECT * FROM $emotionsTable WHERE $primaryColumn LIKE ? OR $secondaryColumn LIKE ? OR $tagsColumn LIKE ? ORDER BY $timestampColumn DESC"
        return readAll(sql, arrayOf(pattern, pattern, pattern)) { cursor -> cursorToRating(cursor) }
    }

    // Newest first.
    fun getAllEntries(): ArrayList<Rating> {
        return readAll("SELECT * FROM $emotionsTable ORDER BY $timestampColumn DESC", null) { cursor -> cursorToRating(cursor) }
    }

    // Both bounds are included, newest first.
    fun getEntriesBetween(start: Long, end: Long): ArrayList<Rating> {
        // The bounds are passed as text. SQLite converts them to numbers against the timestamp
        // column's numeric affinity, so start 1000 and end 2000 keep rows stamped 1000 through
        // 2000.
        val sql = "SELECT * FROM $emotionsTable WHERE $timestampColumn >= ? AND $timestampColumn <= ? ORDER BY $timestampColumn DESC"
        return readAll(sql, arrayOf(start.toString(), end.toString())) { cursor -> cursorToRating(cursor) }
    }

    fun getLastThreeEntries(): ArrayList<Rating> {
        // This returns at most three entries, and fewer when fewer exist.
        return readAll("SELECT * FROM $emotionsTable ORDER BY $timestampColumn DESC LIMIT 3", null) { cursor -> cursorToRating(cursor) }
    }

    fun hasSeenEmotionDetectorInfo(): Boolean {
        return count(emotionsTable) > 0
    }

    /**
     * Shared by addChange and updateChange, so both fill the same five columns. Only addChange
     * adds the timestamp.
     */
    private fun emotionValues(emotion: String, subEmotions: JSONArray, positive: Boolean, intensity: Int, tags: String): ContentValues {
        val values = ContentValues()
        values.put(primaryColumn, emotion)
        values.put(secondaryColumn, subEmotions.toString())
        values.put(positiveColumn, CoachUtils.booleanToInt(positive))
        values.put(levelColumn, intensity)
        values.put(tagsColumn, tags)
        return values
    }

    /**
     * Defaults keep nulls out. A missing secondary reads as "[]", so it still parses as a JSON
     * array. positive is true only for a stored 1.
     */
    private fun cursorToRating(cursor: Cursor): Rating {
        return Rating(
            intOf(cursor, numberColumn),
            stringOf(cursor, primaryColumn) ?: "",
            stringOf(cursor, secondaryColumn) ?: "[]",
            intOf(cursor, levelColumn),
            intOf(cursor, positiveColumn) == 1,
            stringOf(cursor, tagsColumn) ?: "",
            cursor.getLong(cursor.getColumnIndexOrThrow(timestampColumn))
        )
    }

    // endregion

    // region Problem solving

    /**
     * start to until is the test period; checkin is when the couple meets to talk it over.
     */
    fun saveProblem(problem: String, solutions: String, solution: String, start: Long, until: Long, checkin: Long) {
        // insert returns the new row id as a Long, narrowed here with toInt(). On failure that id
        // is -1, and lastSavedPlan then carries -1 as its number.
        val values = problemValues(problem, solutions, solution, start, until, checkin)
        val number = insert(problemsTable, values)
        lastSavedPlan = SafetyProblem(number.toInt(), problem, solutions, solution, start, until, checkin, -1L)
    }

    fun updateProblem(number: Int, problem: String, solutions: String, solution: String, start: Long, until: Long, checkin: Long) {
        update(problemsTable, problemValues(problem, solutions, solution, start, until, checkin), numberColumn, number)
        // lastSavedPlan is built from the arguments, not read back, so it is set even when no row
        // had that number.
        lastSavedPlan = SafetyProblem(number, problem, solutions, solution, start, until, checkin, -1L)
    }

    // Newest first.
    fun getProblemSolvingPlans(): ArrayList<SafetyProblem> {
        // Plans come back with the same -1L last field that saveProblem and updateProblem give
        // lastSavedPlan.
        return readAll("SELECT * FROM $problemsTable ORDER BY $numberColumn DESC", null) { cursor ->
            SafetyProblem(
                intOf(cursor, numberColumn),
                stringOf(cursor, problemColumn) ?: "",
                stringOf(cursor, solutionsColumn) ?: "",
                stringOf(cursor, solutionColumn) ?: "",
                cursor.getLong(cursor.getColumnIndexOrThrow(startColumn)),
                cursor.getLong(cursor.getColumnIndexOrThrow(untilColumn)),
                cursor.getLong(cursor.getColumnIndexOrThrow(checkinColumn)),
                -1L
            )
        }
    }

    fun deleteProblemSolvingPlan(number: Int) {
        delete(problemsTable, numberColumn, number)
    }

    fun hasSeenProblemSolvingInfo(): Boolean {
        return count(problemsTable) > 0
    }

    private fun problemValues(problem: String, solutions: String, solution: String, start: Long, until: Long, checkin: Long): ContentValues {
        val values = ContentValues()
        values.put(problemColumn, problem)
        values.put(solutionsColumn, solutions)
        values.put(solutionColumn, solution)
        values.put(startColumn, start)
        values.put(untilColumn, until)
        values.put(checkinColumn, checkin)
        return values
    }

    // endregion

    // region Love quiz

    /**
     * answers: JSON object of the answer per question; results: JSON array of
     * {"score", "style_string"}; completed: the results were sent to the partner.
     */
    fun saveQuizResults(answers: String, results: String, completed: Boolean) {
        // Each attempt adds a new row. Earlier attempts stay, and latestQuiz reads only the
        // newest.
        val values = ContentValues()
        values.put(answersColumn, answers)
        values.put(resultsColumn, results)
        values.put(timestampColumn, System.currentTimeMillis())
        values.put(completedColumn, CoachUtils.booleanToInt(completed))
        insert(quizTable, values)
    }

    // The most recent attempt, or null before the first one.
    val latestQuiz: QuizAttempt?
        get() {
            // Ordering by number DESC with LIMIT 1 picks the newest row. Only results is parsed
            // into QuizAnswer objects, while answers stays raw JSON text. getInt and getString
            // throw JSONException on an entry missing score or style_string.
            val attempts = readAll("SELECT * FROM $quizTable ORDER BY $numberColumn DESC LIMIT 1", null) { cursor ->
                val answers = ArrayList<QuizAnswer>()
                val array = JSONArray(stringOf(cursor, resultsColumn) ?: "[]")
                for (i in 0 until array.length()) {
                    val obj: JSONObject = array.getJSONObject(i)
                    answers.add(QuizAnswer(obj.getInt("score"), obj.getString("style_string")))
                }
                QuizAttempt(
                    intOf(cursor, numberColumn),
                    stringOf(cursor, answersColumn) ?: "{}",
                    answers,
                    cursor.getLong(cursor.getColumnIndexOrThrow(timestampColumn)),
                    intOf(cursor, completedColumn) == 1
                )
            }
            return attempts.firstOrNull()
        }

    // Records that the attempt with this number was shared with the partner.
    fun saveQuizNumber(number: Int) {
        // Only completed changes. Answers, results and the timestamp stay as they were.
        val values = ContentValues()
        values.put(completedColumn, 1)
        update(quizTable, values, numberColumn, number)
    }

    fun hasSeenQuateRaInfo(): Boolean {
        return count(quizTable) > 0
    }

    // endregion

    // region Our patterns

    /**
     * Approach is how often each partner brings up issues, avoidance how often each avoids
     * talking; the patterns are Act_our_patterns_feedback's PATTERN_ values.
     */
    fun saveResult(userApproach: Int, partnerApproach: Int, userAvoidance: Int, partnerAvoidance: Int,
                   userPattern: Int, partnerPattern: Int, answers: String) {
        val values = ContentValues()
        values.put(userApproachColumn, userApproach)
        values.put(partnerApproachColumn, partnerApproach)
        values.put(userAvoidanceColumn, userAvoidance)
        values.put(partnerAvoidanceColumn, partnerAvoidance)
        values.put(userPatternColumn, userPattern)
        values.put(partnerPatternColumn, partnerPattern)
        values.put(answersColumn, answers)
        // shared starts at 0. setZalviLixShared later sets it to 1 for this row's id.
        values.put(sharedColumn, 0)
        values.put(timestampColumn, System.currentTimeMillis())
        insert(patternsTable, values)
    }

    // The most recent result, or null before the first questionnaire.
    fun getZalviLixResult(): ZalviLixResult? {
        // readAll returns a list, and firstOrNull turns an empty table into null.
        return readAll("SELECT * FROM $patternsTable ORDER BY $idColumn DESC LIMIT 1", null) { cursor ->
            ZalviLixResult(
                intOf(cursor, idColumn),
                intOf(cursor, userApproachColumn),
                intOf(cursor, partnerApproachColumn),
                intOf(cursor, userAvoidanceColumn),
                intOf(cursor, partnerAvoidanceColumn),
                intOf(cursor, userPatternColumn),
                intOf(cursor, partnerPatternColumn),
                stringOf(cursor, answersColumn) ?: "{}",
                intOf(cursor, sharedColumn) == 1
            )
        }.firstOrNull()
    }

    fun setZalviLixShared(id: Int) {
        val values = ContentValues()
        values.put(sharedColumn, 1)
        update(patternsTable, values, idColumn, id)
    }

    fun hasSeenZalviLixInfo(): Boolean {
        return count(patternsTable) > 0
    }

    fun hasSeenRewardingGoodBehaviorInfo(): Boolean {
        // This counts reward rows, so the first reward marks that info as seen.
        return count(rewardsTable) > 0
    }

    // endregion

    // region Safety-plan lists

    /**
     * recordKey is the item's id, toolId the list it belongs to, add true for an item the user
     * wrote (deletable) and false for one imported from the content. A key already stored is
     * replaced.
     */
    fun insertListItem(recordKey: String, toolId: String, value: String, add: Boolean) {
        val values = ContentValues()
        values.put(idColumn, recordKey)
        values.put(typeColumn, toolId)
        values.put(textColumn, value)
        values.put(enabledColumn, CoachUtils.booleanToInt(add))
        val db = this.writableDatabase
        // CONFLICT_REPLACE deletes the old row and inserts a new one. A replaced item therefore
        // gets a new rowid and can move in getItemsOfType's order.
        db.insertWithOnConflict(listItemsTable, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        db.close()
    }

    /**
     * The items of one list as unselected suggestions: the user's own first, newest on top, as
     * the lists add them, then the imported ones in content order.
     */
    fun getItemsOfType(type: String): ArrayList<Suggestion> {
        // enabled DESC puts the user's items (1) before imported ones (0). Within the user's
        // items, -rowid puts the newest first; within imported ones, rowid keeps insert order. For
        // example, imported rows 1 and 2 and user rows 3 and 4 come out as 4, 3, 1, 2.
        val sql = "SELECT * FROM $listItemsTable WHERE $typeColumn = ? ORDER BY $enabledColumn DESC, " +
                "CASE WHEN $enabledColumn = 1 THEN -rowid ELSE rowid END"
        return readAll(sql, arrayOf(type)) { cursor ->
            Suggestion(stringOf(cursor, idColumn) ?: "", stringOf(cursor, textColumn) ?: "", intOf(cursor, enabledColumn) == 1)
        }
    }

    fun deleteItem(id: String) {
        val db = this.writableDatabase
        // This removes the row with this id whatever its enabled value or list type.
        db.delete(listItemsTable, "$idColumn = ?", arrayOf(id))
        db.close()
    }

    // True once the content's items were written, which happens once.
    fun isPackingListImported(): Boolean {
        val db = this.writableDatabase
        // This counts imported rows across every list type, so a single imported row in any list
        // makes the result true.
        val count = DatabaseUtils.queryNumEntries(db, listItemsTable, "$enabledColumn = 0", null)
        db.close()
        return count > 0
    }

    // endregion

    private fun <T> readAll(sql: String, args: Array<String>?, read: (Cursor) -> T): ArrayList<T> {
        val results = ArrayList<T>()
        val db = this.writableDatabase
        val cursor = db.rawQuery(sql, args)
        if (cursor.moveToFirst()) {
            do {
                results.add(read(cursor))
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return results
    }

    // Returns the new row id, -1 on failure.
    private fun insert(table: String, values: ContentValues): Long {
        val db = this.writableDatabase
        val id = db.insert(table, null, values)
        db.close()
        return id
    }

    /**
     * The key goes in as text. SQLite compares it as a number against the integer key column, so 5
     * matches "5".
     */
    private fun update(table: String, values: ContentValues, keyColumn: String, key: Int) {
        val db = this.writableDatabase
        db.update(table, values, "$keyColumn = ?", arrayOf(key.toString()))
        db.close()
    }

    private fun delete(table: String, keyColumn: String, key: Int) {
        val db = this.writableDatabase
        db.delete(table, "$keyColumn = ?", arrayOf(key.toString()))
        db.close()
    }

    /**
     * queryNumEntries counts every row of the table, giving 0 when it is empty.
     */
    private fun count(table: String): Long {
        val db = this.writableDatabase
        val count = DatabaseUtils.queryNumEntries(db, table)
        db.close()
        return count
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException for a column name the row lacks, so a
     * misspelt name fails on the first read.
     */
    private fun intOf(cursor: Cursor, column: String): Int {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column))
    }

    /**
     * This gives null for a SQL NULL, which the callers above mostly replace with a default.
     */
    private fun stringOf(cursor: Cursor, column: String): String? {
        return cursor.getString(cursor.getColumnIndexOrThrow(column))
    }
}
