/*
 * Stores coaching missions and a log of their status changes in a local SQLite database through
 * Android's SQLiteOpenHelper. UserProgress objects are written to mission rows by missionToValues
 * and read back one column at a time by readMission, so both depend on the column order in
 * createMissionSQL. The lifecycle methods (start, restart, complete, mark pending, reject, stop)
 * rewrite flags and timestamps on one row matched by its id. The start and completion paths can
 * also append a StatusHistory row through insertStatus on the same open connection. Most query and
 * update methods open the writable database and close it again before they return, and the history
 * saves then update BadgeTracker.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.Data.StatusHistory
import gov.va.mobilehealth.ncptsd.couplescoach.Data.UserProgress
import org.json.JSONArray
import org.json.JSONException

class MissionDatabase(context: Context) : SQLiteOpenHelper(context, LevelsDbInfo.databaseName, null, LevelsDbInfo.version) {
    /**
     * Column names for the MISSIONS table, declared in the same order as the columns in
     * createMissionSQL.
     */
    private val m_MISSIONS_TABLE = "MISSIONS"
    private val m_MISSIONS_ID = "id"
    private val m_MISSIONS_NUMBER = "number"
    private val m_MISSIONS_TITLE = "title"
    private val m_MISSIONS_PERSONAL = "personal"
    private val m_MISSIONS_REQUIRED = "required"
    private val m_MISSIONS_CATEGORY = "category"
    private val m_MISSIONS_DESCRIPTION = "description"
    private val m_MISSIONS_FREQUENCY = "frequency"
    private val m_MISSIONS_CHECK_IN = "check_in"
    private val m_MISSIONS_WHY_MATTERS = "why_matters"
    private val m_MISSIONS_TIPS_SUCCESS = "tips_success"
    private val m_MISSIONS_CHOSEN = "chosen"
    private val m_MISSIONS_LEVEL = "level"
    private val m_MISSIONS_IMAGE = "image"
    private val m_MISSIONS_HISTORY = "history"
    private val m_MISSIONS_HISTORY_PARTNER = "history_partner"
    private val m_MISSIONS_COMPLETED = "completed"
    private val m_MISSIONS_CHOSEN_TIME = "chosen_time"
    private val m_MISSIONS_LAST_CHECK_IN = "last_check_in"
    private val m_MISSIONS_STOPPED = "stopped"
    private val m_MISSIONS_COMPLETED_TIME = "completed_time"
    private val m_MISSIONS_STOPPED_TIME = "stopped_time"
    private val m_MISSIONS_PENDING = "pending"
    private val m_MISSIONS_RELATIONSHIP_DATA = "relationship_data"
    private val m_MISSIONS_STATUS = "status"
    private val m_MISSIONS_REJECTED = "rejected"
    private val m_MISSIONS_REJECTED_TIME = "rejected_time"
    private val m_MISSIONS_COMPLETED_ONCE = "completed_once"
    /**
     * Column order here fixes the positional indexes that readMission reads after SELECT *. For
     * example, last_check_in is the 19th column, so its index is 18. A new column must be appended
     * and matched in readMission. SQLiteOpenHelper runs onCreate only when the database file does
     * not exist yet, so a changed schema reaches existing installs only through a version change.
     * onUpgrade then drops every row.
     */
    private val createMissionSQL =
        "CREATE TABLE ${m_MISSIONS_TABLE}($m_MISSIONS_ID INTEGER PRIMARY KEY AUTOINCREMENT,$m_MISSIONS_NUMBER INTEGER,$m_MISSIONS_TITLE TEXT,$m_MISSIONS_PERSONAL INTEGER,$m_MISSIONS_REQUIRED INTEGER,$m_MISSIONS_CATEGORY TEXT,$m_MISSIONS_DESCRIPTION TEXT,$m_MISSIONS_FREQUENCY INTEGER,$m_MISSIONS_CHECK_IN TEXT,$m_MISSIONS_WHY_MATTERS TEXT,$m_MISSIONS_TIPS_SUCCESS TEXT,$m_MISSIONS_CHOSEN INTEGER,$m_MISSIONS_LEVEL INTEGER," +
                "$m_MISSIONS_IMAGE TEXT,$m_MISSIONS_HISTORY TEXT,$m_MISSIONS_HISTORY_PARTNER TEXT,$m_MISSIONS_COMPLETED INTEGER,$m_MISSIONS_CHOSEN_TIME LONG,$m_MISSIONS_LAST_CHECK_IN LONG,$m_MISSIONS_STOPPED INTEGER,$m_MISSIONS_COMPLETED_TIME LONG,$m_MISSIONS_STOPPED_TIME LONG,$m_MISSIONS_PENDING INTEGER,$m_MISSIONS_RELATIONSHIP_DATA TEXT,$m_MISSIONS_STATUS INTEGER,$m_MISSIONS_REJECTED INTEGER,$m_MISSIONS_REJECTED_TIME LONG,$m_MISSIONS_COMPLETED_ONCE INTEGER)"
    /**
     * Column names for the status log. Its mission column holds the mission's number
     * (UserProgress.step), not the row id used by the mission updates.
     */
    private val m_STATUS_HISTORY_TABLE = "STATUS_HISTORY"
    private val m_STATUS_HISTORY_ID = "status_id"
    private val m_STATUS_HISTORY_MISSION_ID = "status_mission"
    private val m_STATUS_HISTORY_STATUS = "status_status"
    private val m_STATUS_HISTORY_LEVEL = "status_level"
    private val m_STATUS_HISTORY_DATE = "status_date"
    /**
     * Column order must match the fixed indexes 0 to 4 in readStatus. The status value is stored
     * as TEXT, unlike the integer status column on MISSIONS.
     */
    private val createStatusHistorySQL =
        "CREATE TABLE ${m_STATUS_HISTORY_TABLE}($m_STATUS_HISTORY_ID INTEGER PRIMARY KEY AUTOINCREMENT,$m_STATUS_HISTORY_MISSION_ID INTEGER,$m_STATUS_HISTORY_STATUS TEXT,$m_STATUS_HISTORY_LEVEL INTEGER,$m_STATUS_HISTORY_DATE LONG)"

    /**
     * Returns true once at least one mission row exists, by counting the rows in MISSIONS. It
     * returns false on a new or wiped database.
     */
    fun hasMissions(): Boolean {
        val db = this.writableDatabase
        val count = DatabaseUtils.queryNumEntries(db, m_MISSIONS_TABLE)
        db.close()
        return count > 0
    }

    /**
     * Adds one mission row. The id is not supplied, so AUTOINCREMENT assigns a fresh one.
     * Inserting the same UserProgress twice creates two rows that share the same number.
     */
    fun insertMission(mission: UserProgress) {
        val db = this.writableDatabase
        db.insert(m_MISSIONS_TABLE, null as String?, missionToValues(mission))
        db.close()
    }

    /**
     * Maps a UserProgress onto mission columns for insertion. Boolean properties go through
     * CoachUtils.booleanToInt so that the later queries can compare them with 0 and 1. The id and
     * completed_once columns are not set here: the id is left to AUTOINCREMENT, and completed_once
     * is only written by the completion methods.
     */
    fun missionToValues(mission: UserProgress): ContentValues {
        val values = ContentValues()
        values.put(m_MISSIONS_NUMBER, mission.step)
        values.put(m_MISSIONS_TITLE, mission.title)
        values.put(m_MISSIONS_PERSONAL, CoachUtils.booleanToInt(mission.isRecurring))
        values.put(m_MISSIONS_REQUIRED, CoachUtils.booleanToInt(mission.isEnabled))
        values.put(m_MISSIONS_CATEGORY, mission.label)
        values.put(m_MISSIONS_DESCRIPTION, mission.subtitle)
        values.put(m_MISSIONS_FREQUENCY, mission.goalCount)
        values.put(m_MISSIONS_CHECK_IN, mission.summary)
        values.put(m_MISSIONS_WHY_MATTERS, mission.detail)
        values.put(m_MISSIONS_TIPS_SUCCESS, mission.code)
        values.put(m_MISSIONS_CHOSEN, CoachUtils.booleanToInt(mission.isComplete))
        values.put(m_MISSIONS_LEVEL, mission.order)
        values.put(m_MISSIONS_IMAGE, mission.iconName)
        values.put(m_MISSIONS_HISTORY, mission.history)
        values.put(m_MISSIONS_HISTORY_PARTNER, mission.extraHistory)
        values.put(m_MISSIONS_COMPLETED, mission.isFinished)
        // Chosen time and last check-in both start from the same default date.
        values.put(m_MISSIONS_CHOSEN_TIME, mission.getDefaultDate())
        values.put(m_MISSIONS_LAST_CHECK_IN, mission.getDefaultDate())
        values.put(m_MISSIONS_STOPPED, CoachUtils.booleanToInt(mission.isVisible))
        values.put(m_MISSIONS_COMPLETED_TIME, mission.emptyDate)
        values.put(m_MISSIONS_STOPPED_TIME, mission.endDate)
        values.put(m_MISSIONS_PENDING, CoachUtils.booleanToInt(mission.isLinked))
        values.put(m_MISSIONS_RELATIONSHIP_DATA, mission.tag)
        values.put(m_MISSIONS_STATUS, mission.level)
        values.put(m_MISSIONS_REJECTED, CoachUtils.booleanToInt(mission.isPaused))
        values.put(m_MISSIONS_REJECTED_TIME, mission.lastUpdated)
        return values
    }

    /**
     * Writes one status log row on a connection the caller has already opened. The caller keeps
     * ownership of db and must close it, which lets the lifecycle methods log a status and update
     * the mission before a single close.
     */
    fun insertStatus(db: SQLiteDatabase, status: StatusHistory) {
        db.insert(m_STATUS_HISTORY_TABLE, null as String?, statusToValues(status))
    }

    /**
     * The id column is omitted, so AUTOINCREMENT assigns the record id.
     */
    fun statusToValues(status: StatusHistory): ContentValues {
        val values = ContentValues()
        values.put(m_STATUS_HISTORY_MISSION_ID, status.mission)
        values.put(m_STATUS_HISTORY_STATUS, status.status)
        values.put(m_STATUS_HISTORY_LEVEL, status.level)
        values.put(m_STATUS_HISTORY_DATE, status.date)
        return values
    }

    /**
     * Replaces the stored history text of the row whose id equals missionNumber, then updates
     * badge tracking. The badge calls run only after the database is closed.
     */
    @Throws(JSONException::class)
    fun saveHistory(context: Context, missionNumber: Int, history: String, checkIns: Int) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(m_MISSIONS_HISTORY, history)
        db.update(m_MISSIONS_TABLE, values, "$m_MISSIONS_ID = $missionNumber", null as Array<String?>?)
        db.close()
        // A check-in count of exactly 3 or 5 triggers a same-day badge call with that count. For
        // example, checkIns = 4 skips both branches and only the two calls below run.
        if (checkIns == 3) {
            BadgeTracker.trackSameDayCheckIns(context, 3)
        } else if (checkIns == 5) {
            BadgeTracker.trackSameDayCheckIns(context, 5)
        }

        // These two calls run on every save, whatever the value of checkIns.
        BadgeTracker.trackSameDayCheckIns(context, -1)
        BadgeTracker.trackThreeDayCheckInStreak(context)
    }

    /**
     * Same as saveHistory, but it also stores lastCheckIn in the same update. That is the column
     * readMission applies through setCachedDate.
     */
    @Throws(JSONException::class)
    fun saveHistoryWithCheckIn(context: Context, missionNumber: Int, history: String, lastCheckIn: Long, checkIns: Int) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(m_MISSIONS_HISTORY, history)
        values.put(m_MISSIONS_LAST_CHECK_IN, lastCheckIn)
        db.update(m_MISSIONS_TABLE, values, "$m_MISSIONS_ID = $missionNumber", null as Array<String?>?)
        db.close()
        if (checkIns == 3) {
            BadgeTracker.trackSameDayCheckIns(context, 3)
        } else if (checkIns == 5) {
            BadgeTracker.trackSameDayCheckIns(context, 5)
        }

        BadgeTracker.trackSameDayCheckIns(context, -1)
        BadgeTracker.trackThreeDayCheckInStreak(context)
    }

    /**
     * Replaces only the partner history text on the row whose id equals missionNumber. Unlike the
     * other history saves, it makes no badge calls.
     */
    fun saveHistoryPartner(context: Context, missionNumber: Int, historyPartner: String, checkIns: Int) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(m_MISSIONS_HISTORY_PARTNER, historyPartner)
        db.update(m_MISSIONS_TABLE, values, "$m_MISSIONS_ID = $missionNumber", null as Array<String?>?)
        db.close()
    }

    /**
     * Deletes the whole database file by its configured name, removing both tables together.
     */
    fun deleteDatabase(context: Context) {
        context.deleteDatabase(LevelsDbInfo.databaseName)
    }

    /**
     * Looks up a mission by its number column, not its id. If several rows share the number, it
     * returns the first row the query yields. If no row matches, mission stays null and the !! at
     * the end throws a NullPointerException. Callers must pass a number that exists.
     */
    fun getMissionByNumber(number: Int): UserProgress {
        val cursor = "SELECT * FROM $m_MISSIONS_TABLE WHERE $m_MISSIONS_NUMBER = $number"
        val db = this.writableDatabase
        var mission: UserProgress? = null
        val cursorManager = db.rawQuery(cursor, null as Array<String?>?)
        if (cursorManager.moveToFirst()) {
            mission = readMission(cursorManager)
        }

        cursorManager.close()
        db.close()
        return mission!!
    }

    /**
     * Reads every mission row in table order. On an empty table, moveToFirst fails and an empty
     * list is returned.
     */
    fun getAllMissions(): ArrayList<UserProgress> {
        val missions = ArrayList<UserProgress>()
        val cursor = "SELECT * FROM $m_MISSIONS_TABLE"
        val db = this.writableDatabase
        val cursorManager = db.rawQuery(cursor, null as Array<String?>?)
        if (cursorManager.moveToFirst()) {
            do {
                val mission = readMission(cursorManager)
                missions.add(mission)
            } while (cursorManager.moveToNext())
        }

        cursorManager.close()
        db.close()
        return missions
    }

    /**
     * Missions at the given level or any lower level that are chosen. Their rejected and stopped
     * flags are not checked.
     */
    fun getChosenMissionsUpToLevel(level: Int): ArrayList<UserProgress> {
        val missions = ArrayList<UserProgress>()
        val cursor =
            "SELECT * FROM $m_MISSIONS_TABLE WHERE $m_MISSIONS_LEVEL <= $level AND $m_MISSIONS_CHOSEN = 1"
        val db = this.writableDatabase
        val cursorManager = db.rawQuery(cursor, null as Array<String?>?)
        if (cursorManager.moveToFirst()) {
            do {
                val mission = readMission(cursorManager)
                missions.add(mission)
            } while (cursorManager.moveToNext())
        }

        cursorManager.close()
        db.close()
        return missions
    }

    /**
     * Missions at or below currentLevel whose chosen flag equals the chosen argument (0 or 1) and
     * that are neither rejected nor stopped.
     */
    fun getActiveMissions(currentLevel: Int, chosen: Int): ArrayList<UserProgress> {
        val missions = ArrayList<UserProgress>()
        val cursor =
            "SELECT * FROM $m_MISSIONS_TABLE WHERE $m_MISSIONS_LEVEL <= $currentLevel AND $m_MISSIONS_CHOSEN = $chosen AND $m_MISSIONS_REJECTED = 0 AND $m_MISSIONS_STOPPED = 0"
        val db = this.writableDatabase
        val cursorManager = db.rawQuery(cursor, null as Array<String?>?)
        if (cursorManager.moveToFirst()) {
            do {
                val mission = readMission(cursorManager)
                missions.add(mission)
            } while (cursorManager.moveToNext())
        }

        cursorManager.close()
        db.close()
        return missions
    }

    /**
     * Missions at or below level that are not rejected, whether or not they are chosen or stopped.
     */
    fun getNotRejectedUpToLevel(level: Int): ArrayList<UserProgress> {
        val missions = ArrayList<UserProgress>()
        val cursor =
            "SELECT * FROM $m_MISSIONS_TABLE WHERE $m_MISSIONS_LEVEL <= $level AND $m_MISSIONS_REJECTED = 0"
        val db = this.writableDatabase
        val cursorManager = db.rawQuery(cursor, null as Array<String?>?)
        if (cursorManager.moveToFirst()) {
            do {
                val mission = readMission(cursorManager)
                missions.add(mission)
            } while (cursorManager.moveToNext())
        }

        cursorManager.close()
        db.close()
        return missions
    }

    /**
     * Like getNotRejectedUpToLevel, but limited to exactly the given level.
     */
    fun getNotRejectedAtLevel(level: Int): ArrayList<UserProgress> {
        val missions = ArrayList<UserProgress>()
        val cursor =
            "SELECT * FROM $m_MISSIONS_TABLE WHERE $m_MISSIONS_LEVEL = $level AND $m_MISSIONS_REJECTED = 0"
        val db = this.writableDatabase
        val cursorManager = db.rawQuery(cursor, null as Array<String?>?)
        if (cursorManager.moveToFirst()) {
            do {
                val mission = readMission(cursorManager)
                missions.add(mission)
            } while (cursorManager.moveToNext())
        }

        cursorManager.close()
        db.close()
        return missions
    }

    /**
     * Missions at or below currentLevel with the pending flag set that are neither rejected nor
     * stopped. markPending sets this flag, and so do startMission and restartMission when
     * isPersonal is true.
     */
    fun getPendingMissions(currentLevel: Int): ArrayList<UserProgress> {
        val missions = ArrayList<UserProgress>()
        val cursor =
            "SELECT * FROM $m_MISSIONS_TABLE WHERE $m_MISSIONS_LEVEL <= $currentLevel AND $m_MISSIONS_PENDING = 1 AND $m_MISSIONS_REJECTED = 0 AND $m_MISSIONS_STOPPED = 0"
        val db = this.writableDatabase
        val cursorManager = db.rawQuery(cursor, null as Array<String?>?)
        if (cursorManager.moveToFirst()) {
            do {
                val mission = readMission(cursorManager)
                missions.add(mission)
            } while (cursorManager.moveToNext())
        }

        cursorManager.close()
        db.close()
        return missions
    }

    /**
     * Personal missions at exactly currentLevel with the given chosen value that are not rejected.
     * Stopped rows are still included.
     */
    fun getPersonalMissions(currentLevel: Int, chosen: Int): ArrayList<UserProgress> {
        val missions = ArrayList<UserProgress>()
        val cursor =
            "SELECT * FROM $m_MISSIONS_TABLE WHERE $m_MISSIONS_LEVEL = $currentLevel AND $m_MISSIONS_CHOSEN = $chosen AND $m_MISSIONS_PERSONAL = 1 AND $m_MISSIONS_REJECTED = 0"
        val db = this.writableDatabase
        val cursorManager = db.rawQuery(cursor, null as Array<String?>?)
        if (cursorManager.moveToFirst()) {
            do {
                val mission = readMission(cursorManager)
                missions.add(mission)
            } while (cursorManager.moveToNext())
        }

        cursorManager.close()
        db.close()
        return missions
    }

    /**
     * Every personal mission at exactly currentLevel, with no state filters.
     */
    fun getPersonalMissionsAtLevel(currentLevel: Int): ArrayList<UserProgress> {
        val missions = ArrayList<UserProgress>()
        val cursor =
            "SELECT * FROM $m_MISSIONS_TABLE WHERE $m_MISSIONS_LEVEL = $currentLevel AND $m_MISSIONS_PERSONAL = 1"
        val db = this.writableDatabase
        val cursorManager = db.rawQuery(cursor, null as Array<String?>?)
        if (cursorManager.moveToFirst()) {
            do {
                val mission = readMission(cursorManager)
                missions.add(mission)
            } while (cursorManager.moveToNext())
        }

        cursorManager.close()
        db.close()
        return missions
    }

    /**
     * Non-personal, non-pending, non-stopped missions at exactly currentLevel. The caller picks
     * both the chosen and the rejected values. For example, (2, 0, 0) yields level-2 missions that
     * are neither chosen nor rejected.
     */
    fun getAvailableMissions(currentLevel: Int, chosen: Int, rejected: Int): ArrayList<UserProgress> {
        val missions = ArrayList<UserProgress>()
        val cursor =
            "SELECT * FROM $m_MISSIONS_TABLE WHERE $m_MISSIONS_LEVEL = $currentLevel AND $m_MISSIONS_CHOSEN = $chosen AND $m_MISSIONS_PERSONAL = 0 AND $m_MISSIONS_PENDING = 0 AND $m_MISSIONS_REJECTED = $rejected AND $m_MISSIONS_STOPPED = 0"
        val db = this.writableDatabase
        val cursorManager = db.rawQuery(cursor, null as Array<String?>?)
        if (cursorManager.moveToFirst()) {
            do {
                val mission = readMission(cursorManager)
                missions.add(mission)
            } while (cursorManager.moveToNext())
        }

        cursorManager.close()
        db.close()
        return missions
    }

    /**
     * Non-personal, non-pending missions at exactly currentLevel with the given chosen value.
     * Rejected and stopped rows are not filtered out.
     */
    fun getUnpendingMissions(currentLevel: Int, chosen: Int): ArrayList<UserProgress> {
        val missions = ArrayList<UserProgress>()
        val cursor =
            "SELECT * FROM $m_MISSIONS_TABLE WHERE $m_MISSIONS_LEVEL = $currentLevel AND $m_MISSIONS_CHOSEN = $chosen AND $m_MISSIONS_PERSONAL = 0 AND $m_MISSIONS_PENDING = 0"
        val db = this.writableDatabase
        val cursorManager = db.rawQuery(cursor, null as Array<String?>?)
        if (cursorManager.moveToFirst()) {
            do {
                val mission = readMission(cursorManager)
                missions.add(mission)
            } while (cursorManager.moveToNext())
        }

        cursorManager.close()
        db.close()
        return missions
    }

    /**
     * Every non-personal mission at exactly currentLevel.
     */
    fun getNonPersonalMissions(currentLevel: Int): ArrayList<UserProgress> {
        val missions = ArrayList<UserProgress>()
        val cursor =
            "SELECT * FROM $m_MISSIONS_TABLE WHERE $m_MISSIONS_LEVEL = $currentLevel AND $m_MISSIONS_PERSONAL = 0"
        val db = this.writableDatabase
        val cursorManager = db.rawQuery(cursor, null as Array<String?>?)
        if (cursorManager.moveToFirst()) {
            do {
                val mission = readMission(cursorManager)
                missions.add(mission)
            } while (cursorManager.moveToNext())
        }

        cursorManager.close()
        db.close()
        return missions
    }

    /**
     * Missions at exactly currentLevel whose required column is 1. That column is written from
     * UserProgress.isEnabled.
     */
    fun getRequiredMissions(currentLevel: Int): ArrayList<UserProgress> {
        val missions = ArrayList<UserProgress>()
        val cursor =
            "SELECT * FROM $m_MISSIONS_TABLE WHERE $m_MISSIONS_LEVEL = $currentLevel AND $m_MISSIONS_REQUIRED = 1"
        val db = this.writableDatabase
        val cursorManager = db.rawQuery(cursor, null as Array<String?>?)
        if (cursorManager.moveToFirst()) {
            do {
                val mission = readMission(cursorManager)
                missions.add(mission)
            } while (cursorManager.moveToNext())
        }

        cursorManager.close()
        db.close()
        return missions
    }

    /**
     * Same filter as getRequiredMissions, but sorted by mission number from highest to lowest.
     */
    fun getRequiredMissionsByNumberDesc(currentLevel: Int): ArrayList<UserProgress> {
        val missions = ArrayList<UserProgress>()
        val cursor =
            "SELECT * FROM $m_MISSIONS_TABLE WHERE $m_MISSIONS_LEVEL = $currentLevel AND $m_MISSIONS_REQUIRED = 1 ORDER BY $m_MISSIONS_NUMBER DESC"
        val db = this.writableDatabase
        val cursorManager = db.rawQuery(cursor, null as Array<String?>?)
        if (cursorManager.moveToFirst()) {
            do {
                val mission = readMission(cursorManager)
                missions.add(mission)
            } while (cursorManager.moveToNext())
        }

        cursorManager.close()
        db.close()
        return missions
    }

    /**
     * Returns the whole status log, newest first by the stored millisecond timestamp.
     */
    fun getStatusHistory(): ArrayList<StatusHistory> {
        val history = ArrayList<StatusHistory>()
        val cursor = "SELECT * FROM $m_STATUS_HISTORY_TABLE ORDER BY $m_STATUS_HISTORY_DATE DESC"
        val db = this.writableDatabase
        val cursorManager = db.rawQuery(cursor, null as Array<String?>?)
        if (cursorManager.moveToFirst()) {
            do {
                val status = readStatus(cursorManager)
                history.add(status)
            } while (cursorManager.moveToNext())
        }

        cursorManager.close()
        db.close()
        return history
    }

    /**
     * Logs a level-wide entry stamped with the current time. The value -1 fills the first
     * constructor argument where the other inserts pass a mission number.
     */
    fun insertNewStatusEntry(currentLevel: Int) {
        val db = this.writableDatabase
        val status = StatusHistory(-1, AppConstants.Companion.newEntryEvent, currentLevel, System.currentTimeMillis())
        insertStatus(db, status)
        db.close()
    }

    /**
     * Returns the newest log row for a mission number, or null if that mission has none. LIMIT 1
     * means the loop runs at most once. The lifecycle methods pass this result in to decide
     * whether to log another event.
     */
    fun getLatestStatus(mission: Int): StatusHistory? {
        val cursor =
            "SELECT * FROM $m_STATUS_HISTORY_TABLE WHERE $m_STATUS_HISTORY_MISSION_ID = $mission ORDER BY $m_STATUS_HISTORY_DATE DESC LIMIT 1"
        val db = this.writableDatabase
        var status: StatusHistory? = null
        val cursorManager = db.rawQuery(cursor, null as Array<String?>?)
        if (cursorManager.moveToFirst()) {
            do {
                status = readStatus(cursorManager)
            } while (cursorManager.moveToNext())
        }

        cursorManager.close()
        db.close()
        return status
    }

    /**
     * Builds a UserProgress from the current cursor row by position, advancing col once per column
     * in schema order. The cursor must come from SELECT * on MISSIONS. The values are passed
     * positionally, so their order must match the UserProgress constructor.
     */
    fun readMission(cursor: Cursor): UserProgress {
        var col = 0
        val id = cursor.getInt(col++)
        val number = cursor.getInt(col++)
        val title = cursor.getString(col++)
        val personal = CoachUtils.intToBoolean(cursor.getInt(col++))
        val required = CoachUtils.intToBoolean(cursor.getInt(col++))
        val category = cursor.getString(col++)
        val description = cursor.getString(col++)
        val frequency = cursor.getInt(col++)
        val checkIn = cursor.getString(col++)
        val whyMatters = cursor.getString(col++)
        val tipsSuccess = cursor.getString(col++)
        val chosen = CoachUtils.intToBoolean(cursor.getInt(col++))
        val level = cursor.getInt(col++)
        val image = cursor.getString(col++)
        val history = cursor.getString(col++)
        val historyPartner = cursor.getString(col++)
        val completed = CoachUtils.intToBoolean(cursor.getInt(col++))
        val chosenTime = cursor.getLong(col++)
        // column 18 (last check-in) is applied after construction
        col++
        val stopped = CoachUtils.intToBoolean(cursor.getInt(col++))
        val completedTime = cursor.getLong(col++)
        val stoppedTime = cursor.getLong(col++)
        val pending = CoachUtils.intToBoolean(cursor.getInt(col++))
        val relationshipData = cursor.getString(col++)
        val status = cursor.getInt(col++)
        val rejected = CoachUtils.intToBoolean(cursor.getInt(col++))
        val rejectedTime = cursor.getLong(col++)
        val completedOnce = CoachUtils.intToBoolean(cursor.getInt(col++))
        val mission = UserProgress(
            id,
            number,
            title,
            personal,
            required,
            category,
            description,
            frequency,
            checkIn,
            whyMatters,
            tipsSuccess,
            level,
            chosen,
            image,
            history,
            historyPartner,
            completed,
            chosenTime,
            stopped,
            completedTime,
            stoppedTime,
            pending,
            relationshipData,
            status,
            rejected,
            rejectedTime,
            completedOnce
        )
        // Index 18 is last_check_in in the schema order, so the cached date is the last check-in
        // time.
        mission.setCachedDate(cursor.getLong(18))
        return mission
    }

    /**
     * Reads a status row by fixed index, in the column order of createStatusHistorySQL. The
     * five-argument constructor takes level before status, unlike the column order.
     */
    fun readStatus(cursor: Cursor): StatusHistory {
        val recordId = cursor.getInt(0)
        val missionId = cursor.getInt(1)
        val status = cursor.getString(2)
        val level = cursor.getInt(3)
        val timestamp = cursor.getLong(4)
        return StatusHistory(recordId, missionId, level, status, timestamp)
    }

    /**
     * Called by SQLiteOpenHelper only when the database file is first created. Both tables are
     * created together.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(createMissionSQL)
        db?.execSQL(createStatusHistorySQL)
    }

    /**
     * Any version change discards every mission and all status history, then rebuilds empty
     * tables. Missions must be inserted again afterwards; hasMissions will report false until
     * then.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        db?.execSQL("DROP TABLE IF EXISTS $m_MISSIONS_TABLE")
        db?.execSQL("DROP TABLE IF EXISTS $m_STATUS_HISTORY_TABLE")
        onCreate(db)
    }

    /**
     * Marks a mission chosen and resets it to a fresh start: histories become empty JSON arrays,
     * rejected, stopped and completed are cleared, and their times are set to -1. The pending flag
     * takes the isPersonal value. The row is matched by id.
     */
    fun startMission(context: Context, mission: UserProgress, status: StatusHistory?, isPersonal: Boolean) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(m_MISSIONS_CHOSEN, 1)
        values.put(m_MISSIONS_CHOSEN_TIME, System.currentTimeMillis())
        values.put(m_MISSIONS_STATUS, AppConstants.getStatusStarted())
        values.put(m_MISSIONS_PENDING, CoachUtils.booleanToInt(isPersonal))
        values.put(m_MISSIONS_HISTORY, JSONArray().toString())
        values.put(m_MISSIONS_HISTORY_PARTNER, JSONArray().toString())
        values.put(m_MISSIONS_REJECTED, 0)
        values.put(m_MISSIONS_STOPPED, 0)
        values.put(m_MISSIONS_STOPPED_TIME, -1)
        values.put(m_MISSIONS_COMPLETED, 0)
        values.put(m_MISSIONS_COMPLETED_TIME, -1)
        // A start event is logged only when the mission has no log yet or its latest entry is a
        // stop event. For example, a latest start or completion entry adds no new row. status is
        // expected to be the result of getLatestStatus for this mission.
        if (status == null) {
            insertStartStatus(context, db, mission.step!!)
        } else if (status.status == AppConstants.Companion.stopEvent) {
            insertStartStatus(context, db, mission.step!!)
        }

        // The log insert above and this update share the connection opened at the top of this
        // method. They are not wrapped in a transaction.
        db.update(m_MISSIONS_TABLE, values, "$m_MISSIONS_ID = ${mission.id}", null as Array<String?>?)
        db.close()
    }

    /**
     * Applies the same reset as startMission, but it does not look at the log. A start event is
     * added on every non-personal restart, so repeated restarts each add a row.
     */
    fun restartMission(context: Context, mission: UserProgress, isPersonal: Boolean) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(m_MISSIONS_CHOSEN, 1)
        values.put(m_MISSIONS_CHOSEN_TIME, System.currentTimeMillis())
        values.put(m_MISSIONS_STATUS, AppConstants.getStatusStarted())
        values.put(m_MISSIONS_PENDING, CoachUtils.booleanToInt(isPersonal))
        values.put(m_MISSIONS_HISTORY, JSONArray().toString())
        values.put(m_MISSIONS_HISTORY_PARTNER, JSONArray().toString())
        values.put(m_MISSIONS_REJECTED, 0)
        values.put(m_MISSIONS_STOPPED, 0)
        values.put(m_MISSIONS_STOPPED_TIME, -1)
        values.put(m_MISSIONS_COMPLETED, 0)
        values.put(m_MISSIONS_COMPLETED_TIME, -1)
        if (!isPersonal) {
            insertStartStatus(context, db, mission.step!!)
        }

        db.update(m_MISSIONS_TABLE, values, "$m_MISSIONS_ID = ${mission.id}", null as Array<String?>?)
        db.close()
    }

    /**
     * Marks the mission completed now and sets completed_once, which is never cleared by any
     * method here. A completion event is logged on every call, so calling it twice logs two
     * completions.
     */
    fun completeMission(context: Context, mission: UserProgress) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(m_MISSIONS_COMPLETED, 1)
        values.put(m_MISSIONS_COMPLETED_TIME, System.currentTimeMillis())
        values.put(m_MISSIONS_COMPLETED_ONCE, 1)
        values.put(m_MISSIONS_STATUS, AppConstants.getStatusCompleted())
        insertCompletionStatus(context, db, mission.step!!)
        db.update(m_MISSIONS_TABLE, values, "$m_MISSIONS_ID = ${mission.id}", null as Array<String?>?)
        db.close()
    }

    /**
     * Same completion update, but it logs a completion event only when there is no prior entry or
     * the latest entry is a start event. This means a second completion right after the first adds
     * no duplicate row.
     */
    fun completeMissionWithStatus(context: Context, mission: UserProgress, status: StatusHistory?) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(m_MISSIONS_COMPLETED, 1)
        values.put(m_MISSIONS_COMPLETED_TIME, System.currentTimeMillis())
        values.put(m_MISSIONS_COMPLETED_ONCE, 1)
        values.put(m_MISSIONS_STATUS, AppConstants.getStatusCompleted())
        if (status == null) {
            insertCompletionStatus(context, db, mission.step!!)
        } else if (status.status == AppConstants.Companion.startEvent) {
            insertCompletionStatus(context, db, mission.step!!)
        }

        db.update(m_MISSIONS_TABLE, values, "$m_MISSIONS_ID = ${mission.id}", null as Array<String?>?)
        db.close()
    }

    /**
     * Sets the pending flag and started status, and clears the stopped and completed flags with -1
     * as the empty time. The chosen flag, the histories and the status log are left as they are.
     */
    fun markPending(mission: UserProgress) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(m_MISSIONS_PENDING, 1)
        values.put(m_MISSIONS_STATUS, AppConstants.getStatusStarted())
        values.put(m_MISSIONS_STOPPED, 0)
        values.put(m_MISSIONS_STOPPED_TIME, -1)
        values.put(m_MISSIONS_COMPLETED, 0)
        values.put(m_MISSIONS_COMPLETED_TIME, -1)
        db.update(m_MISSIONS_TABLE, values, "$m_MISSIONS_ID = ${mission.id}", null as Array<String?>?)
        db.close()
    }

    /**
     * Rejection clears pending and chosen (chosen_time set to -1) and sets rejected. Rejected rows
     * are then excluded by the queries that filter on rejected = 0. Stopped and completed values
     * are not changed.
     */
    fun rejectMission(mission: UserProgress) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(m_MISSIONS_PENDING, 0)
        values.put(m_MISSIONS_STATUS, AppConstants.getStatusRejected())
        values.put(m_MISSIONS_REJECTED, 1)
        values.put(m_MISSIONS_CHOSEN, 0)
        values.put(m_MISSIONS_CHOSEN_TIME, -1)
        db.update(m_MISSIONS_TABLE, values, "$m_MISSIONS_ID = ${mission.id}", null as Array<String?>?)
        db.close()
    }

    /**
     * Stopping sets the stopped flag and time, unchooses the mission, and empties both histories.
     * Pending and the completed fields keep their values, and nothing is written to the status
     * log.
     */
    fun stopMission(context: Context, mission: UserProgress) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(m_MISSIONS_STOPPED, 1)
        values.put(m_MISSIONS_STOPPED_TIME, System.currentTimeMillis())
        values.put(m_MISSIONS_STATUS, AppConstants.getStatusStopWithUpdates())
        values.put(m_MISSIONS_CHOSEN, 0)
        values.put(m_MISSIONS_CHOSEN_TIME, -1)
        values.put(m_MISSIONS_HISTORY, JSONArray().toString())
        values.put(m_MISSIONS_HISTORY_PARTNER, JSONArray().toString())
        db.update(m_MISSIONS_TABLE, values, "$m_MISSIONS_ID = ${mission.id}", null as Array<String?>?)
        db.close()
    }

    /**
     * Applies the same row update as stopMission. The status argument does not change what is
     * written.
     */
    fun stopMissionWithStatus(context: Context, mission: UserProgress, status: StatusHistory?) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(m_MISSIONS_STOPPED, 1)
        values.put(m_MISSIONS_STOPPED_TIME, System.currentTimeMillis())
        values.put(m_MISSIONS_STATUS, AppConstants.getStatusStopWithUpdates())
        values.put(m_MISSIONS_CHOSEN, 0)
        values.put(m_MISSIONS_CHOSEN_TIME, -1)
        values.put(m_MISSIONS_HISTORY, JSONArray().toString())
        values.put(m_MISSIONS_HISTORY_PARTNER, JSONArray().toString())
        // Stopping a mission records no status history entry.
        if (status == null) {
        } else if (status.status == AppConstants.Companion.startEvent) {
        } else if (status.status == AppConstants.Companion.completionEvent) {
        }

        db.update(m_MISSIONS_TABLE, values, "$m_MISSIONS_ID = ${mission.id}", null as Array<String?>?)
        db.close()
    }

    /**
     * Matches rows by mission number rather than id, so every row that shares the number gets the
     * new relationship data and partner history.
     */
    fun saveRelationshipData(number: Int, relationshipData: String, historyPartner: String) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(m_MISSIONS_RELATIONSHIP_DATA, relationshipData)
        values.put(m_MISSIONS_HISTORY_PARTNER, historyPartner)
        db.update(m_MISSIONS_TABLE, values, "$m_MISSIONS_NUMBER = $number", null as Array<String?>?)
        db.close()
    }

    /**
     * Sets chosen_time to now on every required mission at exactly currentLevel, whether or not
     * those missions are chosen.
     */
    fun touchMissionsAtLevel(currentLevel: Int) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(m_MISSIONS_CHOSEN_TIME, System.currentTimeMillis())
        db.update(
            m_MISSIONS_TABLE,
            values,
            "$m_MISSIONS_LEVEL = $currentLevel AND $m_MISSIONS_REQUIRED = 1",
            null as Array<String?>?
        )
        db.close()
    }

    /**
     * Logs a start event for the given mission number at the level CoachHelpers reports, on the
     * caller's open connection. The caller closes db.
     */
    fun insertStartStatus(context: Context, db: SQLiteDatabase, mission: Int) {
        val statusHistory = StatusHistory(
            mission,
            AppConstants.Companion.startEvent,
            CoachHelpers.getLevel(context),
            System.currentTimeMillis()
        )
        insertStatus(db, statusHistory)
    }

    /**
     * Completion counterpart of insertStartStatus. It also uses the caller's open connection and
     * current level.
     */
    fun insertCompletionStatus(context: Context, db: SQLiteDatabase, mission: Int) {
        val statusHistory = StatusHistory(
            mission,
            AppConstants.Companion.completionEvent,
            CoachHelpers.getLevel(context),
            System.currentTimeMillis()
        )
        insertStatus(db, statusHistory)
    }

    /**
     * Logs a start event like insertStartStatus, but it opens and closes its own connection. It is
     * meant for callers outside the lifecycle methods.
     */
    fun insertStatusEntryWithContext(context: Context, mission: Int) {
        val db = this.writableDatabase
        val statusHistory = StatusHistory(
            mission,
            AppConstants.Companion.startEvent,
            CoachHelpers.getLevel(context),
            System.currentTimeMillis()
        )
        insertStatus(db, statusHistory)
        db.close()
    }
}
