/*
 * Shows the intro screen for the rewarding-good-behavior tool. It fills a shared tool intro
 * layout, styles it by the user's level, sizes the header card and renders the tool's JSON asset
 * text into the content area. A "start" boolean extra decides whether the favorite toggle and the
 * get-started button are visible. The favorite toggle reads and writes the tool through
 * UserDataDbHelper and marks favorites as changed. Get started opens the add-reward screen for a
 * result, and an OK result closes this screen as well.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_rewarding_good_behavior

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
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_rewarding_good_behavior_info : BaseBadgeActivity() {
    /**
     * The up arrow finishes the activity, but the item is still passed to the superclass and its
     * result is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Set in onCreate before any listener can run; reading it earlier would throw because it is
     * lateinit.
     */
    lateinit var helper: UserDataDbHelper

    // Request code for adding a reward; a successful result closes this screen.
    private val requestCode = 233

    // Views already looked up by id.
    val viewCache: MutableMap<Int, View?> = mutableMapOf()

    /**
     * Returns the cached view if there is one. Otherwise it looks the view up and caches only a
     * non-null result, so an id that is missing is looked up again on each call. The callers'
     * casts such as "as Toolbar" throw if null comes back.
     */
    fun getCachedView(id: Int): View? {
        return viewCache[id] ?: findViewById<View>(id)?.also {
            viewCache[id] = it
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_tool_content_intro)
        // The theming and lookups must follow setContentView, because before it findViewById has
        // no layout to search.
        LevelTheme.applyLevelToolbarColor(applicationContext, getCachedView(ViewIds.tool_intro_toolbar) as Toolbar)
        LevelTheme.applyUserLevelBackground(applicationContext, getCachedView(ViewIds.tool_intro_layout) as LinearLayout)
        LevelTheme.applyLevelButtonStyle(applicationContext, getCachedView(ViewIds.tool_intro_btn_get_started) as AppCompatButton)
        val params = (getCachedView(ViewIds.tool_intro_toolbar) as Toolbar).layoutParams as LinearLayout.LayoutParams
        // Moves the toolbar down by the status bar height through a top margin; it changes the
        // existing layout params in place.
        params.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)
        // The level card width becomes the height of both the header and the card, so both get the
        // same size as the card is wide.
        val w = CoachHelpers.Helpers.getLevelCardWidth(this)
        (getCachedView(ViewIds.tool_intro_title) as AppCompatTextView).text = getString(R.string.rewarding_good_behavior)
        (getCachedView(ViewIds.tool_intro_img) as ImageView).setImageResource(R.drawable.t7)
        getCachedView(ViewIds.tool_intro_header)!!.layoutParams.height = w
        (getCachedView(ViewIds.tool_intro_card) as CardView).layoutParams.height = w
        CoachUtils2.setHeadingTitle(this, getString(R.string.rewarding_good_behavior))
        // The asset path is the tool content path plus the tool id plus ".json"; text!! throws if
        // the read returns null.
        val text = CoachUtils.readAssetText(applicationContext, AppConstants.toolContentPath() + ToolIds.rewardingGoodBehavior() + ".json")
        ContentRenderer.renderContent(
            activity = this,
            inflater = layoutInflater,
            layout = getCachedView(ViewIds.tool_intro_layout_content) as LinearLayout,
            arr = text!!,
            textSize = R.dimen.txt_normal,
            padding = R.dimen.padding_large,
            textColor = android.R.color.black,
            noPadding = false
        )
        // Created before the favorite state is read below, which depends on it.
        helper = UserDataDbHelper(applicationContext)

        // The favorite toggle and get-started button show only when the extras exist and "start"
        // is true; no extras or a false flag hides both.
        if (intent.extras != null) {
            if (intent.getBooleanExtra("start", false)) {
                (getCachedView(ViewIds.tool_intro_img_fav) as ImageViewClickable).visibility = View.VISIBLE
                (getCachedView(ViewIds.tool_intro_btn_get_started) as AppCompatButton).visibility = View.VISIBLE
            } else {
                (getCachedView(ViewIds.tool_intro_img_fav) as ImageViewClickable).visibility = View.GONE
                (getCachedView(ViewIds.tool_intro_btn_get_started) as AppCompatButton).visibility = View.GONE
            }
        } else {
            (getCachedView(ViewIds.tool_intro_img_fav) as ImageViewClickable).visibility = View.GONE
            (getCachedView(ViewIds.tool_intro_btn_get_started) as AppCompatButton).visibility = View.GONE
        }

        (getCachedView(ViewIds.tool_intro_btn_get_started) as AppCompatButton).setOnClickListener {
            // The "fromNone" extra goes to the add-reward screen, and requestCode is matched again
            // in onActivityResult.
            startActivityForResult(
                Intent(applicationContext, Act_rewarding_good_behavior_add_reward::class.java)
                    .apply { putExtra("fromNone", true) },
                requestCode
            )
        }
        // Sets the starting icon and accessibility description from the stored favorite state, so
        // they match the database when the screen opens.
        if (helper.hasTool(ToolIds.rewardingGoodBehavior())) {
            (getCachedView(ViewIds.tool_intro_img_fav) as ImageViewClickable).let {
                CoachUtils.setDescription(
                    applicationContext,
                    it, getString(R.string.unfavorite_tool)
                )
            }
            (getCachedView(ViewIds.tool_intro_img_fav) as ImageViewClickable).setImageResource(R.drawable.icon_favorite_full)
        } else {
            (getCachedView(ViewIds.tool_intro_img_fav) as ImageViewClickable).let {
                CoachUtils.setDescription(
                    applicationContext,
                    it, getString(R.string.favorite_tool)
                )
            }
            (getCachedView(ViewIds.tool_intro_img_fav) as ImageViewClickable).setImageResource(R.drawable.icon_favorite_border)
        }
        (getCachedView(ViewIds.tool_intro_img_fav) as ImageViewClickable).setOnClickListener {
            // Checks the database again on each click instead of trusting the icon, so the toggle
            // follows the stored state. Each branch changes the icon, announces the change and
            // swaps the description to the opposite action.
            if (helper.hasTool(ToolIds.rewardingGoodBehavior())) {
                helper.deleteTool(ToolIds.rewardingGoodBehavior())
                (getCachedView(ViewIds.tool_intro_img_fav) as ImageViewClickable).setImageResource(R.drawable.icon_favorite_border)
                (getCachedView(ViewIds.tool_intro_img_fav) as ImageViewClickable).announceForAccessibility(getString(R.string.tool_unfavorite))
                (getCachedView(ViewIds.tool_intro_img_fav) as ImageViewClickable).let {
                    CoachUtils.setDescription(applicationContext, it, getString(R.string.favorite_tool))
                }
            } else {
                // Stores the tool together with the user's current level.
                helper.insertTool(ToolIds.rewardingGoodBehavior(), CoachHelpers.Helpers.getLevel(applicationContext))
                (getCachedView(ViewIds.tool_intro_img_fav) as ImageViewClickable).setImageResource(R.drawable.icon_favorite_full)
                (getCachedView(ViewIds.tool_intro_img_fav) as ImageViewClickable).announceForAccessibility(getString(R.string.tool_favorited))
                (getCachedView(ViewIds.tool_intro_img_fav) as ImageViewClickable).let {
                    CoachUtils.setDescription(
                        applicationContext,
                        it, getString(R.string.unfavorite_tool)
                    )
                }
            }
            // Runs after either branch, so any toggle marks the favorites as changed.
            CoachHelpers.Helpers.setFavoritesChanged(application, true)
        }

        // Registers the themed toolbar as the action bar, hides its title and shows a white back
        // arrow that onOptionsItemSelected handles.
        setSupportActionBar(getCachedView(ViewIds.tool_intro_toolbar) as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onActivityResult(reqCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(reqCode, resultCode, intent)
        // Closes only for this request with RESULT_OK; a cancelled add-reward screen sends the
        // user back here.
        if (reqCode == requestCode && resultCode == RESULT_OK) {
            finish()
        }
    }
}
