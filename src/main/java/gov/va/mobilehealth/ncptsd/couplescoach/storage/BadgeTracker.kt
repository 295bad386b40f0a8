/*
 * Records badge progress and awards badges stored through BadgeDbHelper, and opens the screen a
 * tapped badge points to. Each track method looks up one badge by its trigger string and appends a
 * JSON progress entry to that badge's progresses array through saveBadgeProgress. It then decides
 * whether to call awardBadge, from counts in that array or from mission and user data. Most
 * callers read the array before saving, so the earlier entries plus one give the total that
 * includes the current event. awardBadge and saveBadgeProgress return early for badges already
 * marked completed, so events after the award change nothing. loadBadgesFromAsset builds the
 * badges from an asset file and seeds each progresses array from its arguments.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.storage

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_home
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_learn.Act_learn
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_love_notes.Act_questions
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Act_add_mission
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Act_add_mission_mission
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Act_add_mission_tutorial
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_goals.Act_goals
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_starting.Act_share
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_active_listening.Act_active_listening_intro
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_emotion_detector.Act_emotion_detector
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_emotion_detector.Act_emotion_detector_info
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_love_quiz.Act_love_quiz
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_love_quiz.Act_love_quiz_info
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_my_strengths.Act_my_strengths
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Learn
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Milestone
import gov.va.mobilehealth.ncptsd.couplescoach.Data.UserProgress
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only a companion object, so every member is called as BadgeTracker.method without creating
 * an instance; each method builds its own database helpers per call.
 */
