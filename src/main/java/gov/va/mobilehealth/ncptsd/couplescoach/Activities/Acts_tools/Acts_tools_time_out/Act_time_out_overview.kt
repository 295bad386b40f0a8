/*
 * Shows the Time-Out overview: onCreate themes the toolbar, background and prep button and pushes
 * the toolbar below the status bar. It then reads the JSON asset at AppConstants.toolContentPath()
 * followed by the tool id and "_overview.json", and has ContentRenderer fill the container with
 * it. A null asset read makes the content!! assertion throw, so the asset must exist. The prep
 * button opens the preparation screen and closes this one. View lookups go through findViewCached,
 * which memoizes findViewById results in viewCache.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_time_out

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.R

/**
 * Time-Out overview screen with explanatory content and a preparation button.
 */
class Act_time_out_overview : BaseBadgeActivity() {

    /**
     * Filled only by findViewCached; ids that are not found are not stored and are looked up
     * again.
     */
    val viewCache: MutableMap<Int, View> = mutableMapOf()
    private fun openPrep(overview: Act_time_out_overview, view: View) {
        val intent = Intent(overview.applicationContext, Act_time_out_prep::class.java)
        // Finishing right after the start means going back from the prep screen skips this
        // overview; unlike the menu, no saved preparation is passed.
        overview.startActivity(intent)
        overview.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must precede every findViewCached call, since lookups before the layout is set return
        // null and the casts throw.
        setContentView(R.layout.act_time_out_overview)

        LevelTheme.applyLevelToolbarColor(applicationContext, findViewCached(ViewIds.time_out_overview_toolbar) as Toolbar)
        LevelTheme.applyUserLevelBackground(applicationContext, findViewCached(ViewIds.time_out_overview_layout) as LinearLayout)

        // Apply level-based button style
        LevelTheme.applyLevelButtonStyle(applicationContext, findViewCached(ViewIds.time_out_overview_btn_prep) as AppCompatButton)

        val systemBarParams = (findViewCached(ViewIds.time_out_overview_toolbar) as Toolbar).layoutParams
        // Assumes a LinearLayout parent; the top margin equal to the status bar height keeps the
        // toolbar below the status bar.
        val systemBarLayoutParams = systemBarParams as LinearLayout.LayoutParams
        val sbh = CoachUtils.getStatusBarHeight(applicationContext)
        systemBarLayoutParams.setMargins(0, sbh, 0, 0)

        // Read the content from its JSON asset
        val content = CoachUtils.readAssetText(this, AppConstants.toolContentPath() + ToolIds.timeOut() + "_overview.json")

        // Render the content into the container
        ContentRenderer.renderContent(this, layoutInflater, findViewCached(ViewIds.time_out_overview_container) as LinearLayout, content!!, R.dimen.txt_normal, R.dimen.padding_large, android.R.color.black, false, false)

        (findViewCached(ViewIds.time_out_overview_btn_prep) as AppCompatButton).setOnClickListener { v -> openPrep(this, v) }

        // The action bar exists only after this call; each setup call below is skipped if it is
        // null.
        setSupportActionBar(findViewCached(ViewIds.time_out_overview_toolbar) as Toolbar)

        val ab = supportActionBar
        if (ab != null) ab.setDisplayHomeAsUpEnabled(true)
        val ab2 = supportActionBar
        if (ab2 != null) ab2.setDisplayShowTitleEnabled(true)
        val ab3 = supportActionBar
        if (ab3 != null) ab3.setHomeButtonEnabled(false)
        val ab4 = supportActionBar
        if (ab4 != null) ab4.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up closes the screen; the item still goes to the superclass, whose result is returned.
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    fun findViewCached(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }
}
