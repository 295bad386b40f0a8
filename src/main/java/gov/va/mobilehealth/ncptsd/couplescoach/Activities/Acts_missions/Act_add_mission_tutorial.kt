/*
 * Shows an introduction screen, rendered from the missions_tutorial.json asset, before the
 * add-mission screen. Pressing its button stores false under the tutorial preference key, opens
 * Act_add_mission with the relationship flag carried over, and closes this screen so that back
 * navigation skips it. The toolbar's Up arrow only closes the screen.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar

import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_add_mission_tutorial : BaseBadgeActivity() {
    private val add_mission_tutorial_toolbar: Toolbar get() = findViewById(R.id.add_mission_tutorial_toolbar)
    private val add_mission_tutorial_layout: LinearLayout get() = findViewById(R.id.add_mission_tutorial_layout)
    private val add_mission_tutorial_layout_content: LinearLayout get() = findViewById(R.id.add_mission_tutorial_layout_content)
    private val add_mission_tutorial_btn: AppCompatButton get() = findViewById(R.id.add_mission_tutorial_btn)

    companion object {
        // The preference editor call is null-safe, so if no editor is returned nothing is saved,
        // but the next screen still opens.
        private fun openAddMission(activity: Act_add_mission_tutorial, view: View?) {
            CoachUtils.getPreferencesEditor(activity.applicationContext)
                    ?.putBoolean(AppConstants.addMissionTutorialKey(), false)
                    ?.apply()
            val intent = Intent(activity.applicationContext, Act_add_mission::class.java)
            // The relationship extra is copied only when the incoming intent has extras; otherwise
            // Act_add_mission reads its default of false and stays on the personal tab.
            if (activity.intent.extras != null) {
                intent.putExtra("relationship", activity.intent.getBooleanExtra("relationship", false))
            }
            activity.startActivity(intent)
            // Finishing here removes the tutorial from the back stack, so leaving the add-mission
            // screen does not show it again.
            activity.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_add_mission_tutorial)

        val params = add_mission_tutorial_toolbar.layoutParams as LinearLayout.LayoutParams
        params.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)
        LevelTheme.applyLevelGradient(applicationContext, add_mission_tutorial_layout)
        // The !! throws if the asset text cannot be read, so the screen fails in onCreate instead
        // of showing empty content.
        ContentRenderer.renderContent(this,
                layoutInflater, add_mission_tutorial_layout_content, CoachUtils.readAssetText(this, "missions_tutorial.json")!!,
                R.dimen.txt_normal, R.dimen.padding_large, android.R.color.white, false)
        // The click handler passes this activity in, because openAddMission lives in the companion
        // object and needs the instance for its context and intent.
        add_mission_tutorial_btn.setOnClickListener { view -> openAddMission(this, view) }
        setSupportActionBar(add_mission_tutorial_toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            finish()
            // This ID represents the Home or Up button. In the case of this
            // activity, the Up button is shown.
            true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * The button background is reset each time the screen comes to the front.
     */
    override fun onResume() {
        super.onResume()
        add_mission_tutorial_btn.setBackgroundResource(R.drawable.custom_btn_border_white)
    }
}
