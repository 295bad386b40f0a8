/*
 * Shows the intro screen for the Time Out tool, in one of two forms chosen by the boolean "start"
 * extra. With start, it renders the tool's JSON content and shows the favorite and start controls.
 * Without it, it renders the "_no_start" content and hides both controls. Start stores a set-up
 * flag and opens the menu and overview screens. The favorite control toggles the tool in the user
 * database and keeps its icon, description and spoken announcement in step with the stored state.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_time_out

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

class Act_time_out_start : BaseBadgeActivity() {

    /**
     * Defaults to true, so a launch without a "start" extra shows the full intro with the favorite
     * and start controls.
     */
    private var showStart: Boolean = true
    lateinit var helper: UserDataDbHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (intent != null) {
            showStart = intent.getBooleanExtra("start", true)
        }

        setContentView(R.layout.act_tool_content_intro)

        LevelTheme.applyLevelToolbarColor(applicationContext, findViewById<Toolbar>(ViewIds.tool_intro_toolbar))
        LevelTheme.applyUserLevelBackground(applicationContext, findViewById<LinearLayout>(ViewIds.tool_intro_layout))

        (findViewById<Toolbar>(ViewIds.tool_intro_toolbar).layoutParams as LinearLayout.LayoutParams).setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        // The image backdrop view and the card both get this width as their height.
        val cardWidth = CoachHelpers.getLevelCardWidth(this)

        findViewById<AppCompatTextView>(ViewIds.tool_intro_txt_title).text = getString(R.string.time_out)
        findViewById<ImageView>(ViewIds.tool_intro_img).setImageResource(R.drawable.t1)
        findViewById<View>(ViewIds.tool_intro_view).layoutParams.height = cardWidth
        findViewById<CardView>(ViewIds.tool_intro_card).layoutParams.height = cardWidth

        // Set the heading title to be the toolbar text
        CoachUtils2.setHeadingTitle(this, getString(R.string.time_out))

        if (showStart) {

            // The asset path is the tool content path plus the time-out id and ".json"; the else
            // branch inserts "_no_start" before the extension. The asset must be readable, because
            // a null result fails at the !! below.
            val contentTxt = CoachUtils.readAssetText(this, "${AppConstants.toolContentPath()}${ToolIds.timeOut()}.json")

            ContentRenderer.renderContent(this, layoutInflater, findViewById<LinearLayout>(ViewIds.tool_intro_layout_content), contentTxt!!, R.dimen.txt_normal, R.dimen.padding_large, android.R.color.black, false)

        } else {

            val contentTxt = CoachUtils.readAssetText(this, "${AppConstants.toolContentPath()}${ToolIds.timeOut()}_no_start.json")

            ContentRenderer.renderContent(this, layoutInflater, findViewById<LinearLayout>(ViewIds.tool_intro_layout_content), contentTxt!!, R.dimen.txt_normal, R.dimen.padding_large, android.R.color.black, false)
        }

        // Created before the listeners below, which read and write favorites through it.
        helper = UserDataDbHelper(applicationContext)

        if (showStart) {
            findViewById<ImageViewClickable>(ViewIds.tool_intro_img_fav).visibility = View.VISIBLE
            findViewById<AppCompatButton>(ViewIds.tool_intro_btn_start).visibility = View.VISIBLE

        } else {
            // Without start, the favorite and start controls are GONE, so they also take no layout
            // space.
            findViewById<ImageViewClickable>(ViewIds.tool_intro_img_fav).visibility = View.GONE
            findViewById<AppCompatButton>(ViewIds.tool_intro_btn_start).visibility = View.GONE

        }

        findViewById<AppCompatButton>(ViewIds.tool_intro_btn_start).setOnClickListener {

            // The set-up flag is saved with apply, which writes asynchronously; if no editor is
            // returned, nothing is saved.
            CoachUtils.getPreferencesEditor(applicationContext)?.putBoolean(AppConstants.PREF_TIME_OUT_SET_UP, true)?.apply()

            // Goto the Time Out Overview
            val timeOutMenuIntent = Intent(applicationContext, Act_time_out_menu::class.java)
            // The menu starts first and the overview second, so with default launch modes the
            // overview shows on top. Going back from the overview reaches the menu, with this
            // screen still beneath it.
            startActivity(timeOutMenuIntent)
            val timeOutOverviewIntent = Intent(applicationContext, Act_time_out_overview::class.java)
            startActivity(timeOutOverviewIntent)
        }

        // The icon shows the stored state, and the description names the action a tap would take,
        // such as "unfavorite" when the tool is already saved.
        if (helper.hasTool(ToolIds.timeOut())) {
            CoachUtils.setDescription(applicationContext, findViewById<ImageViewClickable>(ViewIds.tool_intro_img_fav), getString(R.string.unfavorite_tool))
            findViewById<ImageViewClickable>(ViewIds.tool_intro_img_fav).setImageResource(R.drawable.icon_favorite_full)
        } else {
            CoachUtils.setDescription(applicationContext, findViewById<ImageViewClickable>(ViewIds.tool_intro_img_fav), getString(R.string.favorite_tool))
            findViewById<ImageViewClickable>(ViewIds.tool_intro_img_fav).setImageResource(R.drawable.icon_favorite_border)
        }

        findViewById<ImageViewClickable>(ViewIds.tool_intro_img_fav).setOnClickListener {

            // The state is read again from the database on each tap instead of being cached, so
            // the toggle follows the stored value. Both paths flag favorites as changed at the
            // end.
            if (!helper.hasTool(ToolIds.timeOut())) {
                // The tool is stored with the user's current level.
                helper.insertTool(ToolIds.timeOut(), CoachHelpers.getLevel(applicationContext))
                findViewById<ImageViewClickable>(ViewIds.tool_intro_img_fav).setImageResource(R.drawable.icon_favorite_full)
                findViewById<ImageViewClickable>(ViewIds.tool_intro_img_fav).announceForAccessibility(getString(R.string.tool_favorited))
                CoachUtils.setDescription(applicationContext, findViewById<ImageViewClickable>(ViewIds.tool_intro_img_fav), getString(R.string.unfavorite_tool))
            } else {
                helper.deleteTool(ToolIds.timeOut())
                findViewById<ImageViewClickable>(ViewIds.tool_intro_img_fav).setImageResource(R.drawable.icon_favorite_border)
                findViewById<ImageViewClickable>(ViewIds.tool_intro_img_fav).announceForAccessibility(getString(R.string.tool_unfavorite))
                CoachUtils.setDescription(applicationContext, findViewById<ImageViewClickable>(ViewIds.tool_intro_img_fav), getString(R.string.favorite_tool))
            }

            CoachHelpers.setFavoritesChanged(this.application, true)
        }

        // Set the custom toolbar
        setSupportActionBar(findViewById<Toolbar>(ViewIds.tool_intro_toolbar))

        // Make sure that the home/up menu item is available
        val actbar = supportActionBar
        actbar.apply {
            this?.setDisplayShowTitleEnabled(true)
            // The title uses the same time-out string as the heading text set above.
            this?.setTitle(R.string.time_out)
            this?.setDisplayHomeAsUpEnabled(true)
            this?.setDisplayShowHomeEnabled(false)
            this?.setHomeAsUpIndicator(R.drawable.icon_back_white)
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up closes this screen directly with no confirmation; super still runs and its result
            // is returned.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
