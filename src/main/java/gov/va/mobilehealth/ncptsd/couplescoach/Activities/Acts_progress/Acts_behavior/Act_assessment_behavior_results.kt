/*
 * Shows the results of a behavior check-in, either one just finished or one opened from history,
 * and compares them with the check-in before it. onCreate reads the scores from the launching
 * intent and stores a new AssessmentBehavior when the check-in is fresh. It then looks up the
 * earlier record through findPreviousAssessment and fills the title, detail and feedback views
 * from CoachHelpers and FeedbackProvider. The assessment field is the shared state: onCreate sets
 * it, findPreviousAssessment reads it, and onSaveInstanceState keeps it across recreation. Every
 * exit goes through finish, which updates badge tracking first.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_behavior

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_reminders_assessment
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeTracker
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.storage.FeedbackProvider
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.Data.AssessmentBehavior
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Range
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_assessment_behavior_results : BaseBadgeActivity() {

    /**
     * Set in onCreate from the intent, from saved state or from a new insert;
     * findPreviousAssessment dereferences it, so it must be set before that call.
     */
    private var assessment: AssessmentBehavior? = null
    /**
     * Filled only for a fresh check-in, and stays null for a history entry; each Range's last
     * value adds to the positive score.
     */
    private var positivePoints: ArrayList<Range>? = null
    private var negativePoints: ArrayList<Range>? = null
    /**
     * Created in onCreate before any insert or lookup uses it.
     */
    lateinit var helper: UserDataDbHelper

    private fun openReminders(v: View) {
        val intent = Intent(this, Act_reminders_assessment::class.java)
        // Passes false for satisfaction, the same extra Act_behavior_start sends to this reminders
        // screen.
        intent.putExtra("satisfaction", false)
        startActivity(intent)
    }

    private fun onCloseClick(v: View) {
        finish()
    }

    private fun callHotline(dialog: DialogInterface, which: Int) {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call
        // itself.
        val callIntent = Intent(Intent.ACTION_DIAL)
        callIntent.data = Uri.parse("tel:1-800-799-7233")
        startActivity(callIntent)
    }

    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    /**
     * Walks the list from getAllBehaviors, finds the entry whose date equals the current
     * assessment's date, and returns the entry just before it in that list. It returns null when
     * the match is the first entry or when no entry matches.
     */
    fun findPreviousAssessment(): AssessmentBehavior? {
        val previousBehaviors = helper.getAllBehaviors()

        var previousIdx = 0
        previousBehaviors.forEachIndexed { idx, assessment ->
            if (assessment.date == this.assessment!!.date) {
                if (idx == 0) {
                    return null
                } else {
                    previousIdx = idx - 1
                    return previousBehaviors[previousIdx]
                }
            }
        }

        return null
    }

    fun showDomesticViolenceDialog() {
        val message = getString(R.string.if_partner_aggressive_reach_national_domestic_violence)
        CoachUtils.createAlertDialog(this, message)
                .setTitle(R.string.attention)
                .setPositiveButton(R.string.call) { dialog, which -> callHotline(dialog, which) }
                .setNegativeButton(R.string.cancel) { dialog, which -> dismissDialog(dialog, which) }
                .create()
                .show()
    }

    /**
     * Records assessment and satisfaction badge progress before closing. This runs on every exit,
     * including the early return in onCreate when the intent has no extras.
     */
    public override fun finish() {
        BadgeTracker.trackAssessments(this.applicationContext)
        BadgeTracker.trackSatisfactionBehavior(this.applicationContext)
        super.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without extras there are no scores to show, so the screen closes at once.
        if (intent.extras == null) {
            finish()
            return
        }

        val extras = intent.extras
        val scorePosTheirs: Int
        val scoreNegTheirs: Int
        // A fresh check-in sends per-question point lists, which are summed by each Range's last
        // value. For example, positive ranges ending at 2 and 3 give 5 and negative ones ending at
        // 1 and 0 give 1, so the net score is 4. Otherwise a stored AssessmentBehavior arrives
        // under "result" and its saved scores are used as they are.
        if (extras!!.containsKey("q_points_positive")) {
            positivePoints = intent.getSerializableExtra("q_points_positive") as ArrayList<Range>?
            negativePoints = intent.getSerializableExtra("q_points_negative") as ArrayList<Range>?
            scorePosTheirs = positivePoints!!.sumBy { it.last }
            scoreNegTheirs = negativePoints!!.sumBy { it.last }
        } else {
            assessment = intent.getSerializableExtra("result") as AssessmentBehavior
            scorePosTheirs = assessment!!.score_positive
            scoreNegTheirs = assessment!!.score_negative
        }
        val scoreNetTheirs = scorePosTheirs - scoreNegTheirs

        setContentView(R.layout.act_assessment_behavior_results)

        val toolbar = findViewById<Toolbar>(R.id.assessment_behavior_result_toolbar)
        LevelTheme.applyLevelToolbarColor(this.applicationContext, toolbar)
        val layout = findViewById<LinearLayout>(R.id.assessment_behavior_result_layout)
        LevelTheme.applyUserLevelBackground(this.applicationContext, layout)
        // The top margin equals the status bar height, so the toolbar sits below the status bar.
        val lp = toolbar.layoutParams as LinearLayout.LayoutParams
        lp.setMargins(
                0,
                CoachUtils.getStatusBarHeight(this.applicationContext),
                0,
                0
        )

        helper = UserDataDbHelper(this@Act_assessment_behavior_results.applicationContext)

        // The "result" extra marks an entry opened from history; such an entry is already stored
        // and is not inserted again.
        val viewingOldResult = extras.containsKey("result")
        val savedAssessment = savedInstanceState?.getSerializable("saved_assessment") as AssessmentBehavior?
        if (!viewingOldResult && savedAssessment != null) {
            assessment = savedAssessment
        } else if (!viewingOldResult) {
            // The current time becomes the record's date, which findPreviousAssessment later
            // matches on.
            val now = System.currentTimeMillis()
            assessment = AssessmentBehavior(now, scorePosTheirs, scoreNegTheirs, scoreNetTheirs)
            helper.insertBehavior(assessment!!)
        } else {
            // Old results are left through the toolbar's up arrow instead of the close link.
            findViewById<TextViewClickable>(R.id.assessmentBehaviorClose).visibility = View.GONE
        }

        // Even with several stored check-ins, findPreviousAssessment can return null when the
        // current one is first in list order; that case falls back to the first-take texts.
        val hasPreviousAssessments = helper.hasMultipleBehaviors()
        val behaviorFeedback =
                if (hasPreviousAssessments) {
                    val formerBehaviorResult = findPreviousAssessment()
                    if (formerBehaviorResult != null) {
                        findViewById<AppCompatTextView>(R.id.assessmentBehaviorTitle).text = CoachUtils.fromHtml(getString(R.string.since_the_last_time_checked_in))
                        val previousBehaviorText = CoachHelpers.getProgressSummary(scoreNetTheirs, scorePosTheirs, scoreNegTheirs, formerBehaviorResult.score_positive, formerBehaviorResult.score_negative)
                        findViewById<AppCompatTextView>(R.id.assessmentBehaviorDetail).text = previousBehaviorText
                        FeedbackProvider.getBehaviorFeedback(this@Act_assessment_behavior_results.applicationContext, scorePosTheirs, scoreNegTheirs, formerBehaviorResult.score_positive, formerBehaviorResult.score_negative)
                    } else {
                        // No previous, this must be the first take
                        findViewById<AppCompatTextView>(R.id.assessmentBehaviorTitle).text = CoachUtils.fromHtml(getString(R.string.behav_feed_1))
                        // Passing -1 for both previous scores tells the summary and the feedback
                        // that there is no earlier check-in to compare with.
                        val currentBehaviorText = CoachHelpers.getProgressSummary(scoreNetTheirs, scorePosTheirs, scoreNegTheirs, -1, -1)
                        findViewById<AppCompatTextView>(R.id.assessmentBehaviorDetail).text = currentBehaviorText
                        FeedbackProvider.getBehaviorFeedback(this@Act_assessment_behavior_results.applicationContext, scorePosTheirs, scoreNegTheirs, -1, -1)
                    }
                } else {
                    findViewById<AppCompatTextView>(R.id.assessmentBehaviorTitle).text = CoachUtils.fromHtml(getString(R.string.behav_feed_1))
                    val currentBehaviorText = CoachHelpers.getProgressSummary(scoreNetTheirs, scorePosTheirs, scoreNegTheirs, -1, -1)
                    findViewById<AppCompatTextView>(R.id.assessmentBehaviorDetail).text = currentBehaviorText
                    FeedbackProvider.getBehaviorFeedback(this@Act_assessment_behavior_results.applicationContext, scorePosTheirs, scoreNegTheirs, -1, -1)
                }

        findViewById<AppCompatTextView>(R.id.assessmentBehaviorFooter).text = CoachUtils.fromHtml(getString(R.string.behav_feed_2))

        val feedback = behaviorFeedback.general

        // With no general feedback the extra section is hidden; otherwise ContentRenderer fills it
        // in that container.
        if (feedback.isEmpty()) {
            findViewById<LinearLayout>(R.id.assessment_behavior_additional_feedback).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.assessment_behavior_additional_feedback).visibility = View.VISIBLE
            ContentRenderer.renderContent(
                    this@Act_assessment_behavior_results,
                    layoutInflater,
                    findViewById<LinearLayout>(R.id.assessment_behavior_additional_feedback),
                    feedback,
                    R.dimen.txt_normal,
                    R.dimen.padding_mlarge,
                    android.R.color.black,
                    false
            )
        }

        findViewById<AppCompatButton>(R.id.assessmentBehaviorRemindersButton).setOnClickListener { v -> openReminders(v) }

        // The dialog appears only for fresh check-ins whose fifth negative range ends above zero.
        // The containsKey test must come first, because negativePoints is null for a history
        // entry.
        if (!extras.containsKey("result") && negativePoints!![4].last > 0) {
            showDomesticViolenceDialog()
        }

        findViewById<TextViewClickable>(R.id.assessmentBehaviorClose).setOnClickListener { v -> onCloseClick(v) }

        setSupportActionBar(toolbar)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)

        // The up arrow shows only for history entries, which matches the hidden close link.
        supportActionBar?.setDisplayHomeAsUpEnabled(viewingOldResult)
        supportActionBar?.setDisplayShowHomeEnabled(viewingOldResult)
        supportActionBar?.setDisplayHomeAsUpEnabled(viewingOldResult)
        supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored so that onCreate can reuse the record after recreation instead of inserting it
        // again.
        outState.putSerializable("saved_assessment", assessment)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home is the up arrow, which is enabled only for history entries.
        if (item.itemId == android.R.id.home) {
            this.finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
