/*
 * Shows the negative-communication tool screen and the list of saved communication steps. onCreate
 * sizes and themes the header, toolbar and background, renders the tool's JSON asset text into the
 * content area, and sets the favorite icon from the stored favorites. onResume calls
 * refreshCommunications every time the screen comes to the front, so the list is reloaded from
 * ChangeRepository after the user returns from the new-communication screen that the start button
 * opens. toggleFavorite adds or removes this tool's favorite row through the database helper and
 * updates the icon and spoken label to match.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_negative_communication

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.adapters.NegativeCommAdapter
import app.model.CommunicationStep

import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper

class Act_negative_communication : BaseBadgeActivity() {

    /**
     * Assigned in onCreate before the favorite click listener is attached, so toggleFavorite never
     * reads it uninitialized.
     */
    lateinit var helper: UserDataDbHelper
    /**
     * Replaced with a freshly loaded list on each refreshCommunications call and handed to a new
     * adapter.
     */
    lateinit var communications: ArrayList<CommunicationStep>

    /**
     * The View parameter lets this be passed as a click listener method reference in onCreate.
     */
    private fun startNewCommunication(view: View) {
        val intent = Intent(applicationContext, Act_new_negative_communication::class.java)
        startActivity(intent)
    }

    /**
     * Switches between two screen states based on the loaded list. With zero steps, the empty and
     * intro layouts show, the list is hidden and the button reads get_started. With one or more
     * steps, the layouts hide, the list shows and the button reads make_a_change.
     */
    fun refreshCommunications() {
        val repository = ChangeRepository(applicationContext)
        communications = repository.loadCommunications()

        if (!communications.isEmpty()) {
            findViewById<LinearLayout>(R.id.ncom_empty_layout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ncom_intro_layout).visibility = View.GONE
            findViewById<RecyclerView>(R.id.ncom_recycler).visibility = View.VISIBLE
            // A new adapter is built on every refresh, so the list shows the data just loaded.
            findViewById<RecyclerView>(R.id.ncom_recycler).adapter = NegativeCommAdapter(this, communications)
            findViewById<AppCompatButton>(R.id.ncom_btn_start).setText(R.string.make_a_change)
            // The content description is kept equal to the button text so screen readers announce
            // the same label.
            findViewById<AppCompatButton>(R.id.ncom_btn_start).contentDescription = getString(R.string.make_a_change)
        } else {
            findViewById<LinearLayout>(R.id.ncom_empty_layout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ncom_intro_layout).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.ncom_recycler).visibility = View.GONE
            findViewById<AppCompatButton>(R.id.ncom_btn_start).setText(R.string.get_started)
            findViewById<AppCompatButton>(R.id.ncom_btn_start).contentDescription = getString(R.string.get_started)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_negative_communication)
        // The header view and the card both take the level card width as their height, so the two
        // stay the same size.
        val levelCardSize = CoachHelpers.getLevelCardWidth(this)
        findViewById<ImageView>(R.id.ncom_img).setImageResource(R.drawable.t17)
        findViewById<View>(R.id.ncom_view_header).layoutParams.height = levelCardSize
        findViewById<CardView>(R.id.ncom_card).layoutParams.height = levelCardSize
        val toolbar = findViewById<Toolbar>(R.id.ncom_toolbar)
        LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)
        val bgLayout = findViewById<LinearLayout>(R.id.ncom_layout)
        LevelTheme.applyUserLevelBackground(applicationContext, bgLayout)
        // The cast assumes the toolbar sits in a LinearLayout; any other parent layout would throw
        // here. The top margin then pushes the toolbar below the status bar.
        val params = findViewById<Toolbar>(R.id.ncom_toolbar)
            .layoutParams as LinearLayout.LayoutParams
        val statusBarHeight = CoachUtils.getStatusBarHeight(applicationContext)
        params.setMargins(0, statusBarHeight, 0, 0)
        // onCreate runs before onResume, so the layout manager is in place before
        // refreshCommunications attaches an adapter.
        findViewById<RecyclerView>(R.id.ncom_recycler)!!.layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.ncom_recycler)!!.setHasFixedSize(true)
        findViewById<AppCompatTextView>(R.id.ncom_txt_title).setText(R.string.negative_communication)
        // The asset name is the content path, then the tool id, then .json. If readAssetText
        // returns null, the json!! below throws.
        val fileName = AppConstants.toolContentPath() + ToolIds.negativeCommunication() + ".json"
        val json = CoachUtils.readAssetText(this, fileName)
        ContentRenderer.renderContent(this, layoutInflater, findViewById(R.id.ncom_layout_content), json!!, R.dimen.txt_normal, R.dimen.padding_large, R.color.black, false)
        findViewById<AppCompatButton>(R.id.ncom_btn_start).setOnClickListener(this::startNewCommunication)
        helper = UserDataDbHelper(applicationContext)
        findViewById<AppCompatImageView>(R.id.ncom_img_fav).setOnClickListener(this::toggleFavorite)
        // The icon, and the label a screen reader speaks for it, start from whether this tool
        // already has a stored favorite row.
        if (helper.hasTool(ToolIds.negativeCommunication())) {
            CoachUtils.setDescription(applicationContext, findViewById<AppCompatImageView>(R.id.ncom_img_fav), getString(R.string.unfavorite_tool))
            findViewById<AppCompatImageView>(R.id.ncom_img_fav).setImageResource(R.drawable.icon_favorite_full)
        } else {
            CoachUtils.setDescription(applicationContext, findViewById<AppCompatImageView>(R.id.ncom_img_fav), getString(R.string.favorite_tool))
            findViewById<AppCompatImageView>(R.id.ncom_img_fav).setImageResource(R.drawable.icon_favorite_border)
        }
        // Each action bar setting is guarded, because supportActionBar can be null.
        setSupportActionBar(findViewById(R.id.ncom_toolbar))
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowTitleEnabled(false)
        }
        if (supportActionBar != null) {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.icon_back_white)
        }
    }  // END onCreate()

    /**
     * Checks the database on every tap rather than keeping a flag, so the icon always follows the
     * stored row. A new favorite is saved with the user's current level.
     */
    private fun toggleFavorite(view: View ) {
        if (!helper.hasTool(ToolIds.negativeCommunication())) {
            helper.insertTool(ToolIds.negativeCommunication(), CoachHelpers.getLevel(applicationContext))
            findViewById<AppCompatImageView>(R.id.ncom_img_fav).setImageResource(R.drawable.icon_favorite_full)
            findViewById<AppCompatImageView>(R.id.ncom_img_fav).announceForAccessibility(getString(R.string.tool_favorited))
            CoachUtils.setDescription(applicationContext, findViewById<AppCompatImageView>(R.id.ncom_img_fav), getString(R.string.unfavorite_tool))
        } else {
            helper.deleteTool(ToolIds.negativeCommunication())
            findViewById<AppCompatImageView>(R.id.ncom_img_fav).setImageResource(R.drawable.icon_favorite_border)
            findViewById<AppCompatImageView>(R.id.ncom_img_fav).announceForAccessibility(getString(R.string.tool_unfavorite))
            CoachUtils.setDescription(applicationContext, findViewById<AppCompatImageView>(R.id.ncom_img_fav), getString(R.string.favorite_tool))
        }
        // Set after both adding and removing, so either change is flagged.
        CoachHelpers.setFavoritesChanged(application, true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow closes this screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }


    override fun onResume() {
        // Runs on first display and on every return to this screen, before super.onResume.
        refreshCommunications()
        super.onResume()
    }
}
