/*
 * Shows the intro screen for the show-understanding exercise. It themes the toolbar and
 * background, renders the exercise's JSON text from assets into the content layout, and opens
 * Act_al_show_underst_practice from its button. It finishes itself when it opens the practice
 * screen, so back from practice skips this intro.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_active_listening.Acts_al_myself.Acts_show_understanding

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_al_show_underst_start :
    BaseBadgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_active_listening_show_understanding_start)
        // These lookups must follow setContentView, which inflates the views they return.
        val show_understanding_start_toolbar = findViewById<Toolbar>(R.id.show_understanding_start_toolbar)
        val show_understanding_start_layout = findViewById<LinearLayout>(R.id.show_understanding_start_layout)
        val show_understanding_start_layout_content = findViewById<LinearLayout>(R.id.show_understanding_start_layout_content)
        val tvOpenActiveListening = findViewById<TextViewClickable>(R.id.tvOpenActiveListening)
        LevelTheme.applyLevelToolbarColor(applicationContext, show_understanding_start_toolbar);
        LevelTheme.applyUserLevelBackground(applicationContext,show_understanding_start_layout);


        (show_understanding_start_toolbar.layoutParams as LinearLayout.LayoutParams).setMargins(
            0,
            CoachUtils.getStatusBarHeight(applicationContext),
            0,
            0,
        )

        // The asset path joins toolContentPath, the active-listening tool id and
        // "_show_understanding.json". The !! means a null text result throws and stops onCreate.
        ContentRenderer.renderContent(
            this, layoutInflater,
            show_understanding_start_layout_content, CoachUtils.readAssetText(
                applicationContext,
                AppConstants.toolContentPath()
                        + ToolIds.activeListening()
                        + "_show_understanding.json",
            )!!,
            R.dimen.txt_normal, R.dimen.padding_large, android.R.color.black, false, false)


        // Finishing after starting practice removes this intro from the back stack.
        tvOpenActiveListening.setOnClickListener {
            startActivity(Intent(applicationContext, Act_al_show_underst_practice::class.java))
            finish()

        }


        // The toolbar becomes the action bar with a white back arrow and no title, and home is
        // handled in onOptionsItemSelected.
        setSupportActionBar(show_understanding_start_toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }


    /**
     * Home closes this screen; other items fall through to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }


}
