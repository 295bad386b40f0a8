/*
 * Drives missions through MissionDatabase. loadMissionsAsync seeds every level from bundled JSON
 * assets on a background thread. computeStage reduces the current level's required missions to one
 * of five stage codes, and awardCompletedMissions finalizes missions whose last check-in is at
 * least a day old. applyServerUpdates merges a sync payload: it keeps one entry per mission code,
 * records the partner's updates as history, and maps each server status onto database start,
 * complete, stop, reject or pending calls. The dialog helpers restart required missions, open
 * sharing, or end the activity.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.storage

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentManager
import app.dialogs.LevelCompletedDialogFragment
import app.dialogs.LevelPassDialogFragment
import app.sync.tasks.MissionUploadTask
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_starting.Act_share
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.Data.UserProgress
import gov.va.mobilehealth.ncptsd.couplescoach.R
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class MissionManager {
    companion object {
        /**
         * Stage codes returned by computeStage and exposed through the getters at the end; callers
         * receive only these integers, so changing one changes what every caller compares against.
         */
        private val stageOne: Int = 1
        private val stageFour: Int = 4
        private val stageFive: Int = 5
        private val stageTwo: Int = 2
        private val stageThree: Int = 3

        /**
         * Loads levels 0 through 6 in order, then adds a status entry for each required mission at
         * the user's current level. The loads come first so the required-mission query below runs
         * after the inserts.
         */
        private fun initMissions(context: Context) {
            loadLevelMissions(context, 0)
            loadLevelMissions(context, 1)
            loadLevelMissions(context, 2)
            loadLevelMissions(context, 3)
            loadLevelMissions(context, 4)
            loadLevelMissions(context, 5)
            loadLevelMissions(context, 6)
            // Touches the level from AppConstants.getDefaultLevel, while the status entries below
            // use the user's current level from CoachHelpers.
            MissionDatabase(context).touchMissionsAtLevel(AppConstants.getDefaultLevel())
            val db = MissionDatabase(context)
            val missions = db.getRequiredMissions(CoachHelpers.getLevel(context))
            for (mission in missions) {
                // step is force-unwrapped, so a required mission with a null step throws here and
                // stops the rest of the loop.
                db.insertStatusEntryWithContext(context, mission.step!!)
            }
        }

        /**
         * Returns a stage code for the current level by checking its required missions. Levels
         * below 6 inspect the missions, while level 6 and above go straight to stage two.
         */
        fun computeStage(context: Context): Int {
            val level = CoachHelpers.getLevel(context)
            if (level < 6) {
                val db = MissionDatabase(context)
                val missions: List<UserProgress> = db.getRequiredMissionsByNumberDesc(level)
                var startedAll = true
                // No mission is both enabled and non-optional. Level 0 gives stage one. At higher
                // levels, a seen tutorial gives stage one when the profile age exceeds the level
                // and stage four otherwise, and an unseen tutorial gives stage five.
                if (missions.none { it.isEnabled && !it.isOptional }) {
                    if (level == 0) {
                        return getStageOne()
                    } else {
                        if (CoachHelpers.isTutorialSeen(context)) {
                            val age = CoachHelpers.getProfileAge(context)
                            // Example: level 2 with tutorial seen and profile age 3 returns stage
                            // one, while age 2 falls through to stage four.
                            if (age > level) return getStageOne()
                        } else {
                            return getStageFive()
                        }

                        return getStageFour()
                    }
                } else {
                    var finishedAll = true
                    // Only non-optional missions that are not visible count. Each such mission
                    // clears finishedAll. It also clears startedAll when it is recurring, or when
                    // its history holds fewer entries than goalCount. Example: one hidden,
                    // non-recurring mission with goal 3 and 3 history entries gives stage four,
                    // but with 2 entries it gives stage two.
                    for (mission in missions) {
                        if (!mission.isOptional) {
                            if (!mission.isVisible) {
                                if (!mission.isRecurring) {
                                    val jHistory = JSONArray(mission.history)
                                    if (jHistory.length() < mission.goalCount!!) startedAll = false
                                } else
                                    startedAll = false
                                finishedAll = false
                            }
                        }
                    }

                    // With no hidden non-optional mission left, stage three wins regardless of
                    // startedAll.
                    if (finishedAll)
                        return getStageThree()
                    return if (startedAll) getStageFour()
                    else getStageTwo()
                }
            } else
                return getStageTwo()
        }

        /**
         * Finalizes active missions at the current level that report the complete code but are not
         * yet finished. The wait is measured from the latest check-in in either history array.
         */
        fun awardCompletedMissions(context: Context) {
            val db = MissionDatabase(context)
            val active = db.getActiveMissions(CoachHelpers.getLevel(context), CoachUtils.booleanToInt(true));
            for (mission in active) {
                val jHistory = JSONArray(mission.history)
                val jExtraHistory = JSONArray(mission.extraHistory)
                val missionStatus = CoachHelpers.getMissionStatus(mission, jHistory.length(), jExtraHistory.length())
                if (missionStatus == CoachHelpers.getCodeComplete() && !mission.isFinished) {
                    val date = CoachHelpers.getLatestCheckInDate(jHistory, jExtraHistory)
                    val now = System.currentTimeMillis()
                    val diff = now - date
                    // toHours truncates. A check-in 23 hours 59 minutes ago gives 23, so that
                    // mission waits for a later call.
                    val hours = TimeUnit.MILLISECONDS.toHours(diff)
                    if (hours >= 24) {
                        // Level badges are tracked only for missions of order 5 or 4; the generic
                        // completion badge is tracked for every awarded mission.
                        if (mission.order == 5) BadgeTracker.trackLevel5MissionCompleted(context, true)
                        else if (mission.order == 4) BadgeTracker.trackThreeLevel4Missions(context, true)
                        BadgeTracker.trackThingCompleted(context, "mission", mission.step.toString(), true)
                        db.completeMission(context, mission)
                    }
                }
            }
        }

        /**
         * Returns at once. Loading continues on a new unsynchronized thread, so callers cannot
         * assume the missions are present when this returns.
         */
        fun loadMissionsAsync(context: Context) {
            Thread(Runnable { initMissions(context) }).start()
        }

        /**
         * Reads level_missions/levelN.json, for example level3.json for level 3, and inserts each
         * entry as a new mission row. Missing required keys throw JSONException to the caller.
         */
        fun loadLevelMissions(context: Context, level: Int) {
            val db = MissionDatabase(context)
            val levelFileName = String.format("level_missions/level%d.json", level)
            val missionsJson = CoachUtils.readAssetText(context, levelFileName)
            val missionArray = JSONArray(missionsJson)
            val requiredMissions = ArrayList<UserProgress>()
            val elseMissions = ArrayList<UserProgress>()
            for (i in 0 until missionArray.length()) {
                val jMission = missionArray.getJSONObject(i)
                val number = jMission.getInt("number")
                val title = jMission.getString("title")
                val isPersonal = jMission.getBoolean("personal")
                val required = jMission.getBoolean("required")
                val category = jMission.getString("category")
                val description = jMission.getString("description")
                var frequency: Int
                // When frequency is fixed, every mission gets 1 and the asset's frequency key is
                // not read.
                if (!AppConstants.isFrequencyFixed()) {
                    frequency = jMission.getInt("frequency")
                } else {
                    frequency = 1
                }
                var checkIn: String
                // When check-ins are hidden, each mission gets the same plain "done" check-in JSON
                // instead of its own check_in value.
                if (!AppConstants.isCheckInHidden()) {
                    checkIn = jMission.getString("check_in")
                } else {
                    checkIn = "{\"type\": \"done\",\"text\": \"\",\"button_label\": \"Do Check-In\"}"
                }
                var whyMatters: String? = null
                // why_matters and tips_success stay null when the key is absent or holds JSON
                // null.
                if (CoachUtils.hasNonNullJsonValue(jMission, "why_matters"))
                    whyMatters = jMission.getString("why_matters")
                var tipsSuccess: String? = null
                if (CoachUtils.hasNonNullJsonValue(jMission, "tips_success"))
                    tipsSuccess = jMission.getString("tips_success")
                // Each new row starts with empty history and extra-history arrays, an empty JSON
                // object and the pending status. Its key is "m" plus the number, for example
                // "m12".
                val progress = UserProgress(-1, number, title, isPersonal, required, category, description,
                        frequency, checkIn, whyMatters, tipsSuccess, level, required,
                        "m" + number, JSONArray().toString(), JSONArray().toString(), false, -1, false,
                        -1, -1, false, JSONObject().toString(), AppConstants.getStatusPending(), false, -1, false)
                if (required)
                    requiredMissions.add(progress)
                else
                    elseMissions.add(progress)
            }

            // Required missions are inserted in title order and stamped with the current time as
            // their default date. Optional ones are inserted afterwards in file order without a
            // date.
            for (progress in requiredMissions.sortedWith(MissionComparator())) {
                progress.setDefaultDate(System.currentTimeMillis())
                db.insertMission(progress)
            }

            for (progress in elseMissions) {
                db.insertMission(progress)
            }
        }

        /**
         * Applies a server response to the local missions and returns true only for status_code
         * 55, which skips all processing. Otherwise it returns false, including after a
         * JSONException. Entries processed before that exception stay saved.
         */
        fun applyServerUpdates(context: Context, payload: String): Boolean {
            try {
                val db = MissionDatabase(context)
                var response: JSONObject = JSONObject(payload)
                // Both response and body are read with getJSONObject/getJSONArray, so a missing
                // key throws JSONException into the catch below.
                if (response.getJSONObject("response").getInt("status_code") == 55) return true;

                val codesArray = response.getJSONObject("response").getJSONArray("body")
                val uniqueJson = JSONArray()

                // Skip entries already taken by id, or superseded by a later entry with the same code
                for (i in 0 until codesArray.length()) {
                    val codeJson = codesArray.getJSONObject(i)
                    var addUnique = true
                    for (j in 0 until uniqueJson.length()) {
                        if (uniqueJson.getJSONObject(j).getLong("id") == codeJson.getLong("id")) {
                            addUnique = false
                            break
                        }
                    }
                    if (addUnique) {
                        // Only later entries count. For codes [7, 9, 7] with ids 1, 2, 3, index 0
                        // is dropped because index 2 shares code 7, leaving ids 2 and 3.
                        for (k in 0 until codesArray.length()) {
                            if (codesArray.getJSONObject(k).getInt("code") == codeJson.getInt("code") && k > i) {
                                addUnique = false
                                break
                            }
                        }
                    }
                    if (addUnique) uniqueJson.put(codeJson)
                }

                for (i in 0 until uniqueJson.length()) {
                    val json = uniqueJson.getJSONObject(i)
                    // code is read as a string and converted, so a non-numeric code throws
                    // NumberFormatException, which the JSONException catch does not handle.
                    val missionNumber = json.getString("code").toInt()
                    val status = json.getInt("status")
                    val isMine = json.getBoolean("mine")
                    val updateJson = json.getJSONArray("updates")
                    val historyJson = JSONArray()
                    val mission = db.getMissionByNumber(missionNumber)
                    val arrayHistory = JSONArray(mission.history)
                    var missionComplete = false
                    for (j in 0 until updateJson.length()) {
                        val updateObj = updateJson.getJSONObject(j)
                        val updateType = updateObj.getString("type")
                        val updateCreatedAt = updateObj.getLong("created_at")
                        val userObj = updateObj.getJSONObject("user")
                        val me = userObj.getBoolean("me")
                        // Only the partner's updates become history; entries marked as the user's
                        // own are ignored.
                        if (!me) {
                            val historyEntryJson = JSONObject()
                            if (updateType == "check") {
                                val checkDate = TimeUnit.SECONDS.toMillis(updateCreatedAt)
                                historyEntryJson.put("date", checkDate)
                                val size = 1 + historyJson.length()
                                // The entry is congratulated unless it brings the partner count to
                                // goalCount while local history is already at goalCount. In that
                                // case it copies isFinished. Example: goal 3, third partner check,
                                // 3 local entries, unfinished mission gives false.
                                if (size == mission.goalCount) {
                                    if (arrayHistory.length() == mission.goalCount) {
                                        val isFinished = mission.isFinished
                                        historyEntryJson.put("congratulated", isFinished)
                                    } else {
                                        historyEntryJson.put("congratulated", true)
                                    }
                                } else {
                                    historyEntryJson.put("congratulated", true)
                                }
                                historyJson.put(historyEntryJson)
                            } else if (updateType == "mission_complete") {
                                missionComplete = true
                            } else {
                                val checkDate = TimeUnit.SECONDS.toMillis(updateCreatedAt)
                                historyEntryJson.put("date", checkDate)
                                val size = 1 + historyJson.length()
                                if (size == mission.goalCount) {
                                    if (arrayHistory.length() == mission.goalCount) {
                                        val isFinished = mission.isFinished
                                        historyEntryJson.put("congratulated", isFinished)
                                    } else {
                                        historyEntryJson.put("congratulated", true)
                                    }
                                } else {
                                    historyEntryJson.put("congratulated", true)
                                }
                                historyJson.put(historyEntryJson)
                            }
                        }
                    }

                    // Read before any status change. The stop branches re-read it after
                    // completing, so the stop call receives the status the completion wrote.
                    var latestStatus = db.getLatestStatus(missionNumber)
                    if (status == AppConstants.getStatusPending()) {
                        // A pending status is mirrored locally only when the entry belongs to the
                        // partner.
                        if (!isMine) db.markPending(mission)
                    } else if (status == AppConstants.getStatusStarted() || status == AppConstants.getStatusRestarted()) {
                        // Starts a mission that is not complete, or one that is complete but
                        // linked. The badge is tracked even when the level gate below blocks the
                        // start.
                        if (!mission.isComplete || mission.isComplete && mission.isLinked) {
                            BadgeTracker.trackOptionalMissionAccepted(context)
                            // Missions above the user's current level are not started, completed
                            // or stopped here. Their server data is still saved below.
                            if (CoachHelpers.getLevel(context) >= mission.order!!) {
                                db.startMission(context, mission, latestStatus, false)
                            }
                        }
                    } else if (status == AppConstants.getStatusCompleted()) {
                        if (CoachHelpers.getLevel(context) >= mission.order!!)
                            db.completeMissionWithStatus(context, mission, latestStatus)

                        // Completion badges are tracked even when the level gate above skipped the
                        // completion.
                        if (mission.order == 5) BadgeTracker.trackLevel5MissionCompleted(context, false)
                        else if (mission.order == 4) BadgeTracker.trackThreeLevel4Missions(context, false)
                        BadgeTracker.trackThingCompleted(context, "mission", mission.step.toString(), false)
                    } else if (status == AppConstants.getStatusRejected()) {
                        db.rejectMission(mission)
                    } else if (status == AppConstants.getStatusStopWithUpdates()) {
                        if (CoachHelpers.getLevel(context) >= mission.order!!) {
                            // Completes first only when the updates contained mission_complete,
                            // then stops using the refreshed status.
                            if (missionComplete) {
                                db.completeMissionWithStatus(context, mission, latestStatus)
                                latestStatus = db.getLatestStatus(missionNumber)
                            }
                            db.stopMissionWithStatus(context, mission, latestStatus)
                        }
                    } else if (status == AppConstants.getStatusCompletedAndStopted()) {
                        if (CoachHelpers.getLevel(context) >= mission.order!!) {
                            db.completeMissionWithStatus(context, mission, latestStatus)
                            latestStatus = db.getLatestStatus(missionNumber)
                            db.stopMissionWithStatus(context, mission, latestStatus)
                        }
                    } else if (status == AppConstants.getStatusCompletedByPartner()) {
                        // Completes the mission, then marks it pending only when the entry is the
                        // partner's.
                        if (CoachHelpers.getLevel(context) >= mission.order!!) {
                            db.completeMissionWithStatus(context, mission, latestStatus)
                            if (!isMine) db.markPending(mission)
                        }
                    }

                    // Stores the raw server entry and the partner history built above for every
                    // kept entry, whatever its status.
                    val statusData = json.toString()
                    val history = historyJson.toString()
                    db.saveRelationshipData(missionNumber, statusData, history)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return false
        }

        /**
         * Orders missions by title. compareValues places a null title, or a null mission, before
         * any non-null title.
         */
        class MissionComparator : Comparator<UserProgress> {
            override fun compare(o1: UserProgress?, o2: UserProgress?): Int {
                return compareValues(o1?.title, o2?.title)
            }
        }

        /**
         * Offers to connect with the partner. Either button finishes the calling activity, and the
         * positive one first opens the share screen.
         */
        fun showPartnerPrompt(activity: Activity) {
            CoachUtils.createAlertDialog(activity, activity.getString(R.string.to_advance_level2_need))
                    .setPositiveButton(R.string.connect_with_partner,
                            { dialogInterface, i ->
                                val toRelationship = Intent(activity, Act_share::class.java)
                                // The noDone extra is set to true for the share screen.
                                toRelationship.putExtra("noDone", true)
                                activity.startActivity(toRelationship)
                                activity.finish()
                                dialogInterface.dismiss()
                            }).setNegativeButton(R.string.do_it_later, { dialogInterface, i ->
                activity.finish()
                dialogInterface.dismiss()
            }).create().show()
        }

        /**
         * Asks whether to repeat the level's required missions. Either answer then finishes the
         * activity, or recreates it when recreate is true.
         */
        fun showCompletionPrompt(activity: Activity, recreate: Boolean) {
            CoachUtils.createAlertDialog(activity, activity.getString(R.string.doing_great_job_complete_all_required))
                    .setPositiveButton(R.string.yes, { dialog, id ->
                        val db = MissionDatabase(activity)
                        val missions = ArrayList<UserProgress>()
                        for (mission in db.getRequiredMissionsByNumberDesc(CoachHelpers.getLevel(activity))) {
                            if (mission.isEnabled && !mission.isOptional) {
                                // Every enabled non-optional mission is restarted, but only
                                // non-recurring ones are collected for upload.
                                if (!mission.isRecurring) missions.add(mission)
                                db.restartMission(activity, mission, false)
                            }
                        }
                        // The upload task is skipped when no non-recurring mission was restarted.
                        if (missions.isNotEmpty())
                            MissionUploadTask(activity, missions, true, null).execute()
                        dialog?.dismiss()
                        if (!recreate)
                            activity.finish()
                        else activity.recreate()
                    })
                    .setNegativeButton(R.string.no, { dialog, id ->
                        dialog?.dismiss()
                        if (!recreate)
                            activity.finish()
                        else activity.recreate()
                    })
                    .create().show()
        }

        /**
         * Shows the level-pass dialog with an empty fragment tag; levelPassed is handed to the
         * fragment before it is shown.
         */
        fun showReminderDialog(fmanager: FragmentManager, levelPassed: Boolean) {
            val dialog = LevelPassDialogFragment()
            dialog.setLevelPassed(levelPassed)
            dialog.show(fmanager, "")
        }

        fun showNextDialog(fmanager: FragmentManager) {
            LevelCompletedDialogFragment().show(fmanager, "")
        }

        /**
         * Getters for the stage constants, matching the values computeStage returns.
         */
        fun getStageOne(): Int {
            return stageOne
        }

        fun getStageFour(): Int {
            return stageFour
        }

        fun getStageFive(): Int {
            return stageFive
        }

        fun getStageTwo(): Int {
            return stageTwo
        }

        fun getStageThree(): Int {
            return stageThree
        }
    }
}
