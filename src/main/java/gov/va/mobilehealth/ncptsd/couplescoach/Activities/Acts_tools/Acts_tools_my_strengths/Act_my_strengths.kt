/*
 * Shows the strengths the user has saved, lets them mark this tool as a favorite, and opens a
 * separate screen to add a new strength. onCreate builds the static parts: header sizes, level
 * colors, tool text rendered from a JSON asset, the favorite icon and the toolbar. onResume
 * reloads the strengths through ChangeRepository every time the screen becomes visible, so a
 * strength added on the other screen shows up on return. The favorite state lives in
 * UserDataDbHelper, and onFavoriteClick flips it. Every view is reached through getCachedView,
 * which only works after setContentView has run.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_my_strengths

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.StrengthAdapter
import app.model.Reminder
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_my_strenghts.Act_new_strength
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable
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

/**
 * Activity that lists the user's strengths and lets them add new ones
 */
class Act_my_strengths : BaseBadgeActivity() {
   
    /**
     * Assigned in onCreate before the favorite listener is attached, so onFavoriteClick always
     * finds it set.
     */
    lateinit var helper: UserDataDbHelper
    /**
     * Replaced on each updateStrengthsView call; reading it before the first onResume throws
     * UninitializedPropertyAccessException.
     */
    public lateinit var strengths: ArrayList<Reminder>
    /**
     * Maps a view id to its found view. Only non-null lookups are stored, so an id missing from
     * the layout is searched again on every call.
     */
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    /**
     * If this tool has not been favorited, add it to the database,
     * change the heart image to full and announce it for accessibility.
     * If this tool has been favorited, remove the record of
     * this tool from the database, change the heart image to empty/outline and announce
     * the removal for accessibility.
     *
     * @param view        : the view that the action is performed on
     */
    private fun onFavoriteClick(view: View){
        // Toggles on the stored record. If it is absent, it is inserted with the user's current
        // level; if it is present, it is deleted.
        if (!helper.hasTool(ToolIds.myStrengths())) {
            helper.insertTool(ToolIds.myStrengths(), CoachHelpers.getLevel(applicationContext))
            (getCachedView(ViewIds.my_strengths_img_fav) as ImageViewClickable).setImageResource(R.drawable.icon_favorite_full)
            (getCachedView(ViewIds.my_strengths_img_fav) as ImageViewClickable).announceForAccessibility(getString(R.string.tool_favorited))
            // The description names the action the next tap will perform, so a screen reader tells
            // the user what tapping does now.
            CoachUtils.setDescription(applicationContext, (getCachedView(ViewIds.my_strengths_img_fav) as ImageViewClickable)!!, getString(R.string.unfavorite_tool))

        } else {
            helper.deleteTool(ToolIds.myStrengths())
            (getCachedView(ViewIds.my_strengths_img_fav) as ImageViewClickable).setImageResource(R.drawable.icon_favorite_border)
            (getCachedView(ViewIds.my_strengths_img_fav) as ImageViewClickable).announceForAccessibility(getString(R.string.tool_unfavorite))
            CoachUtils.setDescription(applicationContext, getCachedView(ViewIds.my_strengths_img_fav) as ImageViewClickable, getString(R.string.favorite_tool))

        }

        // Set in both branches, so any toggle marks the favorites as changed.
        CoachHelpers.setFavoritesChanged(application, true)
    }

