/*
 * Shows the introduction screen for the active listening tool and sends the user on to either the
 * with-partner or the on-my-own exercise. onCreate requires launch extras, reads the "partner"
 * flag into withPartner, renders the startup text from a JSON asset and wires the two click
 * handlers. The "don't show this again" row only flips the checkbox. The preference is written
 * only when Continue is pressed while the box is checked, after which Continue starts the chosen
 * screen and closes this one.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_active_listening

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.Toolbar
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_active_listening.Acts_al_with_partner.Act_active_listening_with_partner_text
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.LinearLayoutClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds

class Act_active_listening_startup : BaseBadgeActivity() {

    /**
     * Set once in onCreate from the "partner" extra, and decides which screen onContinueClicked
     * opens.
     */
    private var withPartner: Boolean = false

    private fun onDontAskClicked(view: View) {
        // The whole row acts as the checkbox's toggle, so a click inverts its current state.
        findViewById<AppCompatCheckBox>(ViewIds.active_listening_startup_checkbox).setChecked(!findViewById<AppCompatCheckBox>(ViewIds.active_listening_startup_checkbox).isChecked())

        // Called after the toggle, so it receives the new checked state along with the row and its
        // label.
        CoachUtils.setSelectedDescription(
            applicationContext,
            findViewById<LinearLayoutClickable>(ViewIds.active_listening_startup_layout_dont_ask),
            getString(R.string.dont_show_this_again),
            findViewById<AppCompatCheckBox>(ViewIds.active_listening_startup_checkbox).isChecked()
        )
    }

    private fun onContinueClicked(view: View) {
        // Nothing is written while the box is clear, so unchecking it again before Continue leaves
        // the stored setting as it was.
        if (findViewById<AppCompatCheckBox>(ViewIds.active_listening_startup_checkbox).isChecked()) {
            val editor = CoachUtils.getPreferencesEditor(applicationContext)
            // editor!! throws if no editor is returned. Stores false under the startup key, and
            // apply() writes it in the background.
            editor!!.putBoolean(AppConstants.showActiveListeningStartupKey(), false).apply()
        }

        if (withPartner) {
            val intent = Intent(
                applicationContext,
                Act_active_listening_with_partner_text::class.java
            )
            intent.putExtra("phase",1)
            startActivity(intent)
        }else{
            startActivity(
                Intent(
                    applicationContext,
                    Act_active_listening_my_own::class.java
                )
            )
        }
        // Finishing keeps this screen out of the back stack, so Back from the exercise does not
        // return here.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Any extras bundle passes this check even without "partner". In that case the flag
        // defaults to false, which is the on-my-own path.
        if (intent.extras == null) {
            finish()
            return
        }

        withPartner = intent.getBooleanExtra("partner", false)

        setContentView(R.layout.act_active_listening_startup)
        LevelTheme.applyLevelToolbarColor(applicationContext, findViewById(ViewIds.active_listening_startup_toolbar))
        LevelTheme.applyUserLevelBackground(applicationContext, findViewById(ViewIds.active_listening_startup_layout))

        // set toolbar margin to account for the status bar
        val params = findViewById<Toolbar>(ViewIds.active_listening_startup_toolbar).layoutParams as LinearLayout.LayoutParams
        // The cast assumes the toolbar's parent is a LinearLayout. The top margin equals the
        // status bar height.
        params.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        // The asset path is the tool content folder, then the active listening id, then
        // "_startup.json". json!! below throws if nothing is read.
        val json = CoachUtils.readAssetText(
            this,
            AppConstants.toolContentPath() + ToolIds.activeListening() + "_startup.json"
        )

        ContentRenderer.renderContent(
            this,
            layoutInflater,
            findViewById<LinearLayout>(
                ViewIds.active_listening_startup_layout_content
            ),
            json!!, R.dimen.txt_normal, R.dimen.padding_large, R.color.black, false
        )

        findViewById<LinearLayoutClickable>(ViewIds.active_listening_startup_layout_dont_ask)
            .setOnClickListener { onDontAskClicked(it) }
        findViewById<AppCompatButton>(ViewIds.active_listening_startup_button)
            .setOnClickListener { onContinueClicked(it) }

        setSupportActionBar(findViewById(ViewIds.active_listening_startup_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow only closes this screen, and the item is still passed to super.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
