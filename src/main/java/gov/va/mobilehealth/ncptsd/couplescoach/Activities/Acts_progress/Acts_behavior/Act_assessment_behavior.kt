/*
 * Runs a behavior assessment as question fragments shown one at a time in a single container,
 * under a heading such as "Question 1 of N". onCreate places the first BehaviorQuestionFragment
 * without a back stack entry. showFragment pushes a fragment with its heading as the back stack
 * name. A back stack listener reads the top entry's name to update the visible title, the
 * accessibility heading and focus, so going back restores the earlier heading. Closing asks for
 * confirmation in cancelAssessment before finishing.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_behavior

import android.os.Bundle
import android.view.MenuItem
import android.view.accessibility.AccessibilityEvent
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.res.ViewIds
import app.assessment.behavior.graph.BehaviorQuestionFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R
import java.util.ArrayList

class Act_assessment_behavior : BaseBadgeActivity() {

    /**
     * The title is both the fragment tag and the back stack name. The listener in onCreate shows
     * that name as the heading, so it must be the text to display. Going back from this fragment
     * plays pop_enter and pop_exit.
     */
    fun showFragment(fragment: Fragment, title: String){
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
            .replace(findViewById<FrameLayout>(ViewIds.fragmentContainer).id, fragment, title)
            .addToBackStack(title)
            .commit()
    }

    fun cancelAssessment(){
        // Only the yes button finishes the activity; no just dismisses the dialog and leaves the
        // assessment on screen.
        CoachUtils.createAlertDialog(this, getString(R.string.sure_cancel_assessment))
            .setPositiveButton(R.string.yes_im_sure){ dialog, _ ->
                dialog.dismiss()
                finish()
            }
            .setNegativeButton(R.string.no_not){ dialog, _ ->
                dialog.dismiss()
            }
            .create()
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_assessment_behavior)

        findViewById<ImageViewClickable>(ViewIds.closeButton).setOnClickListener{ cancelAssessment() }

        LevelTheme.applyLevelToolbarColor(applicationContext, findViewById<Toolbar>(ViewIds.assessmentBehaviorToolbar))
        LevelTheme.applyUserLevelBackground(applicationContext, findViewById(ViewIds.assessmentBehaviorLayout))

        // Push the toolbar below the status bar
        (findViewById<Toolbar>(ViewIds.assessmentBehaviorToolbar).layoutParams as LinearLayout.LayoutParams)
            .setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        // Keep the question heading in sync with the fragment on top of the back stack
        supportFragmentManager.addOnBackStackChangedListener{
            val top: String
            val toolbar = findViewById<Toolbar>(ViewIds.assessmentBehaviorToolbar)
            var tabCount = supportFragmentManager.backStackEntryCount
            // An empty back stack means only the first question is showing, since it was added
            // without a back stack entry. Its heading is rebuilt here instead of being read from
            // an entry.
            if(tabCount == 0)
            {
                top = getString(R.string.question) + " 1 " + getString(R.string.of) + " " + AppConstants.behaviorQuestionCount()
                CoachUtils2.setHeadingTitle(this, top)
                findViewById<AppCompatTextView>(ViewIds.questionTitle).text = top
                window.decorView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
            }
            else
            {
                // Entries are indexed from zero, so with three entries the top one is at index 2.
                tabCount--
                val newTop = supportFragmentManager.getBackStackEntryAt(tabCount)
                val newTopTitle = newTop.name
                // An entry pushed without a name leaves the heading unchanged.
                if(newTopTitle != null){
                    CoachUtils2.setHeadingTitle(this, newTopTitle)
                    findViewById<AppCompatTextView>(ViewIds.questionTitle).text = newTopTitle
                    window.decorView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
                }
            }
            // Runs on every back stack change, even when the heading was not updated.
            CoachUtils2.scheduleAnnounceAndFocus(toolbar)
        }

        val toolbar = findViewById<Toolbar>(ViewIds.assessmentBehaviorToolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)

        var title = getString(R.string.question) + " " + 1.toString() + " " + getString(R.string.of) + " " + AppConstants.behaviorQuestionCount().toString()
        // After recreation the fragment manager has restored the back stack, so the top entry's
        // name replaces the default question-one title.
        val restoredCount = supportFragmentManager.backStackEntryCount
        if(savedInstanceState != null && restoredCount > 0){
            supportFragmentManager.getBackStackEntryAt(restoredCount - 1).name?.let { title = it }
        }

        findViewById<AppCompatTextView>(ViewIds.questionTitle).text = title

        // Runs only on a fresh start; on recreation the restored fragment is already in the
        // container. Using replace without addToBackStack means going back from the first question
        // leaves the activity.
        if(savedInstanceState == null){
            supportFragmentManager.beginTransaction().replace(
                findViewById<FrameLayout>(ViewIds.fragmentContainer).id,
                BehaviorQuestionFragment.newInstance(0, ArrayList(), ArrayList()),
                title
            ).commitAllowingStateLoss()
        }

        CoachUtils2.setHeadingTitle(this, title)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == android.R.id.home){
            // super.onBackPressed pops the top question, which fires the back stack listener, or
            // finishes the activity when the stack is empty.
            super.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