    private fun onAddStrengthClick(view: View){
        // When the user comes back from the new-strength screen, onResume reloads the list.
        val intentAddStrength = Intent(applicationContext, Act_new_strength::class.java)
        startActivity(intentAddStrength)
    }
    /**
     * Set up {@link Act_my_strengths}'s toolbar, level colors, tool content
     * and favorite button, and create the {@link View.OnClickListener}s
     * for the favorite and add strength buttons.
     *
     * @param savedInstanceState        : data representing the previous state of the Activity
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before any getCachedView call, because findViewById finds nothing until the
        // layout is set.
        setContentView(R.layout.act_my_strengths)

        // The header view and the card are both given a height equal to the level card width.
        val levelWidth = CoachHelpers.getLevelCardWidth(this);
        (getCachedView(ViewIds.my_strengths_img_header) as ImageView)!!.setImageResource(R.drawable.t13)
        (getCachedView(ViewIds.my_strengths_header_view))!!.layoutParams.height = levelWidth
        (getCachedView(ViewIds.my_strengths_card) as androidx.cardview.widget.CardView)!!.layoutParams.height = levelWidth


        // Toolbar, background and top text are colored by the user's level.
        LevelTheme.applyLevelToolbarColor(applicationContext, (getCachedView(ViewIds.my_strengths_toolbar) as Toolbar)!!)
        LevelTheme.applyUserLevelBackground(applicationContext, (getCachedView(ViewIds.my_strengths_layout) as LinearLayout)!!)
        LevelTheme.applyLevelViewColor(applicationContext, (getCachedView(ViewIds.my_strengths_top_txt) as AppCompatTextView)!!)

        // The cast assumes the toolbar's parent is a LinearLayout; any other parent makes it throw
        // ClassCastException.
        val params = (getCachedView(ViewIds.my_strengths_toolbar) as Toolbar).layoutParams as LinearLayout.LayoutParams
        val statusBarHeight = CoachUtils.getStatusBarHeight(applicationContext)
        // A top margin equal to the status bar height keeps the toolbar from drawing under the
        // status bar.
        params.setMargins(0, statusBarHeight, 0, 0)

       (getCachedView(ViewIds.my_strengths_recycler) as RecyclerView)!!.setLayoutManager(LinearLayoutManager(this))
        (getCachedView(ViewIds.my_strengths_recycler) as RecyclerView)!!.setHasFixedSize(true)

        // The asset name is the content path prefix followed directly by the tool id and ".json",
        // with no separator added.
        val assetPath = AppConstants.toolContentPath()
        val contentJson = CoachUtils.readAssetText(this, "$assetPath${ToolIds.myStrengths()}.json")
        // contentJson!! throws if the asset could not be read, so this tool's JSON file must
        // exist.
        ContentRenderer.renderContent(this, layoutInflater, getCachedView(ViewIds.my_strengths_layout_content) as LinearLayout, contentJson!!, R.dimen.txt_normal, R.dimen.padding_large, R.color.black, false, false)


        // Initialize the database helper
        helper = UserDataDbHelper(applicationContext)

        (getCachedView(ViewIds.my_strengths_img_fav) as ImageViewClickable)!!.setOnClickListener { view -> onFavoriteClick(view) }

        // The initial icon and description match the stored favorite state, which keeps them in
        // step with what onFavoriteClick will toggle.
        if (!helper.hasTool(ToolIds.myStrengths())) {
            CoachUtils.setDescription(applicationContext, getCachedView(ViewIds.my_strengths_img_fav) as ImageViewClickable, getString(R.string.favorite_tool))
            (getCachedView(ViewIds.my_strengths_img_fav) as ImageViewClickable).setImageResource(R.drawable.icon_favorite_border)
        } else {
            CoachUtils.setDescription(applicationContext, getCachedView(ViewIds.my_strengths_img_fav) as ImageViewClickable, getString(R.string.unfavorite_tool))
            (getCachedView(ViewIds.my_strengths_img_fav) as ImageViewClickable).setImageResource(R.drawable.icon_favorite_full)
        }

        (getCachedView(ViewIds.my_strengths_btn_add) as AppCompatButton)!!.setOnClickListener { view -> onAddStrengthClick(view) }

        // The toolbar acts as the action bar and shows a white back arrow with no title. That
        // arrow is handled in onOptionsItemSelected.
        setSupportActionBar(getCachedView(ViewIds.my_strengths_toolbar) as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The up arrow closes this screen rather than navigating to a parent activity.
        if (id == android.R.id.home) {
            finish()
            return true
        }
        // Other menu items go to the default handling.
        return super.onOptionsItemSelected(item)
    }

    fun updateStrengthsView(){
        // A new repository is created on each refresh, and the whole list is read again.
        strengths = ChangeRepository(applicationContext).getAllStrengths()
        // With at least one strength, the list and the top text are shown and the button reads
        // "add new strength". With none, the empty-state layouts are shown and the button reads
        // "get started".
        if(strengths.isNotEmpty()){
            (getCachedView(ViewIds.my_strengths_top_txt) as AppCompatTextView)!!.setVisibility(View.VISIBLE)
            (getCachedView(ViewIds.my_strengths_btn_add) as AppCompatButton)!!.setText(this.getString(R.string.add_new_strength))
            (getCachedView(ViewIds.my_strengths_btn_add) as AppCompatButton)!!.setContentDescription(this.getString(R.string.add_new_strength))
            (getCachedView(ViewIds.my_strengths_empty_layout) as LinearLayout)!!.setVisibility(View.GONE)
            (getCachedView(ViewIds.my_strengths_empty_info_layout) as LinearLayout)!!.setVisibility(View.GONE)
            (getCachedView(ViewIds.my_strengths_recycler) as RecyclerView)!!.setVisibility(View.VISIBLE)
            // A fresh adapter is built on each refresh instead of updating the previous one.
            val adapter = StrengthAdapter(this, strengths)
            (getCachedView(ViewIds.my_strengths_recycler) as RecyclerView)!!.setAdapter(adapter)
        }
        else{
            (getCachedView(ViewIds.my_strengths_top_txt) as AppCompatTextView)!!.setVisibility(View.GONE)
            (getCachedView(ViewIds.my_strengths_btn_add) as AppCompatButton)!!.setText(this.getString(R.string.get_started))
            (getCachedView(ViewIds.my_strengths_btn_add) as AppCompatButton)!!.setContentDescription(this.getString(R.string.get_started))
            (getCachedView(ViewIds.my_strengths_empty_layout) as LinearLayout)!!.setVisibility(View.VISIBLE)
            (getCachedView(ViewIds.my_strengths_empty_info_layout) as LinearLayout)!!.setVisibility(View.VISIBLE)
            (getCachedView(ViewIds.my_strengths_recycler) as RecyclerView)!!.setVisibility(View.GONE)
        }
    }

    override fun onResume() {
        // Runs on the first display too, because onResume follows onCreate. It refreshes the list
        // before super.onResume.
        updateStrengthsView()
        super.onResume()
    }

    // Looks up a view by id, caching the result
    fun getCachedView(id: Int): View? {
        // If the id is already cached, the stored view is returned without another findViewById.
        var view = viewCache[id]
        if (view == null) {
            view = findViewById<View>(id)
            // A null result is not stored, so a view that appears later can still be found and
            // cached.
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

}
