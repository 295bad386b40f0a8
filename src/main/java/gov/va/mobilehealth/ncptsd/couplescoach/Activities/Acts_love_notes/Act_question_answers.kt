/*
 * Shows one Question passed in the intent and lists its answers. onCreate reads the question,
 * themes the toolbar, background and heading, and sets up a vertical RecyclerView. setupViews then
 * fills the heading and attaches an AnswerAdapter2 built from question.answers. The toolbar's up
 * button closes the screen.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_love_notes

import android.os.Bundle
import android.view.MenuItem
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import app.model.content.Question
import gov.va.mobilehealth.ncptsd.couplescoach.R
import app.res.ViewIds
import app.adapters.AnswerAdapter2

class Act_question_answers : BaseBadgeActivity() {
    /**
     * Set from the "question" intent extra before setupViews reads it.
     */
    lateinit var question: Question
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without extras there is no question, so the activity closes before setContentView and
        // before the lateinit field is read.
        if (this.intent.extras == null) {
            finish()
            return
        }
        question = intent
            .getSerializableExtra("question") as Question
        setContentView(R.layout.act_question_answers)

        val toolbar = findViewById<Toolbar>(ViewIds.question_answers_toolbar)
        LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)
        LevelTheme.applyUserLevelBackground(
            applicationContext,
            findViewById<LinearLayout>(ViewIds.question_answers_layout)
        )
        LevelTheme.applyLevelViewColor(
            applicationContext,
            findViewById<AppCompatTextView>(ViewIds.question_answers_txt)
        )

        // Push the toolbar below the status bar
        val layoutParams = toolbar.layoutParams as LinearLayout.LayoutParams
        layoutParams.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)
        // setHasFixedSize tells the RecyclerView that changes in the adapter's contents won't
        // change its own size, so it can skip relayout.
        val rv = findViewById<RecyclerView>(ViewIds.question_answers_list)
        rv.layoutManager = LinearLayoutManager(this)
        rv.setHasFixedSize(true)
        // Runs after the layout manager is set, so the adapter attached here has one to lay out
        // with.
        setupViews()
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    /**
     * Up closes the activity, yet the item still goes to the base class, whose result is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    fun setupViews() {
        findViewById<AppCompatTextView>(ViewIds.question_answers_txt).text = question.question
        val adapter =
            AnswerAdapter2(this, question.answers)
        findViewById<RecyclerView>(ViewIds.question_answers_list).adapter = adapter
    }
}
