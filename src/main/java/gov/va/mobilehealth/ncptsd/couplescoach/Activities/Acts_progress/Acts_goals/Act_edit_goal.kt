/*
 * Shows one saved goal inside an EditGoalProgressFragment and lets the user edit its text, delete
 * it, or leave. The goal arrives as a serializable "goal" intent extra. It is handed to the
 * fragment, and later its id is used to delete it through UserDataDbHelper. The toolbar's edit
 * item forwards to the fragment's openEditText. The hasChanges flag, which outside code sets
 * through setHasChanges, decides whether leaving by back or up asks for confirmation first.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_goals

import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import app.res.ViewIds
import app.goal.progress.EditGoalProgressFragment

import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Goal
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_edit_goal : BaseBadgeActivity() {
    /**
     * Stays false until setHasChanges is called; while true, both the up arrow and back go through
     * confirmExit instead of closing at once.
     */
    private var hasChanges = false
    /**
     * Read once from the intent in onCreate; confirmDelete uses its id to find the row to remove.
     */
    private var goal: Goal? = null
    /**
     * Kept so the edit menu item reaches the same fragment instance that was put on screen.
     */
    private var editFragment: EditGoalProgressFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (intent.extras == null) {
            finish()
        }

        goal = intent.getSerializableExtra("goal") as Goal
        setContentView(R.layout.act_edit_goal)
        LevelTheme.applyLevelToolbarColor(this.applicationContext, findViewById(ViewIds.editGoalToolbar))
        LevelTheme.applyUserLevelBackground(this.applicationContext, findViewById(ViewIds.editGoalLayout))
        // The cast needs the toolbar's parent to be a LinearLayout. The top margin equal to the
        // status bar height pushes the toolbar down below the status bar.
        val rlp = findViewById<Toolbar>(ViewIds.editGoalToolbar).layoutParams as LinearLayout.LayoutParams
        rlp.setMargins(0, CoachUtils.getStatusBarHeight(this.applicationContext), 0, 0)

        setSupportActionBar(findViewById<Toolbar>(ViewIds.editGoalToolbar))
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The toolbar title is hidden; the visible heading comes from setHeadingTitle at the end
        // of onCreate.
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
        val fragment = EditGoalProgressFragment.newInstance(goal)
        editFragment = fragment
        showFragment(fragment, getString(R.string.your_goal))

        CoachUtils2.setHeadingTitle(this, getString(R.string.your_goal))
    }

    /**
     * Replaces whatever is in the fragment container with the given fragment, using the title as
     * its tag and playing enter, exit and pop animations. The commit is asynchronous, so the
     * fragment is attached after this call returns, not during it.
     */
    fun showFragment(fragment: Fragment, title: String) {
        supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
                .replace(findViewById<FrameLayout>(ViewIds.fragmentContainer).id, fragment, title)
                .commit()
    }

    fun setHasChanges(hasChanges: Boolean) {
        this.hasChanges = hasChanges
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_edit_goal, menu)
        return true
    }

    /**
     * Each handled item returns true to consume the event; any other item falls through to the
     * base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                if (hasChanges) {
                    confirmExit()
                } else {
                    finish()
                }
                return true
            }
            R.id.action_edit_edit -> {
                editFragment?.openEditText()
                return true
            }
            R.id.action_edit_delete -> {
                confirmDelete()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * On confirmation, removes the goal from the user database by id and closes this screen
     * without setting a result; cancel only closes the dialog.
     */
    fun confirmDelete() {
        val message = getString(R.string.really_delete_goal)
        val builder = CoachUtils.createAlertDialog(this, message)
                .setPositiveButton(R.string.yes_im_sure) { di: DialogInterface, _: Int ->
                    val dbHelper = UserDataDbHelper(applicationContext)
                    dbHelper.deleteGoal(goal!!.id)
                    di.dismiss()
                    finish()
                }
                .setNegativeButton(R.string.cancel) { di: DialogInterface, _: Int ->
                    di.dismiss()
                }
        builder.create().show()
    }

    /**
     * Yes discards unsaved changes by finishing; no keeps the user on this screen with the changes
     * intact.
     */
    fun confirmExit() {
        val message = getString(R.string.really_exit_and_lose)
        val builder = CoachUtils.createAlertDialog(this, message)
                .setPositiveButton(R.string.yes) { di: DialogInterface, _: Int ->
                    di.dismiss()
                    finish()
                }
                .setNegativeButton(R.string.no) { di: DialogInterface, _: Int ->
                    di.dismiss()
                }
        builder.create().show()
    }

    /**
     * Mirrors the up-arrow handling so both ways out respect hasChanges.
     */
    override fun onBackPressed() {
        if (hasChanges) {
            confirmExit()
        } else {
            super.onBackPressed()
        }
    }
}
