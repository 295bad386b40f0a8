/*
 * Shows the feelings-log tool screen. onCreate sizes the header, themes the toolbar and layout,
 * renders the tool's JSON content from assets and wires the add and favorite buttons. onResume
 * reloads the saved feelings each time the screen comes back to the foreground, so entries made in
 * Act_new_feeling appear on return. loadFeelings switches between an empty get-started state and a
 * RecyclerView list, while toggleFavorite flips the tool's stored favorite row and mirrors it in
 * the icon. Every view lookup goes through findCachedView, which memoizes views in viewCache.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_my_feelings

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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.res.ViewIds
import app.adapters.FeelingsHistoryAdapter
import app.model.FeelingsLog
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper

class Act_my_feelings : BaseBadgeActivity() {
    /**
     * Created in onCreate before the favorite listener can fire, and read by both onCreate and
     * toggleFavorite.
     */
    lateinit var helper : UserDataDbHelper
    /**
     * Assigned only in loadFeelings, which first runs from onResume after onCreate has finished.
     */
    lateinit var feelings : ArrayList<FeelingsLog>
    /**
     * Maps a view id to its found view; only non-null lookups are stored.
     */
    private val viewCache = mutableMapOf<Int, View?>()

    // caches views by id after the first successful lookup
    fun <T : View?> findCachedView(id: Int): T? {
        // The cast to T is unchecked, so a wrong type only fails later at the caller's own cast or
        // use.
        val cachedView: View? = viewCache[id]
        return if (cachedView != null) cachedView as T else {
            val foundView: View? = findViewById(id)
            // A null lookup is returned as null and not cached, so the next call for that id
            // searches the layout again.
            if (foundView != null) {
                viewCache[id] = foundView
            }
            foundView as T
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appContext = applicationContext
        setContentView(R.layout.act_my_feelings)

        // This one value sets both heights below, so the header area and the card always stay the
        // same size.
        val levelCardHeight = CoachHelpers.getLevelCardWidth(this)

        // header image
        (this.findCachedView<ImageView?>(ViewIds.my_feelings_img_header) as ImageView).setImageResource(R.drawable.t12)
        // header and card take the same height
        this.findCachedView<View?>(ViewIds.my_feelings_top_view)!!.layoutParams.height = (levelCardHeight)
        (this.findCachedView<View?>(ViewIds.my_feelings_card) as CardView).layoutParams.height = (levelCardHeight)


        // setup toolbar
        val myToolbar = this.findCachedView<Toolbar?>(ViewIds.my_feelings_toolbar) as Toolbar
        LevelTheme.applyLevelToolbarColor(appContext, myToolbar);
        LevelTheme.applyUserLevelBackground(appContext, this.findCachedView<LinearLayout?>(ViewIds.my_feelings_layout) as LinearLayout)
        LevelTheme.applyLevelViewColor(appContext, this.findCachedView<AppCompatTextView?>(ViewIds.my_feelings_heading) as AppCompatTextView)
        // The cast requires the toolbar's parent to be a LinearLayout; the params object is edited
        // in place before the first layout pass.
        val layoutParams = myToolbar.layoutParams as LinearLayout.LayoutParams
        val statusBarHeight = CoachUtils.getStatusBarHeight(appContext)
        // A top margin equal to the status bar height keeps the toolbar from drawing under the
        // status bar.
        layoutParams.setMargins(0, statusBarHeight, 0, 0)

        (this.findCachedView<RecyclerView?>(ViewIds.my_feelings_recycler) as RecyclerView).layoutManager = LinearLayoutManager(this)
        (this.findCachedView<RecyclerView?>(ViewIds.my_feelings_recycler) as RecyclerView).setHasFixedSize(true)

        // set the particular screen content
        val tool_id : Int = ToolIds
            .myFeelings()
        // The path is toolContentPath(), then the numeric tool id, then ".json"; a null result
        // makes json!! below throw NullPointerException.
        val json: String? = CoachUtils.readAssetText(
            this,
            AppConstants
                .toolContentPath() + tool_id + ".json"
        )
        ContentRenderer.renderContent(
            this, this.layoutInflater,
            this.findCachedView<LinearLayout?>(ViewIds.my_feelings_layout_content)
                as LinearLayout, json!!, R.dimen.txt_normal,
            R.dimen.padding_large, R.color.black, false
        )

        // handle any navigation to create new feelings
        (this.findCachedView<AppCompatButton?>(ViewIds.my_feelings_btn_add) as AppCompatButton).setOnClickListener(
            { v: View? ->
                this.openNewFeeling(
                    v
                )
            })

        // Must be set before the hasTool check below and before any tap on the favorite icon.
        this.helper = UserDataDbHelper(appContext)
        this.findCachedView<View?>(ViewIds.my_feelings_img_fav)!!
            .setOnClickListener({ v: View? ->
                this.toggleFavorite(
                    v
                )
            })
        // Initial icon state comes from the database; the description names the action a tap would
        // take, so a favorited tool reads as unfavorite.
        if (helper.hasTool(tool_id)) {
            CoachUtils.setDescription(appContext,
                this.findCachedView<ImageView?>(ViewIds.my_feelings_img_fav) as ImageView, this.getString(R.string.unfavorite_tool));
            (this.findCachedView<ImageView?>(ViewIds.my_feelings_img_fav) as ImageView).setImageResource(
                R.drawable.icon_favorite_full)
        } else {
            CoachUtils.setDescription(appContext,
                this.findCachedView<ImageView?>(ViewIds.my_feelings_img_fav) as ImageView, this.getString(R.string.favorite_tool));
            (this.findCachedView<ImageView?>(ViewIds.my_feelings_img_fav) as ImageView).setImageResource(
                R.drawable.icon_favorite_border)
        }
        // The toolbar becomes the action bar only after theming; the up arrow it shows is handled
        // in onOptionsItemSelected.
        setSupportActionBar(myToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onResume() {
        // Runs on every resume, including the first one after onCreate, so the list always
        // reflects the stored feelings.
        this.loadFeelings()
        super.onResume()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.getItemId()
        // The up arrow simply finishes this activity, returning to whatever screen lies below it
        // in the back stack.
        if (id == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun toggleFavorite(v: View?) {
        // Favorite state is read from the database, not from the icon, so the toggle stays correct
        // even if the icon were out of sync.
        if (!helper.hasTool(ToolIds
                .myFeelings())) {
            // The row is stored together with the user's current level as returned by
            // CoachHelpers.getLevel.
            this.helper.insertTool(
                ToolIds
                    .myFeelings(), CoachHelpers.getLevel(applicationContext))
            val favButton = this.findCachedView<ImageView?>(ViewIds.my_feelings_img_fav) as ImageView
            favButton.setImageResource(R.drawable.icon_favorite_full)
            favButton.announceForAccessibility(this.getString(R.string.tool_favorited))
            CoachUtils.setDescription(applicationContext,
                this.findCachedView<ImageView?>(ViewIds.my_feelings_img_fav) as ImageView, this.getString(R.string.unfavorite_tool));
        } else {
            this.helper.deleteTool(
                ToolIds
                    .myFeelings())
            val favButton = this.findCachedView<ImageView?>(ViewIds.my_feelings_img_fav) as ImageView
            favButton.setImageResource(R.drawable.icon_favorite_border)
            favButton.announceForAccessibility(this.getString(R.string.tool_unfavorite))
            CoachUtils.setDescription(applicationContext,
                this.findCachedView<ImageView?>(ViewIds.my_feelings_img_fav) as ImageView, this.getString(R.string.favorite_tool));
        }
        // Set on both branches, so any toggle marks the favorites list as changed for other
        // screens to pick up.
        CoachHelpers.setFavoritesChanged(this.getApplication(), true)
    }

    private fun openNewFeeling(v: View?) {
        // Starts the new-feeling screen with no extras; returning from it triggers onResume and so
        // reloads the list.
        val intent = Intent(this.getApplicationContext(), Act_new_feeling::class.java)
        this.startActivity(intent)
    }

    fun loadFeelings() {
        // A new repository is made on each call; the whole list is fetched again rather than
        // updated incrementally.
        val changeRepository = ChangeRepository(applicationContext)
        this.feelings = changeRepository.loadAllFeelings()
        // Non-empty shows the heading and list and hides the empty and get-started layouts; empty
        // does the inverse. The add button keeps the same listener either way and only its label
        // and description change.
        if (this.feelings.isNotEmpty()) {
            (this.findCachedView<AppCompatTextView?>(ViewIds.my_feelings_heading) as AppCompatTextView).visibility =
                View.VISIBLE
            (this.findCachedView<AppCompatButton?>(ViewIds.my_feelings_btn_add) as AppCompatButton).text =
                this.getString(R.string.add_a_feeling)
            (this.findCachedView<AppCompatButton?>(ViewIds.my_feelings_btn_add) as AppCompatButton).contentDescription =
                this.getString(R.string.add_a_feeling)

            (this.findCachedView<LinearLayout?>(ViewIds.my_feelings_layout_empty) as LinearLayout).visibility =
                View.GONE
            (this.findCachedView<LinearLayout?>(ViewIds.my_feelings_layout_get_started) as LinearLayout).visibility =
                View.GONE
            (this.findCachedView<RecyclerView?>(ViewIds.my_feelings_recycler) as RecyclerView).visibility = View.VISIBLE
            // A fresh adapter replaces the previous one on each load and receives the same list
            // object held in feelings.
            val adapter = FeelingsHistoryAdapter(this, this.feelings)
            (this.findCachedView<RecyclerView?>(ViewIds.my_feelings_recycler) as RecyclerView).setAdapter(adapter)
        } else {
            (this.findCachedView<AppCompatTextView?>(ViewIds.my_feelings_heading) as AppCompatTextView).visibility =
                View.GONE
            (this.findCachedView<AppCompatButton?>(ViewIds.my_feelings_btn_add) as AppCompatButton).text =
                this.getString(R.string.get_started)
            (this.findCachedView<AppCompatButton?>(ViewIds.my_feelings_btn_add) as AppCompatButton).contentDescription =
                this.getString(R.string.get_started)
            (this.findCachedView<LinearLayout?>(ViewIds.my_feelings_layout_empty) as LinearLayout).visibility =
                View.VISIBLE
            (this.findCachedView<LinearLayout?>(ViewIds.my_feelings_layout_get_started) as LinearLayout).visibility =
                View.VISIBLE
            (this.findCachedView<RecyclerView?>(ViewIds.my_feelings_recycler) as RecyclerView).visibility = View.GONE
        }
    }
}
