/*
 * Shows the active listening introduction screen. It sizes a header card, tints the toolbar and
 * background for the user's level, renders the tool's JSON asset text into the content layout, and
 * wires two buttons that lead to the solo or partner practice flow. A favorite icon adds or
 * removes the tool's row in UserDataDbHelper; that row is read once in onCreate to pick the first
 * icon and re-read on every tap. Both buttons check the same boolean preference, so the startup
 * screen comes first until that preference is false, and after that each button goes straight into
 * its flow.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_active_listening

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView

import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_active_listening.Acts_al_with_partner.Act_active_listening_with_partner_text
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

/** Active listening intro screen with start and partner options. */
class Act_active_listening_intro : BaseBadgeActivity() {
    /**
     * Assigned in onCreate before the favorite listener is attached and before the initial
     * favorite check, because both read through it and would fail if it were used earlier.
     */
    lateinit var helper: UserDataDbHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_active_listening_intro)

        val img_header = findViewById<ImageView>(ViewIds.active_listening_intro_img)
        val headerSpacer = findViewById<View>(ViewIds.active_listening_intro_header_space)
        val card_header = findViewById<CardView>(ViewIds.active_listening_intro_card)
        val toolbar = findViewById<Toolbar>(ViewIds.active_listening_intro_toolbar)
        val layout = findViewById<LinearLayout>(ViewIds.active_listening_intro_layout)
        val layoutContent = findViewById<LinearLayout>(ViewIds.active_listening_intro_layout_content)
        val btn_start = findViewById<AppCompatButton>(ViewIds.active_listening_intro_btn_start)
        val btn_partner = findViewById<AppCompatButton>(ViewIds.active_listening_intro_btn_partner)

        // One value becomes the height of both the spacer and the card, so the two always match.
        // The header image itself is fixed and does not change with the level.
        val level = CoachHelpers.getLevelCardWidth(this@Act_active_listening_intro)
        img_header.setImageResource(R.drawable.t4)
        headerSpacer.layoutParams.height = level
        card_header.layoutParams.height = level

        // Action bar color
        LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)

        LevelTheme.applyUserLevelBackground(applicationContext, layout)

        // Set position of content under the action bar
        val params = toolbar.layoutParams as LinearLayout.LayoutParams
        // A top margin equal to the status bar height pushes the toolbar below the status bar. The
        // cast requires the toolbar's parent to be a LinearLayout.
        params.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        // The asset path is the tool content directory, then the tool id, then ".json". The text
        // read from it is rendered as views into layoutContent with normal text size, large
        // padding and black text.
        val uri = AppConstants.toolContentPath() + ToolIds.activeListening() + ".json"
        val content = CoachUtils.readAssetText(this@Act_active_listening_intro, uri)
        ContentRenderer.renderContent(
            this@Act_active_listening_intro, layoutInflater, layoutContent,
            content!!, R.dimen.txt_normal, R.dimen.padding_large,
            R.color.black, false
        )

        btn_start.setOnClickListener { v -> startClick(v) }
        btn_partner.setOnClickListener { v -> partnerClick(v) }

        helper = UserDataDbHelper(applicationContext)
        val favoriteImage = findViewById<ImageViewClickable>(ViewIds.active_listening_intro_img_fav)

        // Each tap asks the database again instead of keeping a local flag, so the icon follows
        // the stored state. If the tool is absent, it is inserted with the current level and the
        // full icon is shown; if present, it is deleted and the border icon is shown.
        favoriteImage.setOnClickListener { view ->
            if (!helper.hasTool(ToolIds.activeListening())) {
                helper.insertTool(ToolIds.activeListening(), CoachHelpers.getLevel(applicationContext))

                val favoriteImgBtn = findViewById<ImageViewClickable>(ViewIds.active_listening_intro_img_fav)
                favoriteImgBtn.setImageResource(R.drawable.icon_favorite_full)
                favoriteImgBtn.announceForAccessibility(getString(R.string.tool_favorited))

                val imgView = findViewById<ImageViewClickable>(ViewIds.active_listening_intro_img_fav)
                val favoritedToolAccessibilityText = getString(R.string.unfavorite_tool)
                // After favoriting, the screen reader description offers the opposite action,
                // unfavorite, and the other branch does the reverse.
                CoachUtils.setDescription(applicationContext, imgView, favoritedToolAccessibilityText)
            } else {
                helper.deleteTool(ToolIds.activeListening())

                val favoriteImgBtn = findViewById<ImageViewClickable>(ViewIds.active_listening_intro_img_fav)
                favoriteImgBtn.setImageResource(R.drawable.icon_favorite_border)
                favoriteImgBtn.announceForAccessibility(getString(R.string.tool_unfavorite))

                val imgView = findViewById<ImageViewClickable>(ViewIds.active_listening_intro_img_fav)
                val unfavoritedToolAccessibilityText = getString(R.string.favorite_tool)
                CoachUtils.setDescription(applicationContext, imgView, unfavoritedToolAccessibilityText)
            }

            // Set after either branch, so other screens can tell the favorites list may have
            // changed.
            CoachHelpers.setFavoritesChanged(getApplication(), true)
        }

        // On creation, the icon and description mirror whether the tool is already stored as a
        // favorite.
        if (helper.hasTool(ToolIds.activeListening())) {
            val imgView = findViewById<ImageViewClickable>(ViewIds.active_listening_intro_img_fav)
            val unfavoritedToolAccessibilityText = getString(R.string.unfavorite_tool)
            CoachUtils.setDescription(applicationContext, imgView, unfavoritedToolAccessibilityText)
            findViewById<ImageViewClickable>(ViewIds.active_listening_intro_img_fav).setImageResource(R.drawable.icon_favorite_full)
        } else {
            val imgView = findViewById<ImageViewClickable>(ViewIds.active_listening_intro_img_fav)
            val unfavoritedToolAccessibilityText = getString(R.string.favorite_tool)
            CoachUtils.setDescription(applicationContext, imgView, unfavoritedToolAccessibilityText)
            findViewById<ImageViewClickable>(ViewIds.active_listening_intro_img_fav).setImageResource(R.drawable.icon_favorite_border)
        }

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            // The up arrow closes this screen, and super is still called so its result is
            // returned.
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Reapplied on every resume, so a level change made on another screen reaches this button
        // when the user returns.
        LevelTheme.applyLevelButtonDarkStyle(
            applicationContext,
            findViewById<AppCompatButton>(ViewIds.active_listening_intro_btn_partner)
        )
    }

    private fun startClick(v: View) {
        // The preference defaults to true when unset, so a first visit goes through the startup
        // screen with partner set to false.
        if (CoachUtils.getBooleanPreference(applicationContext, AppConstants.showActiveListeningStartupKey(), true)) {
            val intent = Intent(applicationContext, Act_active_listening_startup::class.java)
            intent.putExtra("partner", false)
            startActivity(intent)
        } else {
            // With the startup screen turned off, the solo button opens the self-practice skill
            // list directly.
            val intent2 = Intent(applicationContext, Act_active_listening_my_own::class.java)
            startActivity(intent2)
        }
    }

    private fun partnerClick(v: View) {
        // Same preference as startClick, but the startup screen receives partner set to true.
        if (CoachUtils.getBooleanPreference(applicationContext, AppConstants.showActiveListeningStartupKey(), true)) {
            val intent = Intent(applicationContext, Act_active_listening_startup::class.java)
            intent.putExtra("partner", true)
            startActivity(intent)
        } else {
            // The partner flow opens its text screen with phase 1 as the starting phase.
            val intent2 = Intent(
                applicationContext,
                Act_active_listening_with_partner_text::class.java
            )
            intent2.putExtra("phase", 1)
            startActivity(intent2)
        }
    }
}
