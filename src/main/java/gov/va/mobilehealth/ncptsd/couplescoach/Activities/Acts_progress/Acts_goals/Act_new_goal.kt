/*
 * Runs a goal-creation screen that swaps fragments in one container. The first fragment goes in
 * without a back-stack entry. Each later fragment is pushed under its title, and a back-stack
 * listener reads that title back into the toolbar heading. Setting saveEnabled turns the submit
 * button on or off; when on, a tap broadcasts the submit action. While saveEnabled is true, the up
 * arrow, and back on the root screen, ask for confirmation before closing.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_goals

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.goal.progress.CreateGoalProgressFragment
import app.goal.progress.NewGoalFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme

class Act_new_goal : BaseBadgeActivity() {

    /**
     * True while the back stack is empty. The back-stack listener keeps it in step, and
     * onBackPressed reads it to decide whether the exit prompt can apply.
     */
    private var atRootScreen = true

    // Enables the submit button and wires it to broadcast the submit action
    var saveEnabled: Boolean = false
        set(value) {
            // Each assignment, even of an unchanged value, looks the button up again and reapplies
            // all three properties.
            field = value
            if (value) {
                findViewById<TextViewClickable>(R.id.newGoalSubmit).isEnabled = true
                findViewById<TextViewClickable>(R.id.newGoalSubmit).setOnClickListener {
                    // The intent carries only the action string, with no extras.
                    sendBroadcast(Intent(AppConstants.submitAction))
                }
                findViewById<TextViewClickable>(R.id.newGoalSubmit).alpha = 1.0f
            } else {
                findViewById<TextViewClickable>(R.id.newGoalSubmit).isEnabled = false
                // Clearing the listener as well as isEnabled means a tap does nothing while the
                // button is dimmed to 40% opacity.
                findViewById<TextViewClickable>(R.id.newGoalSubmit).setOnClickListener(null)
                findViewById<TextViewClickable>(R.id.newGoalSubmit).alpha = 0.4f
            }
        }

    var goalTitle: String? = null
    var pendingIndex: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_new_goal)

        val toolbar = findViewById<Toolbar>(R.id.new_goal_toolbar)
        LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)

        val mainLayout = findViewById<LinearLayout>(R.id.new_goal_layout)
        LevelTheme.applyUserLevelBackground(applicationContext, mainLayout)

        (toolbar.layoutParams as LinearLayout.LayoutParams).setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)

        // Keep the toolbar title in sync with the fragment on top of the back stack
        supportFragmentManager.addOnBackStackChangedListener {
            // A count of 0 means the root fragment is showing, because addFragment never puts it
            // on the back stack.
            val count = supportFragmentManager.backStackEntryCount
            if(count == 0) {
                atRootScreen = true
                findViewById<TextViewClickable>(R.id.newGoalSubmit).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(R.id.newGoalTitle).text =
                        getString(R.string.new_goal)
                CoachUtils2.setHeadingTitle(this,getString(R.string.new_goal))
                // TYPE_WINDOW_STATE_CHANGED, so screen readers announce the new title
                window.decorView.sendAccessibilityEvent(32)
            }
            else {
                // The top entry is at count - 1, and its name is the tag given to replaceFragment.
                // For example, showYourGoalFragment pushes the your_goal string, which becomes the
                // heading.
                val entry = supportFragmentManager.getBackStackEntryAt(count - 1)
                val backStackTitle = entry.name
                // If the name is null, the previous heading stays, but the submit button is still
                // hidden.
                if(backStackTitle != null) {
                    findViewById<AppCompatTextView>(R.id.newGoalTitle).text = backStackTitle
                    CoachUtils2.setHeadingTitle(this, backStackTitle)
                    window.decorView.sendAccessibilityEvent(32)
                }
                atRootScreen = false
                findViewById<TextViewClickable>(R.id.newGoalSubmit).visibility = View.INVISIBLE
            }
        }

        // This transaction adds no back-stack entry, so the listener never fires for it; the
        // heading is set by hand just below.
        addFragment(NewGoalFragment(), getString(R.string.new_goal))

        findViewById<AppCompatTextView>(R.id.newGoalTitle).text = getString(R.string.new_goal)
        CoachUtils2.setHeadingTitle(this,getString(R.string.new_goal))

        // This runs the setter so the button starts disabled and dimmed; the property's initial
        // value alone does not run the setter.
        saveEnabled = false
    }

    override fun onBackPressed() {
        // On a pushed screen, back just pops one fragment without asking. On the root screen, it
        // asks only when saveEnabled is true.
        if(atRootScreen) {
            if(saveEnabled) showExitConfirmDialog()
            else super.onBackPressed()
        }
        else super.onBackPressed()
    }

    fun showYourGoalFragment() {
        replaceFragment(CreateGoalProgressFragment(), getString(R.string.your_goal))
    }

    /**
     * The tag is also the back-stack name, so whatever string is passed here becomes the toolbar
     * heading when this fragment is on top.
     */
    fun replaceFragment(fragment: Fragment, tag: String) {
        supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
                .replace(findViewById<FrameLayout>(R.id.fragmentContainer).id, fragment, tag)
                .addToBackStack(tag)
                .commit()
    }

    /**
     * Without addToBackStack, pressing back on this fragment finishes the activity instead of
     * leaving an empty container.
     */
    fun addFragment(fragment: Fragment, tag: String) {
        supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
                .replace(findViewById<FrameLayout>(R.id.fragmentContainer).id, fragment, tag)
                .commit()
    }

    fun showExitConfirmDialog() {
        CoachUtils.createAlertDialog(this, getString(R.string.really_exit_and_lose)).apply {
            // Yes closes the whole activity, which drops any unsubmitted input; No only closes the
            // dialog.
            setPositiveButton(R.string.yes) { dt: DialogInterface, _: Int ->
                finish()
                dt.dismiss()
            }
            setNegativeButton(R.string.no) { dt: DialogInterface, _: Int ->
                dt.dismiss()
            }
        }.create().show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow ignores atRootScreen. Even on a pushed screen it prompts when saveEnabled
        // is true, and otherwise finishes the activity rather than popping back.
        if (item.itemId == android.R.id.home) {
            if(saveEnabled) {
                showExitConfirmDialog()
            }
            else {
                finish()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
