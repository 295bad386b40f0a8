/*
 * Shows the result screen of the Channel Checking tool. It takes the "same_channel" flag and the
 * answer texts in "q_points" from the launching intent, uses them as keys into the tool's bundled
 * JSON asset to pick a feedback text and a suggestions text, renders the feedback, and makes the
 * suggestions button open Act_tool_suggestions. It also stamps either the added or the updated
 * time on the saved channel-checking dates, writes them back to file, and runs the goal and tool
 * check-ins. onCreate must set sameChannel, q_points and chckDates before it calls loadFeedback,
 * because loadFeedback reads all three.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_channel_checking

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import app.model.EventTimes
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Act_tool_suggestions
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.Data.TextItem
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeTracker
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ToolDataStore
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import org.json.JSONObject
import java.util.ArrayList
import java.util.LinkedHashMap

/**
 * This class represents the Channel Checking tool results activity.
 */

class Act_channel_checking_results : BaseBadgeActivity() {
    
    /**
     * Answer texts from the questionnaire. In same-channel mode the first three entries are used
     * as nested JSON keys; otherwise only the first entry is read.
     */
    lateinit var q_points: ArrayList<TextItem>
    private var sameChannel = false
    /**
     * Loaded in onCreate before loadFeedback runs; loadFeedback sets exactly one of its timestamps
     * and saves it.
     */
    lateinit var chckDates: EventTimes

    /**
     * Keyed by view id. getOrPut treats a stored null as absent, so an id that was not found is
     * looked up again on the next call.
     */
    private val viewCache = LinkedHashMap<Int, View?>()

    /**
     * Only useful after setContentView; lookups made earlier return null.
     */
    fun findViewCached(id: Int): View? {
        return viewCache.getOrPut(id) { findViewById(id) }
    }

    // ====================== Lifecycle ==============================================================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without extras the activity finishes at once, and the lateinit fields are never
        // initialised.
        if (intent.extras == null) {
            finish()
        } else {
            sameChannel = intent.getBooleanExtra("same_channel", false)
            q_points = intent.getSerializableExtra("q_points") as ArrayList<TextItem>
            setContentView(R.layout.act_channel_checking_results)

            val toolbar = findViewCached(ViewIds.channel_checking_results_toolbar) as Toolbar
            LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)

            val container = findViewCached(ViewIds.channel_checking_results_layout) as LinearLayout
            LevelTheme.applyUserLevelBackground(applicationContext, container)

            // Pushes the toolbar down by the status bar height, which needs the toolbar's parent
            // to be a LinearLayout.
            val layoutParams = toolbar.layoutParams as LinearLayout.LayoutParams?
            layoutParams!!.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

            // Retrieve saved dates to be updated.
            chckDates = ToolDataStore.loadChannelCheckingDates(applicationContext)!!

            // CLOSE button.
            (findViewCached(ViewIds.channel_checking_results_close) as TextViewClickable).setOnClickListener { view: View -> this.onCloseClicked(view) }

            // Dynamic content (feedback and suggestions).
            loadFeedback()

            // GOAL / TASK progress tracking
            CoachHelpers.processGoalCheckIns(application, applicationContext)
            // Check-ins run after loadFeedback has saved the updated dates.
            CoachHelpers.processToolCheckIns(application, applicationContext, ToolIds.channelChecking())

            // Set up the toolbar and back navigation.
            setSupportActionBar(toolbar)
            // Up and home are hidden, so this screen offers no toolbar back arrow; the CLOSE
            // button is the in-screen way out.
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
            supportActionBar?.setDisplayShowHomeEnabled(false)
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
        }
    }

    // ====================== Event Handlers =========================================================

    /**
     * Handles the close button click by closing this activity.
     *
     * @param view The CLOSE button.
     */
    private fun onCloseClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        // Records the added tool content for badge tracking before the activity closes.
        BadgeTracker.trackAddedToolContent(applicationContext, ToolIds.channelChecking())
        finish()
    }

    /**
     * Hands the chosen suggestions text to Act_tool_suggestions, together with a "layout" flag set
     * to true.
     */
    private fun onSuggestionsClicked(suggestions: String, @Suppress("UNUSED_PARAMETER") view: View) {
        val newIntent = Intent(applicationContext, Act_tool_suggestions::class.java)
        newIntent.putExtra("suggestions", suggestions)
        newIntent.putExtra("layout", true)
        startActivity(newIntent)
    }

    // ====================== Public Methods =========================================================

    /**
     * Displays feedback according to the answers the user gave.
     */
    fun loadFeedback() {
        // Asset path is CONTENT_PATH, then the tool id, then ".json".
        val jsonString = CoachUtils.readAssetText(applicationContext, AppConstants.CONTENT_PATH + ToolIds.channelChecking() + ".json")
        val jsonObj = JSONObject(jsonString)

        val feedback: String
        val suggestions: String


        // Same-channel results sit three levels deep, for example
        // same_channel_feedback["A"]["B"]["B"] for answers A, B, B. A key that is not present
        // throws JSONException.
        if (sameChannel) {
            val sameFeedback = jsonObj.getJSONObject("same_channel_feedback")
            val list = q_points[0].txt
            val partSam = q_points[1].txt
            val actualStr = q_points[2].txt
            feedback = sameFeedback.getJSONObject(list).getJSONObject(partSam).getJSONObject(actualStr).getString("feedback")
            suggestions = sameFeedback.getJSONObject(list).getJSONObject(partSam).getJSONObject(actualStr).getString("suggestions")

            // Equal second and third answers give the same-channel title; otherwise the
            // different-channels title is used.
            if (partSam == actualStr) {
                (findViewCached(ViewIds.channel_checking_results_title) as AppCompatTextView).setText(R.string.same_channel)
                CoachUtils2.setHeadingTitle(this, getString(R.string.same_channel))
            } else {
                (findViewCached(ViewIds.channel_checking_results_title) as AppCompatTextView).setText(R.string.different_channels)
                CoachUtils2.setHeadingTitle(this, getString(R.string.different_channels))
            }

            // A same-channel check counts as a new entry, so it sets timeAdded.
            chckDates.timeAdded = System.currentTimeMillis()
        } else {
            (findViewCached(ViewIds.channel_checking_results_title) as AppCompatTextView).setText(R.string.fine_tuning)
            CoachUtils2.setHeadingTitle(this, getString(R.string.fine_tuning))

            val list = jsonObj.getJSONObject("fine_tuning_feedback")
            // Fine-tuning feedback is keyed only by the first answer, and this path sets
            // timeUpdated instead.
            val qPoint = q_points[0].txt
            feedback = list.getJSONObject(qPoint).getString("feedback")
            suggestions = list.getJSONObject(qPoint).getString("suggestions")

            chckDates.timeUpdated = System.currentTimeMillis()
        }

        // Save updated timestamps
        CoachUtils.saveObjectToFile(applicationContext, chckDates, "ChannelChecking")

        // Show feedback and suggestions.
        val container = findViewCached(ViewIds.channel_checking_results_layout_content) as LinearLayout
        // Feedback is rendered into the content container at normal text size and large padding,
        // in black.
        ContentRenderer.renderContent(
            activity = this,
            inflater = layoutInflater,
            layout = container,
            arr = feedback,
            textSize = R.dimen.txt_normal,
            padding = R.dimen.padding_large,
            textColor = android.R.color.black,
            noPadding = false
        )

        (findViewCached(ViewIds.channel_checking_results_suggestions) as AppCompatButton).setOnClickListener { view: View -> this.onSuggestionsClicked(suggestions, view) }
    }
}
