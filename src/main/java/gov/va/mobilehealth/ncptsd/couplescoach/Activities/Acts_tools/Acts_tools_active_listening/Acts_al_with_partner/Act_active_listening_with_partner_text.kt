/*
 * Shows the instructions for one speaking turn of the partner active listening exercise and starts
 * the timer screen for that turn. The "phase" extra chooses the content: phase 1 renders the
 * first-partner JSON file and any other value renders the second-partner file. The same phase is
 * passed unchanged to the timer screen. When the timer screen returns RESULT_OK on this screen's
 * request code, the result is forwarded with setResult and this screen finishes, which lets a
 * finished exercise close its chain of screens.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_active_listening.Acts_al_with_partner

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds

class Act_active_listening_with_partner_text : BaseBadgeActivity() {
    private val requestCode = 4415

    /**
     * Set from the intent in onCreate and read in onStartTimerClick, so the timer screen works on
     * the same turn as the text shown here.
     */
    private var phase = 1

    // On screen start timer button click
    private fun onStartTimerClick(view: View) {
        // Open timer
         val intent = Intent(this.applicationContext, Act_active_listening_with_partner_timer::class.java)
        // Because "phase" is always put here, the extras are never null, and the timer screen's
        // null-extras check never closes it when it is started from this screen.
        intent.putExtra("phase", phase)
        startActivityForResult(intent, requestCode)
    }


    /**
     * Expect Act_active_listening_with_partner_timer to end with RESULT_OK
     * response code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any other pairing, such as RESULT_CANCELED from the timer's up arrow, leaves this screen
        // open so the user can start the timer again.
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            // Pass back RESULT_OK
            setResult(RESULT_OK)
            // End this immediately.
            finish()
        }
    }


    /**
     * @see Activity.onCreate
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without extras there is no phase to choose content from, so the screen closes before
        // calling setContentView.
        if (intent.extras == null) {
            finish()
            return
        }

        // Get phase to show
        phase = intent.getIntExtra("phase", 1)

        setContentView(R.layout.act_active_listening_with_partner_text)


        // Level colors
        var toolbar = findViewById<Toolbar>(ViewIds.partnerTextToolbar)
        LevelTheme.applyLevelToolbarColor (applicationContext, toolbar)

        val rootView = findViewById<LinearLayout>(ViewIds.partnerTextLayout)
        LevelTheme.applyUserLevelBackground(applicationContext, rootView)


        // Deal with translucent status bar margins
        val params = (findViewById<Toolbar>(ViewIds.partnerTextToolbar)).layoutParams as LinearLayout.LayoutParams
        params.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)


        // Get the text and render
        val file = if(phase == 1){
            AppConstants.toolContentPath() + ToolIds.activeListening() + "_partner_first.json"
        }else{
            AppConstants.toolContentPath() + ToolIds.activeListening() + "_partner_second.json"

        }

        val text = CoachUtils.readAssetText(this, file)

        val container = findViewById<LinearLayout>(ViewIds.partnerTextLayoutContent)
        // The text!! passed below throws if the asset cannot be read, so both partner files must
        // exist under the tool content path.
        ContentRenderer.renderContent(
            this,
            layoutInflater,
            container,
            text!!,
            R.dimen.txt_normal, R.dimen.padding_large, R.color.black, false

        )


        // Start timer button click
        val startTimerButton = findViewById<AppCompatButton>(ViewIds.partnerTextStartTimer)
        startTimerButton.setOnClickListener { view -> onStartTimerClick(view) }

        setSupportActionBar(findViewById(ViewIds.partnerTextToolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Finishing here sets no result, so the caller receives RESULT_CANCELED and stays open.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
