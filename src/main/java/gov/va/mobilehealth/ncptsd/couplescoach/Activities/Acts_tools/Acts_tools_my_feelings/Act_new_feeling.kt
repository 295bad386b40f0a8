/*
 * Runs a multi-step flow for choosing a new feeling, one fragment per step inside a single
 * container. The first step, ChooseParentFragment, is placed without a back-stack entry, and later
 * steps are pushed through showFragment. A back-stack listener looks at the current fragment and
 * sets canNavigateBack and isOnLastStep, which onBackPressed reads to choose between popping a
 * step and asking to exit. The toolbar Up button always asks to exit, and the next button only
 * sends a broadcast.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_my_feelings

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import app.model.FeelingGroup
import gov.va.mobilehealth.ncptsd.couplescoach.R
import app.res.ViewIds
import app.feelings.choose.ChooseChildrenFragment
import app.feelings.choose.ChooseParentFragment
import app.feelings.choose.FeelingStressFragment

/** A simple class that handles the creation of a new feeling. */
class Act_new_feeling : BaseBadgeActivity() {
    /**
     * True once a step past the first is showing; with isOnLastStep it decides whether Back pops a
     * step or shows the exit dialog.
     */
    private var canNavigateBack: Boolean = false
    private var isOnLastStep: Boolean = false

    var feelings: ArrayList<FeelingGroup>? = null

    /** Gets the clickable text view for the next button. */
    val nextButton: TextView
        get() = findViewById<View>(ViewIds.new_my_feeling_txt_next) as TextViewClickable

    /** Shows the fragment in the container and adds it to the back stack under the given tag. */
    fun showFragment(frag: Fragment, tag: String) {
        // Adds each pushed step to the back stack under its tag, so Back returns to the previous
        // step and plays the pop animations.
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.enter,
                R.anim.exit,
                R.anim.pop_enter,
                R.anim.pop_exit
            )
            .replace(this.findViewById<FrameLayout>(ViewIds.new_my_feeling_container).id, frag, tag)
            .addToBackStack(tag)
            .commit()
    }

    /** A simple alert dialog that is presented to the user to verify if they want to exit or not. */
    fun showExitDialog() {
        val message = getString(R.string.lose_unsaved_really_exit)

        // Yes closes the dialog and then finishes the whole activity, dropping every step; Cancel
        // only closes the dialog.
        CoachUtils.createAlertDialog(this, message)
            .setPositiveButton(R.string.yes) { dialog, _ ->
                dialog.dismiss()
                finish()
            }
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
            .create()
            .show()
    }

    override fun onBackPressed() {
        // Example: with ChooseChildrenFragment pushed, canNavigateBack is true and Back pops to
        // the parent step. On the parent step both flags are false, so Back asks first.
        if (canNavigateBack || isOnLastStep) {
            super.onBackPressed()
        } else {
            showExitDialog()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.act_new_feeling)

        // Set color
        val toolbar: Toolbar = this.findViewById(ViewIds.new_feeling_toolbar)
        LevelTheme.applyLevelToolbarColor(this.applicationContext, toolbar)

        val layout: LinearLayout = this.findViewById(ViewIds.new_feeling_layout)
        LevelTheme.applyUserLevelBackground(this.applicationContext, layout)

        // Offset the toolbar by the status bar height
        val paramsId = this.findViewById<Toolbar>(ViewIds.new_feeling_toolbar).layoutParams
        // The cast needs the toolbar's parent to be a LinearLayout, and it throws otherwise.
        val id = paramsId as LinearLayout.LayoutParams
        val statusBarHeight = CoachUtils.getStatusBarHeight(this.applicationContext)
        id.setMargins(0, statusBarHeight, 0, 0)

        // Add the beginning fragment
        if (savedInstanceState == null) {
            val mgr = supportFragmentManager
            val trans = mgr.beginTransaction()
            // No back-stack entry is made here, so this step leaves backStackEntryCount at 0.
            trans.replace(this.findViewById<FrameLayout>(ViewIds.new_my_feeling_container).id, ChooseParentFragment())
            trans.commitAllowingStateLoss()
        }

        // Add listener
        supportFragmentManager.addOnBackStackChangedListener {
            // Example: one pushed step gives a count of 1 and an index of 0, so that step is
            // inspected.
            val index = supportFragmentManager.backStackEntryCount - 1
            if (index >= 0) {
                // Takes the first fragment the manager lists as the current step.
                val fragment = supportFragmentManager.fragments.get(0)
                if (fragment != null) {
                    if (fragment.javaClass == ChooseParentFragment::class.java) {
                        // Choose parent
                        isOnLastStep = false
                        canNavigateBack = false

                        supportActionBar?.setDisplayHomeAsUpEnabled(true)
                        supportActionBar?.setDisplayShowHomeEnabled(true)
                    } else if (fragment.javaClass == ChooseChildrenFragment::class.java) {
                        // Choose children
                        isOnLastStep = false
                        canNavigateBack = true

                        supportActionBar?.setDisplayHomeAsUpEnabled(true)
                        supportActionBar?.setDisplayShowHomeEnabled(true)
                    } else if (fragment.javaClass == FeelingStressFragment::class.java) {
                        // Stress and feelings
                        isOnLastStep = true
                        canNavigateBack = true

                        supportActionBar?.setDisplayHomeAsUpEnabled(true)
                        supportActionBar?.setDisplayShowHomeEnabled(true)
                    } else {
                        // An unknown fragment counts as a final step, and the Up arrow is hidden.
                        isOnLastStep = true
                        canNavigateBack = true

                        supportActionBar?.setDisplayHomeAsUpEnabled(false)
                        supportActionBar?.setDisplayShowHomeEnabled(false)
                    }
                }
            } else {
                // Means we are on the first fragment
                canNavigateBack = false
                isOnLastStep = false
            }

            // Send accessibility event
            this.window.decorView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        }

        // Set listener for the next button
        nextButton.setOnClickListener { sendBroadcast(Intent(AppConstants.broadcastAction())) }

        // Set up action bar
        setSupportActionBar(this.findViewById(ViewIds.new_feeling_toolbar))
        val ab = supportActionBar
        ab?.setDisplayShowTitleEnabled(false)
        ab?.setDisplayHomeAsUpEnabled(true)
        ab?.setDisplayShowHomeEnabled(true)
        ab?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up always shows the exit dialog, even on later steps where Back would pop.
        if (item.itemId == android.R.id.home) {
            this.showExitDialog()

            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
