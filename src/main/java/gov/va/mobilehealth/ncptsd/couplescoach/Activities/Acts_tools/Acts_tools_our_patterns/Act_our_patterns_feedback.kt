/*
 * Shows the feedback screen for the "our patterns" questionnaire. onCreate reads the answer list
 * and flags from the launching intent. It then either keeps two pattern codes passed in or derives
 * them from sums of answer pairs, and may save the result and record check-ins. The two codes go
 * as a Span to a FeedbackPagerAdapter, shown in a ViewPager with an accessible page indicator.
 * Leaving happens through the close button, which may first reopen Act_our_patterns, or through
 * the toolbar home action, which only finishes.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_our_patterns

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import com.rd.PageIndicatorView

import app.adapters.FeedbackPagerAdapter
import app.model.Span

import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeTracker
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Range

import org.json.JSONObject

class Act_our_patterns_feedback : BaseBadgeActivity() {
    /**
     * Assigned only when the intent carries a "q_points" extra, and read only by the derivation
     * branch, which indexes entries 0 through 7.
     */
    lateinit var q_points: ArrayList<Range>
    /**
     * When true, closing opens Act_our_patterns before this screen finishes.
     */
    private var fromNull = false
    /**
     * A value of -1 means the caller passed no code; derivation runs only when both codes are -1.
     */
    private var user_pattern = -1
    private var partner_pattern = -1
    /**
     * In the derivation branch, false hides the close button and shows the toolbar up arrow
     * instead.
     */
    private var mine = true

    private fun handleCloseClick(view: View)
    {
        // Starting the patterns screen before finish() puts it in place of this one rather than
        // returning to whatever launched this screen.
        if (fromNull) {
            val tIntent = Intent(applicationContext, Act_our_patterns::class.java)
            startActivity(tIntent)
        }
        finish()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without extras there is nothing to show, so the activity ends before any layout is set.
        if (intent.extras == null) {
            finish()
            return
        }
        val b = intent!!.extras!!
        if (b.containsKey("q_points")) q_points =
            intent.getSerializableExtra("q_points") as ArrayList<Range>
        fromNull = intent.getBooleanExtra("fromNull", false)
        user_pattern = intent.getIntExtra("user_pattern", -1)
        partner_pattern = intent.getIntExtra("partner_pattern", -1)
        mine = intent.getBooleanExtra("mine", true)
        val forShowing = intent.getBooleanExtra("forShowing", false)

        setContentView(R.layout.act_our_patterns_feedback)

        val btnClose = findViewById<TextViewClickable>(R.id.our_patterns_feedback_txt_close)
        btnClose.setOnClickListener { view -> handleCloseClick(view) }


        val toolbar = findViewById<Toolbar>(R.id.our_patterns_feedback_toolbar)
        LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)

        val layout = findViewById<LinearLayout>(R.id.our_patterns_feedback_layout)
        LevelTheme.applyUserLevelBackground(applicationContext, layout)


        // Pushes the toolbar down by the status bar height; the cast expects the toolbar's parent
        // to be a LinearLayout.
        val params = toolbar.layoutParams as LinearLayout.LayoutParams
        params.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)
        setSupportActionBar(toolbar)
        // The home arrow starts hidden; only the branches that hide the close button turn it on.
        supportActionBar?.setDisplayShowHomeEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)

        // Example: if the `last` values of entries 0 and 1 are 2 and 2 and those of entries 2 and
        // 3 are 1 and 1, the sums are 4 and 2. Since 4 > 2 and 4 is in 3..5, user_pattern becomes
        // PATTERN_USER_MEDIUM (1). Equal sums give PATTERN_TIE whatever their size.
        if (user_pattern == -1 && partner_pattern == -1) {
            // No patterns were passed in: work them out from the answers
            val userIssuesFrequency = q_points[0].last + q_points[1].last
            val partnerIssuesFrequency = q_points[2].last + q_points[3].last
            val userTalkFrequency = q_points[4].last + q_points[5].last
            val partnerTalkFrequency = q_points[6].last + q_points[7].last

            // A larger sum below 3 falls through to the LOW code of its side.
            user_pattern =
                if (userIssuesFrequency > partnerIssuesFrequency) {
                    if (userIssuesFrequency >= 6) {
                        PATTERN_USER_HIGH;
                    } else if (userIssuesFrequency in 3..5) {
                        PATTERN_USER_MEDIUM;
                    } else {
                        PATTERN_USER_LOW;
                    }
                } else if (userIssuesFrequency == partnerIssuesFrequency) {
                    PATTERN_TIE;
                } else {
                    if (partnerIssuesFrequency >= 6) {
                        PATTERN_PARTNER_HIGH;
                    } else if (partnerIssuesFrequency in 3..5) {
                        PATTERN_PARTNER_MEDIUM;
                    } else {
                        PATTERN_PARTNER_LOW;
                    }
                }

            // partner_pattern uses the same thresholds but compares the sums of entries 4–7 rather
            // than 0–3.
            partner_pattern =
                if (userTalkFrequency > partnerTalkFrequency) {
                    if (userTalkFrequency >= 6) {
                        PATTERN_USER_HIGH;
                    } else if (userTalkFrequency in 3..5) {
                        PATTERN_USER_MEDIUM;
                    } else {
                        PATTERN_USER_LOW;
                    }
                } else if (userTalkFrequency == partnerTalkFrequency) {
                    PATTERN_TIE;
                } else {
                    if (partnerTalkFrequency >= 6) {
                        PATTERN_PARTNER_HIGH;
                    } else if (partnerTalkFrequency in 3..5) {
                        PATTERN_PARTNER_MEDIUM;
                    } else {
                        PATTERN_PARTNER_LOW;
                    }
                }

            // Keys are the answer indices as strings and values are each entry's `last`, so the
            // saved JSON keeps every answer, not only the four sums.
            val jo = JSONObject()
            for (v in q_points.indices) {
                jo.put(v.toString(), q_points[v].last)
            }
            // forShowing marks a viewing-only visit: nothing is saved, no content badge is tracked
            // and no goal or tool check-ins are processed.
            if (!forShowing) {
                val database = ChangeRepository(applicationContext)
                CoachHelpers.processGoalCheckIns(application, applicationContext)
                BadgeTracker.trackAddedToolContent(applicationContext, ToolIds.zalviLix())
                database.saveResult(
                    userIssuesFrequency,
                    partnerIssuesFrequency,
                    userTalkFrequency,
                    partnerTalkFrequency,
                    user_pattern,
                    partner_pattern,
                    jo.toString()
                )
            }
            if (!mine) {

                btnClose.visibility = View.GONE

                supportActionBar?.setDisplayShowHomeEnabled(true)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)

            }

        } else {
            // Codes passed in by the caller always get the up arrow and no close button, whatever
            // mine holds.
            btnClose.visibility = View.GONE

            supportActionBar?.setDisplayShowHomeEnabled(true)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        // Both codes reach the pager adapter together as one Span, whether they were passed in or
        // derived.
        val mFeedbackPagerAdapter = FeedbackPagerAdapter(supportFragmentManager)
        mFeedbackPagerAdapter.updateFeedback(
            Span(user_pattern, partner_pattern),
            false
        )

        // Set up the ViewPager with the sections adapter.
        val mViewPager = findViewById<ViewPager>(R.id.our_patterns_feedback_pager)

        mViewPager.adapter = mFeedbackPagerAdapter
        val pageIndicatorView = findViewById<PageIndicatorView>(R.id.our_patterns_feedback_indicator)
        pageIndicatorView.setViewPager(mViewPager)

        // The pager opens on index 0, so the first description says page 1.
        val contentDescriptionPage = getString(R.string.page_indicator) + ", " + getString(R.string.page) + " " + 1.toString()
        pageIndicatorView.contentDescription = contentDescriptionPage

        // on page change, move focus to the pager and update the indicator's description
        mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(i: Int, v: Float, i1: Int) {}

            // The index i is zero-based, so one is added for the spoken page number; focus moves
            // to the pager so the new page's content is read next.
            override fun onPageSelected(i: Int) {
                CoachUtils2.Companion.focusViewDelayed(this@Act_our_patterns_feedback, findViewById<ViewPager>(R.id.our_patterns_feedback_pager))
                val contentDescriptionPage = getString(R.string.page_indicator) + ", " + getString(R.string.page) + " " + (i + 1).toString()
                pageIndicatorView.contentDescription = contentDescriptionPage

            }

            override fun onPageScrollStateChanged(i: Int) {}
        })

        if (!forShowing){
            CoachHelpers.processToolCheckIns(application, applicationContext, ToolIds.zalviLix())
        }
    }


    /**
     * Home only finishes; unlike the close button, it never reopens Act_our_patterns.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * User-side codes are 0–2, partner-side codes are 3–5 and a tie is 6; the derivation in
     * onCreate produces only these values.
     */
    companion object {
        val PATTERN_USER_HIGH = 0
        val PATTERN_USER_MEDIUM = 1
        val PATTERN_USER_LOW = 2
        val PATTERN_PARTNER_HIGH = 3
        val PATTERN_PARTNER_MEDIUM = 4
        val PATTERN_PARTNER_LOW = 5
        val PATTERN_TIE = 6
    }
}
