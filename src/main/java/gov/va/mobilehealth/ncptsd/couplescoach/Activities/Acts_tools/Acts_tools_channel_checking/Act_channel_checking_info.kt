/*
 * Shows the intro screen for the channel checking tool: it styles the screen for the user's level,
 * renders the tool's JSON text content, and lets the user favorite the tool or start it. The
 * favorite and start controls appear only when the launching intent carries a true "start" extra.
 * The favorite icon's state is read from the user-data database in onCreate and flipped in
 * onFavoriteClick, which must run after onCreate has set helper. Starting resets the saved
 * progress record and hands the same extras to the exercise screen.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_channel_checking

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
import app.model.EventTimes

import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

import java.util.LinkedHashMap

class Act_channel_checking_info : BaseBadgeActivity() {

    /**
     * Holds views already found by id, so repeated cached() calls skip findViewById.
     */
    private val viewCache: MutableMap<Int, View> = LinkedHashMap()

    // Finds the view with this id once and keeps it for later lookups
    private fun <T : View> Int.cached(): T {
        // An id that findViewById cannot resolve is not stored, so it is looked up again on each
        // later call.
        var view = viewCache[this]
        if (view == null) {
            view = findViewById(this)
            if (view != null) {
                viewCache[this] = view
            }
        }
        @Suppress("UNCHECKED_CAST")
        return view as T
    }

    /**
     * Set in onCreate before any listener is attached, so both click handlers can rely on it.
     */
    lateinit var helper: UserDataDbHelper

    /*** Listeners ***/
    private fun onStartButtonClick(view: View) {
        // Starting overwrites the progress saved under "ChannelChecking" with all -1 values. The
        // lessons screen reads -1 as "not completed", so each start begins with no lessons marked
        // done.
        CoachUtils.saveObjectToFile(applicationContext, EventTimes(-1, -1, -1, -1, -1), "ChannelChecking")
        val intent = Intent(applicationContext, Act_channel_checking::class.java)
        // Passes the caller's extras through unchanged, so the exercise screen receives the same
        // flags this screen got.
        if (this.intent.extras != null) {
            val bundle = this.intent.extras
            intent.putExtras(bundle!!)
        }
        startActivity(intent)
        // Closes this intro so Back from the exercise does not return here.
        finish()
    }

    /**
     * Toggles the favorite based on what the database holds, not on the icon shown. The icon,
     * spoken announcement and content description are then updated to match the new state.
     */
    private fun onFavoriteClick(view: View) {
        if (!helper.hasTool(ToolIds.channelChecking())) {
            // The tool is stored together with the user's current level.
            helper.insertTool(ToolIds.channelChecking(), CoachHelpers.getLevel(applicationContext))
            (ViewIds.tool_intro_img_fav.cached<ImageViewClickable>()).setImageResource(R.drawable.icon_favorite_full)
            (ViewIds.tool_intro_img_fav.cached<ImageViewClickable>()).announceForAccessibility(getString(R.string.tool_favorited))
            CoachUtils.setDescription(applicationContext, ViewIds.tool_intro_img_fav.cached<ImageViewClickable>(), getString(R.string.unfavorite_tool))
        } else {
            helper.deleteTool(ToolIds.channelChecking())
            (ViewIds.tool_intro_img_fav.cached<ImageViewClickable>()).setImageResource(R.drawable.icon_favorite_border)
            (ViewIds.tool_intro_img_fav.cached<ImageViewClickable>()).announceForAccessibility(getString(R.string.tool_unfavorite))
            CoachUtils.setDescription(applicationContext, ViewIds.tool_intro_img_fav.cached<ImageViewClickable>(), getString(R.string.favorite_tool))
        }
        // Flags that favorites changed, whichever way the toggle went, so other screens can react.
        CoachHelpers.setFavoritesChanged(application, true)
    }

    /*** Activity lifecycle ***/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_tool_content_intro)


        // The toolbar colour and page background follow the user's level.
        LevelTheme.applyLevelToolbarColor(applicationContext, ViewIds.tool_intro_toolbar.cached<Toolbar>())
        LevelTheme.applyUserLevelBackground(applicationContext, ViewIds.tool_intro_layout.cached<LinearLayout>())

        val layoutParams = (ViewIds.tool_intro_toolbar.cached<Toolbar>()).layoutParams as LinearLayout.LayoutParams
        // Pushes the toolbar down by the status bar height, so it sits below the status bar
        // instead of under it.
        layoutParams.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        // Set card/image layout heights
        val cardWidth = CoachHelpers.getLevelCardWidth(this@Act_channel_checking_info)

        (ViewIds.tool_intro_img.cached<ImageView>()).setImageResource(R.drawable.t3)
        (ViewIds.tool_intro_view.cached<View>()).layoutParams.height = cardWidth
        (ViewIds.tool_intro_card.cached<CardView>()).layoutParams.height = cardWidth
        (ViewIds.tool_intro_txt_title.cached<AppCompatTextView>()).setText(R.string.channel_checking)

        // For example, if toolContentPath() returned "content/" and the id were "cc", this would
        // read the asset "content/cc.json".
        val path = AppConstants.toolContentPath() + ToolIds.channelChecking() + ".json"
        val content = CoachUtils.readAssetText(applicationContext, path)

        // content!! throws if the asset could not be read. The text is rendered into the content
        // layout with normal text size, large padding and black colour.
        ContentRenderer.renderContent(
            this,
            layoutInflater,
            ViewIds.tool_intro_layout_content.cached<LinearLayout>(),
            content!!,
            R.dimen.txt_normal,
            R.dimen.padding_large,
            android.R.color.black,
            false
        )
        CoachUtils2.setHeadingTitle(this, getString(R.string.channel_checking))

        // Created before the visibility checks and the hasTool() call below that depend on it.
        helper = UserDataDbHelper(applicationContext)
        // Both controls show only when extras exist and "start" is true. No extras, or a false or
        // missing flag, hides both.
        if (this.intent.extras != null) {
            if (this.intent.getBooleanExtra("start", false)) {
                (ViewIds.tool_intro_img_fav.cached<ImageViewClickable>()).visibility = View.VISIBLE
                (ViewIds.tool_intro_btn_start.cached<AppCompatButton>()).visibility = View.VISIBLE
            } else {
                (ViewIds.tool_intro_img_fav.cached<ImageViewClickable>()).visibility = View.GONE
                (ViewIds.tool_intro_btn_start.cached<AppCompatButton>()).visibility = View.GONE
            }
        } else {
            (ViewIds.tool_intro_img_fav.cached<ImageViewClickable>()).visibility = View.GONE
            (ViewIds.tool_intro_btn_start.cached<AppCompatButton>()).visibility = View.GONE
        }

        (ViewIds.tool_intro_btn_start.cached<AppCompatButton>()).setOnClickListener { onStartButtonClick(it) }

        // Sets the starting icon and description from the stored favorite state, matching what
        // onFavoriteClick later toggles.
        if (helper.hasTool(ToolIds.channelChecking())) {
            CoachUtils.setDescription(applicationContext, ViewIds.tool_intro_img_fav.cached<ImageViewClickable>(), getString(R.string.unfavorite_tool))
            (ViewIds.tool_intro_img_fav.cached<ImageViewClickable>()).setImageResource(R.drawable.icon_favorite_full)
        } else {
            CoachUtils.setDescription(applicationContext, ViewIds.tool_intro_img_fav.cached<ImageViewClickable>(), getString(R.string.favorite_tool))
            (ViewIds.tool_intro_img_fav.cached<ImageViewClickable>()).setImageResource(R.drawable.icon_favorite_border)
        }

        (ViewIds.tool_intro_img_fav.cached<ImageViewClickable>()).setOnClickListener { onFavoriteClick(it) }

        // The custom toolbar becomes the action bar with a white back arrow and no title. The
        // visible title comes from the layout text set above.
        setSupportActionBar(ViewIds.tool_intro_toolbar.cached<Toolbar>())
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The back arrow simply closes this screen.
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }
}
