/*
 * Shows the intro screen for the love quiz tool and lets the user start the quiz or mark the tool
 * as a favorite. onCreate themes the screen by the user's level and renders the tool's intro JSON
 * asset. It then shows the favorite icon and start button only when the launching intent asks for
 * them, and sets the icon from the stored favorite state. Start opens Act_love_quiz_flow for a
 * result, and an OK result closes this screen too. The favorite icon flips the tool's row in
 * UserDataDbHelper and keeps the icon, spoken announcement and content description in step with
 * it.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_love_quiz

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView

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

class Act_love_quiz_info : BaseBadgeActivity() {
    /**
     * Assigned in onCreate before either click listener is attached, so toggleFavorite can rely on
     * it being initialised.
     */
    lateinit var helper: UserDataDbHelper

    /**
     * Matched in onActivityResult so that only a result from the quiz flow started here can close
     * this screen.
     */
    private val requestCode: Int = 519

    /**
     * The View parameter is unused; it only lets the method be passed as a click listener
     * reference. The flow is told it was opened with "fromNone" set to true.
     */
    private fun launchFlow(v: View) {
        val flow = Intent(applicationContext, Act_love_quiz_flow::class.java)
        flow.putExtra("fromNone", true)
        startActivityForResult(flow, requestCode)
    }

    private fun toggleFavorite(v: View) {
        // The database is the source of truth: a missing row means "add to favorites", an existing
        // row means "remove". The icon state set in onCreate mirrors the same check, so each tap
        // moves both together.
        if (!this.helper.hasTool(ToolIds.quateRa())) {
            var sharePrefs: SharedPreferences? = CoachUtils.getPreferences(applicationContext)
            // The level comes from shared preferences and falls back to the default level when no
            // level has been saved. It is stored with the tool row.
            var levelIndex = sharePrefs?.getInt(AppConstants.getLevelKey(), AppConstants.getDefaultLevel())
            this.helper.insertTool(ToolIds.quateRa(), levelIndex!!)
            // The image, the spoken announcement and the content description change together. The
            // description now names the opposite action (unfavorite), so screen-reader users hear
            // what the next tap will do.
            findViewById<ImageViewClickable>(R.id.tool_intro_img_fav).setImageResource(R.drawable.icon_favorite_full)
            findViewById<ImageViewClickable>(R.id.tool_intro_img_fav).announceForAccessibility(getString(R.string.tool_favorited))
            CoachUtils.setDescription(applicationContext, findViewById<ImageViewClickable>(R.id.tool_intro_img_fav), getString(R.string.unfavorite_tool))
        }
        else {
            // Removes the row and puts back the border icon and the "favorite" description, the
            // reverse of the branch above.
            this.helper.deleteTool(ToolIds.quateRa())
            findViewById<ImageViewClickable>(R.id.tool_intro_img_fav).setImageResource(R.drawable.icon_favorite_border)
            findViewById<ImageViewClickable>(R.id.tool_intro_img_fav).announceForAccessibility(getString(R.string.tool_unfavorite))
            CoachUtils.setDescription(applicationContext, findViewById<ImageViewClickable>(R.id.tool_intro_img_fav), getString(R.string.favorite_tool))
        }

        // Set after either branch, so adding and removing both mark favorites as changed.
        CoachHelpers.setFavoritesChanged(application, true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both the request code and RESULT_OK must match. Backing out of the flow or a cancelled
        // result leaves the intro open.
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK)
            finish()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.act_tool_content_intro)

        //Screen Setup
        val toolbar : Toolbar = findViewById<Toolbar>(R.id.tool_intro_toolbar)

        LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)

        //Screen Setup
        val linLayout : LinearLayout = findViewById<LinearLayout>(R.id.tool_intro_layout)

        LevelTheme.applyUserLevelBackground(applicationContext, linLayout)

        //Setting and getting layout params
        //Setting and getting the margins
        val toolbarParams: LinearLayout.LayoutParams = toolbar.layoutParams as LinearLayout.LayoutParams
        // Moves the toolbar down by the status bar height as a top margin.
        toolbarParams.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        // The level card width is used below as the height of both topView and cardLevelHeader, so
        // the header block is sized like a level card.
        val padding = CoachHelpers.getLevelCardWidth(this)

        findViewById<AppCompatTextView>(R.id.txtQuateRaIntroHeader).text = getString(R.string.love_quiz)
        findViewById<ImageView>(R.id.imgQuateRaIntroImage).setImageResource(R.drawable.t8)
        findViewById<View>(R.id.topView).layoutParams.height = padding
        findViewById<CardView>(R.id.cardLevelHeader).layoutParams.height = padding

        CoachUtils2.setHeadingTitle(this, getString(R.string.love_quiz))

        // The asset path is the tool content path followed by the tool id and ".json". The
        // no-match screen builds its file name the same way with a suffix.
        val introFilename: String = "${AppConstants.toolContentPath()}${ToolIds.quateRa()}.json"
        // The asset text is forced non-null with !!, so a null read throws here rather than
        // rendering an empty page.
        val introContent: String = CoachUtils.readAssetText(applicationContext, introFilename)!!

        val linContentLayout: LinearLayout = findViewById<LinearLayout>(R.id.tool_intro_layout_content)

        // Renders the JSON into the content container with normal text size, large padding and
        // black text.
        ContentRenderer.renderContent(this, layoutInflater, linContentLayout, introContent, R.dimen.txt_normal, R.dimen.padding_large, android.R.color.black, false, false)

        // Created before the favorite check below and before toggleFavorite can run.
        this.helper = UserDataDbHelper(this.applicationContext)

        // Only an intent with extras whose "start" flag is true shows the favorite icon and start
        // button. Extras without "start", with it false, or no extras at all hide both.
        if (intent.extras != null) {
            val fromStart: Boolean = intent.getBooleanExtra("start", false)

            if (fromStart) {
                findViewById<ImageViewClickable>(R.id.tool_intro_img_fav).visibility = View.VISIBLE
                findViewById<AppCompatButton>(R.id.butQuateRaIntroStartQuiz).visibility = View.VISIBLE
            }

            else {
                findViewById<ImageViewClickable>(R.id.tool_intro_img_fav).visibility = View.GONE
                findViewById<AppCompatButton>(R.id.butQuateRaIntroStartQuiz).visibility = View.GONE
            }
        }

        else {
            findViewById<ImageViewClickable>(R.id.tool_intro_img_fav).visibility = View.GONE
            findViewById<AppCompatButton>(R.id.butQuateRaIntroStartQuiz).visibility = View.GONE
        }

        // The listener is attached even when the button is hidden. A GONE view cannot be tapped,
        // so it only takes effect when "start" was true.
        findViewById<AppCompatButton>(R.id.butQuateRaIntroStartQuiz).setOnClickListener(::launchFlow)

        // Sets the initial icon and description from the stored state, so the first tap on the
        // icon does the opposite of what is shown.
        if (this.helper.hasTool(ToolIds.quateRa())) {

            CoachUtils.setDescription(applicationContext, findViewById<ImageViewClickable>(R.id.tool_intro_img_fav), getString(R.string.unfavorite_tool))

            findViewById<ImageViewClickable>(R.id.tool_intro_img_fav).setImageResource(R.drawable.icon_favorite_full)
        }

        else {

            CoachUtils.setDescription(applicationContext, findViewById<ImageViewClickable>(R.id.tool_intro_img_fav), getString(R.string.favorite_tool))

            findViewById<ImageViewClickable>(R.id.tool_intro_img_fav).setImageResource(R.drawable.icon_favorite_border)
        }

        findViewById<ImageViewClickable>(R.id.tool_intro_img_fav).setOnClickListener(::toggleFavorite)

        // The toolbar becomes the action bar with a white back arrow and no title, since the
        // heading text is set separately.
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home closes the screen, and the item is still passed to the superclass, whose result is
        // returned.
        if (item.itemId == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }
}
