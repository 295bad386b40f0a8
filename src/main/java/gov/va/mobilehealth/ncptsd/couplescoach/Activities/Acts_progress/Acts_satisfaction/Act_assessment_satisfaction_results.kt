/*
 * Shows the result of a relationship satisfaction assessment: the score out of 81, feedback text
 * keyed to the label from FeedbackProvider, and buttons for the counseling locator and assessment
 * reminders. It starts either from a fresh score in the "points" extra or from a saved
 * AssessmentSatisfaction in the "result" extra. A fresh score is stored through UserDataDbHelper
 * once and carried across recreation by onSaveInstanceState. When the stored history holds an
 * earlier assessment, updateLevels sorts both scores into bands and onCreate picks improved, same
 * or worse text and decides whether to show suggestions. Every close goes through finish, which
 * records badge progress first.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_satisfaction

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar

import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_reminders_assessment
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Act_suggestions_satisfaction
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Act_couples_counseling_locator
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeTracker
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.FeedbackProvider
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.Data.AssessmentSatisfactionFeedback
import gov.va.mobilehealth.ncptsd.couplescoach.Data.AssessmentSatisfaction
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Range
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_assessment_satisfaction_results : BaseBadgeActivity() {
  /**
   * Band numbers that updateLevels assigns; a higher band means a higher score range.
   */
  private val levelOne = 1

  private val levelTwo = 2

  private val levelThree = 3

  private val levelFour = 4

  private val levelFive = 5

  private var levelZero = 0

  /**
   * Score being shown; set from the "points" extra (-1 when missing) and overwritten by the saved
   * assessment's score when one was passed.
   */
  private var points: Int? = null

  /**
   * Filled from the "q_points" extra; when that key is present the "result" extra is not read at
   * all.
   */
  private var qPoints: ArrayList<Range>? = null

  /**
   * Assessment on screen: passed in as "result", restored from saved state, or created and
   * inserted for a fresh score.
   */
  private var assessment: AssessmentSatisfaction? = null

  /**
   * Both levels start at -1 until updateLevels sets them, so a band comparison against an unset
   * previous level counts as an improvement.
   */
  private var currentLevel = -1

  private var previousLevel = -1

  /**
   * Assigned in onCreate before findPreviousAssessment runs; reading it earlier throws
   * UninitializedPropertyAccessException.
   */
  lateinit var helper: UserDataDbHelper

  // find the assessment that was saved just before the current one, if any

  fun findPreviousAssessment(): AssessmentSatisfaction? {
    // Walks the list in the order getAllSatisfactions returns it and matches on date; for a list
    // [A, B, C] where C has the current date, the result is B, a match on A gives null, and no
    // match also gives null.
    val assessments = helper.getAllSatisfactions()
    var id = 0
    for (a in assessments) {
      // The !! throws if assessment is still null, so onCreate only calls this after assessment
      // has been set.
      if (a.date.equals(assessment!!.date)) {
        if (id == 0) return null
        return assessments[id - 1]
      }
      id++
    }

    return null
  }

  /**
   * Bands: 0–20 → 0, 21–40 → 1, 41–51 → 2, 52–60 → 3, 61–70 → 4, anything else (above 70 or
   * negative) → 5; for example, score 55 gives 3 and a previous 45 gives 2, which onCreate treats
   * as an improvement.
   */
  fun updateLevels(score: Int, prevScore: Int) {
    if (score in 0..20) currentLevel = levelZero
    else if (score in 21..40) currentLevel = levelOne
    else if (score in 41..51) currentLevel = levelTwo
    else if (score in 52..60) currentLevel = levelThree
    else if (score in 61..70) currentLevel = levelFour
    else currentLevel = levelFive

    // A previous score of -1 means there is none, so previousLevel keeps whatever value it already
    // had.
    if (prevScore != -1) {
      if (prevScore in 0..20) previousLevel = levelZero
      else if (prevScore in 21..40) previousLevel = levelOne
      else if (prevScore in 41..51) previousLevel = levelTwo
      else if (prevScore in 52..60) previousLevel = levelThree
      else if (prevScore in 61..70) previousLevel = levelFour
      else previousLevel = levelFive
    }
  }

  /**
   * The close link, the toolbar home button and the early exit for missing extras all route
   * through here, so badge tracking runs before the activity closes.
   */
  override fun finish() {
    BadgeTracker.trackAssessments(applicationContext)
    BadgeTracker.trackSatisfactionBehavior(applicationContext)
    super.finish()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Without extras there is no score to show; returning here skips setContentView and all view
    // lookups.
    if (intent.extras == null) {
      finish()
      return
    }

    // Defaults to -1 when the extra is missing, so points is never null after this line.
    points = intent.getIntExtra("points", -1)
    // A "q_points" extra wins over "result": with both present, assessment stays null and the
    // screen treats the score as new.
    if (intent.extras!!.containsKey("q_points")) {
      qPoints = intent.getSerializableExtra("q_points") as ArrayList<Range>?
    } else if (intent.extras!!.containsKey("result")) {
      assessment = intent.getSerializableExtra("result") as AssessmentSatisfaction
    }

    setContentView(R.layout.act_assessment_satisfaction_results)
    val myToolbar = findViewById(R.id.assessment_satisfaction_result_toolbar) as Toolbar
    // Toolbar, background and all three buttons take the colours of the user's current level.
    LevelTheme.applyLevelToolbarColor(applicationContext, myToolbar)
    val layout = findViewById(R.id.assessment_satisfaction_result_layout) as LinearLayout
    LevelTheme.applyUserLevelBackground(applicationContext, layout)
    val counselorButton = findViewById(R.id.assessment_satisfaction_result_btn_counselor) as AppCompatButton
    val scheduleButton = findViewById(R.id.assessment_satisfaction_result_btn_schedule) as AppCompatButton
    val suggestionsButton = findViewById(R.id.assessment_satisfaction_result_btn_suggestions) as AppCompatButton
    LevelTheme.applyLevelButtonStyle(applicationContext, counselorButton)
    LevelTheme.applyLevelButtonStyle(applicationContext, scheduleButton)
    LevelTheme.applyLevelButtonStyle(applicationContext, suggestionsButton)

    // Add a margin equivalent to the status bar height.
    val toolbarLayoutParams = myToolbar.layoutParams as LinearLayout.LayoutParams // *should* be a LinearLayout.LayoutParams.
    // Pushes the toolbar below the status bar; the cast fails if the toolbar's parent is not a
    // LinearLayout.
    toolbarLayoutParams.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)


    this.helper = UserDataDbHelper(applicationContext)

    // True only for a fresh score; it later decides whether the toolbar shows an up arrow.
    var backNavNoSave = false
    val possibleScore: Int
    var feedback: AssessmentSatisfactionFeedback

    val scoreText = StringBuilder()
    scoreText.append("<b>")
    if (assessment != null) {
      possibleScore = 81
      // Copies the saved score into points so updateLevels below compares the right value in both
      // paths.
      points = assessment!!.score // do this here for later
      feedback =
          FeedbackProvider.getSatisfactionFeedback(applicationContext, assessment!!.score)
      scoreText.append(assessment!!.score.toString())
    } else {
      backNavNoSave = true
      possibleScore = 81
      feedback =
          FeedbackProvider.getSatisfactionFeedback(applicationContext, points!!)
      scoreText.append("$points")
    }
    // For a score of 55 this builds "<b>55 " + the out_of string + " 81</b>", shown in bold once
    // passed through fromHtml.
    scoreText.append(" ").append(applicationContext.getString(R.string.out_of)).append(" " + "$possibleScore</b>")

    val headerFeedback = findViewById(R.id.assessment_satisfaction_result_feedback_header) as AppCompatTextView
    headerFeedback.text = CoachUtils.fromHtml(getString(R.string.sat_feed_1))

    val bottomScore = findViewById(R.id.assessment_satisfaction_result_score_text) as AppCompatTextView
    bottomScore.text = CoachUtils.fromHtml(scoreText.toString())

    val explFeedback = findViewById(R.id.assessment_satisfaction_result_feedback_body) as TextView
    // The ##SAT placeholder in the string resource is replaced with the feedback label, such as
    // "Dissatisfied".
    explFeedback.text = CoachUtils.fromHtml(getString(R.string.sat_feed_2_normal).replace("##SAT", feedback.label))

    val bodyFeedback = findViewById(R.id.assessment_satisfaction_result_feedback_bottom) as AppCompatTextView
    bodyFeedback.text = CoachUtils.fromHtml(getString(R.string.sat_feed_5_normal)) // everyone's has the same bottomExpl

    // After a rotation the saved assessment is reused, so a fresh score is inserted only on the
    // first creation; otherwise it is stamped with the current time and inserted before being
    // assigned.
    if (assessment == null) {
      assessment = savedInstanceState?.getSerializable("saved_assessment") as AssessmentSatisfaction?
          ?: AssessmentSatisfaction(System.currentTimeMillis(), points!!).also { helper.insertSatisfaction(it) }
    }
    // The assessment inserted just above counts toward this check, so a user's second assessment
    // already takes this branch.
    if (helper.hasMultipleSatisfactions()) {
      val prevAssessment = findPreviousAssessment()
      // Null when the current entry is first in the list or no stored entry shares its date.
      if (prevAssessment != null) { // then we can do the progress determinations
        val bottomText = findViewById(R.id.assessment_satisfaction_result_detail_title) as AppCompatTextView
        bottomText.visibility = View.GONE
        val limbo = findViewById(R.id.assessment_satisfaction_result_feedback_bottom) as AppCompatTextView
        limbo.visibility = View.GONE
        // points here equals assessment's score in both paths, because the saved-result path
        // copied it earlier.
        updateLevels(points!!, prevAssessment.score)
        // Moving into a higher band hides the suggestions and shows the congratulations and
        // best-case texts.
        if (currentLevel > previousLevel) {
          val botLayout = findViewById(R.id.assessment_satisfaction_result_suggestions_layout) as LinearLayout
          botLayout.visibility = View.GONE
          val feedBackNote = findViewById(R.id.assessment_satisfaction_result_feedback_note) as AppCompatTextView
          feedBackNote.text = CoachUtils.fromHtml(getString(R.string.sat_feed_congrats))
          val feedbackBody = findViewById(R.id.assessment_satisfaction_result_feedback_body) as TextView
          feedbackBody.text = CoachUtils.fromHtml(getString(R.string.sat_feed_2_best).replace("##SAT", feedback.label))

          val footerFeedback = findViewById(R.id.assessment_satisfaction_result_feedback_footer) as AppCompatTextView
          footerFeedback.text =
              CoachUtils.fromHtml(
                  getString(R.string.sat_feed_3_best)
              ) // everyone's has the same botExp
        } else if (currentLevel == previousLevel) { // no change because we're consistent, still need to consider motivation to change.
          // Suggestions show only when the label matches one of these three exact strings; any
          // other label gets the keep-up-the-good-work text instead.
          if (feedback.label.equals("Dissatisfied") ||
              feedback.label.equals("Somewhat Dissatisfied") ||
              feedback.label.equals("Very Dissatisfied")
          ) {
            // if it's dissatisfied, then we should suggest things for them to try, otherwise let them keep up their good work
            val botLayout = findViewById(R.id.assessment_satisfaction_result_suggestions_layout) as LinearLayout
            botLayout.visibility = View.VISIBLE
            val limbo = findViewById(R.id.assessment_satisfaction_result_feedback_body) as TextView
            // For a dissatisfied user in the same band, the body text is hidden and the
            // suggestions layout takes its place.
            limbo.visibility = View.GONE
          } else {
            val botLayout = findViewById(R.id.assessment_satisfaction_result_suggestions_layout) as LinearLayout
            botLayout.visibility = View.GONE
            val limbo = findViewById(R.id.assessment_satisfaction_result_feedback_body) as TextView
            limbo.text = CoachUtils.fromHtml(getString(R.string.keep_up_good_work_satisfaction))
          }
          val feedBackNote = findViewById(R.id.assessment_satisfaction_result_feedback_note) as AppCompatTextView
          feedBackNote.text = CoachUtils.fromHtml(getString(R.string.sat_feed_same))

          val footerFeedback = findViewById(R.id.assessment_satisfaction_result_feedback_footer) as AppCompatTextView
          footerFeedback.text = CoachUtils.fromHtml(getString(R.string.sat_feed_3_equal)) // everyone's has the same botExp
        } else {
          // Lower band than last time: the worse-case texts are shown, with suggestions only for
          // the same three dissatisfied labels.
          if (feedback.label.equals("Dissatisfied") ||
              feedback.label.equals("Somewhat Dissatisfied") ||
              feedback.label.equals("Very Dissatisfied")
          ) {
            val botLayout = findViewById(R.id.assessment_satisfaction_result_suggestions_layout) as LinearLayout
            botLayout.visibility = View.VISIBLE
          } else {
            val botLayout = findViewById(R.id.assessment_satisfaction_result_suggestions_layout) as LinearLayout
            botLayout.visibility = View.GONE
          }

          val feedBackNote = findViewById(R.id.assessment_satisfaction_result_feedback_note) as AppCompatTextView
          feedBackNote.text = CoachUtils.fromHtml(getString(R.string.sat_feed_worst))
          val feedbackBody = findViewById(R.id.assessment_satisfaction_result_feedback_body) as TextView
          feedbackBody.text = CoachUtils.fromHtml(getString(R.string.sat_feed_2_worst))

          val footerFeedback = findViewById(R.id.assessment_satisfaction_result_feedback_footer) as AppCompatTextView
          footerFeedback.text = CoachUtils.fromHtml(getString(R.string.sat_feed_3_worst)) // everyone's has the same botExp
        }
      } else {
        // History exists but no earlier entry was found, so the detail title and bottom text are
        // shown while suggestions and the progress note stay hidden.
        val botLayout = findViewById(R.id.assessment_satisfaction_result_suggestions_layout) as LinearLayout
        botLayout.visibility = View.GONE
        val bottomText = findViewById(R.id.assessment_satisfaction_result_detail_title) as AppCompatTextView
        bottomText.visibility = View.VISIBLE
        val bodyFeedback = findViewById(R.id.assessment_satisfaction_result_feedback_bottom) as AppCompatTextView
        bodyFeedback.visibility = View.VISIBLE
        val feedBackNote = findViewById(R.id.assessment_satisfaction_result_feedback_note) as AppCompatTextView
        feedBackNote.visibility = View.GONE
      }
    } else {
      // With no earlier assessment stored, the footer and bottom views get the first-time texts
      // and the progress note and suggestions are hidden.
      val footerFeedback = findViewById(R.id.assessment_satisfaction_result_feedback_footer) as AppCompatTextView
      footerFeedback.visibility = View.VISIBLE
      val bottomText = findViewById(R.id.assessment_satisfaction_result_detail_title) as AppCompatTextView
      bottomText.visibility = View.GONE
      val bodyFeedback = findViewById(R.id.assessment_satisfaction_result_feedback_bottom) as AppCompatTextView
      bodyFeedback.visibility = View.VISIBLE
      val footerFeedback2 = findViewById(R.id.assessment_satisfaction_result_feedback_footer) as AppCompatTextView
      footerFeedback2.text = CoachUtils.fromHtml(getString(R.string.sat_feed_5_normal)) // everyone's has the same internal bottom exp
      val footerFeedback3 = findViewById(R.id.assessment_satisfaction_result_feedback_bottom) as AppCompatTextView
      footerFeedback3.text = CoachUtils.fromHtml(getString(R.string.sat_feed_3_worst)) // everyone's has the same external bottom exp
      val botLayout = findViewById(R.id.assessment_satisfaction_result_suggestions_layout) as LinearLayout
      botLayout.visibility = View.GONE
      val feedBackNote = findViewById(R.id.assessment_satisfaction_result_feedback_note) as AppCompatTextView
      feedBackNote.visibility = View.GONE
    }

    // Hidden after every branch above, so its click listener below cannot be reached through the
    // screen.
    suggestionsButton.visibility = View.GONE // turn this button off.


    counselorButton.setOnClickListener { startActivity(Intent(this@Act_assessment_satisfaction_results, Act_couples_counseling_locator::class.java)) }
    scheduleButton.setOnClickListener {
      val intent = Intent(this@Act_assessment_satisfaction_results, Act_reminders_assessment::class.java)
      // The "satisfaction" flag is the same one the start screen sends when it opens the reminders
      // screen.
      intent.putExtra("satisfaction", true)
      startActivity(intent)
    }
    suggestionsButton.setOnClickListener {
      val intent = Intent(this@Act_assessment_satisfaction_results, Act_suggestions_satisfaction::class.java)
      // Passes the feedback chosen for this score to the suggestions screen.
      intent.putExtra("feedback", feedback)

      startActivity(intent)
    }

    val closeLink = findViewById(R.id.assessment_satisfaction_result_close_link) as TextViewClickable
    // Routes through the overridden finish, so badge tracking runs.
    closeLink.setOnClickListener { finish() }

    // Add the toolbar to the activity and attach the back button.
    setSupportActionBar(myToolbar)
    supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    // The up arrow appears only for a fresh score; a reopened saved result shows no back arrow in
    // the toolbar.
    supportActionBar?.setDisplayHomeAsUpEnabled(backNavNoSave)
    supportActionBar?.setDisplayShowHomeEnabled(backNavNoSave)
    supportActionBar?.setDisplayHomeAsUpEnabled(backNavNoSave)
    supportActionBar?.setDisplayShowTitleEnabled(false)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Saving the assessment lets onCreate reuse it after recreation instead of inserting a
    // duplicate row.
    assessment?.let { outState.putSerializable("saved_assessment", it) }
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    // If the back button is pressed on the ActionBar
    // then close this screen.
    when (item.itemId) {
      // The toolbar's up arrow closes the screen through finish, so badge tracking runs.
      android.R.id.home -> {
        finish()
        return true
      }
    }
    return super.onOptionsItemSelected(item)
  }
}
