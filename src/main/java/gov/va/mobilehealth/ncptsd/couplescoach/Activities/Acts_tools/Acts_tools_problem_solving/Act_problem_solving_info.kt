package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_problem_solving

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar

import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_problem_solving_info : BaseBadgeActivity() {

    // Assigned in onCreate before either click listener is set. toggleFavorite depends on this
    // order.
    lateinit var helper: UserDataDbHelper
    private val tool_intro_img_fav by lazy { findViewById<ImageViewClickable>(R.id.tool_intro_img_fav) }
    private val tool_intro_toolbar by lazy { findViewById<Toolbar>(R.id.tool_intro_toolbar) }
    private val tool_intro_layout by lazy { findViewById<LinearLayout>(R.id.tool_intro_layout) }
    private val tool_intro_btn_get_started by lazy { findViewById<AppCompatButton>(R.id.tool_intro_btn_get_started) }
    private val tool_intro_layout_content by lazy { findViewById<LinearLayout>(R.id.tool_intro_layout_content) }
    private val STITLE by lazy { findViewById<AppCompatTextView>(R.id.STITLE) }
    private val BGIMG by lazy { findViewById<ImageView>(R.id.BGIMG) }
    private val TCNT by lazy { findViewById<View>(R.id.TCNT) }
    private val IMGCONT by lazy { findViewById<View>(R.id.IMGCONT) }



    /**
     * auto starts flow from no übplan
     */
    private fun startFlowFromNone(v: View?) {
        // No "plan" extra is passed, so the flow opens with an empty first step and fromNone set
        // to true.
        val intent = Intent(applicationContext, Act_problem_solving_flow::class.java)
        intent.putExtra("fromNone", true)
        startActivity(intent)
        // Finishing here means leaving the flow does not land back on this intro screen.
        finish() //finishes activity for no plan and takes user to flow
    }


    /*--------- Favorite Button Function ----------*/
    private fun toggleFavorite(v: View?) {
        // check if the tool is already a favorite
        if (helper.hasTool(ToolIds.problemSolving())) {
            // The tool is already a favorite, so a tap removes it. Otherwise it is inserted with
            // the user's current level.
            helper.deleteTool(ToolIds.problemSolving())
            tool_intro_img_fav.setImageResource(R.drawable.icon_favorite_border)
            tool_intro_img_fav.announceForAccessibility(
                getString(
                    R.string.tool_unfavorite
                )
            )

            // The description names the action the next tap will perform, not the current state.
            CoachUtils.setDescription(
                applicationContext,
                tool_intro_img_fav,
                getString(R.string.favorite_tool)
            )
        } else {
            helper.insertTool(ToolIds.problemSolving(), CoachHelpers.getLevel(applicationContext))
            tool_intro_img_fav.setImageResource(R.drawable.icon_favorite_full)
            tool_intro_img_fav.announceForAccessibility(
                getString(
                    R.string.tool_favorited
                )
            )

            CoachUtils.setDescription(
                applicationContext,
                tool_intro_img_fav,
                getString(R.string.unfavorite_tool)
            )
        }

        // set the data check flag to true
        CoachHelpers.setFavoritesChanged(application, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_tool_content_intro)

        // override the color of the toolbar
        val toolbar: Toolbar = tool_intro_toolbar
        LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)

        // apply the user level background to the activity container
        val detailsContainer: LinearLayout = tool_intro_layout
        LevelTheme.applyUserLevelBackground(applicationContext, detailsContainer)

        // add margin to the toolbar for the status bar
        val lp = toolbar.layoutParams as LinearLayout.LayoutParams
        lp.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        val button: AppCompatButton = tool_intro_btn_get_started
        LevelTheme.applyLevelButtonStyle(applicationContext, button)

        // get the card width
        val cardWidth = CoachHelpers.getLevelCardWidth(this)

        STITLE.text = getString(R.string.problem_solving)
        BGIMG.setImageResource(R.drawable.t2)
        // Both heights are set to the card width, so each one is as tall as the card is wide.
        TCNT.layoutParams.height = cardWidth
        IMGCONT.layoutParams.height = cardWidth

        // For accessibility, having the screen reader stop there
        val title: String = getString(R.string.problem_solving)
        CoachUtils2.setHeadingTitle(this@Act_problem_solving_info, title)

        // The path is the asset prefix, then the tool id, then ".json".
        val assetPrefix: String = AppConstants.toolContentPath()
        val jsonText = CoachUtils.readAssetText(
            applicationContext, assetPrefix + ToolIds.problemSolving() + ".json"
        )



        val container: LinearLayout = tool_intro_layout_content
        // The !! throws a NullPointerException if the asset read returns null.
        ContentRenderer.renderContent(
            this, layoutInflater, container,
            jsonText!!, R.dimen.txt_normal,
            R.dimen.padding_large, android.R.color.black,
            false
        )

        /* NO ÜBPLAN BUTTON FUNCTION */
        helper = UserDataDbHelper(applicationContext)

        // auto populates no plan flow
        if (intent.extras != null) {
            // Both buttons show only when "start" is true. A missing extra, no extras at all, or
            // false hides them.
            val populate: Boolean = intent.getBooleanExtra("start", false)
            if (populate) {
                tool_intro_img_fav.visibility = View.VISIBLE
                tool_intro_btn_get_started.visibility = View.VISIBLE
            } else {
                tool_intro_img_fav.visibility = View.GONE
                tool_intro_btn_get_started.visibility = View.GONE
            }
        } else {
            tool_intro_img_fav.visibility = View.GONE
            tool_intro_btn_get_started.visibility = View.GONE
        }

        // starts flow for creating new ubplan if user clicks no plan button
        tool_intro_btn_get_started.setOnClickListener(
            View.OnClickListener { view: View? ->
                startFlowFromNone(view)
            })

        /*--------- FAVORITE BUTTON FUNCTION ----------*/
        // check the existing favorite and show the appropriated toggle button state
        if (helper.hasTool(ToolIds.problemSolving())) {
            // The favorite state is set up even while the button is hidden. The description again
            // names the next action.
            CoachUtils.setDescription(
                applicationContext,
                tool_intro_img_fav,
                getString(R.string.unfavorite_tool)
            )
            tool_intro_img_fav.setImageResource(R.drawable.icon_favorite_full)

        } else {
            CoachUtils.setDescription(
                applicationContext,
                tool_intro_img_fav,
                getString(R.string.favorite_tool)
            )
            tool_intro_img_fav.setImageResource(R.drawable.icon_favorite_border)
        }

        tool_intro_img_fav.setOnClickListener(
            View.OnClickListener { view: View? ->
                toggleFavorite(view)
            })


        // Sets the Toolbar to act as the ActionBar for this Activity window.
        // Make sure the toolbar exists in the activity and is not null.
        setSupportActionBar(toolbar)
        // Use this to display the Up Button on the Action Bar.
        // Displaying the Up Button allows showing a “parent” indicator on the Action Bar for deeper navigation options.
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.icon_back_white)
        }
    }

    /**
     * Implements listener for ActionBar buttons.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Unlike the flow screen, Up here closes at once with no confirmation.
        when (item.getItemId()) {
            android.R.id.home -> {
                finish()
            }

            else -> {
            }
        }
        // Home is not marked as consumed, so the superclass result is returned for every item.
        return super.onOptionsItemSelected(item)
    }
}