class BadgeTracker {
    companion object {
        /**
         * get all badges
         * @param context context
         */
        fun getAllBadges(context: Context): ArrayList<Milestone> {
            // A new BadgeDbHelper is built on each call; trackThingCompleted scans the list that
            // getCompleteThingsBadges returns for entries matching a type and thing.
            return BadgeDbHelper(context).getCompleteThingsBadges()
        }

        /**
         * get badge by trigger
         * @param context context
         * @param trigger trigger
         */
        fun getBadge(context: Context, trigger: String): Milestone? {
            // Returns null when no badge carries this trigger; every track method checks for that
            // and then records nothing.
            return BadgeDbHelper(context).findByTrigger(trigger)
        }

        /**
         * open screen
         * @param act Act_home
         * @param badge Milestone
         */
        fun openBadgeScreen(act: Act_home, badge: Milestone) {
            // Dispatch keys on badge.extraText; a value not listed in any branch opens nothing.
            when (badge.extraText) {
                "add_mission", "missions_3", "missions_5", "add_r_mission" -> {
                    // The tutorial flag defaults to true, so the tutorial screen opens until
                    // something stores false under that key; prefs!! throws if getPreferences
                    // returns null.
                    val prefs = CoachUtils.getPreferences(act)
                    if (prefs!!.getBoolean(AppConstants.addMissionTutorialKey(), true))
                        act.startActivity(Intent(act, Act_add_mission_tutorial::class.java))
                    else {
                        act.startActivity(Intent(act, Act_add_mission::class.java))
                    }
                }

                "love_notes" -> {
                    // The numbers passed to openBadgeSection are section indexes that Act_home
                    // interprets; each branch passes a fixed one.
                    act.openBadgeSection(2)
                }
                "track_progress" -> {
                    act.openBadgeSection(1)
                }
                "home" -> {
                    act.resetTabToHome()
                }
                "love_notes_quiz" -> {
                    act.openBadgeSection(2)
                    // The section switch always happens; the questions screen is launched on top
                    // of it only once the tutorial has been seen.
                    if (CoachHelpers.isTutorialSeen(act))
                        act.startActivity(Intent(act, Act_questions::class.java))
                }
                "learn" -> {
                    act.openBadgeSection(0)
                }

                "learn_1" -> {
                    act.openBadgeSection(4)
                }
                "learn_2" -> {
                    act.openBadgeSection(5)
                }
                "learn_3" -> {
                    act.openBadgeSection(6)
                }
                "learn_4" -> {
                    act.openBadgeSection(7)
                }
                "learn_5" -> {
                    act.openBadgeSection(8)
                }
                "goals" -> {
                    act.startActivity(Intent(act, Act_goals::class.java))
                }
                "seeing_strenghts" -> {
                    act.startActivity(Intent(act, Act_my_strengths::class.java))
                }
                "e_detector" -> {
                    // Until the repository reports the info screen as seen, the info screen opens
                    // with start=true; after that the detector opens directly.
                    val reposi = ChangeRepository(act)
                    if (reposi.hasSeenEmotionDetectorInfo())
                        act.startActivity(Intent(act, Act_emotion_detector::class.java))
                    else {
                        val intentIntro = Intent(act, Act_emotion_detector_info::class.java)
                        intentIntro.putExtra("start", true)
                        act.startActivity(intentIntro)
                    }
                }
                "a_listening" -> {
                    act.startActivity(Intent(act, Act_active_listening_intro::class.java))
                }
                "love_quiz" -> {
                    // Same pattern as the emotion detector: the info screen with start=true until
                    // it has been seen, then the quiz itself.
                    val reposi = ChangeRepository(act)
                    if (reposi.hasSeenQuateRaInfo())
                        act.startActivity(Intent(act, Act_love_quiz::class.java))
                    else {
                        val intentIntro = Intent(act, Act_love_quiz_info::class.java)
                        intentIntro.putExtra("start", true)
                        act.startActivity(intentIntro)
                    }
                }
                "tools" -> {
                    act.openBadgeSection(9)
                }
                "pair" -> {
                    act.startActivity(Intent(act, Act_share::class.java))
                }
                "last_mission_with_checkin" -> {
                    val missions = MissionDatabase(act)
                    // Considers missions not rejected up to the user's current level; with an
                    // empty list nothing opens.
                    val missionDbs = missions.getNotRejectedUpToLevel(CoachHelpers.getLevel(act))
                    if (missionDbs.isNotEmpty()) {
                        // Starts from the first mission and replaces it only when another has a
                        // strictly later latest entry date, so ties keep the earlier one in the
                        // list. Example: latest dates 5, 9, 9 select the second mission.
                        var mission = missionDbs[0]
                        for (mis in missionDbs) {
                            if (mis.id != mission.id) {
                                if (mis.getLatestEntryDate() > mission.getLatestEntryDate()) {
                                    mission = mis
                                }
                            }
                        }
                        // A completed mission opens its mission screen; otherwise the add-mission
                        // screen opens with the mission and do_mission false.
                        if (mission.isComplete)
                            CoachHelpers.openMissionScreen(act, mission)
                        else {
                            val i = Intent(act, Act_add_mission_mission::class.java)
                            i.putExtra("mission", mission)
                            i.putExtra("do_mission", false)
                            act.startActivity(i)
                        }
                    }
                }
                "next_uncompleted_activity" -> {
                    // badge.stage is used as the id of another badge, whose progresses array lists
                    // the activities to walk; if no badge has that id nothing opens.
                    val mission = BadgeDbHelper(act).findById(badge.stage)
                    mission?.let {
                        val progresses = JSONArray(mission.progresses)
                        // Walks entries in stored order and acts only on the first one whose done
                        // flag is false; finished entries are skipped by the continue below.
                        for (i in 0 until progresses.length()) {
                            val progress = progresses.getJSONObject(i)
                            val type = progress.getString("type")
                            val thing = progress.getString("thing")
                            if (progress.getBoolean("done")) {
                                continue
                            }
                            when (type) {
                                "mission" -> {
                                    val db = MissionDatabase(act)
                                    // thing is parsed as a mission number; a non-numeric value
                                    // throws NumberFormatException, and the tool branch parses it
                                    // the same way.
                                    val missionDb = db.getMissionByNumber(thing.toInt())
                                    if (missionDb.isComplete) {
                                        CoachHelpers.openMissionScreen(act, missionDb)
                                    } else {
                                        val i = Intent(act, Act_add_mission_mission::class.java)
                                        i.putExtra("mission", missionDb)
                                        i.putExtra("do_mission", false)
                                        act.startActivity(i)
                                    }
                                }
                                "tool" -> {
                                    ToolDataStore.launchTool(act, thing.toInt())
                                }
                                "learn" -> {
                                    // If findLearn cannot resolve thing, nothing opens, but the
                                    // loop still stops at the break below.
                                    val file = CoachHelpers.findLearn(thing)
                                    file?.let {
                                        val intent = Intent(act, Act_learn::class.java)
                                        intent.putExtra("file", file)
                                        act.startActivity(intent)
                                    }
                                }
                            }
                            // Reached for the first unfinished entry whatever its type, so at most
                            // one screen opens per tap, even when the type matches none of the
                            // three branches.
                            break
                        }
                    }
                }
            }
        }

        /**
         * mark badge as completed
         * @param context context
         * @param badge Milestone
         * @param is_home_screen broadcast the obtained badge
         */
        fun awardBadge(context: Context, badge: Milestone, is_home_screen: Boolean) {
            // A completed badge is neither written again nor broadcast, so this method gives each
            // badge at most one award.
            if (badge.completed) return
            val db = BadgeDbHelper(context)
            db.markCompleted(badge)
            if (is_home_screen) {
                // Only callers passing is_home_screen send this local broadcast, carrying the
                // badge as the "badge" extra; a receiver must be registered with
                // LocalBroadcastManager for this exact action string to get it.
                val intent = Intent("gov.va.mobilehealth.ncptsd.couplescoach.ACTION_BADGE_OBTAINED")
                intent.putExtra("badge", badge)
                val manager = LocalBroadcastManager.getInstance(context)
                manager.sendBroadcast(intent)
            }
        }

        /**
         * Appends one entry to the badge's JSON progresses and writes the badge back;
         * badge.progresses is replaced on the passed object, so the caller's instance also sees
         * the longer array.
         */
        fun saveBadgeProgress(context: Context, badge: Milestone, progress: JSONObject) {
            if (badge.completed) return
            val db = BadgeDbHelper(context)
            // Parses the stored string each time, so an invalid progresses value throws
            // JSONException here before anything is written.
            val progressesJSON = JSONArray(badge.progresses)
            progressesJSON.put(progress)
            badge.progresses = progressesJSON.toString()
            db.updateProgresses(badge)
        }

        /**
         * Unlike saveBadgeProgress, replaces the whole progresses array with the one given instead
         * of appending. The write is skipped for completed badges, but the done count is still
         * computed from the given array and returned. Example: entries with done true, false, true
         * return 2.
         */
        fun saveBadgeProgressCount(context: Context, badge: Milestone, progresses: JSONArray): Int {
            if (!badge.completed) {
                val db = BadgeDbHelper(context)
                badge.progresses = progresses.toString()
                db.updateProgresses(badge)
            }
            var count = 0
            for (i in 0 until progresses.length()) {
                // Each entry must carry a boolean done key, or getBoolean throws JSONException and
                // no count is returned.
                if (progresses.getJSONObject(i).getBoolean("done")) {
                    count++
                }
            }
            return count
        }

        fun trackOptionalMissionAdded(context: Context?) {
            context?.let {
                val badge = getBadge(it, "add_optional_mission")

                if (badge != null) {
                    // The timestamp entry is saved before the award, so the badge keeps a record
                    // of the event that earned it; the first addition awards.
                    val progress = JSONObject().put("time", System.currentTimeMillis())
                    saveBadgeProgress(context, badge, progress)
                    awardBadge(context, badge, false)
                }
            }
        }

        fun trackLoveNotesQuizzes(context: Context?) {
            context?.let {
                val badge = getBadge(it, "add_or_response_5_quizzes_love_notes")

                if (badge != null) {
                    // Read before the save below, so its length counts only earlier quizzes.
                    val progresses = JSONArray(badge.progresses)
                    val progress = JSONObject().put("time", System.currentTimeMillis())
                    saveBadgeProgress(context, badge, progress)
                    // Length plus one counts this quiz. Example: four stored entries make this the
                    // fifth and the badge is awarded; the equality means only the call that
                    // reaches exactly five awards.
                    if (progresses.length() + 1 == 5) {
                        awardBadge(context, badge, false)
                    }
                }
            }
        }

        fun trackStrengthsAdded(context: Context?) {
            context?.let {
                val badge = getBadge(it, "add_seeing_strenghts")

                if (badge != null) {
                    val progress = JSONObject().put("time", System.currentTimeMillis())
                    saveBadgeProgress(context, badge, progress)
                    awardBadge(context, badge, false)
                }
            }
        }

        fun trackGoalAdded(context: Context?) {
            context?.let {
                val badge = getBadge(it, "added_goal")

                if (badge != null) {
                    val progress = JSONObject().put("time", System.currentTimeMillis())
                    saveBadgeProgress(context, badge, progress)
                    awardBadge(context, badge, false)
                }
            }
        }

        fun trackAddedToolContent(context: Context?, toolId: Int) {
            context?.let {
                val badge = getBadge(it, "added_content_5_tools")

                if (badge != null) {
                    val progresses = JSONArray(badge.progresses)

                    // Scans for an entry with this tool id, so adding content to the same tool
                    // again records nothing; an entry without an id key would make getInt throw.
                    var found = false
                    for (i in 0 until progresses.length()) {
                        val p = progresses.getJSONObject(i)

                        if (p.getInt("id") == toolId) {
                            found = true
                            break
                        }
                    }

                    if (!found) {
                        // Stores the tool id with the time so later calls can tell which tools are
                        // already counted.
                        val progress = JSONObject().put("time", System.currentTimeMillis()).put("id", toolId)
                        saveBadgeProgress(context, badge, progress)
                        // Counts distinct tool ids. Example: with four different ids stored, a
                        // fifth new id awards the badge.
                        if (progresses.length() + 1 == 5) {
                            awardBadge(context, badge, false)
                        }
                    }
                }
            }
        }

        fun trackEmotionAdded(context: Context?) {
            context?.let {
                val badge = getBadge(it, "add_emotion")

                if (badge != null) {
                    val progress = JSONObject().put("time", System.currentTimeMillis())
                    saveBadgeProgress(context, badge, progress)
                    awardBadge(context, badge, false)
                }
            }
        }

        fun trackGoalsAddedOrUpdated(context: Context?, is_home_screen: Boolean, isAdd: Boolean) {
            context?.let {
                // Counters start at one for the current event on its own side; the loop below adds
                // the earlier entries, which were read before saving.
                var addedCount = if (isAdd) 1 else 0
                var updatedCount = if (isAdd) 0 else 1

                val badge = getBadge(it, "added_and_updated_3_goals")

                if (badge != null) {
                    val progresses = JSONArray(badge.progresses)
                    // The create flag records whether this event was an addition or an update,
                    // which the loop reads on later calls.
                    val progress = JSONObject().put("time", System.currentTimeMillis()).put("create", isAdd)
                    saveBadgeProgress(context, badge, progress)
                    // all except current progress
                    for (i in 0 until progresses.length()) {
                        if (progresses.getJSONObject(i).getBoolean("create"))
                            addedCount++
                        else
                            updatedCount++
                    }
                    // Both sides need at least three. Example: two earlier creates and three
                    // earlier updates plus this create give 3 and 3, which awards; is_home_screen
                    // decides whether the award is broadcast.
                    if (addedCount >= 3 && updatedCount >= 3) {
                        awardBadge(context, badge, is_home_screen)
                    }
                }
            }
        }

        fun trackAppLaunches(context: Context?) {
            context?.let {
                val badge = getBadge(it, "app_launched_3_times")

                if (badge != null) {
                    // Earlier launches only; the current launch is the plus one below.
                    val progresses = JSONArray(badge.progresses)
                    val progress = JSONObject().put("time", System.currentTimeMillis())
                    saveBadgeProgress(context, badge, progress)
                    // The third recorded launch awards, and this award is always broadcast because
                    // true is passed to awardBadge.
                    if (progresses.length() + 1 == 3) {
                        awardBadge(context, badge, true)
                    }
                }
            }
        }

        fun loadBadgesFromAsset(context: Context) {
            val db = BadgeDbHelper(context)
            // The asset must hold a JSON array of badge objects; a missing required key such as
            // id, name or trigger throws JSONException and stops the load, leaving earlier badges
            // already inserted.
            val badged_json = CoachUtils.readAssetText(context, "badges.json")
            val badges = JSONArray(badged_json)
            for (i in 0 until badges.length()) {
                val badge = badges.getJSONObject(i)
                val id = badge.getInt("id")
                val name = badge.getString("name")
                val congrats_text = badge.getString("congrats_text")
                val content_before_completion = badge.getString("content_before_completion")
                val content_after_completion = badge.getString("content_after_completion")
                val drawable_res_name = badge.getString("image")
                val trigger = badge.getString("trigger")

                var cta: String? = null
                var ctaBtn: String? = null
                // cta_btn is read only when cta is present and not null, and in that case it must
                // exist too.
                if (CoachUtils.hasNonNullJsonValue(badge, "cta")) {
                    cta = badge.getString("cta")
                    ctaBtn = badge.getString("cta_btn")
                }

                var arguments: String? = null
                var progresses = "[]"
                // Each argument object becomes a progress entry with the same type and thing and
                // done false, the shape that trackThingCompleted and the next_uncompleted_activity
                // branch read. Badges without arguments start with an empty array.
                if (CoachUtils.hasNonNullJsonValue(badge, "arguments")) {
                    arguments = badge.getString("arguments")
                    val progresses_json = JSONArray()
                    val arguments_json = JSONArray(arguments)
                    for (j in 0 until arguments_json.length()) {
                        val obj = arguments_json.getJSONObject(j)
                        // getString on type and thing throws if an argument object lacks either
                        // key.
                        val progress = JSONObject().put("type", obj.getString("type")).put("thing", obj.getString("thing")).put("done", false)
                        progresses_json.put(progress)
                    }
                    progresses = progresses_json.toString()
                }

                // Each badge is inserted as not completed with its derived progresses; the
                // constructor arguments are positional, so their order must match Milestone's
                // parameters.
                val b = Milestone(id, name, congrats_text, content_before_completion, content_after_completion, drawable_res_name, cta, ctaBtn, trigger, progresses, false, arguments, false)
                db.insertBadge(b)
            }
        }

        /**
         * log opening of learn
         * @param context context
         */
        fun trackLearnOpened(context: Context?) {
            context?.let {
                // Awards on the first opening of any learn item.
                val badge = getBadge(it, "opened_1_learn")
                if (badge != null) {
                    val progress = JSONObject().put("time", System.currentTimeMillis())
                    saveBadgeProgress(context, badge, progress)
                    awardBadge(context, badge, false)
                }
            }
        }


        /**
         * mark a completed thing as done in every badge that lists it
         * @param context context
         * @param type type of the thing
         * @param thing thing id
         * @param is_home_screen is home screen
         */
        fun trackThingCompleted(context: Context?, type: String, thing: String, is_home_screen: Boolean) {

            context?.let {
                val badges = getAllBadges(it)
                for (badge in badges) {
                    // Each badge's progresses are parsed separately, so one call can update
                    // several badges that list the same thing.
                    val progresses = JSONArray(badge.progresses)
                    for (i in 0 until progresses.length()) {
                        val progress = progresses.getJSONObject(i)
                        val type1 = progress.getString("type")
                        val thing1 = progress.getString("thing")
                        // Type and thing are both compared ignoring case. Example: type "Mission"
                        // and thing "4" match a stored entry of type "mission" and thing "4".
                        if (thing1.equals(thing, ignoreCase = true) && type1.equals(type, ignoreCase = true)) {
                            // progress is an element of progresses, so setting done here changes
                            // the array that saveBadgeProgressCount stores and counts.
                            progress.put("done", true)
                            val count = saveBadgeProgressCount(context, badge, progresses)
                            // The trigger picks the threshold: at least two done, at least three
                            // done, or every entry done. Example: a complete_things badge with
                            // four entries, three already done, reaches 4 of 4 here and is
                            // awarded. Badges with other triggers only have the array saved.
                            when (badge.trigger) {
                                "complete_things_least2" -> if (count >= 2) {
                                    awardBadge(context, badge, is_home_screen)
                                }
                                "complete_things_least3" -> if (count >= 3) {
                                    awardBadge(context, badge, is_home_screen)
                                }
                                "complete_things" -> if (count == progresses.length()) {
                                    awardBadge(context, badge, is_home_screen)
                                }
                            }
                            // Only the first matching entry per badge is marked on each call.
                            break
                        }
                    }
                }
            }
        }

        /**
         * track active listening done alone and with the partner
         * @param context context
         * @param is_partner_mode is partner mode
         */
        fun trackActiveListening(context: Context?, is_partner_mode: Boolean) {
            context?.let {
                val badge = getBadge(it, "active_listening_self_partner")
                if (badge != null) {
                    val progresses = JSONArray(badge.progresses)
                    // Nullable flags record whether any earlier entry was done alone or with the
                    // partner; an entry without a partner key throws on getBoolean.
                    var self: Boolean? = null
                    var partner: Boolean? = null
                    for (i in 0 until progresses.length()) {
                        val progress = progresses.getJSONObject(i)
                        if (progress.getBoolean("partner")) {
                            partner = true
                        } else {
                            self = true
                        }
                    }
                    // The current entry is saved, but the flags above were set before it, so it is
                    // not counted in them.
                    val progress = JSONObject().put("partner", is_partner_mode).put("time", System.currentTimeMillis())
                    saveBadgeProgress(context, badge, progress)
                    // The award needs the current mode to be the opposite of one seen before.
                    // Example: an earlier solo session plus this partner session awards, while two
                    // solo sessions do not.
                    if (self != null && is_partner_mode) {
                        awardBadge(context, badge, false)
                    } else if (partner != null && !is_partner_mode) {
                        awardBadge(context, badge, false)
                    }
                }
            }
        }

        /**
         * track completed relationship check-in
         * @param context context
         * @param is_home_screen is home screen
         */
        fun trackRelationshipCheckIn(context: Context?, is_home_screen: Boolean) {
            context?.let {
                val badge = getBadge(it, "checkin_relationship_same")
                if (badge != null) {
                    // Recurring missions are skipped; the first other mission with at least one
                    // entry in both history and extraHistory saves progress and awards, and the
                    // labelled break stops the scan so this happens at most once per call.
                    NOT_RECURRING@ for (missionDb in MissionDatabase(context).getNotRejectedUpToLevel(CoachHelpers.getLevel(context))) {
                        if (missionDb.isRecurring) {
                            continue
                        }
                        val history_yourself = JSONArray(missionDb.history)
                        val partner_yourself = JSONArray(missionDb.extraHistory)
                        if (history_yourself.length() >= 1 &&
                                partner_yourself.length() >= 1) {
                            val progress = JSONObject().put("time", System.currentTimeMillis())
                            saveBadgeProgress(context, badge, progress)
                            awardBadge(context, badge, is_home_screen)
                            break@NOT_RECURRING
                        }
                    }
                }
            }
        }

        /**
         * check if userdata assessments reach 3
         * @param context context
         */
        fun trackAssessments(context: Context?) {
            context?.let {
                val badge = BadgeTracker.getBadge(context, "assessments_3")
                if (badge != null) {
                    val db = UserDataDbHelper(context)
                    // Sums the entries in both assessment lists. Example: 2 behaviors and 1
                    // satisfaction give 3.
                    val count = db.getAllBehaviors().size + db.getAllSatisfactions().size
                    val progress = JSONObject().put("time", System.currentTimeMillis())
                    // A progress entry is saved on every call, whether or not the count reaches
                    // the award.
                    BadgeTracker.saveBadgeProgress(context, badge, progress)
                    // The award needs the total to equal exactly 3.
                    if (count == 3) {
                        BadgeTracker.awardBadge(context, badge, false)
                    }
                }
            }
        }

        /**
         * check if user data reaches 2 times in each assessments behavior and satisfaction
         * @param context context
         */
        fun trackSatisfactionBehavior(context: Context?) {
            context?.let {
                val badge = BadgeTracker.getBadge(context, "saisfaction_and_behavior_2_times")
                if (badge != null) {
                    val db = UserDataDbHelper(context)
                    val behaviorCount = db.getAllBehaviors().size
                    val satisfactionCount = db.getAllSatisfactions().size
                    val progress = JSONObject().put("time", System.currentTimeMillis())
                    BadgeTracker.saveBadgeProgress(context, badge, progress)
                    // Both counts must be at least 2 on the same call. Example: 2 behaviors and 3
                    // satisfactions award it.
                    if (behaviorCount >= 2 && satisfactionCount >= 2) {
                        BadgeTracker.awardBadge(context, badge, false)
                    }
                }
            }
        }

        /**
         * track pair with partner achievement
         * @param context context
         */
        fun trackPair(context: Context?) {
            context?.let {
                val badge = BadgeTracker.getBadge(context, "pair")
                // Nothing is recorded until the tutorial has been seen; once it has, the award is
                // always broadcast.
                if (badge != null && CoachHelpers.isTutorialSeen(context)) {
                    val progress = JSONObject().put("time", System.currentTimeMillis())
                    BadgeTracker.saveBadgeProgress(context, badge, progress)
                    BadgeTracker.awardBadge(context, badge, true)
                }
            }
        }

        /**
         * track post or love notes based on trigger
         * @param isNew is new
         * @param context context
         */
        fun trackLoveNotes(context: Context?, isNew: Boolean) {
            context?.let {
                // isNew selects between two badges: new notes award on the fifth stored entry,
                // while posted notes award on the first.
                val badge = if (isNew)
                    BadgeTracker.getBadge(context, "add_at_least_5_love_notes")
                else
                    BadgeTracker.getBadge(context, "post_love_notes")

                if (badge != null) {
                    // Read before the save, so its length excludes the current note.
                    val progress = JSONArray(badge.progresses)
                    val progress1 = JSONObject().put("time", System.currentTimeMillis())
                    BadgeTracker.saveBadgeProgress(context, badge, progress1)
                    if (isNew) {
                        if (progress.length() + 1 == 5) {
                            BadgeTracker.awardBadge(context, badge, false)
                        }
                    } else {
                        BadgeTracker.awardBadge(context, badge, false)
                    }
                }
            }
        }

        /**
         * track half or all learn progress
         * @param context context
         * @param isHalf is half
         * @param learn_id learn id
         */
        fun trackLearnProgress(context: Context?, learn_id: String, isHalf: Boolean) {
            context?.let {
                val badge = if (isHalf)
                    BadgeTracker.getBadge(context, "learn_half")
                else
                    BadgeTracker.getBadge(context, "learn_all")

                if (badge != null) {
                    // Both the holder instance and its list are asserted non-null, so calling this
                    // before learns are loaded throws NullPointerException.
                    val learns = LearnsHolder.instance!!.learns!!
                    val learnsLength = learns.size

                    val learnedArr = JSONArray(badge.progresses)

                    // Each learn id is recorded once per badge; reopening the same learn changes
                    // nothing.
                    var found = false
                    for (i in 0 until learnedArr.length()) {
                        if (learnedArr.getJSONObject(i).getString("id") == learn_id) {
                            found = true
                            break
                        }
                    }

                    if (!found) {
                        val itemJSON = JSONObject().put("id", learn_id).put("time", System.currentTimeMillis())
                        BadgeTracker.saveBadgeProgress(context, badge, itemJSON)
                        // Earlier distinct learns plus the current one.
                        val myCount = learnedArr.length() + 1

                        if (isHalf) {
                            // Half uses integer division. Example: with 9 learns, 9 / 2 is 4, so
                            // the fourth distinct learn awards learn_half, while learn_all needs
                            // all 9.
                            if (myCount >= learnsLength / 2) {
                                BadgeTracker.awardBadge(context, badge, false)
                            }
                        } else {
                            if (myCount >= learnsLength) {
                                BadgeTracker.awardBadge(context, badge, false)
                            }
                        }
                    }
                }
            }
        }

        /**
         * track learns read per level
         * @param context context
         * @param learn learn to read
         */
        fun trackLearnReadByLevel(context: Context?, learn: Learn) {
            context?.let {
                val learns = LearnsHolder.instance!!.learns
                val level = learn.level

                // Levels 1 to 4 keep their own badge; any other level, including 0 or negative
                // values, uses the level 5 badge.
                val leveled = if (level in 1..4) level else 5

                val badgeId: String = when (leveled) {
                    1 -> "read_all_l1_learn"
                    2 -> "read_all_l2_learn"
                    3 -> "read_all_l3_learn"
                    4 -> "read_all_l4_learn"
                    else -> "read_all_l5_learn"
                }

                // The filter compares each learn's own level to the bucketed value, so learns
                // outside 1 to 5 are not in this count even though they record progress on the
                // level 5 badge.
                val levelLearns: List<Learn> = learns!!.filter { it.level == leveled }
                val badge = BadgeTracker.getBadge(context, badgeId)
                if (badge != null) {
                    val learnedArr = JSONArray(badge.progresses)

                    // A learn id already stored ends the call, so each distinct learn adds one entry.
                    // The award fires when the stored count plus this one equals the level's learn
                    // count exactly.
                    for (i in 0 until learnedArr.length()) {
                        if (learnedArr.getJSONObject(i).getString("id") == learn.id.toString()) return@let
                    }
                    val itemJSON = JSONObject().put("id", learn.id).put("time", System.currentTimeMillis())
                    BadgeTracker.saveBadgeProgress(context, badge, itemJSON)
                    val myCount = learnedArr.length() + 1

                    // Example: a level with 6 learns and 5 distinct ids stored awards on the sixth
                    // new id.
                    if (myCount == levelLearns.size) {
                        BadgeTracker.awardBadge(context, badge, false)
                    }
                }
            }
        }

        /**
         * track count of daily checking in
         * @param context context
         */
        fun trackThreeDayCheckInStreak(context: Context?) {
            context?.let {
                val badge = getBadge(context, "checkin_3_days_row")
                if (badge != null) {
                    val db = MissionDatabase(context)
                    var found = false
                    // Each mission's history is checked on its own, so check-ins spread over
                    // different missions do not combine into a streak.
                    val missions = db.getNotRejectedUpToLevel(CoachHelpers.getLevel(context))
                    val cal = Calendar.getInstance()
                    for (mis in missions) {
                        val history = JSONArray(mis.history)
                        // Missions with no history are skipped.
                        if (history.length() <= 0) continue
                        // The walk treats entries as ordered by date: it starts at the last one
                        // and moves backward while each earlier entry falls on the day before the
                        // one last matched.
                        val record = history.getJSONObject(history.length() - 1)
                        cal.timeInMillis = record.getLong("date")
                        var count = 1
                        for (j in history.length() - 2 downTo 0) {
                            val entry = history.getJSONObject(j)
                            val c = Calendar.getInstance()
                            c.timeInMillis = entry.getLong("date")
                            val d = c.get(Calendar.DAY_OF_YEAR)
                            // cal steps back one day each iteration and is compared with the
                            // earlier entry's day of year; Calendar.add rolls over the year, so a
                            // streak across the new year still matches. Example: last entries on
                            // days 98, 99 and 100 give count 3.
                            cal.add(Calendar.DAY_OF_YEAR, -1)
                            if (cal.get(Calendar.DAY_OF_YEAR) == d) {
                                count++
                                cal[Calendar.DAY_OF_YEAR] = d
                            } else {
                                // Any gap, or two entries on the same day, ends the walk for this
                                // mission.
                                break
                            }
                        }
                        // A mission sets found only when its trailing run counts exactly 3.
                        if (count == 3) {
                            found = true
                            break
                        }
                    }
                    if (found) {
                        // Progress is saved only when a streak was found, then the badge is
                        // awarded without a broadcast.
                        val progress = JSONObject().put("time", System.currentTimeMillis())
                        saveBadgeProgress(context, badge, progress)
                        awardBadge(context, badge, false)
                    }
                }
            }
        }

        /**
         * track if 2 check-ins are completed in same day
         * @param context context
         * @param level mission level
         */
        fun trackSameDayCheckIns(context: Context?, level: Int) {
            context?.let {
                val missions = MissionDatabase(context)
                val trigger: String
                // Levels 3 and 5 check only missions at that level, each with its own trigger; any
                // other value checks all missions up to the user's current level under the general
                // trigger.
                val levelMissions: ArrayList<UserProgress> = if (level == 3) {
                    trigger = "l3_check_in_2_missions_same_day"
                    missions.getNotRejectedAtLevel(3)
                } else if (level == 5) {
                    trigger = "l5_check_in_2_missions_same_day"
                    missions.getNotRejectedAtLevel(5)
                } else {
                    trigger = "check_in_2_missions_same_day"
                    missions.getNotRejectedUpToLevel(CoachHelpers.getLevel(context))
                }
                val badge = getBadge(context, trigger)
                if (badge != null) {
                    var found = false
                    // Compares every pair of distinct missions by their latest entry dates; found
                    // becomes true when CoachUtils.isSameDayMillis reports the same day.
                    for (mission in levelMissions) {
                        val date = mission.getLatestEntryDate()
                        for (mission2 in levelMissions) {
                            if (mission2.id != mission.id) {
                                val date2 = mission2.getLatestEntryDate()
                                // Missions whose latest date is -1 are left out of the comparison.
                                if (date != -1L && date2 != -1L) {
                                    if (CoachUtils.isSameDayMillis(mission.getLatestEntryDate(), mission2.getLatestEntryDate())) {
                                        found = true
                                    }
                                }
                            }
                        }
                        // Stops the outer loop after the first mission that has a same-day
                        // partner.
                        if (found) {
                            break
                        }
                    }
                    // Progress is saved only when a same-day pair exists. Example: two missions
                    // last checked in at 9:00 and 18:00 on one day award the badge.
                    if (found) {
                        val progress = JSONObject().put("time", System.currentTimeMillis())
                        saveBadgeProgress(context, badge, progress)
                        awardBadge(context, badge, false)
                    }
                }
            }
        }

        /**
         * track check-ins completed
         * @param context context
         */
        fun trackCheckInCompleted(context: Context?) {
            context?.let {
                // Awards on the first completed check-in.
                val badge = getBadge(it, "checkin_completed_mission")
                if (badge != null) {
                    val progress = JSONObject().put("time", System.currentTimeMillis())
                    saveBadgeProgress(context, badge, progress)
                    awardBadge(context, badge, false)
                }
            }
        }

        /**
         * track completion of a level 5 mission
         * @param context context
         * @param isHome is home
         */
        fun trackLevel5MissionCompleted(context: Context?, isHome: Boolean) {
            context?.let {
                val badge = getBadge(it, "complete_a_level_5_mission")
                if (badge != null) {
                    val progress = JSONObject().put("time", System.currentTimeMillis())
                    saveBadgeProgress(context, badge, progress)
                    // isHome decides whether this award is broadcast to the home screen.
                    awardBadge(context, badge, isHome)
                }
            }
        }

        /**
         * track completion of 3 level 4 missions
         * @param context context
         */
        fun trackThreeLevel4Missions(context: Context?, isHome: Boolean) {
            context?.let {
                val badge = getBadge(it, "complete_3_l4_missions")
                if (badge != null) {
                    // Earlier completions only; the current one is the plus one below.
                    val progresses = JSONArray(badge.progresses)
                    val progress = JSONObject().put("time", System.currentTimeMillis())
                    saveBadgeProgress(context, badge, progress)
                    // The third recorded completion awards; the equality means only the call that
                    // reaches exactly three entries awards.
                    if (progresses.length() + 1 == 3) {
                        awardBadge(context, badge, isHome)
                    }
                }
            }
        }

        /**
         * track acceptance of an optional relationship mission
         * @param context context
         */
        fun trackOptionalMissionAccepted(context: Context?) {
            context?.let {
                // Awards on the first accepted optional mission.
                val badge = getBadge(it, "accept_optional_relationship_mission")
                if (badge != null) {
                    val progress = JSONObject().put("time", System.currentTimeMillis())
                    saveBadgeProgress(context, badge, progress)
                    awardBadge(context, badge, false)
                }
            }
        }

        /**
         * track love quizzes
         * @param context context
         */
        fun trackQuateRaCompleted(context: Context?) {
            context?.let {
                // Awards on the first completed love quiz.
                val badge = getBadge(it, "complete_love_quiz")
                if (badge != null) {
                    val progress = JSONObject().put("time", System.currentTimeMillis())
                    saveBadgeProgress(context, badge, progress)
                    awardBadge(context, badge, false)
                }
            }
        }
    }
}
