/*
 * Shows one mission's history as a list in a RecyclerView, with the newest entries first. onCreate
 * reads the UserProgress passed as the "mission" extra, colours the toolbar and background by user
 * level, and prepares the recycler before calling loadHistory. loadHistory turns the mission's
 * JSON summary and history strings into Message2 rows: a completion row, one row per check-in
 * formatted by mission type, and partner check-ins. It then toggles the empty-state text and hands
 * the reversed, sorted list to MissionHistoryAdapter2. loadHistory reads both mission and the
 * layout's views, so it must run after setContentView. Views are fetched through findViewCached,
 * which memoizes each view it finds.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.res.ViewIds
import app.adapters.MissionHistoryAdapter2

import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Message2
import gov.va.mobilehealth.ncptsd.couplescoach.Data.UserProgress
import gov.va.mobilehealth.ncptsd.couplescoach.R

import org.json.JSONArray
import org.json.JSONObject

/**
 * This class is a history screen for a mission
 * It displays the list of check-ins of a mission
 */
class Act_mission_history : BaseBadgeActivity() {
    /** Mission */
    lateinit var mission: UserProgress

    /**
     * On create
     *
     * @param savedInstanceState Bundle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // check if extras exist
        if (this.intent.extras == null) {
            // Without extras the screen closes, and the return skips everything below, so mission
            // is never assigned and no view is set up.
            this.finish()
            return
        }
        // get mission
        this.mission =
            this.intent.getSerializableExtra("mission") as UserProgress

        // set view
        setContentView(R.layout.act_mission_history)

        // set up toolbar
        val toolbar = this.findViewCached(ViewIds.mission_history_mission_toolbar) as Toolbar
        // Level colouring is applied to views that have just been found, so it must come after
        // setContentView.
        LevelTheme.applyLevelToolbarColor(this.applicationContext, toolbar)

        // user level color for background
        val layout = this.findViewCached(ViewIds.mission_history_mission_layout) as LinearLayout
        LevelTheme.applyUserLevelBackground(this.applicationContext, layout)

        // set margins to int status bar height manually
        val params =
            (this.findViewCached(ViewIds.mission_history_mission_toolbar) as Toolbar).layoutParams as LinearLayout.LayoutParams
        // This pushes the toolbar down by the status bar height. The cast to
        // LinearLayout.LayoutParams depends on the toolbar's parent in this layout being a
        // LinearLayout.
        params.setMargins(0, CoachUtils.getStatusBarHeight(this.applicationContext), 0, 0)

        (this.findViewCached(ViewIds.mission_history_mission_recycler) as RecyclerView).layoutManager =
            LinearLayoutManager(this)
        (this.findViewCached(ViewIds.mission_history_mission_recycler) as RecyclerView).setHasFixedSize(true)

        // load history
        this.loadHistory()

        // The toolbar becomes the action bar only after the list is loaded; the calls below use ?.
        // because supportActionBar is nullable.
        this.setSupportActionBar(this.findViewCached(ViewIds.mission_history_mission_toolbar) as Toolbar)

        // configure action bar
        val ab = this.supportActionBar
        ab?.setDisplayHomeAsUpEnabled(true)
        ab?.setDisplayShowHomeEnabled(true)
        ab?.setDisplayShowTitleEnabled(false)
        ab?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    /** For comparing 2 mission messages */
    class MissionDateComparator : Comparator<Message2> {
        override fun compare(m1: Message2, m2: Message2): Int {
            // Orders messages only by what getItemId() returns, in ascending order; loadHistory
            // reverses the sorted result so the largest values come first.
            return compareValues(m1.getItemId(), m2.getItemId())
        }
    }

