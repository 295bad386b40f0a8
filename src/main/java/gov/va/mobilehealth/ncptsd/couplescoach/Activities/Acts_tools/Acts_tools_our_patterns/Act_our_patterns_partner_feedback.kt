/*
 * Scores questionnaire answers passed in as "q_points" and shows partner feedback pages for two
 * patterns. Entries 0–3 form the first pattern and entries 4–7 the second. Within each pattern,
 * two pairs of answers are summed into a left and a right score, and the comparison is mapped to
 * one of seven codes. The two codes are wrapped in a Span and handed to FeedbackPagerAdapter,
 * whose pages a ViewPager shows with a page indicator. Each page change swaps the description
 * text, moves focus to the pager and updates the indicator's accessibility label.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_our_patterns

import android.os.Bundle
import android.view.MenuItem
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import app.model.Span
import app.adapters.FeedbackPagerAdapter

import com.rd.PageIndicatorView

import org.json.JSONObject

import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Range
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_our_patterns_partner_feedback : AppCompatActivity() {

    /**
     * Only the last value of each Range is read, and indices 0 through 7 are accessed, so at least
     * eight entries are needed.
     */
    lateinit var q_points: ArrayList<Range>
    /**
     * Holds -1 until onCreate assigns a code. Both patterns are classified before the Span is
     * built.
     */
    private var firstPattern: Int = -1
    private var secondPattern: Int = -1

    companion object {
        /**
         * Codes 0–2 mean the left sum is strictly higher and are graded by that sum. Codes 3–5
         * mean the right sum is strictly higher and are graded by the right sum. Code 6 means the
         * two sums are equal.
         */
        private const val LEVEL_HIGH = 0
        private const val LEVEL_MEDIUM = 1
        private const val LEVEL_LOW = 2
        private const val OTHER_HIGH = 3
        private const val OTHER_MEDIUM = 4
        private const val OTHER_LOW = 5
        private const val LEVEL_EQUAL = 6
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Obtain bundle
        val extras = intent.extras ?: run {
            // Closes the screen when it is started without any extras.
            finish()
            return
        }

        if (extras.containsKey("q_points")) {
            q_points = intent.getSerializableExtra("q_points") as ArrayList<Range>
        }

        setContentView(R.layout.act_our_patterns_partner_feedback)

        val toolContainer = findViewById<Toolbar>(R.id.our_patterns_partner_feedback_toolbar)
        LevelTheme.applyLevelToolbarColor(applicationContext, toolContainer)
        val frameContainer = findViewById<LinearLayout>(R.id.our_patterns_partner_feedback_layout)
        LevelTheme.applyUserLevelBackground(applicationContext, frameContainer)

        // Dynamic margins
        val params = toolContainer.layoutParams as LinearLayout.LayoutParams
        params.setMargins(0,
                CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        // Set toolbar
        setSupportActionBar(toolContainer)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)

        // Sum the points of each pair of answers
        val firstLeft = q_points[0].last + q_points[1].last
        val firstRight = q_points[2].last + q_points[3].last
        val secondLeft = q_points[4].last + q_points[5].last
        val secondRight = q_points[6].last + q_points[7].last

        // Classify each pattern by which side scores higher and by how much
        if (firstLeft > firstRight) {
            // Grades the winning sum: 6 or more is high, 3 to 5 is medium, and anything below 3 is
            // low. For example, left 5 against right 2 gives LEVEL_MEDIUM, and left 2 against
            // right 1 gives LEVEL_LOW.
            firstPattern = when {
                firstLeft >= 6 -> {
                    LEVEL_HIGH
                }
                firstLeft in 3..5 -> {
                    LEVEL_MEDIUM
                }
                else -> {
                    LEVEL_LOW
                }
            }
        } else {
            firstPattern = when {
                // Equality is tested first, so a tie such as 4 against 4 gives LEVEL_EQUAL rather
                // than OTHER_MEDIUM. Otherwise the right sum is strictly higher; for example, 1
                // against 7 gives OTHER_HIGH.
                firstLeft == firstRight -> {
                    LEVEL_EQUAL
                }
                firstRight >= 6 -> {
                    OTHER_HIGH
                }
                firstRight in 3..5 -> {
                    OTHER_MEDIUM
                }
                else -> {
                    OTHER_LOW
                }
            }
        }

        // Applies the same thresholds and tie rule to the second pattern.
        if (secondLeft > secondRight) {
            secondPattern = when {
                secondLeft >= 6 -> {
                    LEVEL_HIGH
                }
                secondLeft in 3..5 -> {
                    LEVEL_MEDIUM
                }
                else -> {
                    LEVEL_LOW
                }
            }
        } else {
            secondPattern = when {
                secondLeft == secondRight -> {
                    LEVEL_EQUAL
                }
                secondRight >= 6 -> {
                    OTHER_HIGH
                }
                secondRight in 3..5 -> {
                    OTHER_MEDIUM
                }
                else -> {
                    OTHER_LOW
                }
            }
        }

        val jsonObject = JSONObject()
        for (i in q_points.indices) {
            val q = q_points[i]
            jsonObject.put(i.toString(), q.last)
        }

        // Set adapter
        val span = Span(firstPattern, secondPattern)
        val adapter = FeedbackPagerAdapter(supportFragmentManager)
        adapter.updateFeedback(span, false)
        findViewById<ViewPager>(R.id.our_patterns_partner_feedback_pager).setAdapter(adapter)

        // Set Indicator
        findViewById<PageIndicatorView>(R.id.pageIndicatorView).setViewPager(findViewById<ViewPager>(R.id.our_patterns_partner_feedback_pager))
        // The initial label names page 1, because the listener below fires only when the page
        // changes.
        findViewById<PageIndicatorView>(R.id.pageIndicatorView).setContentDescription(getString(R.string.page_indicator) + ", " + getString(R.string.page) + " " + 1.toString())



        // OnPageChanged
        findViewById<ViewPager>(R.id.our_patterns_partner_feedback_pager).addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // Page 0 gets one description string and every later page gets the other.
                if (position == 0) {
                    findViewById<AppCompatTextView>(R.id.tvDescription).setText(R.string.here_feedback_received_their_own)
                } else {
                    findViewById<AppCompatTextView>(R.id.tvDescription).setText(R.string.here_feedback_received_your)
                }

                // After each page change, the pager is passed to CoachUtils2.focusViewDelayed.
                CoachUtils2.focusViewDelayed(
                    this@Act_our_patterns_partner_feedback,
                    findViewById<ViewPager>(R.id.our_patterns_partner_feedback_pager)
                )

                // Set page indicator
                findViewById<PageIndicatorView>(R.id.pageIndicatorView).setContentDescription(getString(R.string.page_indicator) + ", " + getString(R.string.page) + " " + (position + 1).toString())
            }

            // Required by the listener interface; only page selection matters here.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageScrollStateChanged(state: Int) {}
        })

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar back arrow closes the feedback screen.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

}
