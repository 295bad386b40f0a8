/*
 * Shows the intro screen for the safety plan tool. It renders the tool's JSON content from assets
 * and styles the toolbar, background and button for the user's level. It also lets the user add or
 * remove the tool as a favorite. The star's icon and accessibility description come from the
 * UserDataDbHelper record in onCreate and are flipped in onFavoriteClick. The single button goes
 * to the review screen when ToolDataStore reports a saved plan, and to the creation screen
 * otherwise; onResume relabels it on every return so the label matches that choice.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_my_safety_plan

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView

import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ToolDataStore
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_my_safety_plan_intro : BaseBadgeActivity() {
    /**
     * Assigned in onCreate before the favorite listener is attached, so onFavoriteClick always
     * finds it set; reading a lateinit field before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var helper: UserDataDbHelper

    /**
     * Checks for a saved plan at tap time rather than caching the answer, so a plan saved in the
     * creation screen sends the next tap to review, matching the label chosen in onResume.
     */
    private fun onContinueClick(view: View) {
        // review the existing plan or start creating one
        if (ToolDataStore.hasBrareRio(applicationContext)) {
            startActivity(Intent(applicationContext, Act_my_safety_plan_review::class.java))

        } else {
            startActivity(Intent(applicationContext, Act_my_safety_plan_creation::class.java))
        }
    }


    /**
     * A missing favorite record is inserted with the user's current level and an existing one is
     * deleted. The star, spoken announcement and description then follow the new state. The
     * favorites-changed flag is set in both branches.
     */
    private fun onFavoriteClick(view: View) {
        val toolId = ToolIds.myBrareRio()

        if (!helper.hasTool(toolId)) {
            helper.insertTool(toolId, CoachHelpers.getLevel(applicationContext))
            // Inside apply the receiver is the image view, so the nested findViewById searches
            // from that view, matches its own id and returns the same view, while getString still
            // resolves to the activity.
            findViewById<ImageViewClickable>(R.id.my_safety_plan_intro_img_fav).apply {

                // is favorite, set full Icon and tool_favorited content description
                setImageResource(R.drawable.icon_favorite_full)

                // announce tool favorited
                announceForAccessibility(getString(R.string.tool_favorited))

                // change content description
                CoachUtils.setDescription(applicationContext, findViewById(R.id.my_safety_plan_intro_img_fav),
                        getString(R.string.unfavorite_tool))
            }
        } else {
            helper.deleteTool(toolId)
            findViewById<ImageViewClickable>(R.id.my_safety_plan_intro_img_fav).apply {
                // not favorite, set border icon
                setImageResource(R.drawable.icon_favorite_border)

                // announce tool unfavorited
                announceForAccessibility(getString(R.string.tool_unfavorite))

                // change content description
                CoachUtils.setDescription(applicationContext, findViewById(R.id.my_safety_plan_intro_img_fav),
                        getString(R.string.favorite_tool))
            }
        }

        // mark favorites as changed
        CoachHelpers.setFavoritesChanged(application, true)

    }

    /**
     * Sets up sizes, level theming, the toolbar offset, the asset content, listeners, the initial
     * favorite state and the action bar; the button label is left to onResume, which follows this
     * on every start.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_my_safety_plan_intro)

        // get card size
        val cardSize = CoachHelpers.getLevelCardWidth(this)

        // set picture
        findViewById<ImageView>(R.id.my_safety_plan_intro_img).setImageResource(R.drawable.t20)

        // adjust image and card view sizes
        findViewById<View>(R.id.my_safety_plan_intro_view).layoutParams.height = cardSize
        // Both the picture area and its card take the height returned for the level card width,
        // e.g. 600 px each when that call returns 600.
        findViewById<CardView>(R.id.my_safety_plan_intro_card).layoutParams.height = cardSize

        // get toolbar and set color based on level
        val toolbar = findViewById<Toolbar>(R.id.my_safety_plan_intro_toolbar)
        LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)

        // set background for level
        val brareRioLayout = findViewById<LinearLayout>(R.id.my_safety_plan_intro_layout)
        LevelTheme.applyUserLevelBackground(applicationContext, brareRioLayout)
        val btnIntro = findViewById<AppCompatButton>(R.id.my_safety_plan_intro_btn_continue)
        LevelTheme.applyLevelButtonStyle(
                applicationContext, btnIntro)


        // set margin top for toolbar based on status bar height
        val toolbarParams = toolbar.layoutParams as LinearLayout.LayoutParams
        // The cast requires the toolbar's parent to be a LinearLayout, else it throws
        // ClassCastException; the top margin moves the toolbar down by the status bar height.
        toolbarParams.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        // get json data and render on layout
        val strContent = CoachUtils.readAssetText(this, AppConstants.toolContentPath() +
                ToolIds.myBrareRio() + ".json")

        // parse content and add to page
        ContentRenderer.renderContent(this, layoutInflater,
                findViewById<LinearLayout>(R.id.my_safety_plan_intro_layout_content), strContent!!,
                R.dimen.txt_normal, R.dimen.padding_large,
                R.color.black, false)


        // get button Continue, set listener
        findViewById<AppCompatButton>(R.id.my_safety_plan_intro_btn_continue).setOnClickListener { onContinueClick(it) }

        // init db helper
        helper = UserDataDbHelper(applicationContext)
        // The initial icon and description set below mirror the two branches of onFavoriteClick,
        // without the spoken announcement.
        findViewById<ImageViewClickable>(R.id.my_safety_plan_intro_img_fav).setOnClickListener({ onFavoriteClick(it) })
        // update favorite
        if (helper.hasTool(ToolIds.myBrareRio())) {
            // is favorite, set full icon
            findViewById<ImageViewClickable>(R.id.my_safety_plan_intro_img_fav).setImageResource(R.drawable.icon_favorite_full)

            // change content description
            CoachUtils.setDescription(applicationContext, findViewById(R.id.my_safety_plan_intro_img_fav),
                    getString(R.string.unfavorite_tool))
        } else {
            // not favorite, set border icon
            findViewById<ImageViewClickable>(R.id.my_safety_plan_intro_img_fav).setImageResource(R.drawable.icon_favorite_border)

            // change content description
            CoachUtils.setDescription(applicationContext, findViewById(R.id.my_safety_plan_intro_img_fav),
                    getString(R.string.favorite_tool))
        }

        // import default packing items
        ToolDataStore.importPackingData(applicationContext)

        // set toolbar and enable back button
        setSupportActionBar(toolbar)

        // Hides the title and shows a white back arrow, whose tap reaches onOptionsItemSelected as
        // android.R.id.home.
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setDisplayShowTitleEnabled(false)
            setHomeAsUpIndicator(R.drawable.icon_back_white)
        }
    }

    /**
     * Finishes the screen on the back arrow, then hands every item, that one included, to the
     * superclass and returns its result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Runs after onCreate and again on each return, e.g. from the creation screen after a save, so
     * the label moves from get started to review plan; the description gets the same string so
     * screen readers read the current label.
     */
    override fun onResume() {
        super.onResume()
        // get button and update text if already has plan
        val btnAction = findViewById<AppCompatButton>(R.id.my_safety_plan_intro_btn_continue)
        if (ToolDataStore.hasBrareRio(applicationContext)) {
            btnAction.setText(R.string.review_plan)
            btnAction.contentDescription = getString(R.string.review_plan)
        } else {
            btnAction.setText(R.string.get_started)
            btnAction.contentDescription = getString(R.string.get_started)
        }
    }
}
