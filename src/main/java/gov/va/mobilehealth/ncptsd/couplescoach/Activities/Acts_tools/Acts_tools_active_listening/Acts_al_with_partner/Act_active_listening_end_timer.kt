/*
 * Shows the closing text for one turn of the partner active listening exercise and uses the
 * "phase" extra to decide what follows. In phase 1 the continue button opens the partner text
 * screen for phase 2 and waits on its own request code. In any other phase it shows
 * ActiveListeningDoneDialog with setPartner(true). When the screen it started returns RESULT_OK,
 * this screen passes RESULT_OK back to its caller and finishes, so a completed run closes each
 * screen in the chain in turn.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_active_listening.Acts_al_with_partner

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import app.dialogs.ActiveListeningDoneDialog
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds

class Act_active_listening_end_timer : BaseBadgeActivity() {

    /**
     * Checked in onActivityResult so that only the phase 2 text screen started here can close this
     * screen.
     */
    private val requestCode = 4417

    /**
     * Starts at 1 and is replaced in onCreate by the "phase" extra, which also falls back to 1
     * when the key is absent.
     */
    private var phase = 1


    private fun onContinueClick(view: View) {
        // Any value other than 1, for example 2, takes the dialog branch.
        if (phase == 1) {
           val intent = Intent(this.applicationContext, Act_active_listening_with_partner_text::class.java)
            intent.putExtra("phase", 2)
            startActivityForResult(intent, requestCode)
        } else {
            ActiveListeningDoneDialog().apply {
                setPartner(true)
            }.show(supportFragmentManager, null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            setResult(RESULT_OK)
            finish()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without extras there is no phase, so the screen closes before inflating its layout and
        // the rest of onCreate never runs.
        if (intent.extras == null) {
            finish()
            return
        }

        phase = intent.getIntExtra("phase", 1)

        setContentView(R.layout.act_active_listening_end_timer)

        // Level colors
        val toolbar = findViewById<Toolbar>(ViewIds.endTimerToolbar)
        LevelTheme.applyLevelToolbarColor (applicationContext, toolbar)

        val rootView = findViewById<LinearLayout>(ViewIds.endTimerLayout)
        LevelTheme.applyUserLevelBackground(applicationContext, rootView)

        // Deal with translucent status bar margins
        val params = findViewById<Toolbar>(ViewIds.endTimerToolbar).layoutParams as LinearLayout.LayoutParams
        // Moves the toolbar down by the status bar height so that it is not drawn under a
        // translucent status bar.
        params.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)


        // Get the text and render
        val file = AppConstants.toolContentPath() + ToolIds.activeListening() + "_end_timer.json"
        val text = CoachUtils.readAssetText(this, file)


        val container = findViewById<LinearLayout>(ViewIds.endTimerLayoutContent)
        ContentRenderer.renderContent(
            this,
            layoutInflater,
            container,
            text!!,
            R.dimen.txt_normal, R.dimen.padding_large, R.color.black, false

        )

        val continueButton = findViewById<TextViewClickable>(ViewIds.endTimerContinue)
        continueButton.setOnClickListener { view -> onContinueClick(view) }

        setSupportActionBar(findViewById(ViewIds.endTimerToolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Finishing here sets no result, so the caller gets Activity's default RESULT_CANCELED and
        // stays open.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
