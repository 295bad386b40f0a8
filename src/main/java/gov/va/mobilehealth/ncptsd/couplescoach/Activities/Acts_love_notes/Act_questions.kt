/*
 * Shows a list of questions loaded from CoachContent in a swipeable ViewPager, with one
 * QuestionFragment per question, lets the user pick one, and uploads that pick as a record.
 * onCreate applies the level theme, wires the buttons and the page listener, creates the progress
 * dialog and builds the pager through setupPager. selectQuestion flags the chosen question and
 * stores the pager position in currentIndex. submitAnswer sends that position through
 * RecordUploadTask with this activity as NetworkListener. The onSendSuccess and onSendError
 * callbacks then either close the screen with RESULT_OK or dismiss the progress dialog.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_love_notes

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import app.adapters.FragmentListPagerAdapter
import app.dialogs.PartnerResetDialog
import app.model.content.Question
import app.sync.tasks.RecordUploadTask
import app.ui.fragments.QuestionFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeTracker
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachContent
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ProgressDialog2
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.NetworkListener
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R
import org.json.JSONObject

class Act_questions : BaseBadgeActivity(), NetworkListener {

    /**
     * Set by selectQuestion to the entry in questions whose text matched the selection.
     */
    private var selectedQuestion: Question? = null
    /**
     * Pager position at the time of the last selection, not at the time submit is tapped;
     * submitAnswer uploads it as indexOfQuestion and it stays 0 until a selection is made.
     */
    private var currentIndex: Int = 0
    /**
     * adapter is assigned in setupPager, questions at the load below and pd just before
     * setupPager; reading any of them earlier throws UninitializedPropertyAccessException.
     */
    lateinit var adapter: FragmentListPagerAdapter
    lateinit var questions: ArrayList<Question>
    lateinit var pd: ProgressDialog2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_questions)

        // setup toolbar
        val toolbar: Toolbar = findViewById(R.id.questions_toolbar)


        // Apply level toolbar tint
        LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)

        // Set level background
        val layContainer: LinearLayout = findViewById(R.id.questions_layout)
        LevelTheme.applyUserLevelBackground(applicationContext, layContainer)

        // Apply level text color
        val toolbarText: AppCompatTextView = findViewById(R.id.questions_txt)
        LevelTheme.applyLevelViewColor(applicationContext, toolbarText)

        // Apply level text color
        val tvCount: AppCompatTextView = findViewById(R.id.questions_txt2)
        LevelTheme.applyLevelViewColor(applicationContext, tvCount)

        (findViewById(R.id.questions_toolbar) as Toolbar).layoutParams.apply {
            (this as LinearLayout.LayoutParams).setMargins(
                0,
                CoachUtils.getStatusBarHeight(applicationContext),
                0,
                0
            )
        }

        // Must be loaded before setupPager and before any page change, because both index into
        // this list.
        questions = CoachContent.loadQuestionSets(applicationContext)

        // setup back button
        val back: TextViewClickable = findViewById(R.id.questions_txt_back)
        back.setOnClickListener { handleBackClick(it) }

        // setup submit button
        val submit: TextViewClickable = findViewById(R.id.questions_txt_send)
        submit.setOnClickListener { handleSubmitClick(it) }

        // setup pager
        if (!CoachUtils2.isTouchExplorationActive(applicationContext)) {
            // With touch exploration off, the side padding plus clipToPadding false lets
            // neighbouring pages peek in, and the arrow buttons are hidden because swiping is
            // enough; with it on, the arrows stay visible for navigation.
            val resources = resources
            val pageMargin = resources.getDimensionPixelSize(R.dimen.padding_mmlarge)
            findViewById<ViewPager>(R.id.questions_pager).run {
                clipToPadding = false
                setPadding(pageMargin, 0, pageMargin, 0)
                // The gap between pages is half the side padding; for example, a 32 px dimension
                // gives 32 px on each side and a 16 px gap.
                this.pageMargin = pageMargin / 2
            }
            findViewById<FloatingActionButton>(R.id.questions_btn_left).visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.questions_btn_right).visibility =
                View.GONE
        }

        // Apply level fab button tint
        val previousButton: FloatingActionButton = findViewById(R.id.questions_btn_left)
        // The tint is applied even when the buttons were hidden above.
        LevelTheme.applyLevelFabTint(applicationContext, previousButton)

        // Apply level fab button tint
        val nextButton: FloatingActionButton = findViewById(R.id.questions_btn_right)
        LevelTheme.applyLevelFabTint(applicationContext, nextButton)

        findViewById<FloatingActionButton>(R.id.questions_btn_left).setOnClickListener {
            handlePreviousClick(it)
        }

        findViewById<FloatingActionButton>(R.id.questions_btn_right).setOnClickListener {
            handleNextClick(it)
        }

        findViewById<ViewPager>(R.id.questions_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageScrollStateChanged(position: Int) {

            }

            // Reads the selected question aloud and updates the arrows; the position equals the
            // index in questions because setupPager builds the fragments in list order.
            override fun onPageSelected(position: Int) {

                findViewById<ViewPager>(R.id.questions_pager)
                    .announceForAccessibility(questions[position].question)

                // The first page dims and disables Previous, the last page dims and disables Next,
                // and any other page enables both; for example, with 5 questions, position 4 takes
                // the questions.size - 1 branch.
                when (position) {
                    0 -> {
                        findViewById<FloatingActionButton>(R.id.questions_btn_left).alpha = 0.4f
                        findViewById<FloatingActionButton>(R.id.questions_btn_right).alpha = 1.0f
                        findViewById<FloatingActionButton>(R.id.questions_btn_left).isEnabled = false
                        findViewById<FloatingActionButton>(R.id.questions_btn_right).isEnabled = true
                    }
                    questions.size - 1 -> {
                        findViewById<FloatingActionButton>(R.id.questions_btn_left).alpha = 1.0f
                        findViewById<FloatingActionButton>(R.id.questions_btn_right).alpha = 0.4f
                        findViewById<FloatingActionButton>(R.id.questions_btn_left).isEnabled = true
                        findViewById<FloatingActionButton>(R.id.questions_btn_right).isEnabled = false
                    }
                    else -> {
                        findViewById<FloatingActionButton>(R.id.questions_btn_left).alpha = 1.0f
                        findViewById<FloatingActionButton>(R.id.questions_btn_right).alpha = 1.0f
                        findViewById<FloatingActionButton>(R.id.questions_btn_left).isEnabled = true
                        findViewById<FloatingActionButton>(R.id.questions_btn_right).isEnabled = true
                    }
                }
            }

        })

        // disable previous button
        findViewById<FloatingActionButton>(R.id.questions_btn_left).isEnabled = false
        // The listener is not called for the page shown at startup, so this sets the page-0 arrow
        // state by hand.
        findViewById<FloatingActionButton>(R.id.questions_btn_left).alpha = 0.4f

        // Created before the pager and before any submit, because submitAnswer and onSendError
        // both use it.
        pd = ProgressDialog2(this)

        setupPager()

        // Set support action bar
        setSupportActionBar(findViewById(R.id.questions_toolbar))
        val actionBar: ActionBar? = supportActionBar
        actionBar?.setDisplayShowHomeEnabled(false)
        actionBar?.setDisplayShowTitleEnabled(false)
        actionBar?.setDisplayHomeAsUpEnabled(false)
    }

    private fun handleBackClick(view: View) {
        finish()
    }

    private fun handleSubmitClick(view: View) {
        submitAnswer()
    }

    /**
     * A smooth scroll one page back fires onPageSelected, which updates the arrows; onPageSelected
     * disables this button on page 0, so this step is not reached from the first page.
     */
    private fun handlePreviousClick(view: View) {
        val current = findViewById<ViewPager>(R.id.questions_pager).currentItem

        findViewById<ViewPager>(R.id.questions_pager).setCurrentItem(current - 1, true)
    }

    /**
     * Mirror of handlePreviousClick one page forward; onPageSelected disables it on the last page.
     */
    private fun handleNextClick(view: View) {
        val current = findViewById<ViewPager>(R.id.questions_pager).currentItem

        findViewById<ViewPager>(R.id.questions_pager).setCurrentItem(current + 1, true)
    }

    /**
     * Opens the partner reset dialog through the fragment manager.
     */
    override fun showInfoDialog() {
        PartnerResetDialog().show(supportFragmentManager, null)
    }

    /**
     * On a failed upload the activity stays open with the selection kept, so the user can read the
     * error and submit again.
     */
    override fun onSendError(error: String) {
        CoachUtils.showOkDialog(this, error)
        pd.dismiss()
    }

    /**
     * After a successful upload the badge progress is recorded and the caller receives RESULT_OK.
     */
    override fun onSendSuccess() {
        BadgeTracker.trackLoveNotesQuizzes(applicationContext)
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Matches by question text, not by object, so every entry with the same text is flagged and
     * all others are cleared; selecting a new question therefore removes the previous mark.
     */
    fun selectQuestion(questionSelected: Question) {
        // Question selected on pager
        for (question in questions) {
            if (question.question == questionSelected.question) {
                question.isAnswered = true
                selectedQuestion = question
            } else {
                question.isAnswered = false
            }
        }

        // Takes the index from the visible page, so it assumes the selection came from the page
        // currently on screen.
        currentIndex = findViewById<ViewPager>(R.id.questions_pager).currentItem
        findViewById<TextViewClickable>(R.id.questions_txt_send).alpha = 1.0f
        findViewById<TextViewClickable>(R.id.questions_txt_send).isEnabled = true
        findViewById<ViewPager>(R.id.questions_pager).announceForAccessibility(
            "${questionSelected.question} selected"
        )


        // Refresh all view of pager
        adapter.notifyDataSetChanged()
    }


    /**
     * Builds a JSON record with hasAnswered false, the question record type and currentIndex; for
     * example, a selection on the third page sends indexOfQuestion 2. The upload runs
     * asynchronously and finishes through onSendSuccess or onSendError, which close the dialog
     * shown here.
     */
    fun submitAnswer() {
        val jsonObject = JSONObject()
        jsonObject.put("hasAnswered", false)
        jsonObject.put("type", AppConstants.getQuestionRecordType())
        jsonObject.put("indexOfQuestion", currentIndex)
        RecordUploadTask(
            applicationContext,
            AppConstants.getQuestionRecordType(),
            jsonObject.toString(),
            this
        ).execute()
        pd.show()
    }

    /**
     * Creates one fragment per question in list order, so each pager position matches the index in
     * questions; onPageSelected and currentIndex rely on this.
     */
    fun setupPager() {

        val fragments: ArrayList<Fragment> = java.util.ArrayList()

        for (question in questions) {
            val frag: Fragment = QuestionFragment.newInstance(question)
            fragments.add(frag)
        }

        adapter = FragmentListPagerAdapter(supportFragmentManager)
        adapter.replaceFragments(fragments)
        val viewPager: ViewPager = findViewById(R.id.questions_pager)
        viewPager.adapter = adapter
    }

}
