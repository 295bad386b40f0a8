/*
 * Shows one saved reward, passed in as the serializable extra "reward", and lets the user edit or
 * delete it. onCreate fills the title and detail and wires the buttons. The edit button starts the
 * add-reward screen for a result with the same item, and onActivityResult closes this screen when
 * that returns RESULT_OK, so stale text is never left showing. Deleting goes through a yes/no
 * dialog and removes the reward by its number before closing.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_rewarding_good_behavior

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import app.model.Item
import gov.va.mobilehealth.ncptsd.couplescoach.R
import app.res.ViewIds

class Act_rewarding_good_behavior_reward : BaseBadgeActivity() {
    /**
     * Request code for the edit screen. The parameter of onActivityResult shadows this field,
     * which is why the check there reads this.requestCode.
     */
    private val requestCode = 443

    /**
     * Set once in onCreate. When extras are missing, the activity finishes before this is assigned
     * and before any view could read it.
     */
    lateinit var reward: Item
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The edit screen reports RESULT_OK once the reward was changed
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.extras == null) {
            finish()
            return
        }
        reward = intent.getSerializableExtra("reward") as Item

        setContentView(R.layout.act_rewarding_good_behavior_reward)
        val toolbar = this.findViewById<View>(ViewIds.rewarding_good_behavior_reward_toolbar) as Toolbar
        LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)
        val parent = this.findViewById<View>(ViewIds.rewarding_good_behavior_reward_layout) as LinearLayout
        LevelTheme.applyUserLevelBackground(applicationContext, parent)
        val params = this.findViewById<View>(ViewIds.rewarding_good_behavior_reward_toolbar).layoutParams as LinearLayout.LayoutParams
        // A top margin equal to the status bar height keeps the toolbar below the status bar.
        params.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)
        (this.findViewById<View>(ViewIds.rewarding_good_behavior_reward_title) as AppCompatTextView).text = reward.title
        (this.findViewById<View>(ViewIds.rewarding_good_behavior_reward_detail) as AppCompatTextView).text = reward.detail
        (this.findViewById<View>(ViewIds.rewarding_good_behavior_reward_edit) as TextViewClickable).setOnClickListener {
            val intent2 = Intent(applicationContext, Act_rewarding_good_behavior_add_reward::class.java)
            intent2.putExtra("reward", reward)
            // Inside the lambda, requestCode resolves to the field, 443, which is the value
            // onActivityResult matches.
            startActivityForResult(intent2, requestCode)
        }
        (findViewById<View>(ViewIds.rewarding_good_behavior_reward_delete) as AppCompatButton).setOnClickListener {
            val text = getString(R.string.really_delete_item)
            // On yes, the reward is deleted by its number, then the dialog is dismissed and the
            // screen is closed. On no, only the dialog closes and nothing is changed.
            val alert = CoachUtils.createAlertDialog(this, text)
                    .setPositiveButton(R.string.yes) { dialog, _ ->
                        ChangeRepository(applicationContext).deleteReward(reward.number);

                        dialog.dismiss()
                        finish()
                    }
                    .setNegativeButton(R.string.no) { dialog, _ -> dialog.dismiss() }
                    .create()
            alert.show()
        }

        setSupportActionBar(this.findViewById<View>(ViewIds.rewarding_good_behavior_reward_toolbar) as Toolbar)

        // A white back arrow is shown and the title is hidden. Tapping the arrow reaches
        // onOptionsItemSelected as android.R.id.home.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The back arrow only closes the screen and sets no result. super still runs, and its
        // return value is passed on.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
