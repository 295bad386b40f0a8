/*
 * Hosts the behavior progress screen and switches its content between a score graph and an intro
 * page, depending on whether any behavior check-ins are stored. onCreate sets up the themed
 * toolbar and the reminders button once. onResume calls updateContentFragment each time the screen
 * returns, so a check-in finished elsewhere appears as a graph on return.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_behavior

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import app.fragments.tabs.ProgressIntroFragment
import app.assessment.behavior.graph.AssessmentBehaviorGraphFragment
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_reminders_assessment
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_behavior_start : BaseBadgeActivity() {

    private fun openReminders(v: View) {
        // Opens the reminders screen with satisfaction set to false.
        val intent = Intent(this.applicationContext, Act_reminders_assessment::class.java)
        intent.putExtra("satisfaction", false)
        startActivity(intent)
    }

    /**
     * Queries the database on each call and replaces whatever fragment the container holds, so
     * repeated calls never stack fragments. The reminders icon is visible only while stored data
     * exists.
     */
    fun updateContentFragment() {
        // If behaviors exist, display graph
        val helper = UserDataDbHelper(this@Act_behavior_start.applicationContext)
        if (helper.hasBehaviors()) {
            findViewById<ImageViewClickable>(R.id.behaviorStartReminders).visibility = View.VISIBLE
            val fragment = AssessmentBehaviorGraphFragment()
            supportFragmentManager.beginTransaction()
                    .replace(findViewById<FrameLayout>(R.id.behaviorStartContainer).id, fragment)
                    .commit()
        } else {
            findViewById<ImageViewClickable>(R.id.behaviorStartReminders).visibility = View.GONE
            // With no stored behaviors, the intro page is shown in place of an empty graph.
            val fragment = ProgressIntroFragment.newInstance(2)
            supportFragmentManager.beginTransaction()
                    .replace(findViewById<FrameLayout>(R.id.behaviorStartContainer).id, fragment)
                    .commit()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_behavior_start)

        val toolbar = findViewById<Toolbar>(R.id.behavior_start_toolbar)
        LevelTheme.applyLevelToolbarColor(this.applicationContext, toolbar)
        val layout = findViewById<LinearLayout>(R.id.behavior_start_layout)
        LevelTheme.applyUserLevelBackground(this.applicationContext, layout)
        // The top margin equals the status bar height, so the toolbar is not drawn under the
        // status bar.
        val lp = toolbar.layoutParams as LinearLayout.LayoutParams
        lp.setMargins(
                0,
                CoachUtils.getStatusBarHeight(this.applicationContext),
                0,
                0
        )

        findViewById<ImageViewClickable>(R.id.behaviorStartReminders).setOnClickListener { v -> openReminders(v) }

        setSupportActionBar(toolbar)

        // The up arrow is always shown here, and pressing it finishes the screen in
        // onOptionsItemSelected.
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            this.finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Updating here rather than only in onCreate refreshes the content after another screen, such
     * as a finished check-in, closes.
     */
    override fun onResume() {
        super.onResume()
        updateContentFragment()
    }
}
