/*
 * Entry screen for the satisfaction assessment: a themed toolbar with a back arrow, an image that
 * opens the reminders assessment screen in satisfaction mode, and a frame that holds either a
 * history graph or an intro. The frame's content is chosen in updateFragment, which runs on every
 * onResume. Returning from a finished first assessment therefore swaps the intro for the graph
 * without restarting the activity.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_satisfaction

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar

import app.fragments.tabs.ProgressIntroFragment
import app.assessment.behavior.graph.AssessmentSatisfactionGraphFragment

import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_reminders_assessment
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_satisfaction_start : BaseBadgeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_satisfaction_start)

        val myToolbar = findViewById(R.id.satisfaction_start_toolbar) as Toolbar
        // Toolbar and background take the colours of the user's current level.
        LevelTheme.applyLevelToolbarColor(applicationContext,myToolbar)

        val layout = findViewById(R.id.satisfaction_start_layout) as LinearLayout
        LevelTheme.applyUserLevelBackground(applicationContext, layout)


        // Add a margin equivalent to the status bar height.
        val toolbarLayoutParams = myToolbar.getLayoutParams() as LinearLayout.LayoutParams
        // Pushes the toolbar below the status bar; the cast assumes the toolbar's parent is a
        // LinearLayout.
        toolbarLayoutParams.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0);

        // set the clickListener for the take assessment button.
        val takeHappinessAsssessment = findViewById(R.id.satisfaction_start_image) as ImageViewClickable
        // Sends the same "satisfaction" flag as the results screen's schedule button, so both open
        // the reminders screen in the same mode.
        takeHappinessAsssessment!!.setOnClickListener {
            val intent = Intent(applicationContext, Act_reminders_assessment::class.java)
            intent.putExtra("satisfaction", true)
            startActivity(intent)
        }

        // Add the toolbar to the activity and attach the back button.
        setSupportActionBar(myToolbar)
        // Unlike the results screen, the up arrow is always shown here.
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    // -------------------------------------------------------
    // onOptionsItemSelected(MenuItem item)
    // -------------------------------------------------------

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // If the back button within the title bar is pressed
        // then close this screen, otherwise call the default
        // onOptionsItemSelected.

        when (item.itemId) {
            // The toolbar's up arrow closes this screen; any other item goes to the default
            // handler.
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }

    }

    // -------------------------------------------------------
    // onResume()
    // -------------------------------------------------------

    override fun onResume() {
        // Runs after every return to this screen, so the frame reflects any assessment saved in
        // the meantime.
        super.onResume()
        updateFragment()
    }

    // -------------------------------------------------------
    // updateFragment()
    // -------------------------------------------------------

    fun updateFragment() {
        // show the graph once satisfaction assessments exist, otherwise the intro
        val helper = UserDataDbHelper(applicationContext)
        // Once any satisfaction assessment exists, the graph is shown along with the
        // take-assessment image; otherwise the intro fragment is shown and the image is hidden.
        if (helper.hasSatisfactions()) {
            val startImage = findViewById(R.id.satisfaction_start_image) as ImageViewClickable
            startImage!!.visibility = View.VISIBLE
            // replace swaps out whatever fragment the frame already holds, so repeated resumes do
            // not stack fragments.
            supportFragmentManager
                    .beginTransaction()
                    .replace(
                            (findViewById(R.id.satisfaction_start_frame) as FrameLayout).getId(),
                            AssessmentSatisfactionGraphFragment()
                    )
                    .commit()
        } else {
            val startImage = findViewById(R.id.satisfaction_start_image) as ImageViewClickable
            startImage!!.visibility = View.GONE
            supportFragmentManager
                    .beginTransaction()
                    .replace(
                            (findViewById(R.id.satisfaction_start_frame) as FrameLayout).getId(),
                            ProgressIntroFragment.newInstance(1)
                    )
                    .commit()
        }
    }
}
