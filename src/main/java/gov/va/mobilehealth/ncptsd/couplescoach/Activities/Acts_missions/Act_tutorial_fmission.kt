/*
 * Shows a four-page swipeable tutorial before a mission, then passes the mission on to
 * Act_mission_personal. onCreate needs intent extras. It inflates the shared act_tutorial layout,
 * sends all four buttons to onClick, and reads the UserProgress stored under "mission", which
 * onClick later forwards. setupPager fills the ViewPager from CoachHelpers.loadFmissionTutorial
 * and binds the page indicator. A page-change listener keeps the indicator's spoken description
 * and the visible buttons in step with the current page. Skip and start call
 * CoachHelpers.clearFirstRunFlag before leaving, while the toolbar's home button only closes the
 * screen.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import app.res.ViewIds
import app.adapters.TutorialPagerAdapter
import com.rd.PageIndicatorView
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Acts_do_missions.Act_mission_personal
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Tutorial
import gov.va.mobilehealth.ncptsd.couplescoach.Data.UserProgress
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2

class Act_tutorial_fmission : BaseBadgeActivity(),View.OnClickListener{

    /**
     * Set in onCreate from the "mission" extra and passed unchanged to the next screen. If
     * onCreate finishes early it stays unset, but then no layout or listeners exist, so onClick
     * cannot reach it.
     */
    lateinit var mission: UserProgress

    /**
     * Each branch compares the clicked view's id with one button's id, so at most one branch runs
     * per click. Skip and start do the same work: clear the flag, open Act_mission_personal with
     * the mission, and finish so that Back does not return to the tutorial.
     */
    override fun onClick(view: View?) {
        if (view?.id == findViewById<TextViewClickable>(ViewIds.tutorial_skip).id) {
            CoachHelpers.clearFirstRunFlag(applicationContext)
            val intent = Intent(applicationContext, Act_mission_personal::class.java)

            intent.putExtra("mission", mission)
            startActivity(intent)
            finish()
        }

        if (view?.id == findViewById<TextViewClickable>(ViewIds.tutorial_start).id) {
            CoachHelpers.clearFirstRunFlag(applicationContext)
            val intent = Intent(applicationContext, Act_mission_personal::class.java)
            intent.putExtra("mission", mission)
            startActivity(intent)
            finish()
        }

        // Back and next only move the pager by one page. ViewPager clamps the index, and the edge
        // pages hide whichever button would step past them.
        if (view?.id == findViewById<ImageViewClickable>(ViewIds.tutorial_back).id) {
            findViewById<ViewPager>(ViewIds.tutorial_pager).currentItem = findViewById<ViewPager>(ViewIds.tutorial_pager).currentItem - 1
        }

        if (view?.id == findViewById<ImageViewClickable>(ViewIds.tutorial_next).id) {
            findViewById<ViewPager>(ViewIds.tutorial_pager).currentItem = findViewById<ViewPager>(ViewIds.tutorial_pager).currentItem + 1
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without extras there is no mission to carry forward, so the screen closes at once and no
        // layout is inflated.
        if (intent.extras == null) {
            finish()
        } else {
            setContentView(R.layout.act_tutorial)
            findViewById<TextViewClickable>(ViewIds.tutorial_skip).setOnClickListener(this)
            findViewById<ImageViewClickable>(ViewIds.tutorial_back).setOnClickListener(this)
            findViewById<ImageViewClickable>(ViewIds.tutorial_next).setOnClickListener(this)
            findViewById<TextViewClickable>(ViewIds.tutorial_start).setOnClickListener(this)
            // Set by hand for the first page because onPageSelected fires only when the page
            // changes, not for the page shown at start. The total of 4 matches the index 3 that is
            // treated as the last page below.
            findViewById<PageIndicatorView>(ViewIds.tutorial_pager_indicator).contentDescription =
                String.format(getString(R.string.page_d_of_d), 1, 4)

            findViewById<ViewPager>(ViewIds.tutorial_pager)
                .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrolled(
                        position: Int,
                        positionOffset: Float,
                        positionOffsetPixels: Int
                    ) {
                    }

                    // Example: moving to position 1 sets "page 2 of 4", hides all four buttons,
                    // then shows back and next again.
                    override fun onPageSelected(position: Int) {
                        findViewById<PageIndicatorView>(ViewIds.tutorial_pager_indicator).setContentDescription(
                            String.format(
                                getString(R.string.page_d_of_d),
                                position + 1,
                                4
                            )
                        )
                        // Hiding every button first means each branch below only has to list the
                        // buttons it shows.
                        findViewById<ImageViewClickable>(ViewIds.tutorial_back).setVisibility(View.GONE)
                        findViewById<ImageViewClickable>(ViewIds.tutorial_next).setVisibility(View.GONE)
                        findViewById<TextViewClickable>(ViewIds.tutorial_skip).setVisibility(View.GONE)
                        findViewById<TextViewClickable>(ViewIds.tutorial_start).setVisibility(View.GONE)

                        // First page offers skipping, last page offers starting, the rest only navigation
                        if (position == 0) {
                            findViewById<TextViewClickable>(ViewIds.tutorial_skip).setVisibility(View.VISIBLE)
                            findViewById<ImageViewClickable>(ViewIds.tutorial_next).setVisibility(View.VISIBLE)
                        } else if (position == 3) {
                            findViewById<TextViewClickable>(ViewIds.tutorial_start).setVisibility(View.VISIBLE)
                            findViewById<ImageViewClickable>(ViewIds.tutorial_back).setVisibility(View.VISIBLE)
                        } else {
                            findViewById<ImageViewClickable>(ViewIds.tutorial_next).setVisibility(View.VISIBLE)
                            findViewById<ImageViewClickable>(ViewIds.tutorial_back).setVisibility(View.VISIBLE)
                        }

                        // Called after the visibility changes, so the pager is handed over with
                        // the new page's buttons already in place.
                        CoachUtils2.scheduleAnnounceAndFocus(findViewById<ViewPager>(ViewIds.tutorial_pager))
                    }

                    override fun onPageScrollStateChanged(state: Int) {
                    }
                })
            // The extras must hold a UserProgress under "mission". A missing or different value
            // makes this cast throw.
            mission = intent.getSerializableExtra("mission") as UserProgress

            val toolbar = findViewById<Toolbar>(ViewIds.tutorial_toolbar)
            // The toolbar's parent must be a RelativeLayout for this cast. Its top margin is set
            // to the status bar height so the toolbar sits below the bar.
            val params = toolbar.layoutParams as RelativeLayout.LayoutParams
            params.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            supportActionBar?.setDisplayShowTitleEnabled(false)

            setupPager()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // Up only closes the tutorial. Unlike skip and start, it neither calls clearFirstRunFlag
        // nor opens the mission screen.
        if (id == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    fun setupPager() {
        // The false flag, passed to both the loader and the adapter, is the only difference from
        // the relationship tutorial's setupPager, which passes true.
        val pages: ArrayList<Tutorial> =
            CoachHelpers.loadFmissionTutorial(applicationContext, false)

        val adapter = TutorialPagerAdapter(this, pages, false)
        val pager = findViewById<View>(ViewIds.tutorial_pager) as ViewPager
        pager.adapter = adapter

        // Bound after the adapter is set, so the pager it follows already has its pages.
        findViewById<PageIndicatorView>(ViewIds.tutorial_pager_indicator).setViewPager(pager)
    }

}
