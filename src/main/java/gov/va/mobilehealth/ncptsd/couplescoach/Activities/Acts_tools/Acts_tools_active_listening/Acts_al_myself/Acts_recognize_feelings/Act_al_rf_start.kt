package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_active_listening.Acts_al_myself.Acts_recognize_feelings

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

/**
 * An activity that handles the 'recognize feelings' active listening tool intended for yourself.
 * This activity loads the 'start' text of the tool and provides a start button to go to the activity that
 * handles the tool's logic.
 */
class Act_al_rf_start : BaseBadgeActivity(){
    /**
     * Override onCreate.
     * @param savedInstanceState Bundle passed to onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Setup views.
        setContentView(R.layout.act_active_listening_recognize_feelings_start)

        // Apply the level colors to the toolbar and the background.
        val toolbar = findViewById<Toolbar>(R.id.recognize_feelings_start_toolbar)
        // The toolbar is themed before setSupportActionBar is called at the end of onCreate.
        LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)
        LevelTheme.applyUserLevelBackground(applicationContext, findViewById<LinearLayout>(R.id.recognize_feelings_start_layout))

        // Set margin from top to avoid Action bar on top.
        var layoutParams = findViewById<Toolbar>(R.id.recognize_feelings_start_toolbar).layoutParams as LinearLayout.LayoutParams
        // Based on status bar height
        val statusBarHeight = CoachUtils.getStatusBarHeight(applicationContext)
        // The toolbar's top margin equals the status bar height so the toolbar is not drawn under
        // it.
        layoutParams.setMargins(0, statusBarHeight, 0, 0)

        // Build the json content.
        val jsonContent = CoachUtils.readAssetText(applicationContext, AppConstants.toolContentPath() + ToolIds.activeListening() +"_r_feelings.json")
        // Build display.
        val inflater = layoutInflater
        val resultLayoutContent = findViewById<LinearLayout>(R.id.recognize_feelings_start_layout_content)
        // The asset name is the active listening prefix plus ToolIds.activeListening() plus
        // "_r_feelings.json". If readAssetText returns null, the !! throws and this screen does
        // not open.
        ContentRenderer.renderContent(this, inflater, resultLayoutContent, jsonContent!!, R.dimen.txt_normal, R.dimen.padding_large, android.R.color.black, false)

        val startButton = findViewById<TextViewClickable>(R.id.recognize_feelings_start_txt_start)
        startButton.setOnClickListener {
            // Finishing right after starting Act_al_rf_hear removes this screen from the back
            // stack, so going back from the tool does not return here.
            startActivity(Intent(applicationContext, Act_al_rf_hear::class.java))
            finish()
        }

        // Setup toolbar.
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    /**
     * Override the onOptionsItemSelected method.
     * @param item The item selected.
     * @return Whether original onOptionsItemSelected should be called.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == android.R.id.home){
            finish() // Go previous activity.

        }
        // super still runs after finish(), so menu items other than home keep the default
        // handling.
        return super.onOptionsItemSelected(item)
    }


}
