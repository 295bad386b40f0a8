/*
 * Runs a multi-step time-out preparation flow in one activity. It loads an EscapePlan from the
 * launching intent, or starts an empty one. It then themes the screen and shows the first step
 * fragment in the container. Later steps go through replaceFragment, which pushes each one onto
 * the back stack under a tag. A back-stack listener copies the tag of the top entry into the
 * heading and title. The on-screen back label sends a local broadcast instead of popping the
 * stack, and the toolbar's up button asks for confirmation before finishing.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_time_out

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.accessibility.AccessibilityEvent
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.res.ViewIds
import app.model.EscapePlan
import app.timeout.prep.TimeOutPrepOneFragment

import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_time_out_prep : BaseBadgeActivity() {

    /**
     * Assigned in onCreate before any fragment is added, so it is ready for any code that runs
     * after that; reading it earlier throws because it is lateinit.
     */
    lateinit var prep: EscapePlan

    /**
     * The tag names both the fragment and its back-stack entry, and the back-stack listener in
     * onCreate shows that name as the screen title, so pass the text that should appear. The pop
     * animations play when the entry is popped.
     */
    fun replaceFragment(fragment: Fragment, tag: String) {
        supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
                .replace(findViewById<FrameLayout>(ViewIds.time_out_prep_container).id, fragment, tag)
                .addToBackStack(tag)
                .commit()
    }

    /**
     * The label text is set in both cases, and contentDescription copies it so screen readers
     * speak the label. When showBack is false, the label is dimmed to 0.4 alpha, disabled and
     * stripped of its listener, so taps do nothing.
     */
    fun updateBackButton(showBack: Boolean, backName: String) {
        findViewById<TextViewClickable>(ViewIds.time_out_prep_txt_back).text = backName

        if (showBack) {
            findViewById<TextViewClickable>(ViewIds.time_out_prep_txt_back).contentDescription = findViewById<TextViewClickable>(ViewIds.time_out_prep_txt_back).text.toString()
            findViewById<TextViewClickable>(ViewIds.time_out_prep_txt_back).alpha = 1.0f
            findViewById<TextViewClickable>(ViewIds.time_out_prep_txt_back).isEnabled = true
            // This does not pop the stack; it sends a local broadcast with no extras, and
            // whichever receiver is registered for that action decides what happens.
            findViewById<TextViewClickable>(ViewIds.time_out_prep_txt_back).setOnClickListener {
                val i = Intent(AppConstants.broadcastAction())
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(i)
            }
        } else {
            findViewById<TextViewClickable>(ViewIds.time_out_prep_txt_back).contentDescription = findViewById<TextViewClickable>(ViewIds.time_out_prep_txt_back).text.toString()
            findViewById<TextViewClickable>(ViewIds.time_out_prep_txt_back).alpha = 0.4f
            findViewById<TextViewClickable>(ViewIds.time_out_prep_txt_back).isEnabled = false
            findViewById<TextViewClickable>(ViewIds.time_out_prep_txt_back).setOnClickListener(null)
        }
    }

    /**
     * Yes dismisses the dialog and finishes the activity, leaving the whole preparation flow; No
     * only dismisses it.
     */
    fun showCancelDialog() {
        val cancelMsg = getString(R.string.sure_cancel_tool)
        CoachUtils.createAlertDialog(this, cancelMsg)
                .setPositiveButton(R.string.yes_im_sure) { dialogInterface, _ ->
                    dialogInterface.dismiss()
                    this.finish() // Destroy this activity
                }
                .setNegativeButton(R.string.no_not) { dialogInterface, _ -> dialogInterface.dismiss() }
                .create().show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A caller that passes any extras must put an EscapePlan under "prep", because a missing
        // value fails the cast. With no extras, the plan starts with an empty list and four empty
        // strings.
        prep = if (intent.extras != null) {
            intent.getSerializableExtra("prep") as EscapePlan
        } else {
            EscapePlan(ArrayList<String>(), "", "", "", "")
        }

        setContentView(R.layout.act_time_out_prep)

        LevelTheme.applyLevelToolbarColor(this.applicationContext, findViewById<Toolbar>(ViewIds.time_out_prep_toolbar))
        LevelTheme.applyUserLevelBackground(this.applicationContext, findViewById<LinearLayout>(ViewIds.time_out_prep_layout))
        (findViewById<Toolbar>(ViewIds.time_out_prep_toolbar).layoutParams as LinearLayout.LayoutParams).setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        /*
         *  Handle and manage backstack listener
         */

        supportFragmentManager.addOnBackStackChangedListener {
            // A count of 0 means only the first step is showing, since it was added without the
            // back stack, so only an accessibility event is sent and the title stays as it is.
            // Otherwise the name of the top entry becomes the heading and the title: after pushing
            // "A" then "B", count is 2 and index 1 gives "B"; popping leaves count 1 and "A".
            val count = supportFragmentManager.backStackEntryCount
            if (count == 0) {
                window.decorView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
            } else {
                val newTitle = supportFragmentManager.getBackStackEntryAt(count - 1).name
                if (newTitle != null) {
                    CoachUtils2.setHeadingTitle(this@Act_time_out_prep, newTitle!!)
                    findViewById<AppCompatTextView>(ViewIds.time_out_prep_txt_title).text = newTitle!!
                    window.decorView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
                }
                window.decorView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
            }
        }

        findViewById<TextViewClickable>(ViewIds.time_out_prep_txt_back).setOnClickListener {
            val i = Intent(AppConstants.broadcastAction())
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(i)
        }

        // A missing preference reads as false, so warning signs are loaded until the walkthrough
        // is recorded as seen.
        val hasSeenWSWalkthrough = CoachUtils.getBooleanPreference(applicationContext, AppConstants.wsWalkthroughKey(), false)

        if (!hasSeenWSWalkthrough) {
            CoachHelpers.loadWarningSigns(applicationContext)
        }

        // Runs only on first creation, because after recreation the fragment manager restores its
        // own fragments and adding again would duplicate the first step.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(findViewById<FrameLayout>(ViewIds.time_out_prep_container).id, TimeOutPrepOneFragment())
                    .commitAllowingStateLoss()
        }

        // Set the custom toolbar
        setSupportActionBar(findViewById<Toolbar>(ViewIds.time_out_prep_toolbar))

        // Make sure that the home/up menu item is available
        val actionBar = supportActionBar
        actionBar.apply {
            this?.setDisplayShowTitleEnabled(true)
            this?.setDisplayHomeAsUpEnabled(true)
            this?.setDisplayShowHomeEnabled(false)
            this?.setHomeAsUpIndicator(R.drawable.icon_back_white)
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up goes through the confirmation dialog instead of closing at once; super still runs
            // and its result is returned.
            android.R.id.home -> showCancelDialog()
        }
        return super.onOptionsItemSelected(item)
    }
}
