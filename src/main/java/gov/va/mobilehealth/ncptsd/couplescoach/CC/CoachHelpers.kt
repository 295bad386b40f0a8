/*
 * Collects the app's shared helpers in a companion object. They cover the level and profile read
 * from preferences and a serialized profile file, push registration, change flags kept on the App
 * object, mission status and daily check-in recording, screen-size arithmetic, and loaders that
 * turn JSON assets into model lists. The mission helpers work on the JSON arrays stored in
 * UserProgress.history and extraHistory. recordCheckIns appends entries whose congratulated flag
 * is false, maybeCongratulate later sets those flags, and getMissionStatus compares both array
 * lengths with goalCount. FeelingsLoader builds the feeling groups from their own content asset.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.CC

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.FragmentManager

import app.dialogs.CompletedMissionDialog
import app.dialogs.PairedDialog
import app.dialogs.PartDoneDialog
import app.dialogs.YouDidItDialog
import app.model.Feeling
import app.model.FeelingGroup
import app.model.QuizAnswer
import app.push.api.PushApi
import app.sync.tasks.ImagePostTask

import com.google.firebase.messaging.FirebaseMessaging

import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Act_add_mission_mission
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Act_tips_for_success
import gov.va.mobilehealth.ncptsd.couplescoach.CC.content.ContentRequest
import gov.va.mobilehealth.ncptsd.couplescoach.CC.content.ContentViews
import gov.va.mobilehealth.ncptsd.couplescoach.CC.content.MarkdownBlockBuilder
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Goal
import gov.va.mobilehealth.ncptsd.couplescoach.Data.GoalSuccess
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Learn
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Lesson
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Mission
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Tile
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Tutorial
import gov.va.mobilehealth.ncptsd.couplescoach.Data.UserProfile
import gov.va.mobilehealth.ncptsd.couplescoach.Data.UserProgress
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.storage.App
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeTracker
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LearnsHolder
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionDatabase
import gov.va.mobilehealth.ncptsd.couplescoach.storage.WarningSignDb

import java.io.File
import java.io.IOException
import java.io.ObjectInputStream
import java.util.Calendar
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

class CoachHelpers
{
    companion object Helpers
    {
        // Status codes returned by getMissionStatus. Only complete and in-progress have getters,
        // and openMissionDialog treats every code other than in-progress as done.
        private const val codeCheckIn = 0
        private const val codeInProgress = 1
        private const val codeComplete = 2

        // Love style keys of QuizAnswer and the labels shared with the partner through the server
        private val loveStyleLabels = mapOf(
            "gifts" to "Gifts",
            "acts_of_service" to "Acts of Service",
            "quality_time" to "Quality Time",
            "physical_affection" to "Physical Affection",
            "emotional_intimacy" to "Emotional Intimacy",
            "kind_words" to "Kind Words"
        )

        fun getLevel(context: Context?): Int {
            // Falls back to the default level both when no preferences are available and when the
            // key is unset.
            return CoachUtils.getPreferences(context)?.getInt(AppConstants.getLevelKey(), AppConstants.getDefaultLevel())
                ?: AppConstants.getDefaultLevel()
        }

        fun saveLevel(context: Context, level: Int) {
            // A null editor from getPreferencesEditor throws here instead of silently skipping the
            // save.
            CoachUtils.getPreferencesEditor(context)!!.putInt(AppConstants.getLevelKey(), level).apply()
        }

        fun getLevelTitle(level: Int): Int {
            // Levels 0 through 5 have their own names; 6 and above, and any negative value, share
            // the last one.
            return when (level) {
                0 -> R.string.lev_0_name
                1 -> R.string.lev_1_name
                2 -> R.string.lev_2_name
                3 -> R.string.lev_3_name
                4 -> R.string.lev_4_name
                5 -> R.string.lev_5_name
                else -> R.string.lev_6_name
            }
        }

        // The level number, or the "continuing" label from level 6 on
        fun getCheckInCountLabel(context: Context): String {
            val level = getLevel(context)
            // For example, level 4 shows "4" and level 7 shows the continuing label.
            return if (level < 6) level.toString() else context.getString(R.string.continuing)
        }

        fun getLevelAboutFile(context: Context): String {
            // For level 3 this gives "level_about/level3.json"; whether that asset exists is left
            // to the reader.
            return String.format("level_about/level%d.json", getLevel(context))
        }

        // The level the server last reported, as saved in the profile
        fun getProfileAge(context: Context): Int {
            return loadProfile(context)?.level ?: AppConstants.getDefaultLevel()
        }

        fun loadProfile(context: Context): UserProfile? {
            // With no profile file, this returns null without trying to read.
            if (context.getFileStreamPath("profile").exists()) {
                try {
                    // use closes the stream after the read and on any thrown error.
                    ObjectInputStream(context.openFileInput("profile")).use {
                        return it.readObject() as UserProfile
                    }
                } catch (c: ClassNotFoundException) {
                    // Class and I/O failures are logged and fall through to null, so callers treat
                    // an unreadable profile like a missing one.
                    c.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return null
        }

        // A stored PIN sends every start through the PIN screen
        fun hasSavedProfile(context: Context): Boolean {
            // Only the presence of a PIN string counts; its value is not checked.
            return CoachUtils.getPreferences(context)!!.getString(AppConstants.getPinKey(), null) != null
        }

        // True once the user is paired with a partner
        fun isTutorialSeen(context: Context?): Boolean {
            return CoachUtils.getBooleanPreference(context, AppConstants.getUP1(), false)
        }

        fun clearFirstRunFlag(context: Context) {
            CoachUtils.getPreferencesEditor(context)!!.putBoolean(AppConstants.tutorialSeenKey, false).apply()
        }

        fun clearRelationshipTutorial(context: Context) {
            CoachUtils.getPreferencesEditor(context)!!.putBoolean(AppConstants.relationshipTutorialKey, false).apply()
        }

        // Turns notifications on, as the settings switch does
        fun activateFirstRun(context: Context) {
            CoachUtils.getPreferencesEditor(context)!!.putBoolean(AppConstants.getNotificationsKey(), true).apply()
            // The flag is saved before the token request starts, so it stays on even if no token
            // arrives.
            initPushRegistration(context)
        }

        fun initPushRegistration(context: Context) {
            // Registration runs only on success; a failed token request leaves the push server
            // without this device until the next call.
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                registerPushToken(context, token)
            }
        }

        // The device's token and its topics (everyone, and this device) go to the push server
        fun registerPushToken(context: Context, token: String) {
            // Both requests use the same device id, which also serves as a per-device topic name
            // next to the shared "all" topic.
            PushApi.sendToken(context, null, CoachUtils.getDeviceId(context), token)
            PushApi.registerTopics(context, null, CoachUtils.getDeviceId(context), JSONArray().put("all").put(CoachUtils.getDeviceId(context)))
        }

        fun subscribeTopics(context: Context) {
            // Sends one request that removes every topic registered for this device id.
            PushApi.unregisterAllTopics(context, CoachUtils.getDeviceId(context))
        }

        fun createNotificationChannel(context: Context) {
            // Channels exist only from Android O on, so earlier versions skip this. Creating a
            // channel with an existing id makes no duplicate, so the call can run on every start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    context.getString(R.string.notif_channel_id),
                    context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
            }
        }

        fun getAppVersion(): String {
            return AppConstants.appVersion
        }

        // These casts require the process's Application to be App; any other type throws
        // ClassCastException.
        fun setFavoritesChanged(app: Application, changed: Boolean) {
            (app as App).favoritesChanged = changed
        }

        fun isFavoritesChanged(app: Application): Boolean {
            return (app as App).favoritesChanged
        }

        fun setLearnFavoritesChanged(app: Application, changed: Boolean) {
            (app as App).learnFavoritesChanged = changed
        }

        fun isLearnFavoritesChanged(app: Application): Boolean {
            return (app as App).learnFavoritesChanged
        }

        fun setLoveNotesChanged(app: Application, changed: Boolean) {
            (app as App).loveNotesChanged = changed
        }

        fun isLoveNotesChanged(app: Application): Boolean {
            return (app as App).loveNotesChanged
        }

        fun setMissionsChanged(app: Application, changed: Boolean) {
            (app as App).missionsChanged = changed
        }

        // Reads the same flag setMissionsChanged sets, which recordCheckIns raises after every
        // recorded check-in.
        fun isReloadRequested(app: Application): Boolean {
            return (app as App).missionsChanged
        }

        fun getMissionType(mission: UserProgress): String {
            // summary must be JSON object text with a type key, or this throws.
            return JSONObject(mission.summary).getString("type")
        }

        // A relationship mission is complete only when both partners reached the goal
        fun getMissionStatus(mission: UserProgress, historyCount: Int, extraHistoryCount: Int): Int {
            // A missing goalCount counts as 0, which makes every mission complete. With goal 3: 2
            // user check-ins give check-in; 3 with 1 partner check-in give in progress; 3 with 3
            // partner check-ins, or a recurring mission with 3, give complete.
            val goal = mission.goalCount ?: 0
            return if (historyCount < goal) {
                codeCheckIn
            } else if (mission.isRecurring || extraHistoryCount >= goal) {
                codeComplete
            } else {
                codeInProgress
            }
        }

        fun getCodeComplete(): Int {
            return codeComplete
        }

        fun getCodeInProgressValue(): Int {
            return codeInProgress
        }

        fun getLatestCheckInDate(history: JSONArray, extraHistory: JSONArray): Long {
            // -1 is returned when both arrays are empty; every entry must have a date field.
            var latest = -1L
            // Both arrays are scanned, so the newer check-in of either array wins.
            for (entries in arrayOf(history, extraHistory)) {
                for (i in 0 until entries.length()) {
                    latest = maxOf(latest, entries.getJSONObject(i).getLong("date"))
                }
            }
            return latest
        }

        /**
         * Marks the check-ins not yet congratulated and returns false, so the caller shows its
         * dialog; returns true when there was nothing new.
         */
        fun maybeCongratulate(activity: Activity, missionId: Int, history: JSONArray, save: Boolean, partner: Boolean): Boolean {
            var found = false
            for (i in 0 until history.length()) {
                val entry = history.getJSONObject(i)
                // optBoolean defaults to true, so entries without the field count as already
                // congratulated; only entries explicitly set to false are new.
                if (!entry.optBoolean("congratulated", true)) {
                    // Changes the caller's array in place, so the caller sees the flags set even
                    // when save is false.
                    entry.put("congratulated", true)
                    found = true
                }
            }
            // Nothing is written when no entry changed, so repeated calls without new check-ins
            // cause no database work.
            if (found && save) {
                val db = MissionDatabase(activity)
                if (partner) {
                    // The whole array is written back as text, replacing the stored history of the
                    // chosen side.
                    db.saveHistoryPartner(activity, missionId, history.toString(), -1)
                } else {
                    db.saveHistory(activity, missionId, history.toString(), -1)
                }
            }
            return !found
        }

        fun buildMissionFragment(activity: Activity, fragmentManager: FragmentManager, mission: UserProgress): CompletedMissionDialog {
            // The dialog is returned without being shown; the caller decides when to show it.
            val dialog = CompletedMissionDialog()
            dialog.setArgs(mission, true)
            return dialog
        }

        fun openMissionDialog(activity: Activity, code: Int, mission: UserProgress, fragmentManager: FragmentManager, history: JSONArray) {
            // Every code other than in-progress, including check-in, leads to the success dialog.
            if (code == codeInProgress) {
                PartDoneDialog().show(fragmentManager, "")
            } else {
                // With goal 3, only a fourth or later check-in is tracked for the badge. goalCount
                // must be non-null here or this throws.
                if (history.length() > mission.goalCount!!) {
                    BadgeTracker.trackCheckInCompleted(activity)
                }
                YouDidItDialog().show(fragmentManager, "")
            }
        }

        fun bindMissionViews(
            activity: Activity,
            frequencyText: TextView,
            whyMattersLayout: LinearLayout,
            whyMattersContent: LinearLayout,
            tipsButton: AppCompatButton,
            stopButton: AppCompatButton,
            mission: UserProgress
        ) {
            // A missing goal shows as 0.
            val goal = mission.goalCount ?: 0
            // Same wording as the add-mission screen
            if (mission.step == 12) {
                // Step 12 gets a fixed wording; every other step builds one from the goal.
                frequencyText.text = activity.getString(R.string.one_time_per_day)
            } else {
                // The singular strings are used only for a goal of exactly 1, and the goal appears
                // twice: goal 5 gives "5 <times> 5 <days>".
                val times = activity.getString(if (goal == 1) R.string.time_over else R.string.times_over)
                val days = activity.getString(if (goal == 1) R.string.day_s else R.string.days_s)
                frequencyText.text = "$goal $times $goal $days"
            }

            val detail = mission.detail
            // Without detail text, the whole why-it-matters section is hidden rather than left
            // empty.
            if (detail != null && detail.isNotEmpty()) {
                ContentRenderer.renderContent(activity, activity.layoutInflater, whyMattersContent, detail,
                    R.dimen.txt_normal, R.dimen.padding_mlarge, R.color.black, false)
            } else {
                whyMattersLayout.visibility = View.GONE
            }

            // A mission without a code has no tips screen, so its button is hidden; the level
            // style below is still applied to it.
            if (mission.code.isNullOrEmpty()) {
                tipsButton.visibility = View.GONE
            } else {
                tipsButton.setOnClickListener {
                    val tips = Intent(activity, Act_tips_for_success::class.java)
                    tips.putExtra("mission", mission)
                    activity.startActivity(tips)
                }
            }
            LevelTheme.applyLevelButtonStyle(activity, tipsButton)
            LevelTheme.applyLevelButtonStyle(activity, stopButton)
        }

        fun findLearn(learnId: String): Learn? {
            // A linear search over the loaded learns; null when the holder or its list is null or
            // no id matches.
            return LearnsHolder.getOrCreateInstance()?.learns?.firstOrNull { it.id == learnId }
        }

        // Shows the first block of the learn's text
        fun showLearnContent(activity: Activity, layout: LinearLayout, learnId: String) {
            val learn = findLearn(learnId) ?: return
            val text = learn.text
            if (text.isNullOrEmpty()) return
            // The text arrives through the listener. Only the first block is rendered, and the
            // layout stays untouched when parsing yields no blocks.
            ContentRequest(text, object : MarkdownBlockBuilder.ContentListener {
                override fun onContent(blocks: ArrayList<Any>) {
                    if (blocks.isNotEmpty()) {
                        ContentViews.populateLayout(activity, activity.layoutInflater, layout, arrayListOf(blocks[0]),
                            R.dimen.txt_normal, R.dimen.padding_mlarge, android.R.color.black, learn, false)
                    }
                }
            }).load()
        }

        // A mission not yet taken opens its description; a taken one opens it with "go to mission",
        // which leads through the first-time tutorial to its check-in screen
        fun openMissionScreen(activity: Activity?, mission: UserProgress) {
            val intent = Intent(activity, Act_add_mission_mission::class.java)
            // The mission travels as an extra, so UserProgress must be Serializable or Parcelable
            // for putExtra to accept it.
            intent.putExtra("do_mission", mission.isComplete)
            intent.putExtra("mission", mission)
            // With a null activity, the intent is built but nothing is started.
            activity?.startActivity(intent)
        }

        fun getMissionDescription(context: Context, mission: UserProgress, adding: Boolean, locked: Boolean): String {
            // For a taken relationship mission with 2 of 5 check-ins this reads "Title,
            // <relationship>, 2 <of> 5 <check-ins>"; a missing title starts the text with the
            // comma.
            val desc = StringBuilder(mission.title ?: "")
            desc.append(", ").append(context.getString(if (mission.isRecurring) R.string.personal else R.string.relationship))
            if (!adding) {
                // history must be JSON array text here; the adding screen skips the count and so
                // never parses it.
                desc.append(", ").append(JSONArray(mission.history).length()).append(" ").append(context.getString(R.string.of))
                    .append(" ").append(mission.goalCount).append(" ").append(context.getString(R.string.check_ins))
                if (mission.isFinished) {
                    desc.append(", ").append(context.getString(R.string.completed))
                }
            }
            // order is compared with the level: at level 2, a mission with order 3 gets "available
            // on level 3". The locked text is added only once the level is reached.
            if (getLevel(context) < (mission.order ?: 0)) {
                desc.append(", ").append(String.format(context.getString(R.string.available_on_level_n), mission.order))
            } else if (locked) {
                desc.append(", ").append(context.getString(R.string.disabled))
            }
            return desc.toString()
        }

        fun showMissionNotAvailable(activity: Activity, mission: UserProgress) {
            CoachUtils.showOkDialog(activity, String.format(activity.getString(R.string.mission_not_available), mission.title))
        }

        fun showSettingsDialog(fragmentManager: FragmentManager, shouldSync: Boolean) {
            val dialog = PairedDialog()
            dialog.setShouldSync(shouldSync)
            dialog.show(fragmentManager, null)
        }

        // Using any tool checks in the "start a tool" missions
        fun processGoalCheckIns(app: Application, context: Context) {
            recordCheckIns(app, context) { type, _ -> type == AppConstants.getTypeStartTool() }
        }

        fun processToolCheckIns(app: Application, context: Context, toolId: Int) {
            // Matches tool missions whose summary names this tool; optInt yields 0 when the tool
            // key is missing.
            recordCheckIns(app, context) { type, checkIn -> type == AppConstants.getTypeTool() && checkIn.optInt("tool") == toolId }
        }

        // Adding a mission checks in the "add a mission" missions
        fun processCheckInsDaily(app: Application, context: Context) {
            // Any of the five add types matches.
            val addTypes = listOf(AppConstants.getTypeAdd(), AppConstants.getTypeAddPeople(), AppConstants.getTypeAddActivities(),
                AppConstants.getTypeAddChannels(), AppConstants.getTypeAddOther())
            recordCheckIns(app, context) { type, _ -> type in addTypes }
        }

        /**
         * Adds one check-in a day to each active mission that matches, left uncongratulated so the
         * mission screen celebrates it. Relationship missions also report it to the server.
         */
        private fun recordCheckIns(app: Application, context: Context, matches: (String, JSONObject) -> Boolean) {
            val db = MissionDatabase(context)
            // One timestamp is used for the whole pass, so every mission checked in here gets the
            // same date.
            val now = System.currentTimeMillis()
            // Only the active missions at the current level with a true flag are visited.
            for (mission in db.getActiveMissions(getLevel(context), CoachUtils.booleanToInt(true))) {
                val checkIn = JSONObject(mission.summary)
                if (!matches(checkIn.getString("type"), checkIn)) continue
                val history = JSONArray(mission.history)
                // Only the last entry is compared, so the history is taken to be in date order. A
                // mission already checked in today is skipped, which limits each mission to one
                // check-in per day.
                if (history.length() > 0 && CoachUtils.isSameDayMillis(history.getJSONObject(history.length() - 1).getLong("date"), now)) continue
                history.put(JSONObject().put("date", now).put("congratulated", false))
                // id and order must be non-null or this throws; the local write happens before the
                // server report.
                db.saveHistoryWithCheckIn(context, mission.id!!, history.toString(), now, mission.order!!)
                // A missing tag is read as an empty object, which has no id and so sends nothing.
                val tag = JSONObject(mission.tag ?: "{}")
                if (!mission.isRecurring && CoachUtils.hasNonNullJsonValue(tag, "id")) {
                    // The server gets seconds while the local history keeps milliseconds:
                    // 1,700,000,000,123 ms becomes 1,700,000,000 s.
                    val data = JSONObject().put("date", TimeUnit.MILLISECONDS.toSeconds(now))
                    ImagePostTask(context, "check", tag.getLong("id"), data.toString(), null).execute()
                }
                // Raised for every recorded check-in so screens know to reload; nothing here
                // clears it.
                setMissionsChanged(app, true)
            }
        }

        // Dialog cards are bounded by the width of a card
        fun getCardWidth(activity: Activity): Int {
            // The screen width minus the large padding on both sides: 1080 px with 48 px padding
            // gives 984.
            return CoachUtils.getRealScreenWidth(activity) - 2 * activity.resources.getDimensionPixelSize(R.dimen.padding_mlarge)
        }

        // Mission cards fill what the header (a third of the screen) leaves
        fun getCardHeight(activity: Activity): Int {
            // Integer math: a 1920 px screen gives 1280.
            return CoachUtils.getRealScreenHeight(activity) * 2 / 3
        }

        fun getLevelCardWidth(activity: Activity): Int {
            // Divides the screen height, not the width, by 3.
            return CoachUtils.getRealScreenHeight(activity) / 3
        }

        fun getThreeQuarterWidth(activity: Activity): Int {
            // Integer math: 1080 px gives 810.
            return CoachUtils.getRealScreenWidth(activity) * 3 / 4
        }

        fun getImageHeight(activity: Activity): Int {
            // Integer math: 1920 px gives 480.
            return CoachUtils.getRealScreenHeight(activity) / 4
        }

        fun loadAllLearns(context: Context) {
            val learns = ArrayList<Learn>()
            // No exception is caught here, so a missing or malformed learns asset fails the whole
            // call.
            val array = JSONArray(CoachUtils.readAssetText(context, "learns.json"))
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                val learn = Learn(optText(obj, "id"), optText(obj, "title"), optText(obj, "nav_title"), optText(obj, "text"),
                    optText(obj, "tips"), optText(obj, "img"), optText(obj, "category"))
                learn.setLevel()
                learns.add(learn)
            }
            // Replaces the whole list in the shared holder, which findLearn and showLearnContent
            // read.
            LearnsHolder.getOrCreateInstance()!!.learns = learns
        }

        fun createTools(context: Context): ArrayList<Mission> {
            val tools = ArrayList<Mission>()
            val array = JSONArray(CoachUtils.readAssetText(context, "tools.json"))
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                // Every field is required; a tool missing number, title, level or image stops the
                // load with an exception.
                tools.add(Mission(obj.getInt("number"), obj.getString("title"), obj.getInt("level"), obj.getString("image")))
            }
            return tools
        }

        fun getToolName(app: Application, toolId: Int): String {
            // An unknown id gives an empty string.
            return (app as App).tools.firstOrNull { it.number == toolId }?.title ?: ""
        }

        fun loadTutorialPage(activity: Activity, toolId: Int, path: String): Lesson {
            val obj = JSONObject(CoachUtils.readAssetText(activity, path))
            // All six fields are required, and a missing or unreadable asset throws.
            return Lesson(toolId, obj.getString("title"), obj.getString("image"), obj.getString("description"),
                obj.getString("subtitle"), obj.getString("audio_file"))
        }

        fun loadFmissionTutorial(context: Context, relationship: Boolean): ArrayList<Tutorial> {
            // The relationship flag only chooses which asset is loaded; both are read the same
            // way.
            return loadTutorials(context, if (relationship) "tutorial_fmission_relationship.json" else "tutorial_fmission.json")
        }

        fun loadHowToUse(context: Context): ArrayList<Tutorial> {
            return loadTutorials(context, "how_to_use.json")
        }

        private fun loadTutorials(context: Context, file: String): ArrayList<Tutorial> {
            val pages = ArrayList<Tutorial>()
            val array = JSONArray(CoachUtils.readAssetText(context, file))
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                // Every field is optional and becomes null when absent.
                pages.add(Tutorial(optText(obj, "title"), optText(obj, "text"), optText(obj, "image"), optText(obj, "bg")))
            }
            return pages
        }

        // Seeds the default warning signs while the list is empty
        fun loadWarningSigns(context: Context) {
            val db = WarningSignDb(context)
            // Any existing sign, default or user-added, stops the seeding, so the defaults are
            // inserted again only once the list is empty.
            if (db.getAll().isNotEmpty()) return
            val signs = JSONArray(CoachUtils.readAssetText(context, AppConstants.CONTENT_PATH + ToolIds.timeOut() + "_warning_signs.json"))
            for (i in 0 until signs.length()) {
                // Each string of the asset array is inserted with the flag false.
                db.insert(signs.getString(i), false)
            }
        }

        // One tile per avatar; the one in the saved profile is marked
        fun getContentItems(context: Context): ArrayList<Tile> {
            val names = JSONObject(CoachUtils.readAssetText(context, AppConstants.avatarNamesFile()))
            // Without a profile, no tile is marked.
            val current = loadProfile(context)?.myAvatar
            val tiles = ArrayList<Tile>()
            for (id in AppConstants.avatarIds()) {
                // The resource name is also the key into the names asset; a missing key makes
                // getString throw.
                val name = CoachUtils.getResourceName(context, id)
                tiles.add(Tile(id, name == current, names.getString(name)))
            }
            return tiles
        }

        fun getLoveStyleLabel(answer: QuizAnswer): String {
            // A key without a label is shown as the raw key.
            return loveStyleLabels[answer.styleString] ?: answer.styleString
        }

        fun getPartKey(identifier: String): String {
            // The reverse lookup: "Quality Time" gives "quality_time", and anything that is not a
            // label comes back unchanged.
            return loveStyleLabels.entries.firstOrNull { it.value == identifier }?.key ?: identifier
        }

        fun getBadgeOnResId(context: Context, image: String): Int {
            return CoachUtils.getDrawableResourceId(context, image + "_on")
        }

        fun getIncompleteBadgeRes(context: Context, image: String): Int {
            return CoachUtils.getDrawableResourceId(context, image + "_off")
        }

        // Previous scores of -1 mean there is no earlier assessment to compare with
        fun getProgressSummary(score: Int, positive: Int, negative: Int, prevPositiveScore: Int, prevNegativeScore: Int): String {
            // With no previous scores, score 10 with 7 and 3 gives "Score 10: 7 healthy, 3
            // unhealthy".
            if (prevPositiveScore == -1 || prevNegativeScore == -1) {
                return "Score $score: $positive healthy, $negative unhealthy"
            }
            // Only the direction of each change is reported, not its size.
            return "Healthy behaviors ${describeChange(positive, prevPositiveScore)}, unhealthy behaviors ${describeChange(negative, prevNegativeScore)}"
        }

        private fun describeChange(score: Int, previous: Int): String {
            return if (score > previous) "went up" else if (score < previous) "went down" else "stayed the same"
        }

        fun bindHealthTrend(
            positiveText: TextView,
            negativeText: TextView,
            positiveImage: ImageView,
            negativeImage: ImageView,
            positiveScore: Int,
            negativeScore: Int,
            prevPositiveScore: Int,
            prevNegativeScore: Int
        ) {
            positiveText.text = positiveScore.toString()
            negativeText.text = negativeScore.toString()
            bindTrendImage(positiveImage, positiveScore, prevPositiveScore)
            bindTrendImage(negativeImage, negativeScore, prevNegativeScore)
        }

        private fun bindTrendImage(image: ImageView, score: Int, previous: Int) {
            // Equal scores hide the arrow but keep its space, as INVISIBLE does.
            if (score == previous) {
                image.visibility = View.INVISIBLE
            } else {
                image.visibility = View.VISIBLE
                image.setImageResource(if (score > previous) R.drawable.icon_arrow_up else R.drawable.icon_arrow_down)
            }
        }

        // Days in a row with progress, ending with the new entry's day
        fun countConsecutiveDays(goal: Goal, success: GoalSuccess): Int {
            // Starts at the new entry's day and walks back one day at a time; the new entry itself
            // is the first day counted.
            val day = Calendar.getInstance()
            day.timeInMillis = success.date
            var count = 1
            // Newest first, and a null list counts as none. Entries from the day being matched are
            // skipped, so several on one day, or the new entry itself, count once. For a new entry
            // on Wednesday with earlier ones on Wednesday, Tuesday, Monday and Friday, the count
            // is 3.
            for (previous in (goal.successes ?: ArrayList()).sortedByDescending { it.date }) {
                val date = Calendar.getInstance()
                date.timeInMillis = previous.date
                if (CoachUtils.isSameDay(date, day)) continue
                // The expected day moves back only for an entry from a different day.
                day.add(Calendar.DAY_OF_YEAR, -1)
                // A gap of a day or more ends the run.
                if (!CoachUtils.isSameDay(date, day)) break
                count++
            }
            return count
        }

        // Dates shared with the partner count from the Unix epoch
        fun getEpochStart(): Long {
            return 0L
        }

        // The video player takes a file path, so the raw video is copied out once
        fun copyCloudsVideo(context: Context): String {
            val file = File(context.filesDir, "clouds_video.mp4")
            // Later calls reuse the existing file without reading the raw resource again.
            if (!file.exists()) {
                context.resources.openRawResource(R.raw.clouds_video).use { input ->
                    file.outputStream().use { input.copyTo(it) }
                }
            }
            return file.absolutePath
        }

        fun playAudioFile(activity: Activity, name: String) {
            // MediaPlayer.create returns null when the resource can't be prepared, and then
            // nothing plays.
            val player = MediaPlayer.create(activity, CoachUtils.getRawResourceId(activity, name)) ?: return
            // The player releases itself when playback ends, so no caller has to keep a reference.
            player.setOnCompletionListener { it.release() }
            player.start()
        }

        private fun optText(obj: JSONObject, name: String): String? {
            // Null for a missing or null value, the string otherwise; the asset loaders above
            // share this rule.
            return if (CoachUtils.hasNonNullJsonValue(obj, name)) obj.getString(name) else null
        }
    }

    object FeelingsLoader
    {
        fun loadFeelings(act: Activity): ArrayList<FeelingGroup> {
            val groups = ArrayList<FeelingGroup>()
            // Expects {"feelings": [{"name", "subfeelings": [string]}]}; any missing key or asset
            // throws.
            val json = JSONObject(CoachUtils.readAssetText(act, AppConstants.CONTENT_PATH + ToolIds.myFeelings() + ".json"))
            val array = json.getJSONArray("feelings")
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                val subs = ArrayList<Feeling>()
                val subArray = obj.getJSONArray("subfeelings")
                for (j in 0 until subArray.length()) {
                    subs.add(Feeling(subArray.getString(j)))
                }
                // Groups and their subfeelings keep the file's order.
                groups.add(FeelingGroup(obj.getString("name"), subs))
            }
            return groups
        }
    }
}
