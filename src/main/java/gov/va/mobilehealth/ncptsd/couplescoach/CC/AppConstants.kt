/*
 * Gives the app fixed values through the companion object: relative server paths, mission status
 * numbers and check-in type strings, SharedPreferences keys, internal, asset and export file
 * names, learn ids, avatar drawables and weekday picker tables. None of it holds state. Every
 * member is either a val or a function that returns a literal, so callers treat both forms alike.
 * The format strings expect String.format with a single %s, or %d for reminderCountFormat. Some
 * arrays are read in pairs and must keep the same order: the picker labels and the weekday
 * numbers.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.CC

import gov.va.mobilehealth.ncptsd.couplescoach.R

import java.util.Calendar

/**
 * The app's own constants: server paths, stored keys, asset names, codes and fixed lists. Response
 * map keys, result codes and request modes are in CC.store.ApiConstants.
 */
class AppConstants
{
    // Members sit on the companion, so code reads them as AppConstants.name with no instance.
    companion object
    {
        // This is a literal string and is not taken from the package info, so it changes only when
        // edited here.
        val appVersion = "1.0"

        // Server paths, relative to ApiConstants.baseUrl; %s is filled with String.format.
        fun loginEndpoint(): String = "login"
        fun pairEndpoint(): String = "pair"
        fun profileTable(): String = "profile"
        fun apiUrl(): String = "missions"
        // The single %s comes right after missions/, so formatting with "42" gives
        // "missions/42/updates". The prompt, accept, reject and stop paths below take the same
        // shape.
        fun imagePostEndpointFormat(): String = "missions/%s/updates"
        fun missionEndpointFormat(): String = "missions/%s/prompt"
        // Like the paths around it, this formats to missions/<value>/accept. It is a val where its
        // neighbours are functions, but callers get the same fixed string either way.
        val messageByIdUrl = "missions/%s/accept"
        val rejectMotivationUrl = "missions/%s/reject"
        fun stopUrlFormat(): String = "missions/%s/stop"
        val messagesFetchUrl = "messages"
        // Formatting with "7" gives "messages/7". The value goes directly after the slash.
        fun recordUrlFormat(): String = "messages/%s"
        fun profileUrl(): String = "shared-results"
        fun sharedResultUrlFormat(): String = "shared-results/%s"
        fun simpleRequestEndpoint(): String = "prompts/love-quiz"

        // A server error; the other codes are in ApiConstants.
        val ERROR_SERVER = 500

        // Mission statuses, as the server sends them and as the MISSIONS table stores them.
        fun getStatusPending(): Int = 0
        fun getStatusStarted(): Int = 1
        fun getStatusRestarted(): Int = 2
        fun getStatusCompleted(): Int = 3
        fun getStatusRejected(): Int = 4
        fun getStatusStopWithUpdates(): Int = 5
        fun getStatusCompletedAndStopted(): Int = 6
        fun getStatusCompletedByPartner(): Int = 7

        // Entries of the STATUS_HISTORY table.
        val startEvent = "start"
        val completionEvent = "complete"
        val stopEvent = "stop"
        val newEntryEvent = "level"

        // Mission check-in types, the "type" of a mission's check_in.
        fun getTypeDone(): String = "done"
        fun getTypeLearn(): String = "learn"
        fun getTypeTool(): String = "tool"
        fun getTypeStartTool(): String = "start_tool"
        fun getTypeAddPeople(): String = "add_people"
        fun getTypeAddActivities(): String = "add_activities"
        fun getTypeAddChannels(): String = "add_channels"
        fun getTypeTimer(): String = "timer"
        fun getTypeCounter(): String = "counter"
        fun getTypeAdd(): String = "add"
        fun getTypeAddOther(): String = "add_other"

        // Both flags are fixed at false, so any branch on them always takes the false side.
        fun isFrequencyFixed(): Boolean = false
        fun isCheckInHidden(): Boolean = false

        // Love note types, the "type" of a note's data.
        val stickerType = "sticker"
        val sentimentType = "sentiment"
        fun getQuestionRecordType(): String = "survey"
        fun getPictureType(): String = "picture"

        // The local broadcast of a flow's Next button, and the new goal's submit.
        fun broadcastAction(): String = "gov.va.mobilehealth.ncptsd.couplescoach.ACTION_NEXT"
        val submitAction = "gov.va.mobilehealth.ncptsd.couplescoach.ACTION_SUBMIT"

        // Number of questions in each questionnaire; the asset holds as many.
        fun behaviorQuestionCount(): Int = 12
        fun satisfactionQuestionsCount(): Int = 10
        fun zalviLixQuestionsCount(): Int = 8
        fun getQuestionCount(): Int = 12
        fun getTotalQuestions(): Int = 3

        // The user's level, and the level before one is saved.
        fun getLevelKey(): String = "user_level"
        // Until a level is stored under getLevelKey(), readers fall back to 0.
        fun getDefaultLevel(): Int = 0

        // Keys in the "preferences" SharedPreferences (tipsPromptKey: in the no-backup ones).
        val DEVICE_ID_KEY = "device_id"
        val SESSION_TOKEN_KEY = "session_token"
        fun getPinKey(): String = "pin"
        fun getLaunchCountKey(): String = "launch_count"
        fun getResetFlagKey(): String = "reset_requested"
        fun getDynamicLinkHandledKey(): String = "invite_link_handled"
        fun getUP1(): String = "paired_dialog_shown"
        fun partnerFlagKey(): String = "has_partner"
        val partnerPromptKey = "share_paired_prompt"
        val sharedResultsKey = "love_quiz_shared"
        fun getNotificationsKey(): String = "notifications_on"
        val notificationPromptKey = "notification_prompt_shown"
        val welcomeShownKey = "show_welcome"
        // The %d takes a level number. For example, 3 gives "reminder_prompt_level_3", so each
        // level keeps its own stored value.
        val reminderCountFormat = "reminder_prompt_level_%d"
        val tipsPromptKey = "tips_prompt"
        val restartHomeKey = "restart_home"
        fun scrollHomeListKey(): String = "scroll_home_list"
        fun getCurrentTabKey(): String = "tools_tab"
        val learnTabPrefKey = "learn_tab"
        val PREF_NEW_BADGE = "new_badge"
        fun getDidItShownKey(): String = "did_it_shown"
        fun getFirstDidItKey(): String = "first_did_it"
        fun keyCompletedMissionShown(): String = "completed_mission_shown"
        fun getDisclaimerKey(): String = "feedback_disclaimer"
        fun getLocatorSeenKey(): String = "counseling_locator_seen"
        fun addMissionTutorialKey(): String = "add_mission_tutorial"
        fun tutorialPrefKey(): String = "missions_tab_tutorial"
        val tutorialSeenKey = "personal_mission_tutorial"
        val relationshipTutorialKey = "relationship_mission_tutorial"
        val levelDialogKey = "available_on_level_dialog"
        fun showActiveListeningStartupKey(): String = "al_show_startup"
        fun activeListeningDoneKey(): String = "al_done_shown"
        val PREF_TIME_OUT_SET_UP = "time_out_set_up"
        val TIME_OUT_KEY = "time_out_last_done"
        fun wsWalkthroughKey(): String = "warning_signs_walkthrough"

        // Internal (openFileOutput) files.
        val FILE_AL_DATES = "ActiveListening"
        val FILE_TO_PREP = "TimeOutPrep"

        // CSV export: folder, file date and header rows.
        val rootFolder = "Coach"
        val subFolder = "Exports"
        // This is a SimpleDateFormat pattern: four-digit year, month, day, an underscore, then
        // 24-hour hour, minute and second, all zero-padded. Because of that, exported names sort
        // in time order as plain text.
        val DATE_FORMAT = "yyyyMMdd_HHmmss"
        val MEDIA_TYPE_IMAGE = 1
        // Each header array fixes the columns of one export, so the rows written under it must
        // follow the same order and count.
        val behaviorHeader = arrayOf("Date", "Relationship Score", "Change")
        val satisfactionHeader = arrayOf("Date", "Relationship Score")
        val goalHeader = arrayOf("Goal", "Success", "Date")
        val missionHeader = arrayOf("Mission", "Category", "Start Date", "Complete Date")
        val planHeader = arrayOf("Problem", "Solution", "Possible Solutions", "Created", "Updated")

        // Asset folders. A tool's files are named after its ToolIds id: the screens' text (a
        // ContentRenderer array) in toolContentPath(), the data its code parses in CONTENT_PATH.
        fun toolContentPath(): String = "tools/"
        val CONTENT_PATH = "tool_data/"

        // Asset files.
        fun questionsFile(): String = "picture_messages.json"
        fun questionSetsFile(): String = "question_sets.json"
        fun sentimentsFile(): String = "sentiments.json"
        fun emojisFile(): String = "emojis.json"
        fun emojiDescriptionsFile(): String = "emoji_descriptions.json"
        fun avatarNamesFile(): String = "avatar_names.json"
        val FILE_PROJECT_TEAM = "project_team.json"
        val FILE_REFERENCES = "references.json"
        val FILE_PARTNERS = "partners.json"
        fun getOtherResourcesFile(): String = "other_resources.json"
        fun negativeCommunicationHelpFile(): String = "negative_communication_help.json"
        fun criticizingContentFile(): String = "negative_communication_criticizing.json"
        fun defendingContentFile(): String = "negative_communication_defending.json"
        fun noRespectContentFile(): String = "negative_communication_no_respect.json"
        fun avoidingContentFile(): String = "negative_communication_avoiding.json"
        fun addStrengthHelpFile(): String = "add_strength_help.json"
        fun appreciationHelpFile(): String = "appreciation_help.json"
        // The %s is a file name without extension. For example, "learn_1_1" gives
        // "learn_images/learn_1_1.png".
        fun learnImageFormat(): String = "learn_images/%s.png"

        // Learn categories and the learn ids suggested at each level.
        val level1Category = "level_1"
        val level2Category = "level_2"
        val level3Category = "level_3"
        val level4Category = "level_4"
        val level5Category = "level_5"
        val level1LearnIds = arrayOf("learn_1_1", "learn_1_2", "learn_1_3")
        val level2LearnIds = arrayOf("learn_2_1", "learn_2_2", "learn_2_3")
        val level3LearnIds = arrayOf("learn_3_1", "learn_3_2", "learn_3_3")
        val level4LearnIds = arrayOf("learn_4_1", "learn_4_2", "learn_4_3")
        val level5LearnIds = arrayOf("learn_5_1", "learn_5_2", "learn_5_3")
        // Array plus concatenates in order, so the fifteen ids run from level 1 first to level 5
        // last. The array is built once, when the companion is initialised.
        val allLearnIds = level1LearnIds + level2LearnIds + level3LearnIds + level4LearnIds + level5LearnIds

        // The avatar drawables; avatarNamesFile() names each by its drawable name.
        fun avatarIds(): IntArray = intArrayOf(R.drawable.avatar_tree, R.drawable.avatar_flower,
                R.drawable.avatar_bird, R.drawable.avatar_sun, R.drawable.avatar_moon, R.drawable.avatar_star)

        // English names indexed from 0, like Calendar.MONTH, where JANUARY is 0. So
        // MONTHS[calendar.get(Calendar.MONTH)] names the month.
        val MONTHS = arrayOf("January", "February", "March", "April", "May", "June", "July",
                "August", "September", "October", "November", "December")

        // The weekday picker: its labels and the Calendar day of each, Monday first, as
        // CoachUtils2.weekDayToIndex numbers a Calendar day for the picker.
        fun getPickerLabels(): Array<String> =
                arrayOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")
        // Index i here goes with label i in getPickerLabels(). Index 0 is Calendar.MONDAY (2) and
        // index 6 is Calendar.SUNDAY (1), so the values do not rise with the index.
        fun getWeekDays(): IntArray = intArrayOf(Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
                Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY)

        // VA treatment locator pages, by ZIP code.
        fun locatorSearchUrl(): String = "https://www.va.gov/find-locations/?facilityType=health&address="
        fun locatorFormatUrl(): String = "https://www.va.gov/find-locations/?facilityType=provider&address=%s"
        fun locatorFormatUrlAlt(): String = "https://www.va.gov/find-locations/?facilityType=vet_center&address=%s"
    }
}
