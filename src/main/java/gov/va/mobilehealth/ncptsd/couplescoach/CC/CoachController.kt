/*
 * Chooses what the home screen's coach box shows. It scans a JSON array of messages from an asset
 * in file order and keeps the first one whose score window contains the user's level, whose
 * condition holds and that MessageDbHelper has not stored; it also picks a random quote from a
 * second asset. The constructor calls reload(), so both picks are ready at once and stay fixed
 * until reload() runs again. markMessageSeen() stores the current pick, which makes findMessage
 * skip it on the next reload, and isMessageSeen() reads that same record.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.CC

import android.content.Context
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Quote
import gov.va.mobilehealth.ncptsd.couplescoach.Data.RangeFeedback
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MessageDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionDatabase
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.random.Random

/**
 * The coach box of the home screen: the coach message to show, or a quote when there is none.
 *
 * Messages come from the asset config.messagesFile(), in file order:
 * [{"id", "message", "range", "condition", "min_score", "max_score", "extra_title"?, "extra_text"?}].
 * A message applies while the user's level is within min_score..max_score and its condition holds;
 * the first one not seen yet is the current message. Seen messages are kept in MESSAGES
 * (coach.db) with their range. Those whose range is getMessageRange() are forgotten when a level
 * is passed, so they can come again on the next level; any other range is shown once.
 * extra_title names the action of the message's button (config.*Action(), or a learn or mission
 * prefix followed by an id), extra_text is the button's label.
 *
 * Quotes come from config.quotesFile(): [{"quote", "author"}]; one is picked at random on reload.
 */
class CoachController(private val context: Context) {
    /**
     * The message picked by the last reload(); null when the asset can't be read, fails to parse
     * or no entry qualifies.
     */
    private var message: RangeFeedback? = null
    /**
     * Null only when the quotes asset can't be read, is an empty array or fails to parse.
     */
    private var quote: Quote? = null

    init {
        // Runs during construction, so currentMessage() and currentQuote() need no earlier call;
        // the assets and the database are read synchronously here.
        reload()
    }

    companion object {
        /**
         * Holds only fixed strings, so one shared instance serves every controller.
         */
        val config = Config()

        /**
         * The range of the messages shown once per level; LevelPassDialogFragment deletes the seen
         * ones of this range when the next level starts.
         */
        fun getMessageRange(): String {
            return config.levelRange()
        }
    }

    /**
     * The values the coach messages use, and the asset files they are read from.
     */
    class Config {
        /**
         * Both asset names are read through CoachUtils.readAssetText, which yields null when the
         * text is unavailable.
         */
        fun messagesFile() = "coach_messages.json"
        fun quotesFile() = "coach_quotes.json"

        fun levelRange() = "level"

        // Conditions: "level" needs only the level range; "mission" also needs an active mission
        // that the partner has finished and the user has not.
        fun levelCondition() = "level"
        fun missionCondition() = "mission"

        // Button actions (extra_title)
        fun goalsAction() = "goals"
        fun progressGoalsAction() = "progress_goals"
        fun behaviorAction() = "behavior"
        fun satisfactionAction() = "satisfaction"
        fun remindersContentAction() = "reminders"
        fun professionalTabAction() = "professional"
        fun notesContentAction() = "notes_content"
        fun learnTabAction() = "learn"
        fun notesTabAction() = "notes"
        fun shareAction() = "share"
        fun partnerJoinAction() = "partner_join"
        fun tabFlagOnAction() = "tools_tab"
        fun tabFlagOffAction() = "progress_tab"
        fun goalHistoryAction() = "goal_history"
        fun learnPrefix() = "learn_"
        fun missionPrefix() = "mission_"
    }

    /**
     * Picks the current message and quote again, e.g. after a sync or a level change.
     */
    fun reload() {
        // Message first, then quote; each catches its own JSON errors, so a bad messages asset
        // still leaves a quote.
        message = findMessage()
        quote = pickQuote()
    }

    fun currentMessage(): RangeFeedback? {
        return message
    }

    fun currentQuote(): Quote? {
        return quote
    }

