/*
 * Runs a satisfaction assessment as a series of question fragments shown in one frame, with a
 * heading that follows the current question. onCreate themes the screen, places the first question
 * fragment (created with 0, 0 and an empty list) and registers a back stack listener. Later
 * questions come in through showFragment, which stores each fragment's title as its back stack
 * entry name. On every back stack change, updateQuestionTitle copies the top entry's name into the
 * heading and the text view, or uses "question 1 of N" when the stack is empty. Cancelling asks
 * for confirmation before the activity finishes.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_satisfaction

import android.content.DialogInterface
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import app.assessment.behavior.graph.SatisfactionQuestionFragment

import app.res.ViewIds

import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_assessment_satisfaction : BaseBadgeActivity() {

    /**
     * Called from the cancel image's click listener; the view is ignored, so the only effect is
     * opening the confirmation dialog.
     */
    private fun onCancelClicked(view: View?) {
        showCancelDialog()
    }

    // Shows the title of the current back stack entry, or the first question when the stack is empty.
    private fun updateQuestionTitle() {
        val backCount = supportFragmentManager.backStackEntryCount
        if (backCount == 0) {
            val title = getString(R.string.question) + " 1 " + getString(R.string.of) + " " + AppConstants.satisfactionQuestionsCount().toString()
            CoachUtils2.setHeadingTitle(this, title)
            findViewById<AppCompatTextView>(ViewIds.assessment_satisfaction_txt_question).text = title
            // The window state event lets screen readers announce the changed heading.
            window.decorView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        } else {
            // The top entry sits at backCount - 1, and its name is the title that showFragment
            // gave to addToBackStack. For example, after two pushed questions backCount is 2 and
            // entry 1 is read.
            val entry = supportFragmentManager.getBackStackEntryAt(backCount - 1)
            val title = entry.name
            // An entry with a null name leaves both the heading and the text view unchanged.
            if (title != null) {
                CoachUtils2.setHeadingTitle(this, title)
                findViewById<AppCompatTextView>(ViewIds.assessment_satisfaction_txt_question).text = title
                window.decorView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
            }
        }
    }

    /**
     * Positive answer: closes the dialog and finishes the activity, abandoning the assessment in
     * progress.
     */
    private fun onCancelConfirmed(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.dismiss()
        finish()
    }

    private fun onCancelDeclined(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.dismiss()
    }

    /**
     * The title is used as both the fragment tag and the back stack entry name, and
     * updateQuestionTitle relies on that name to restore the heading on going back. The pop
     * animations play when an entry is popped.
     */
    fun showFragment(fragment: Fragment, title: String) {
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
            .replace(findViewById<FrameLayout>(ViewIds.assessment_satisfaction_frame).id, fragment, title)
            .addToBackStack(title)
            .commit()
    }

    fun showCancelDialog() {
        val message = getString(R.string.sure_cancel_assessment)
        CoachUtils.createAlertDialog(this, message)
            .setPositiveButton(R.string.yes_im_sure) { dialogInterface, i -> onCancelConfirmed(dialogInterface, i) }
            .setNegativeButton(R.string.no_not) { dialogInterface, i -> onCancelDeclined(dialogInterface, i) }
            .create().show()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.act_assessment_satisfaction)

        findViewById<ImageViewClickable>(ViewIds.assessment_satisfaction_img_cancel).setOnClickListener { onCancelClicked(it) }

        LevelTheme.applyLevelToolbarColor(
            applicationContext,
            findViewById<Toolbar>(ViewIds.assessment_satisfaction_toolbar)
        )
        LevelTheme.applyUserLevelBackground(
            applicationContext,
            findViewById<LinearLayout>(ViewIds.assessment_satisfaction_layout)
        )

        (findViewById<Toolbar>(ViewIds.assessment_satisfaction_toolbar).layoutParams as LinearLayout.LayoutParams).setMargins(
            0,
            CoachUtils.getStatusBarHeight(applicationContext),
            0,
            0
        )

        // The first question is committed without addToBackStack, so the stack is empty while it
        // shows and going back from it leaves the activity.
        supportFragmentManager.addOnBackStackChangedListener { updateQuestionTitle() }

        setSupportActionBar(findViewById(ViewIds.assessment_satisfaction_toolbar))
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)

        val title = getString(R.string.question) + " 1 " + getString(R.string.of) + " " + AppConstants.satisfactionQuestionsCount().toString()
        findViewById<AppCompatTextView>(ViewIds.assessment_satisfaction_txt_question).text = title

        // A null bundle means a fresh start. On recreation the fragment manager restores the
        // fragments and back stack itself, so only the heading is recomputed.
        if (bundle == null) {
            supportFragmentManager.beginTransaction()
                .replace(findViewById<FrameLayout>(ViewIds.assessment_satisfaction_frame).id, SatisfactionQuestionFragment.newInstance(0, 0, ArrayList()), title)
                .commit()
            CoachUtils2.setHeadingTitle(this, title)
        } else {
            updateQuestionTitle()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up arrow acts like Back: it pops one question if any are stacked, and otherwise
        // finishes the screen.
        if (item.itemId == android.R.id.home) {
            super.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
