/*
 * Shows a fixed help screen. It colours the toolbar and background for the user's level and pushes
 * the toolbar below the status bar. It then reads goal_help.json from assets and has
 * ContentRenderer build views from it into a container. Finally it installs the toolbar as the
 * action bar, with a back arrow that closes the screen.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_goals

import android.os.Bundle
import android.view.MenuItem
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme

class Act_new_goal_help : BaseBadgeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_new_goal_help)

        val toolbar = findViewById<Toolbar>(R.id.new_goal_help_toolbar)
        LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)

        val mainLayout = findViewById<LinearLayout>(R.id.new_goal_help_layout)
        LevelTheme.applyUserLevelBackground(applicationContext, mainLayout)

        (toolbar.layoutParams as LinearLayout.LayoutParams).setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        val container = findViewById<LinearLayout>(R.id.new_goal_help_container)
        // If readAssetText returns null, the !! throws and onCreate stops before any content is
        // rendered.
        val jsonString = CoachUtils.readAssetText(this, "goal_help.json")!!

        // Builds the help content views from the bundled JSON
        ContentRenderer.renderContent(this, layoutInflater, container, jsonString,
            R.dimen.txt_normal, R.dimen.padding_large, android.R.color.black, false)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            // After finish(), the item is still passed to super, and super's result is returned.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
