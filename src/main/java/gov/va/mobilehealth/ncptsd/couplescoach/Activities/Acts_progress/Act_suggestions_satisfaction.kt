/*
 * Shows a satisfaction feedback screen. It reads an AssessmentSatisfactionFeedback from the intent
 * and renders its content into the suggestions container with ContentRenderer. It then sets up a
 * level-coloured toolbar whose back arrow closes the screen.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress

import android.os.Bundle
import android.view.MenuItem
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.Data.AssessmentSatisfactionFeedback
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_suggestions_satisfaction : BaseBadgeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // With no extras there is nothing to show, so the activity closes and returns before
        // inflating any layout.
        if (intent.extras == null){
            finish()
            return
        }

        setContentView(R.layout.act_suggestions)
        LevelTheme.applyLevelToolbarColor(applicationContext, findViewById<Toolbar>(ViewIds.suggestionsToolbar))
        LevelTheme.applyUserLevelBackground(applicationContext, findViewById(ViewIds.suggestionsLayout))

        // Push the toolbar below the status bar
        (findViewById<Toolbar>(ViewIds.suggestionsToolbar).layoutParams as LinearLayout.LayoutParams)
            .setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        // The non-null cast expects the caller to have stored the feedback object under the
        // "feedback" key.
        val feedback = intent.getSerializableExtra("feedback") as AssessmentSatisfactionFeedback

        // Content is drawn with normal text size, large padding and black text, with padding kept
        // on.
        ContentRenderer.renderContent(this, layoutInflater, findViewById(ViewIds.suggestionsContent),
            feedback.content,
            R.dimen.txt_normal, R.dimen.padding_large,
            R.color.black, noPadding = false)

        val toolbar = findViewById<Toolbar>(ViewIds.suggestionsToolbar)
        // The toolbar becomes the action bar with its title hidden and a white back icon as the up
        // indicator, which onOptionsItemSelected handles.
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow arrives as android.R.id.home and just finishes this screen; other items go
        // to the superclass.
        if(item.itemId == android.R.id.home){
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
