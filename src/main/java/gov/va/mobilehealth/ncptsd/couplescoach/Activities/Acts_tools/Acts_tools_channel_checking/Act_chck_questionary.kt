/*
 * Runs the Channel Checking questionnaire. The same_channel extra decides whether
 * QuestionaryFragment or QuestionaryFragment2 is placed in the container. Later fragments are
 * pushed with showFragment, which names each back stack entry after its title, and a back stack
 * listener copies the top entry's name into the toolbar and heading. In same-channel mode the SEND
 * button is hidden. Otherwise fragments turn it on and off through setSubmitEnabled, and pressing
 * it sends a local broadcast with AppConstants.broadcastAction(). The up arrow asks for
 * confirmation before the activity finishes.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_channel_checking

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
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.channel.questionary.QuestionaryFragment
import app.channel.questionary.QuestionaryFragment2
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import java.util.ArrayList
import java.util.LinkedHashMap

/**
 * This class represents the Channel Checking tool questionary activity.
 */

class Act_chck_questionary : BaseBadgeActivity() {
    
    /**
     * Set only from the intent in onCreate; other classes can read it but not change it.
     */
    var sameChannel = false
        private set

    private val viewCache = LinkedHashMap<Int, View?>()

    fun findViewCached(id: Int): View? {
        return viewCache.getOrPut(id) { findViewById(id) }
    }

    // ====================== Lifecycle ==============================================================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without extras the activity finishes and sets up no views or fragments.
        if (intent.extras == null) {
            finish()
        } else {
            sameChannel = intent.getBooleanExtra("same_channel", false)
            setContentView(R.layout.act_chck_questionary)

            val toolbar = findViewCached(ViewIds.chck_questionary_toolbar) as Toolbar
            LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)

            val container = findViewCached(ViewIds.chck_questionary_layout) as LinearLayout
            LevelTheme.applyUserLevelBackground(applicationContext, container)

