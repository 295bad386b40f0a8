/*
 * Runs a step-by-step problem-solving flow inside one fragment container. onCreate reads an
 * optional "fromNone" flag and a serialized plan from the intent, themes the toolbar, and places
 * the first step, filled from the plan or left empty. Later steps are pushed through openFragment,
 * with the title as the back stack name, and a back stack listener copies the top entry's name
 * into the heading. Step fragments control the continue button through setNextEnabled and
 * setTitleResource, and a press sends a local broadcast. The Up button asks the user to confirm
 * before the activity finishes.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_problem_solving

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.model.SafetyProblem
import app.coach.problemsolving.steps.Step1Fragment

import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_problem_solving_flow : BaseBadgeActivity() {
    private val displayText by lazy { findViewById<AppCompatTextView>(R.id.displayText) }
    private val flowContainer by lazy { findViewById<FrameLayout>(R.id.flowContainer) }
    private val problem_solving_flow_toolbar by lazy { findViewById<Toolbar>(R.id.problem_solving_flow_toolbar) }
    private val problem_solving_flow_layout by lazy { findViewById<LinearLayout>(R.id.problem_solving_flow_layout) }
    private val continueButton by lazy { findViewById<TextViewClickable>(R.id.continueButton) }

    /**
     * Settable only here: onCreate reads it from the "fromNone" extra, and it stays false when the
     * extra is absent.
     */
    var fromNone = false
        private set
    /**
     * Stays null unless the intent carries a "plan" extra. When present, its fields seed the first
     * step.
     */
    var plan: SafetyProblem? = null
        private set

    // Updates the heading to the title of the fragment now on top of the back stack
    private fun updateTitleOnBackStack() {
        // A count of zero means only the first step is showing, because it was added without
        // addToBackStack, so the heading falls back to step_1. An entry with a null name leaves
        // the heading unchanged.
        val count = supportFragmentManager.backStackEntryCount
        if (count == 0) {
            displayText.setText(R.string.step_1)
            val headingTitle = getString(R.string.step_1)
            CoachUtils2.setHeadingTitle(this@Act_problem_solving_flow, headingTitle)
            window.decorView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        } else {
            // The newest entry is at count - 1. For example, with two steps pushed the count is 2
            // and index 1 is the current step.
            val entry = supportFragmentManager.getBackStackEntryAt(count - 1)
            val name = entry.name
            if (name != null) {
                CoachUtils2.setHeadingTitle(this@Act_problem_solving_flow, name)
                displayText.text = name
                // This event makes screen readers announce the changed heading after each push or
                // pop.
                window.decorView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
            }
        }
    }

    /*
     * Sends the flow's local broadcast action when the continue button is pressed.
     */
    private fun sendBroadcastAction(v: View?) {
        // The intent carries only the action from AppConstants and no extras, so every receiver of
        // that action reacts the same way to each press.
        val intent = Intent(
            AppConstants.broadcastAction()
        )
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    /**
     * The title serves as both the fragment tag and the back stack name, and
     * updateTitleOnBackStack shows that name, so it must be readable heading text. The pop
     * animations play when the user goes back.
     */
    fun openFragment(fragment: Fragment, title: String) {
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
            .replace(flowContainer.id, fragment, title)
            .addToBackStack(title)
            .commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Checks if this was auto opened from step 1 info
        if (intent.extras != null) {
            fromNone = intent.getBooleanExtra("fromNone", false)
            val extras= intent.extras!!
            if (extras.containsKey("plan")) {
                // The extra is cast to a nullable SafetyProblem, so a null stored value leaves
                // plan null.
                plan = intent.getSerializableExtra("plan") as SafetyProblem?
            }
        }

        // This must run before any lazy view field is read, because findViewById only finds these
        // views once the layout is set.
        setContentView(R.layout.act_problem_solving_flow)


        // override the color of the toolbar
        val toolbar: Toolbar = problem_solving_flow_toolbar
        LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)

        // apply the user level background to activity container
        val container: LinearLayout = problem_solving_flow_layout
        LevelTheme.applyUserLevelBackground(applicationContext, container)

        // add margin to the toolbar for the status bar
        val lp = toolbar.layoutParams as LinearLayout.LayoutParams
        // The top margin equals the status bar height, which keeps the toolbar below it.
        lp.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        // The listener is registered before the restore branch below, so later pops after
        // recreation still update the heading.
        supportFragmentManager.addOnBackStackChangedListener(FragmentManager.OnBackStackChangedListener {
            updateTitleOnBackStack()
        })


        // Sets the Toolbar to act as the ActionBar for this Activity window.
        // Make sure the toolbar exists in the activity and is not null.
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            //Displaying the Up Button allows showing a “parent” indicator on
            // the Action Bar for deeper navigation options.
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.icon_back_white)
        }

        // On recreation the fragment manager restores the steps and back stack itself.
        if (savedInstanceState != null) {
            // The fragment manager has already restored the steps, so this only resyncs the
            // heading. The early return stops a second first step from being added.
            updateTitleOnBackStack()
            return
        }

        // show the first step's title
        displayText.setText(R.string.step_1)
        val headingTitle: String = getString(R.string.step_1)
        CoachUtils2.setHeadingTitle(this@Act_problem_solving_flow, headingTitle)

        val ft = supportFragmentManager.beginTransaction()
        if (plan != null) {
            // The first step is added without addToBackStack, so it forms the base that a back
            // stack count of zero stands for.
            ft.replace(
                flowContainer.getId(), Step1Fragment.newInstance(
                    plan!!.problem, plan!!.solutions,
                    plan!!.solutionDecided, plan!!.updatedTime, plan!!.decidedTime
                )
            )
        } else {
            ft.replace(
                flowContainer.getId(),
                Step1Fragment.newInstance(null, null, null, (-1).toLong(), (-1).toLong())
            )

        }
        // This commits even if state has already been saved, so the first step is not refused
        // after onSaveInstanceState.
        ft.commitAllowingStateLoss()
    }

    /**
     * Disabling both dims the button to 0.4 alpha and removes its click listener, so no broadcast
     * can be sent. Both branches reset the content description to the button's current text.
     */
    fun setNextEnabled(enabled: Boolean) {
        if (enabled) {
            continueButton.contentDescription = continueButton.text.toString()
            continueButton.alpha = 1.0f
            continueButton.isEnabled = true
            continueButton.setOnClickListener { v ->
                sendBroadcastAction(
                    v
                )
            }
        } else {
            continueButton.contentDescription = continueButton.text.toString()
            continueButton.alpha = 0.4f
            continueButton.isEnabled = false
            continueButton.setOnClickListener(null)
        }
    }

    fun setTitleResource(titleResource: Int) {
        // Changes the label and description together. A later setNextEnabled call copies the new
        // text back into the description.
        continueButton.setText(titleResource)
        continueButton.contentDescription = getString(titleResource)
    }

    fun showCancelDialog() {
        val dialogMsg = getString(R.string.sure_cancel_tool)
        val ad = CoachUtils.createAlertDialog(
            this,
            dialogMsg
        )

        // "Yes" finishes the activity and leaves the flow. "No" only closes the dialog.
        ad.setPositiveButton(R.string.yes_im_sure) { dialog, which ->
            onConfirmCancel(
                dialog,
                which
            )
        }
            .setNegativeButton(
                R.string.no_not
            ) { dialog, which ->
                onDismissCancel(
                    dialog,
                    which
                )
            }

        ad.create().show()
    }

    private fun onConfirmCancel(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        finish()
    }

    private fun onDismissCancel(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == android.R.id.home) {
            // Up opens the confirmation dialog instead of leaving at once. The call still falls
            // through to super.
            showCancelDialog()
        }
        return super.onOptionsItemSelected(item)
    }
}
