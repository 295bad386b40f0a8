/*
 * Edits a reward's title and detail and saves them through ChangeRepository, either updating the
 * reward received in the "reward" extra or adding a new one. onCreate reads the extras first,
 * because the heading, the prefilled fields and the save state all depend on them. A TextWatcher
 * on the title alone keeps save enabled only while the title has text. Saving a new reward records
 * badge progress, and every save runs the tool and goal check-ins, may open the rewards list, and
 * finishes with RESULT_OK. Back and the close icon ask before discarding.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_rewarding_good_behavior

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeTracker
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import app.model.Item
import gov.va.mobilehealth.ncptsd.couplescoach.R
import app.res.ViewIds

/**
 * Adds a reward, or edits the one passed as "reward". Started with "fromNone" from the info
 * screen (no reward yet), saving opens the rewards list. Saving always returns RESULT_OK, which
 * closes the info screen or the reward screen behind this one.
 */
class Act_rewarding_good_behavior_add_reward : BaseBadgeActivity() {
    /**
     * Null when adding. When editing, only its number is used in the save, together with the
     * current text.
     */
    private var reward: Item? = null
    /**
     * True only when started with the "fromNone" extra; it decides whether saving opens the
     * rewards list.
     */
    private var fromNone = false

    private fun textOf(id: Int): String {
        // Because of trim, a title of only spaces counts as empty, and the text is stored without
        // surrounding spaces.
        return (this.findViewById<View>(id) as AppCompatEditText).text.toString().trim()
    }

    /**
     * Save needs a reward title; the detail may stay empty.
     */
    fun updateSaveButtonState() {
        // Example: the title "  walk " trims to "walk", so save is enabled; the title "   "
        // disables it, whatever the detail holds.
        val enabled = textOf(ViewIds.add_reward_edt_title).isNotEmpty()
        (this.findViewById<View>(ViewIds.add_reward_save) as TextViewClickable).isEnabled = enabled
        (this.findViewById<View>(ViewIds.add_reward_save) as TextViewClickable).alpha = if (enabled) 1.0f else 0.4f
    }

    fun saveReward() {
        val title = textOf(ViewIds.add_reward_edt_title)
        val detail = textOf(ViewIds.add_reward_edt_detail)
        val repository = ChangeRepository(applicationContext)
        if (reward != null) {
            // An edited reward keeps its number and time.
            repository.updateReward(reward!!.number, title, detail)
        } else {
            // Only an added reward counts toward the added-content badge; edits do not.
            repository.addReward(title, detail)
            BadgeTracker.trackAddedToolContent(applicationContext, ToolIds.rewardingGoodBehavior())
        }
        // The check-ins run for adds and edits alike.
        CoachHelpers.processToolCheckIns(application, applicationContext, ToolIds.rewardingGoodBehavior())
        CoachHelpers.processGoalCheckIns(application, applicationContext)

        // The first reward leads on to the list, which the info screen could not open before.
        if (fromNone) {
            // The list is started before setResult and finish, so it opens as this screen closes.
            startActivity(Intent(applicationContext, Act_rewarding_good_behavior::class.java))
        }
        // RESULT_OK is set for both adds and edits. Leaving through confirmExit sets no result, so
        // the caller gets RESULT_CANCELED.
        setResult(RESULT_OK)
        finish()
    }

    fun confirmExit() {
        CoachUtils.createAlertDialog(this, getString(R.string.lose_unsaved_really_exit))
                .setPositiveButton(R.string.yes) { dialog, _ ->
                    dialog.dismiss()
                    finish()
                }
                .setNegativeButton(R.string.no) { dialog, _ -> dialog.dismiss() }
                .create().show()
    }

    /**
     * System back asks before leaving, even when nothing was changed.
     */
    override fun onBackPressed() {
        confirmExit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Extras are read before the layout is set, since the heading, the fields and the save
        // state below depend on reward.
        if (intent.extras != null) {
            fromNone = intent.getBooleanExtra("fromNone", false)
            if (intent.hasExtra("reward")) {
                // The cast expects an Item.
                reward = intent.getSerializableExtra("reward") as Item
            }
        }

        setContentView(R.layout.act_rewarding_good_behavior_add_reward)
        val toolbar = this.findViewById<View>(ViewIds.add_reward_toolbar) as Toolbar
        LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)
        LevelTheme.applyUserLevelBackground(applicationContext, this.findViewById<View>(ViewIds.add_reward_layout) as LinearLayout)
        // Pushes the toolbar down by the status bar height so it is not drawn under it.
        (toolbar.layoutParams as LinearLayout.LayoutParams).setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        // Only the title field gets the watcher, since only the title decides whether save is
        // enabled.
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateSaveButtonState()
            }
            override fun afterTextChanged(s: Editable?) {}
        }
        (this.findViewById<View>(ViewIds.add_reward_edt_title) as AppCompatEditText).setHint(R.string.reward_title_hint)
        (this.findViewById<View>(ViewIds.add_reward_edt_detail) as AppCompatEditText).setHint(R.string.reward_detail_hint)
        (this.findViewById<View>(ViewIds.add_reward_edt_title) as AppCompatEditText).addTextChangedListener(watcher)
        (this.findViewById<View>(ViewIds.add_reward_save) as TextViewClickable).setText(R.string.save)
        (this.findViewById<View>(ViewIds.add_reward_save) as TextViewClickable).setOnClickListener { saveReward() }

        val heading = if (reward != null) getString(R.string.edit_item) else getString(R.string.add_a_reward)
        (this.findViewById<View>(ViewIds.add_reward_heading) as AppCompatTextView).text = heading
        CoachUtils2.setHeadingTitle(this, heading)
        // Prefilling the title fires the watcher; the call after this block covers adding, where
        // no text is set.
        reward?.let {
            (this.findViewById<View>(ViewIds.add_reward_edt_title) as AppCompatEditText).setText(it.title)
            (this.findViewById<View>(ViewIds.add_reward_edt_detail) as AppCompatEditText).setText(it.detail)
        }
        updateSaveButtonState()

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        // The close icon replaces the back arrow, so its spoken description is set to close.
        supportActionBar?.setHomeActionContentDescription(R.string.close)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_close_white)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The close icon asks the same question as back.
            confirmExit()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
