/*
 * Runs a step-by-step questionnaire in which each question is a fragment inside one container, and
 * the header tracks which question is showing. On a fresh start onCreate places the first question
 * without a back-stack entry. Later questions arrive through openFragment, each pushed onto the
 * back stack under its header text. A back-stack listener reads the top entry's name back into the
 * header and announces the change to accessibility services. The home arrow and system back step
 * back one question, while the close icon asks for confirmation and then ends the whole activity.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_our_patterns

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R
import app.assessment.behavior.graph.ZalviLixQuestionFragment

/**
 * Hosts the question fragments on a back stack. The header reads "Question N of M", where M is
 * AppConstants.zalviLixQuestionsCount().
 */
class Act_our_patterns_questionary : BaseBadgeActivity() {
    /**
     * Filled from the boolean intent extra "fromNull" in onCreate. It stays false when the intent
     * has no extras or no such key, and only this class can change it.
     */
    var fromNull: Boolean = false
        private set

    /**
     * The title is both the fragment tag and the back-stack entry name, and the back-stack
     * listener shows that name as the header, so callers must pass the full header text. The enter
     * and exit animations run on push, and pop_enter and pop_exit run when back pops the entry.
     */
    fun openFragment(
        fragment: Fragment,
        title: String
    ) {
        this.supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
            .replace(this.findViewById<FrameLayout>(R.id.op_questionary_container).getId(), fragment, title)
            .addToBackStack(title).commit()
    }

    /**
     * "Yes" finishes the activity outright, dropping every question on the back stack, while "No"
     * only dismisses the dialog.
     */
    fun showExitConfirmation() {
        val message: String = this.getString(R.string.sure_cancel_tool)
        CoachUtils
            .createAlertDialog(this, message)
            .setPositiveButton(
                R.string.yes_im_sure,
                DialogInterface.OnClickListener { di, _ ->
                    di.dismiss()
                    this.finish()
                }).setNegativeButton(
                R.string.no_not,
                DialogInterface.OnClickListener { di, _ -> di.dismiss() }).create()
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.act_tool_our_pattern_questionary)
        // Without extras the flag keeps its default of false.
        if (this.getIntent().getExtras() != null) {
            this.fromNull = this.getIntent().getBooleanExtra("fromNull", false)
        }

        // Unlike home or back, which step back one question, the close icon leaves the whole
        // questionnaire only after confirmation.
        this.findViewById<ImageViewClickable>(R.id.op_questionary_img_close).setOnClickListener {
            showExitConfirmation()
        }
        val mTopToolbar: Toolbar = this.findViewById<Toolbar>(R.id.op_questionary_toolbar)
        var appContext: Context = this.getApplicationContext()
        LevelTheme.applyLevelToolbarColor(appContext, mTopToolbar)
        val layout: LinearLayout = this.findViewById<LinearLayout>(R.id.op_questionary_layout)
        appContext = this.getApplicationContext()
        LevelTheme.applyUserLevelBackground(appContext, layout)
        // The cast assumes the toolbar's parent is a LinearLayout. The top margin equal to the
        // status bar height keeps the toolbar below the status bar.
        val params: LinearLayout.LayoutParams =
            this.findViewById<Toolbar>(R.id.op_questionary_toolbar).getLayoutParams() as LinearLayout.LayoutParams
        appContext = this.getApplicationContext()
        params.setMargins(0, CoachUtils.getStatusBarHeight(appContext), 0, 0)
        // Keeps the question header in sync with the fragment on top of the back stack
        this
            .supportFragmentManager
            .addOnBackStackChangedListener {
                val backCount: Int = this@Act_our_patterns_questionary.supportFragmentManager
                    .getBackStackEntryCount()
                // A count of 0 means the first question is showing, because onCreate adds it
                // without addToBackStack. Its header is rebuilt from the string resources as
                // "Question 1 of M"; for example, a count of 8 gives "Question 1 of 8".
                if (backCount == 0) {
                    var title: String =
                        this@Act_our_patterns_questionary.getString(R.string.question)
                    title = StringBuilder().append(title).append(" ").append(
                        (backCount + 1).toString()
                    ).append(" ").append(
                        this@Act_our_patterns_questionary.getString(R.string.of)
                    ).append(" ").append(
                        AppConstants.zalviLixQuestionsCount()
                    ).toString()
                    val announceContext: Context = this@Act_our_patterns_questionary
                    CoachUtils2.setHeadingTitle(this@Act_our_patterns_questionary, title)
                    this@Act_our_patterns_questionary.findViewById<AppCompatTextView>(R.id.op_questionary_txt_question)
                        .setText(title)
                    // 32 = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                    this@Act_our_patterns_questionary.getWindow()
                        .getDecorView()
                        .sendAccessibilityEvent(32)
                } else {
                    // The top entry's name is the title passed to openFragment. A null name leaves
                    // the header as it was.
                    val entry: FragmentManager.BackStackEntry = this@Act_our_patterns_questionary
                        .supportFragmentManager
                        .getBackStackEntryAt(backCount - 1)
                    val title: String? = entry.getName()
                    if (title != null) {
                        val announceContext: Context = this@Act_our_patterns_questionary
                        CoachUtils2.setHeadingTitle(this@Act_our_patterns_questionary, title)
                        this@Act_our_patterns_questionary.findViewById<AppCompatTextView>(R.id.op_questionary_txt_question)
                            .setText(title)
                        this@Act_our_patterns_questionary.getWindow()
                            .getDecorView()
                            .sendAccessibilityEvent(32)
                    }
                }

            }
        // Sets up the toolbar as the action bar, with a white back arrow as the home button and no
        // built-in title, since the header text view shows the title.
        this.setSupportActionBar(mTopToolbar)
        var actionBar: ActionBar? = this.supportActionBar
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true)
        }

        actionBar = this.supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        actionBar = this.supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false)
        }

        val backActionBar: ActionBar? = this.supportActionBar
        if (backActionBar != null) {
            backActionBar.setHomeAsUpIndicator(R.drawable.icon_back_white)
        }

        // Builds the header for question 1. It is the same text the listener produces when the
        // back stack empties, and it also serves as the first fragment's tag.
        var firstTitle: String = this.getString(R.string.question)
        firstTitle = StringBuilder().append(firstTitle).append(" 1 ").append(
            this.getString(R.string.of)
        ).append(" ").append(
            AppConstants.zalviLixQuestionsCount()
        ).toString()
        // After recreation the FragmentManager restores its back stack, so the header is taken
        // from the top entry instead of being reset to question 1.
        val restoredCount: Int = this.supportFragmentManager.getBackStackEntryCount()
        val shownTitle: String = if (restoredCount > 0) {
            this.supportFragmentManager.getBackStackEntryAt(restoredCount - 1).getName() ?: firstTitle
        } else {
            firstTitle
        }
        this.findViewById<AppCompatTextView>(R.id.op_questionary_txt_question).setText(shownTitle)
        // This runs only on a fresh start, because on recreation the FragmentManager restores the
        // fragments itself. The first question is not added to the back stack, so backing out of
        // it finishes the activity.
        if (savedInstanceState == null) {
            this.supportFragmentManager.beginTransaction().replace(
                this.findViewById<FrameLayout>(R.id.op_questionary_container).getId(),
                ZalviLixQuestionFragment.newInstance(
                    0,
                    ArrayList()
                ),
                firstTitle
            ).commitAllowingStateLoss()
        }
        CoachUtils2.setHeadingTitle(this, shownTitle)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home behaves like system back: it pops one question, or finishes the activity when the
        // back stack is empty. The superclass result is still returned afterwards.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