    /**
     * Loads History Data
     */
    fun loadHistory() {
        val messages = mutableListOf<Message2>()
        // summary must be a JSON object string with a "type" key; otherwise JSONObject or
        // getString throws JSONException and onCreate fails.
        val summary = JSONObject(this.mission.summary)
        val type = summary.getString("type")

        // add finished message
        if (this.mission.isFinished) {
            // For a finished mission, one extra row is added that uses emptyDate as its timestamp
            // and true as its fourth flag, while every check-in row passes false, false, true.
            messages.add(
                Message2(
                    this@Act_mission_history.mission.emptyDate,
                    "${this.mission.title!!} ${this.getString(R.string.completed)}",
                    null,
                    true,
                    false,
                    false
                )
            )
        }

        // With a null history no check-in rows are added, though the completion and partner rows
        // can still appear.
        if (this.mission.history != null) {
            // add check ins
            val jArr = JSONArray(this.mission.history)
            val length = jArr.length()
            for (i in 0 until length) {
                val jObj = jArr.getJSONObject(i)
                // Each history entry must carry a numeric "date"; getLong throws if it is missing.
                val timeStamp = jObj.getLong("date")

                val builder = StringBuilder()

                // The mission type from the summary chooses the row text; the Done, Learn and Tool
                // types all produce the same plain check-in label.
                when (type) {
                    AppConstants.getTypeDone() -> {
                        builder.append(this.getString(R.string.check_in))
                        messages.add(Message2(timeStamp, builder.toString(), null, false, false, true))
                    }
                    AppConstants.getTypeLearn() -> {
                        builder.append(this.getString(R.string.check_in))
                        messages.add(Message2(timeStamp, builder.toString(), null, false, false, true))
                    }
                    AppConstants.getTypeTool() -> {
                        builder.append(this.getString(R.string.check_in))
                        messages.add(Message2(timeStamp, builder.toString(), null, false, false, true))
                    }
                    AppConstants.getTypeTimer() -> {
                        // Only "hours" is checked for presence; "minutes" and "seconds" are then
                        // read with getInt, which throws if they are absent. Zero parts are
                        // skipped and commas go only between shown parts. For example, 1 h, 0 m, 5
                        // s gives "1 hours, 5 seconds", and 0, 0, 0 gives an empty string.
                        if (CoachUtils.hasNonNullJsonValue(jObj, "hours")) {
                            val hours = jObj.getInt("hours")
                            val minutes = jObj.getInt("minutes")
                            val seconds = jObj.getInt("seconds")

                            // With zero minutes, a comma still follows the hours if seconds will
                            // be shown.
                            if (hours != 0) {
                                builder.append("$hours ${this.getString(R.string.hours)}")
                                if (minutes != 0) {
                                    builder.append(", ")
                                } else {
                                    if (seconds != 0) {
                                        builder.append(", ")
                                    }
                                }
                            }
                            if (minutes != 0) {
                                builder.append("$minutes ${this.getString(R.string.minutes)}")
                                if (seconds != 0) {
                                    builder.append(", ")
                                }
                            }
                            if (seconds != 0) {
                                builder.append("$seconds ${this.getString(R.string.seconds)}")
                            }
                        }
                        // The row is added even when the builder stayed empty, so an entry without
                        // "hours" shows blank text.
                        messages.add(
                            Message2(
                                timeStamp,
                                builder.toString(),
                                null,
                                false,
                                false,
                                true
                            )
                        )
                    }
                    AppConstants.getTypeCounter() -> {
                        // For counter missions the text is just the stored number, or empty if
                        // "number" is missing or null.
                        if (CoachUtils.hasNonNullJsonValue(jObj, "number")) {
                            builder.append("${jObj.getInt("number")}")
                        }
                        messages.add(
                            Message2(
                                timeStamp,
                                builder.toString(),
                                null,
                                false,
                                false,
                                true
                            )
                        )
                    }
                    else -> {
                        // Any other type defaults to the check-in label and uses the entry's own
                        // text only when it is present and not empty.
                        var text =
                            this.getString(R.string.check_in)
                        if (CoachUtils.hasNonNullJsonValue(jObj, "text")) {
                            text = if (jObj.getString("text").isEmpty()) {
                                // if text is empty
                                this.getString(R.string.check_in)
                            } else {
                                // if text is not empty
                                jObj.getString("text")
                            }
                        }
                        val image: String?
                        image = if (CoachUtils.hasNonNullJsonValue(jObj, "image")) {
                            jObj.getString("image")
                        } else {
                            null
                        }

                        messages.add(Message2(timeStamp, text, image, false, false, true))
                    }
                }
            }// end for
        }

        // add check ins from partner (for non-recurring missions)
        if (!this.mission.isRecurring && this.mission.extraHistory != null) {
            // Partner check-ins are read only for non-recurring missions, and each one needs a
            // "date"; they always use the partner label and no image.
            val jArr = JSONArray(this.mission.extraHistory)
            val length = jArr.length()
            for (i in 0 until length) {
                val jObj = jArr.getJSONObject(i)
                val timeStamp = jObj.getLong("date")

                val text = this.getString(R.string.partner_check_in)

                messages.add(Message2(timeStamp, text, null, false, false, true))
            }
        }

        // check if no history
        if (messages.isEmpty()) {
            (this.findViewCached(ViewIds.mission_history_txt_empty) as AppCompatTextView).visibility =
                View.VISIBLE
        } else {
            (this.findViewCached(ViewIds.mission_history_txt_empty) as AppCompatTextView).visibility =
                View.GONE
        }

        // sort the list in descending order
        val adapter = MissionHistoryAdapter2(
            this,
            ArrayList(messages.sortedWith(MissionDateComparator()).reversed()),
            this.mission.order!!
        )

        (findViewCached(ViewIds.mission_history_mission_recycler) as RecyclerView).adapter = adapter
    }

    /**
     * Overriding "options item selected"
     *
     * @param item
     * @return
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // handle action bar item clicks
        val id = item.itemId

        // The back arrow closes the screen, and returning true marks the click as handled so super
        // is skipped.
        if (id == android.R.id.home) {
            this.finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /** Manual find view by id with caching */
    private val viewCache: LinkedHashMap<Int, View> = LinkedHashMap()
    /**
     * Only non-null results are cached, so an id missing from the layout is looked up again on
     * every call.
     */
    private fun findViewCached(id: Int): View? {
        return viewCache[id] ?: findViewById<View?>(id).apply {
            if (this != null) {
                viewCache[id] = this
            }
        }
    }
}