    /**
     * True with no current message, so callers never try to show or mark a missing one.
     */
    fun isMessageSeen(): Boolean {
        val current = message ?: return true
        // Opens a new helper on every call, so the answer reflects the database now rather than at
        // reload time.
        return MessageDbHelper(context).hasMessage(current.id)
    }

    /**
     * The message stays current until the next reload, so the coach box keeps showing it.
     */
    fun markMessageSeen() {
        val current = message ?: return
        val helper = MessageDbHelper(context)
        // Checking first keeps a repeated call from inserting a second row with the same id.
        if (!helper.hasMessage(current.id)) {
            helper.insertMessage(current)
        }
    }

    private fun findMessage(): RangeFeedback? {
        // Missing asset text yields no message rather than an error.
        val text = CoachUtils.readAssetText(context, config.messagesFile()) ?: return null
        // Read once per scan, so every candidate is compared with the same level.
        val level = CoachHelpers.getLevel(context)
        val helper = MessageDbHelper(context)
        try {
            val messages = JSONArray(text)
            for (i in 0 until messages.length()) {
                val candidate = toMessage(messages.getJSONObject(i))
                // The window is inclusive: with min_score 2 and max_score 4, levels 2, 3 and 4
                // qualify. Missing bounds default to 0 and Int.MAX_VALUE, so such an entry matches
                // every non-negative level.
                if (level < candidate.minScore || level > candidate.maxScore) continue
                // Only the mission condition triggers a database query, and it runs again for each
                // mission-conditioned candidate reached; any other condition string passes.
                if (candidate.condition == config.missionCondition() && !hasPartnerFinishedMission(level)) continue
                // Checked last, so the database is queried only for entries that already fit the
                // level and condition.
                if (helper.hasMessage(candidate.id)) continue
                // File order is priority: the first fitting entry wins even when later ones also
                // fit.
                return candidate
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return null
    }

    private fun toMessage(obj: JSONObject): RangeFeedback {
        // id and message are required and throw when absent. range and condition default to the
        // level values, and extra_title and extra_text stay null unless
        // CoachUtils.hasNonNullJsonValue accepts the key.
        return RangeFeedback(
            obj.getString("id"),
            obj.getString("message"),
            obj.optString("range", config.levelRange()),
            obj.optString("condition", config.levelCondition()),
            obj.optInt("min_score", 0),
            obj.optInt("max_score", Int.MAX_VALUE),
            if (CoachUtils.hasNonNullJsonValue(obj, "extra_title")) obj.getString("extra_title") else null,
            if (CoachUtils.hasNonNullJsonValue(obj, "extra_text")) obj.getString("extra_text") else null
        )
    }

    /**
     * Same test as the home screen uses to name the mission in the message: the partner's
     * check-ins reached the goal count and the user's did not.
     */
    private fun hasPartnerFinishedMission(level: Int): Boolean {
        // Only the missions that MissionDatabase returns for this level and a true flag are
        // tested.
        val missions = MissionDatabase(context).getActiveMissions(level, CoachUtils.booleanToInt(true))
        for (mission in missions) {
            // A mission without a goal count can't be judged and is skipped.
            val goalCount = mission.goalCount ?: continue
            // A null history parses as an empty array, so it counts as zero check-ins.
            val history = JSONArray(mission.history ?: "[]")
            val extraHistory = JSONArray(mission.extraHistory ?: "[]")
            // Uses equality, not at-least: with goal 3, an extra history of 3 and a history of 1
            // passes, but an extra history of 4 or a history of 3 does not.
            if (goalCount == extraHistory.length() && goalCount != history.length()) {
                return true
            }
        }
        return false
    }

    private fun pickQuote(): Quote? {
        val text = CoachUtils.readAssetText(context, config.quotesFile()) ?: return null
        try {
            val quotes = JSONArray(text)
            // Random.nextInt(0) would throw, so an empty array returns null first.
            if (quotes.length() == 0) return null
            // Each reload draws uniformly and may pick the same quote again.
            val obj = quotes.getJSONObject(Random.nextInt(quotes.length()))
            // A missing author becomes an empty string; a missing quote throws, and the catch
            // below turns that into null.
            return Quote(obj.getString("quote"), obj.optString("author", ""))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return null
    }
}
