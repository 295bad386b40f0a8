/*
 * Shows the user's stored appreciation notes as a list, or an empty-state prompt when there are
 * none, beneath tool content rendered from a JSON asset. onCreate sizes the header, applies level
 * colors, renders the content, wires the favorite toggle and the action button, then installs the
 * toolbar as the action bar. onResume reloads the notes through refreshAppreciations, so notes
 * added in Act_new_appreciation appear when the user comes back. Each view lookup goes through
 * findViewCached, and the favorite flag lives in UserDataDbHelper.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_showing_appreciation

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager

import app.adapters.AppreciationsAdapter
import app.model.Note
import app.res.ViewIds

import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

import java.util.ArrayList

class Act_showing_appreciation : BaseBadgeActivity() {
    /**
     * Holds each view by id after its first successful lookup; a null result is not stored, so a
     * missing id is looked up again on the next call.
     */
    private val viewCache = mutableMapOf<Int, View>()
    /**
     * The cast to T is unchecked, so asking for the wrong view type fails only where the result is
     * used as that type.
     */
    private fun <T : View> findViewCached(viewId: Int): T? {
        @Suppress("UNCHECKED_CAST")
        return viewCache[viewId] as T? ?: (findViewById<T?>(viewId)?.also { viewCache[viewId] = it })
    }
    /**
     * Assigned in onCreate before the favorite listener is registered; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var helper: UserDataDbHelper
    /**
     * Replaced with a fresh list on every refresh rather than updated in place.
     */
    lateinit var appreciations: ArrayList<Note>

    /**
     * Switches between two states. With notes, the header shows, the button reads
     * add_a_new_appreciation, the empty views hide and the list shows. With none, the reverse
     * happens and the button reads get_started. In both states the same button opens
     * Act_new_appreciation.
     */
    fun refreshAppreciations() {
        appreciations = ChangeRepository(applicationContext).getAppreciationNotes()
        if (appreciations.isNotEmpty()) {
            findViewCached<androidx.appcompat.widget.AppCompatTextView>(ViewIds.headerText)?.visibility = View.VISIBLE
            findViewCached<androidx.appcompat.widget.AppCompatButton>(ViewIds.actionButton)?.text =
                    getString(R.string.add_a_new_appreciation)
            // The content description matches the visible text so screen readers speak the same
            // label.
            findViewCached<androidx.appcompat.widget.AppCompatButton>(ViewIds.actionButton)?.contentDescription =
                    getString(R.string.add_a_new_appreciation)
            findViewCached<LinearLayout>(ViewIds.emptyView)?.visibility = View.GONE
            findViewCached<LinearLayout>(ViewIds.emptyButtonLayout)?.visibility = View.GONE
            findViewCached<androidx.recyclerview.widget.RecyclerView>(ViewIds.recyclerView)?.visibility = View.VISIBLE
            // A new adapter is built on each refresh, so the whole list is rebound from the
            // reloaded notes.
            val adapter = AppreciationsAdapter(
                    this,
                appreciations)
            findViewCached<androidx.recyclerview.widget.RecyclerView>(ViewIds.recyclerView)?.adapter = adapter
        } else {
            findViewCached<androidx.appcompat.widget.AppCompatTextView>(ViewIds.headerText)?.visibility = View.GONE
            findViewCached<androidx.appcompat.widget.AppCompatButton>(ViewIds.actionButton)?.text =
                    getString(R.string.get_started)
            findViewCached<androidx.appcompat.widget.AppCompatButton>(ViewIds.actionButton)?.contentDescription =
                    getString(R.string.get_started)
            findViewCached<LinearLayout>(ViewIds.emptyView)?.visibility = View.VISIBLE
            findViewCached<LinearLayout>(ViewIds.emptyButtonLayout)?.visibility = View.VISIBLE
            findViewCached<androidx.recyclerview.widget.RecyclerView>(ViewIds.recyclerView)?.visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_show_appreciations)
        // This width is used as the height of both the header background and the card, making them
        // as tall as a level card is wide.
        val levelCardWidth = CoachHelpers.getLevelCardWidth(this)
        findViewCached<android.widget.ImageView>(ViewIds.headerImage)?.setImageResource(R.drawable.t9)
        val frameLayout = findViewCached<View>(ViewIds.headerBackground)
        frameLayout?.layoutParams?.height = levelCardWidth
        findViewCached<CardView>(ViewIds.cardView)?.layoutParams?.height = levelCardWidth
        // The toolbar and root layout must exist in act_show_appreciations, or the non-null
        // assertion throws.
        LevelTheme.applyLevelToolbarColor(applicationContext, findViewCached<Toolbar>(ViewIds.toolbar)!!)
        LevelTheme.applyUserLevelBackground(applicationContext, findViewCached<LinearLayout>(ViewIds.layout)!!)
         // The cast requires the toolbar's parent to be a LinearLayout. The top margin equal to
         // the status bar height keeps the toolbar below the status bar.
         val headerLayoutParams = findViewCached<Toolbar>(ViewIds.toolbar)?.layoutParams as LinearLayout.LayoutParams
        headerLayoutParams.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)
        findViewCached<androidx.recyclerview.widget.RecyclerView>(ViewIds.recyclerView)?.layoutManager = LinearLayoutManager(this)
        findViewCached<androidx.recyclerview.widget.RecyclerView>(ViewIds.recyclerView)?.setHasFixedSize(true)
        // The asset path is the tool content folder plus the tool id plus ".json"; if the read
        // returns null, json!! below throws.
        val json = CoachUtils.readAssetText(this, AppConstants.toolContentPath() + "${ToolIds.showingAppreciation()}.json")
        val inflater = layoutInflater
        ContentRenderer.renderContent(this, inflater, findViewCached<LinearLayout>(ViewIds.layoutContent)!!, json!!, R.dimen.txt_normal, R.dimen.padding_large, R.color.black, false)
        LevelTheme.applyLevelViewColor(applicationContext, findViewCached<androidx.appcompat.widget.AppCompatTextView>(ViewIds.headerText)!!)
        helper = UserDataDbHelper(applicationContext)
        // Each tap flips the stored favorite. If the tool is absent, it is inserted with the
        // user's current level and the icon, announcement and description switch to the favorited
        // state. Otherwise it is deleted and they switch back.
        findViewCached<ImageViewClickable>(ViewIds.imgFav)?.setOnClickListener { 
            if (!helper.hasTool(ToolIds.showingAppreciation())) {
                helper.insertTool(ToolIds.showingAppreciation(), CoachHelpers.getLevel(applicationContext))
                findViewCached<ImageViewClickable>(ViewIds.imgFav)?.setImageResource(R.drawable.icon_favorite_full)
                findViewCached<ImageViewClickable>(ViewIds.imgFav)?.announceForAccessibility(getString(R.string.tool_favorited))
                CoachUtils.setDescription(applicationContext, findViewCached<ImageViewClickable>(ViewIds.imgFav)!!, getString(R.string.unfavorite_tool))
            } else {
                helper.deleteTool(ToolIds.showingAppreciation())
                findViewCached<ImageViewClickable>(ViewIds.imgFav)?.setImageResource(R.drawable.icon_favorite_border)
                findViewCached<ImageViewClickable>(ViewIds.imgFav)?.announceForAccessibility(getString(R.string.tool_unfavorite))
                CoachUtils.setDescription(applicationContext, findViewCached<ImageViewClickable>(ViewIds.imgFav)!!, getString(R.string.favorite_tool))
            }
            // Runs after either branch so other screens can tell that the favorites list changed.
            CoachHelpers.setFavoritesChanged(application, true)
        }
        // Sets the initial icon and description from the stored state, before any tap.
        if (helper.hasTool(ToolIds.showingAppreciation())) {
            CoachUtils.setDescription(applicationContext, findViewCached<ImageViewClickable>(ViewIds.imgFav)!!, getString(R.string.unfavorite_tool))
            findViewCached<ImageViewClickable>(ViewIds.imgFav)?.setImageResource(R.drawable.icon_favorite_full)
        } else {
            CoachUtils.setDescription(applicationContext, findViewCached<ImageViewClickable>(ViewIds.imgFav)!!, getString(R.string.favorite_tool))
            findViewCached<ImageViewClickable>(ViewIds.imgFav)?.setImageResource(R.drawable.icon_favorite_border)
        }
        findViewCached<androidx.appcompat.widget.AppCompatButton>(ViewIds.actionButton)?.setOnClickListener { 
            startActivity(Intent(applicationContext, Act_new_appreciation::class.java))
        }
        // The toolbar type is inferred from setSupportActionBar's parameter.
        setSupportActionBar(findViewCached(ViewIds.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }
    /**
     * The up arrow finishes this activity instead of navigating to a parent; other items go to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem):Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        // Also runs on first display, because onResume follows onCreate.
        refreshAppreciations()
        super.onResume()
    }
}