            val layoutParams = toolbar.layoutParams as LinearLayout.LayoutParams?
            layoutParams!!.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)
            // The first fragment is committed without addToBackStack, so a back stack count of 0
            // always means that root screen is showing.
            supportFragmentManager.addOnBackStackChangedListener { updateToolbarTitle() }

            var title: String
            // Same-channel mode starts with "question 1 of N", where N comes from
            // AppConstants.getTotalQuestions(); the other mode uses the quiz title.
            if (sameChannel) {
                title = "${getString(R.string.question)} 1 ${getString(R.string.of)} ${AppConstants.getTotalQuestions()}"
            } else {
                title = getString(R.string.quiz)
            }

            (findViewCached(ViewIds.chck_questionary_title) as AppCompatTextView).text = title
            CoachUtils2.setHeadingTitle(this, title)

            if (sameChannel) {
                (findViewCached(ViewIds.chck_questionary_send) as TextViewClickable).visibility = View.GONE
                // On recreation the fragment manager restores the existing fragment, so the first
                // fragment is added only on a fresh start. The title also serves as the fragment
                // tag.
                if (savedInstanceState == null) supportFragmentManager.beginTransaction()
                    .replace(
                        (findViewCached(ViewIds.chck_questionary_container) as FrameLayout).id,
                        QuestionaryFragment.newInstance(sameChannel, 0, ArrayList()), title
                    )
                    .commitAllowingStateLoss()
            } else {
                // The SEND button stays visible here but has no listener until a fragment calls
                // setSubmitEnabled(true).
                if (savedInstanceState == null) supportFragmentManager.beginTransaction()
                    .replace(
                        (findViewCached(ViewIds.chck_questionary_container) as FrameLayout).id,
                        QuestionaryFragment2.newInstance(sameChannel, 0, ArrayList()), title
                    )
                    .commitAllowingStateLoss()
            }

            // Set up the toolbar and back navigation.
            setSupportActionBar(toolbar)
            // The up arrow is shown; its press is handled in onOptionsItemSelected.
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
        }
    }

    /**
     * Home opens the exit dialog but still falls through to the superclass, and its result is
     * returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            showExitDialog()
        }
        return super.onOptionsItemSelected(item)
    }

    // ======================= Event Handlers ========================================================

    /**
     * Updates the toolbar title depending on the fragment.
     */
    private fun updateToolbarTitle() {
        // With the back stack empty the title is reset to question 1 of the total, whichever mode
        // is active.
        val count = supportFragmentManager.backStackEntryCount
        if (count == 0) {
            val title = "${getString(R.string.question)} 1 ${getString(R.string.of)} ${AppConstants.getTotalQuestions()}"
            CoachUtils2.setHeadingTitle(this, title)
            (findViewCached(ViewIds.chck_questionary_title) as AppCompatTextView).text = title
            // Sends a window-state-changed accessibility event so the new title is announced.
            window.decorView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        } else {
            // The top entry's name is the title given to showFragment. A null name leaves the
            // current title unchanged.
            val entry = supportFragmentManager.getBackStackEntryAt(count - 1)
            val title = entry.name
            if (title != null) {
                CoachUtils2.setHeadingTitle(this, title)
                (findViewCached(ViewIds.chck_questionary_title) as AppCompatTextView).text = title
                window.decorView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
            }
        }
    }

    /**
     * Sends a local broadcast when the SEND button is pressed.
     *
     * @param view The SEND button.
     */
    private fun onSendClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        // The broadcast carries no extras; only receivers registered locally for this action get
        // it.
        val intent = Intent(AppConstants.broadcastAction())
        LocalBroadcastManager.getInstance(applicationContext)
            .sendBroadcast(intent)
    }

    /**
     * The EXIT dialog YES button click handler.
     *
     * @param dialog The dialog.
     * @param id     The button's ID.
     */
    private fun onExitConfirmed(dialog: DialogInterface, @Suppress("UNUSED_PARAMETER") id: Int) {
        // Finishes the activity first, then dismisses the dialog.
        finish()
        dialog.dismiss()
    }


    /**
     * The EXIT dialog NO button click handler.
     *
     * @param dialog The dialog.
     * @param id     The button's ID.
     */
    private fun onExitCancelled(dialog: DialogInterface, @Suppress("UNUSED_PARAMETER") id: Int) {
        dialog.dismiss()
    }

    // ================== Public Methods =============================================================

    /**
     * Shows a fragment.
     *
     * @param fragment The fragment to show.
     * @param title    The fragment's title.
     */
    fun showFragment(fragment: Fragment, title: String) {
        // Uses custom enter, exit, pop-enter and pop-exit animations. The title is both the
        // fragment tag and the back stack name that updateToolbarTitle reads. Plain commit throws
        // if called after the state has been saved.
        supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
            .replace(
                (findViewCached(ViewIds.chck_questionary_container) as FrameLayout).id,
                fragment, title
            )
            .addToBackStack(title)
            .commit()
    }

    // Enables or disables the SEND button.
    fun setSubmitEnabled(enabled: Boolean) {
        // Enabled means full opacity plus a click listener. Disabled means 0.4 alpha and the
        // listener removed, so taps do nothing.
        if (enabled) {
            (findViewCached(ViewIds.chck_questionary_send) as TextViewClickable).alpha = 1.0f
            (findViewCached(ViewIds.chck_questionary_send) as TextViewClickable).isEnabled = true
            (findViewCached(ViewIds.chck_questionary_send) as TextViewClickable).setOnClickListener { view: View -> this.onSendClicked(view) }
        } else {
            (findViewCached(ViewIds.chck_questionary_send) as TextViewClickable).alpha = .4f
            (findViewCached(ViewIds.chck_questionary_send) as TextViewClickable).isEnabled = false
            (findViewCached(ViewIds.chck_questionary_send) as TextViewClickable).setOnClickListener(null)
        }
    }

    /**
     * Show the EXIT dialog.
     */
    fun showExitDialog() {
        // Yes finishes the activity, which loses the unsaved answers; No only closes the dialog.
        val message = getString(R.string.lose_unsaved_really_exit)
        CoachUtils.createAlertDialog(this, message)
            .setPositiveButton(R.string.yes) { dialog, id -> onExitConfirmed(dialog, id) }
            .setNegativeButton(R.string.no) { dialog, id -> onExitCancelled(dialog, id) }
            .create()
            .show()
    }
}
