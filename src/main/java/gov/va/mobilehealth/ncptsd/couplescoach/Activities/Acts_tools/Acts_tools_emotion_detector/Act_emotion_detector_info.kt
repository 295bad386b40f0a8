/*
 * Shows the emotion detector's intro screen: text rendered from a JSON asset, a favorite toggle
 * stored through UserDataDbHelper, and a Get Started button that opens the flow activity. The
 * favorite icon and the button are visible only when the intent carries "start" set to true;
 * otherwise the screen just shows the content. onCreate assigns helper before it wires the
 * favorite listener or queries the stored state, and the toggle keeps the icon, the description
 * and the database entry in step.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_emotion_detector

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_emotion_detector_info : BaseBadgeActivity() {
    /**
     * Assigned in onCreate before any use, so the favorite listener and the hasTool checks never
     * find it unset.
     */
    lateinit var helper: UserDataDbHelper
    /**
     * Passes fromNone=true so the flow can tell it was opened from this screen.
     */
    private fun onStartClicked(v: View) {
        val intent = Intent(
            applicationContext,
            Act_emotion_detector_flow::class.java
        )
        intent.putExtra("fromNone", true)
        startActivity(intent)
        finish() // Get rid of info screen from backstack
    }

    /**
     * The direction of the toggle comes from the stored state, not from the icon. Adding stores
     * the tool with the current level; either way the icon flips, a spoken announcement reports
     * the change, and the description switches to name the action the next tap will do. The
     * favorites-changed flag is set in both cases.
     */
    private fun onFavoriteClicked(v: View?) {
        val toolId = ToolIds.emotionDetector()
        if (!helper.hasTool(toolId)) {
            helper.insertTool(toolId, CoachHelpers.getLevel(applicationContext))
            findViewById<ImageViewClickable>(ViewIds.tool_intro_img_fav)
                .setImageResource(R.drawable.icon_favorite_full)
            findViewById<ImageViewClickable>(ViewIds.tool_intro_img_fav).announceForAccessibility(getString(R.string.tool_favorited))
            CoachUtils.setDescription(
                applicationContext,
                findViewById<ImageViewClickable>(ViewIds.tool_intro_img_fav),
                getString(R.string.unfavorite_tool)
            )
        } else {
            helper.deleteTool(toolId )
            findViewById<ImageViewClickable>(ViewIds.tool_intro_img_fav)
                .setImageResource(R.drawable.icon_favorite_border)
            findViewById<ImageViewClickable>(ViewIds.tool_intro_img_fav).announceForAccessibility(getString(R.string.tool_unfavorite))
            CoachUtils.setDescription(
                applicationContext,
                findViewById<ImageViewClickable>(ViewIds.tool_intro_img_fav),
                getString(R.string.favorite_tool)
            )
        }
        // Mark favorites as changed
        CoachHelpers.setFavoritesChanged(application, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_tool_content_intro)
        val toolbar = findViewById<Toolbar>(ViewIds.tool_intro_toolbar)
        LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)
        val background = findViewById<LinearLayout>(ViewIds.tool_intro_layout)
        LevelTheme.applyUserLevelBackground(applicationContext, background)
        val startButton = findViewById<AppCompatButton>(ViewIds.tool_intro_btn_get_started)
        LevelTheme.applyLevelButtonStyle(applicationContext, startButton)
        val linearLayoutParams =
            toolbar.layoutParams as LinearLayout.LayoutParams
        linearLayoutParams.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)
        // The level card width is used as the height of both the header and the card, so each is
        // as tall as that width.
        val contentWidth = CoachHelpers.getLevelCardWidth(this)
        findViewById<AppCompatTextView>(ViewIds.tool_intro_title)
            .setText(getString(R.string.emotion_detector))
        findViewById<ImageView>(ViewIds.tool_intro_img).setImageResource(R.drawable.t5)
        findViewById<View>(ViewIds.tool_intro_header).layoutParams.height = contentWidth
        findViewById<CardView>(ViewIds.tool_intro_card).layoutParams.height =
            contentWidth
        CoachUtils2.setHeadingTitle(
            this,
            this.getString(R.string.emotion_detector)
        )
        // The asset path is the tool content path plus the tool id plus ".json"; if it cannot be
        // read the result is null and the !! below throws.
        val jString = CoachUtils.readAssetText(
            applicationContext, AppConstants.toolContentPath() + ToolIds.emotionDetector() + ".json"
        )
        val contentLayout = findViewById<LinearLayout>(ViewIds.tool_intro_layout_content)
        ContentRenderer.renderContent(
            this,
            layoutInflater,
            contentLayout,
            jString!!,
            R.dimen.txt_normal,
            R.dimen.padding_large,
            android.R.color.black,
            false
        )
        helper = UserDataDbHelper(applicationContext)
        // Both else branches hide the same views, so only an explicit start=true shows the
        // favorite icon and Get Started.
        if (intent.extras != null) {
            if (intent.getBooleanExtra("start", false)) {
                // Option to favorite or unfavorite the tool is visible here
                findViewById<ImageViewClickable>(ViewIds.tool_intro_img_fav).visibility = View.VISIBLE
                findViewById<AppCompatButton>(ViewIds.tool_intro_btn_get_started).visibility = View.VISIBLE
            } else {
                findViewById<ImageViewClickable>(ViewIds.tool_intro_img_fav).visibility = View.GONE
                findViewById<AppCompatButton>(ViewIds.tool_intro_btn_get_started).visibility = View.GONE
            }
        } else {
            findViewById<ImageViewClickable>(ViewIds.tool_intro_img_fav).visibility = View.GONE
            findViewById<AppCompatButton>(ViewIds.tool_intro_btn_get_started).visibility = View.GONE
        }
        // The listener is attached even when the button is hidden, which is harmless because a
        // gone view takes no clicks.
        findViewById<AppCompatButton>(ViewIds.tool_intro_btn_get_started).setOnClickListener { v -> onStartClicked(v) }
        // The first icon and description come from the stored state, and the description names
        // what a tap will do: unfavorite when already saved, favorite otherwise.
        if (helper.hasTool(ToolIds.emotionDetector())) {
            CoachUtils.setDescription(
                applicationContext,
                findViewById<ImageViewClickable>(ViewIds.tool_intro_img_fav),
                getString(R.string.unfavorite_tool)
            )
            findViewById<ImageViewClickable>(ViewIds.tool_intro_img_fav)
                .setImageResource(R.drawable.icon_favorite_full)
        } else {
            CoachUtils.setDescription(
                applicationContext, findViewById<ImageViewClickable>(
                    ViewIds.tool_intro_img_fav
                ), getString(R.string.favorite_tool)
            )
            findViewById<ImageViewClickable>(ViewIds.tool_intro_img_fav)
                .setImageResource(R.drawable.icon_favorite_border)
        }
        findViewById<ImageViewClickable>(ViewIds.tool_intro_img_fav).setOnClickListener { v -> onFavoriteClicked(v) }
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    /**
     * Up leaves at once with no confirmation, unlike the flow screen, since nothing here is lost.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
