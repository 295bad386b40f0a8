/*
 * Shows a read-only screen that loads the love-styles match text from a JSON asset and renders it
 * into a themed layout, under a toolbar whose up arrow closes the screen.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_love_quiz

import android.os.Bundle
import android.view.MenuItem
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_love_quiz_love_styles_match : BaseBadgeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.act_love_quiz_love_styles_match)

        LevelTheme.applyLevelToolbarColor(applicationContext, findViewById(ViewIds.love_quiz_love_match_toolbar))
        val layout = findViewById<LinearLayout>(ViewIds.love_quiz_love_styles_match_layout)
        LevelTheme.applyUserLevelBackground(applicationContext, layout)
        // Pushes the toolbar down by the status bar height by setting its top margin, so it sits
        // below the status bar.
        val params = findViewById<Toolbar>(ViewIds.love_quiz_love_match_toolbar).layoutParams as LinearLayout.LayoutParams
        params.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        val inflater = layoutInflater
        val contentLayout = findViewById<LinearLayout>(ViewIds.love_quiz_love_match_container)

        // The asset name is the tool content path, then the quiz tool id, then "_match.json".
        val matchContent = CoachUtils.readAssetText(applicationContext, AppConstants.toolContentPath() + ToolIds.quateRa() + "_match.json")
        // The !! makes onCreate throw if the asset text comes back null. The renderer fills the
        // container with the parsed content, using normal text size, large padding and black text.
        ContentRenderer.renderContent(this, inflater, contentLayout, matchContent!!, R.dimen.txt_normal,
                R.dimen.padding_large, android.R.color.black, false)

        setSupportActionBar(findViewById(ViewIds.love_quiz_love_match_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // The up arrow just finishes this activity. The item is still passed to super afterwards.
        if (id == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }
}
