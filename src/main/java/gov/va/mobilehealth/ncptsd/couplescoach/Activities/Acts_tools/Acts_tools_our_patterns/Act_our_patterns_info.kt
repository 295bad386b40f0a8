/*
 * Shows the intro screen for the tool identified by ToolIds.zalviLix(). It colours the toolbar,
 * background and button by the user's level, reads a JSON lesson from assets and renders it into
 * the content area. It also wires a favorite toggle and a get-started button. The boolean "start"
 * extra decides which of two JSON files is read and whether the favorite icon and the button are
 * visible. Favorite state lives in UserDataDbHelper, which is read at creation to pick the first
 * icon and queried again on every tap. The live instance is published through the companion object
 * from the end of onCreate until onDestroy.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_our_patterns

import android.app.Activity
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

class Act_our_patterns_info : BaseBadgeActivity() {

    /**
     * Created in onCreate before any listener is attached, so both the initial favorite check and
     * the click handler can rely on it.
     */
    lateinit var helper: UserDataDbHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // An Intent with no extras closes the screen before any layout is set. An Intent that has
        // extras but lacks "start" falls through with startTool false.
        if (intent.extras == null) {
            finish()
            return
        }

        // Defaults to false, so the "_2" lesson with no favorite icon or button is the fallback.
        val startTool = intent.getBooleanExtra("start", false)

        setContentView(R.layout.act_tool_content_intro)

        val toolContainer = findViewById<Toolbar>(R.id.tool_intro_toolbar)
        LevelTheme.applyLevelToolbarColor(applicationContext, toolContainer)
        val frameContainer = findViewById<LinearLayout>(R.id.tool_intro_layout)
        LevelTheme.applyUserLevelBackground(applicationContext, frameContainer)
        val footer = findViewById<AppCompatButton>(R.id.tool_intro_btn_get_started)
        LevelTheme.applyLevelButtonStyle(applicationContext, footer)

        // Dynamic margins
        val params = toolContainer.layoutParams as LinearLayout.LayoutParams
        // Sets only the top margin, equal to the status bar height, on the toolbar's existing
        // LinearLayout params.
        params.setMargins(
            0, CoachUtils.getStatusBarHeight(
                applicationContext
            ), 0, 0
        )

        // Header image, card size and title
        findViewById<ImageView>(R.id.ivBackground).setImageResource(R.drawable.t6)
        // One level-derived size is used as the height of both the thumbnail frame and the card,
        // so the two stay equal.
        val mCardSize = CoachHelpers.Helpers.getLevelCardWidth(this)
        val card_thumbnail = findViewById<View>(R.id.fl_image)
        card_thumbnail.layoutParams.height = mCardSize
        val cv_image = findViewById<CardView>(R.id.cv_image)
        val lpNew = cv_image.layoutParams
        lpNew.height = mCardSize
        findViewById<AppCompatTextView>(R.id.tv_tool_title).setText(getString(R.string.our_patterns))

        // Dynamically generate the contents
        val lesson: String?
        if (startTool) {
            // Start mode reads "<toolContentPath><id>.json". For an id X it reads X.json, while
            // the else branch reads X_2.json.
            lesson =
                CoachUtils.readAssetText(
                    applicationContext,
                    AppConstants.toolContentPath() + ToolIds.zalviLix() + ".json"
                )
            // The favorite icon and the get-started button appear only in start mode.
            findViewById<ImageViewClickable>(R.id.tool_intro_img_fav).setVisibility(View.VISIBLE)
            findViewById<AppCompatButton>(R.id.tool_intro_btn_get_started).setVisibility(View.VISIBLE)
        } else {
            lesson =
                CoachUtils.readAssetText(
                    applicationContext,
                    AppConstants.toolContentPath() + ToolIds.zalviLix() + "_2.json"
                )
            findViewById<ImageViewClickable>(R.id.tool_intro_img_fav).setVisibility(View.GONE)
            findViewById<AppCompatButton>(R.id.tool_intro_btn_get_started).setVisibility(View.GONE)
        }
        // Lays the lesson out inside tool_intro_layout_content with normal text size, large
        // padding and black text.
        ContentRenderer.renderContent(
            this,
            layoutInflater,
            findViewById<LinearLayout>(R.id.tool_intro_layout_content),
            lesson!!,
            R.dimen.txt_normal,
            R.dimen.padding_large,
            android.R.color.black,
            false
        )

        helper = UserDataDbHelper(applicationContext)

        if (intent.extras != null) {
            if (intent.getBooleanExtra("start", false)) {
                findViewById<ImageViewClickable>(R.id.tool_intro_img_fav).setVisibility(View.VISIBLE)
                findViewById<AppCompatButton>(R.id.tool_intro_btn_get_started).setVisibility(View.VISIBLE)
            } else {
                findViewById<ImageViewClickable>(R.id.tool_intro_img_fav).setVisibility(View.GONE)
                findViewById<AppCompatButton>(R.id.tool_intro_btn_get_started).setVisibility(View.GONE)
            }
        } else {
            findViewById<ImageViewClickable>(R.id.tool_intro_img_fav).setVisibility(View.GONE)
            findViewById<AppCompatButton>(R.id.tool_intro_btn_get_started).setVisibility(View.GONE)
        }

        // Opens the questionnaire with "fromNull" set to true. This screen is not finished, so
        // Back returns to it.
        findViewById<AppCompatButton>(R.id.tool_intro_btn_get_started).setOnClickListener { v: View ->
            val intent =
                Intent(applicationContext, Act_our_patterns_questionary::class.java)
            intent.putExtra("fromNull", true)
            startActivity(intent)
        }

        // The first icon and accessibility label follow the stored state: the full icon with the
        // "unfavorite" label if the tool is saved, and the border icon with the "favorite" label
        // otherwise.
        if (helper.hasTool(ToolIds.zalviLix())) {
            CoachUtils.setDescription(
                applicationContext,
                findViewById<ImageViewClickable>(R.id.tool_intro_img_fav),
                getString(R.string.unfavorite_tool)
            )
            findViewById<ImageViewClickable>(R.id.tool_intro_img_fav).setImageResource(R.drawable.icon_favorite_full)
        } else {
            CoachUtils.setDescription(
                applicationContext,
                findViewById<ImageViewClickable>(R.id.tool_intro_img_fav),
                getString(R.string.favorite_tool)
            )
            findViewById<ImageViewClickable>(R.id.tool_intro_img_fav).setImageResource(R.drawable.icon_favorite_border)
        }

        // Each tap asks the database again instead of using a cached flag. It then inserts the
        // tool with the current user level, or deletes it, and updates the icon, the spoken
        // announcement and the description to match the new state.
        findViewById<ImageViewClickable>(R.id.tool_intro_img_fav).setOnClickListener { v: View ->
            if (!helper.hasTool(ToolIds.zalviLix())) {
                helper.insertTool(
                    ToolIds.zalviLix(),
                    CoachHelpers.Helpers.getLevel(applicationContext)
                )
                findViewById<ImageViewClickable>(R.id.tool_intro_img_fav).setImageResource(R.drawable.icon_favorite_full)
                findViewById<ImageViewClickable>(R.id.tool_intro_img_fav).announceForAccessibility(
                    getString(R.string.tool_favorited)
                )
                CoachUtils.setDescription(
                    applicationContext,
                    findViewById<ImageViewClickable>(R.id.tool_intro_img_fav),
                    getString(R.string.unfavorite_tool)
                )
            } else {
                helper.deleteTool(ToolIds.zalviLix())
                findViewById<ImageViewClickable>(R.id.tool_intro_img_fav).setImageResource(R.drawable.icon_favorite_border)
                findViewById<ImageViewClickable>(R.id.tool_intro_img_fav).announceForAccessibility(
                    getString(
                        R.string.tool_unfavorite
                    )
                )
                CoachUtils.setDescription(
                    applicationContext,
                    findViewById<ImageViewClickable>(R.id.tool_intro_img_fav),
                    getString(R.string.favorite_tool)
                )
            }
            // Raised on the application after every tap, whether the tool was added or removed.
            CoachHelpers.Helpers.setFavoritesChanged(application, true)
        }

        // Makes this instance available through getActivity() until onDestroy clears it.
        currentActivity = this

        // Set toolbar
        setSupportActionBar(toolContainer)
        // Shows a white back arrow and hides the action bar title; the tool name is shown in
        // tv_tool_title instead.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the static reference so getActivity() returns null after this screen is
        // destroyed.
        currentActivity = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar back arrow closes this screen, and the item is still passed on to super.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private var currentActivity: Activity? = null
        /**
         * Returns null before any instance finishes onCreate and after onDestroy.
         */
        fun getActivity(): Activity? {
            return currentActivity
        }
    }
}
