/*
 * Shows the same four-page tutorial screen for a relationship mission, then routes the mission
 * onward based on its isLinked flag. onCreate requires extras, inflates act_tutorial, points all
 * four buttons at onClick, and stores the "mission" UserProgress that onClick later forwards.
 * setupPager loads pages with the relationship flag set to true and binds the page indicator to
 * the pager. The page listener rewrites the indicator's description and swaps buttons on each page
 * change. Skip and start call CoachHelpers.clearRelationshipTutorial before opening the next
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
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Acts_do_missions.Act_mission_relationship
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.Data.UserProgress
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2

class Act_tutorial_fmission_relationship : BaseBadgeActivity(), View.OnClickListener {

    /**
     * Read from the "mission" extra in onCreate. onClick reads isLinked from it and forwards it to
     * the next screen.
     */
    lateinit var mission: UserProgress

    /**
     * Skip and start run identical code. Back and next only step the pager. The ids are compared
     * one at a time, so a click matches at most one branch.
     */
    override fun onClick(view: View?) {
        if (view?.id == findViewById<TextViewClickable>(ViewIds.tutorial_skip).id) {
            CoachHelpers.clearRelationshipTutorial(applicationContext)
            // Linked missions open Act_add_mission_mission with "do_mission" set to true. Other
            // missions open Act_mission_relationship with only the mission. In both cases the
            // tutorial finishes afterward, so it leaves the back stack.
            if (mission!!.isLinked) {
                val intent = Intent(applicationContext, Act_add_mission_mission::class.java)
                intent.putExtra("mission", mission)
                intent.putExtra("do_mission", true)
                startActivity(intent)
            } else {
                val intent = Intent(applicationContext, Act_mission_relationship::class.java)
                intent.putExtra("mission", mission)
                startActivity(intent)
            }

            finish()
        }

        if (view?.id == findViewById<TextViewClickable>(ViewIds.tutorial_start).id) {
            CoachHelpers.clearRelationshipTutorial(applicationContext)

            if (mission!!.isLinked) {
                val intent = Intent(applicationContext, Act_add_mission_mission::class.java)
                intent.putExtra("mission", mission)
                intent.putExtra("do_mission", true)
                startActivity(intent)
            } else {
                val intent = Intent(applicationContext, Act_mission_relationship::class.java)
                intent.putExtra("mission", mission)
                startActivity(intent)
            }
            finish()
        }

        // The pager clamps out-of-range indexes, and the first and last pages hide the button that
        // would step past them.
        if (view?.id == findViewById<ImageViewClickable>(ViewIds.tutorial_back).id) {
            findViewById<ViewPager>(ViewIds.tutorial_pager).currentItem = findViewById<ViewPager>(ViewIds.tutorial_pager).currentItem - 1
        }

        if (view?.id == findViewById<ImageViewClickable>(ViewIds.tutorial_next).id) {
            findViewById<ViewPager>(ViewIds.tutorial_pager).currentItem = findViewById<ViewPager>(ViewIds.tutorial_pager).currentItem + 1
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A launch with no extras has no mission to route, so the screen finishes before any view
        // is created.
        if (intent.extras == null) {
            finish()
        } else {
            setContentView(R.layout.act_tutorial)
            findViewById<TextViewClickable>(ViewIds.tutorial_skip).setOnClickListener(this)
            findViewById<ImageViewClickable>(ViewIds.tutorial_back).setOnClickListener(this)
            findViewById<ImageViewClickable>(ViewIds.tutorial_next).setOnClickListener(this)
            findViewById<TextViewClickable>(ViewIds.tutorial_start).setOnClickListener(this)
            // The initial "page 1 of 4" is written here because the listener added next reports
            // only later page changes.
            findViewById<PageIndicatorView>(ViewIds.tutorial_pager_indicator).contentDescription =
                String.format(getString(R.string.page_d_of_d), 1, 4)

            findViewById<ViewPager>(ViewIds.tutorial_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }
                // Example: reaching position 3 sets "page 4 of 4" and shows only start and back.
                // Index 3 is hard-wired as the last page to match the total of 4.
                override fun onPageSelected(position: Int) {
                    findViewById<PageIndicatorView>(ViewIds.tutorial_pager_indicator).setContentDescription(String.format(getString(R.string.page_d_of_d), position + 1, 4))

                    // All buttons are cleared first, so each branch below adds only what its page
                    // needs.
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

                    // Runs after the buttons are updated, so it sees the page's final controls.
                    CoachUtils2.scheduleAnnounceAndFocus(findViewById<ViewPager>(ViewIds.tutorial_pager))
                }

                override fun onPageScrollStateChanged(state: Int) {
                }
            })

            // Requires a UserProgress under "mission"; if the value is absent or of another type,
            // the cast throws.
            mission = intent.getSerializableExtra("mission") as UserProgress

            val toolbar = findViewById<Toolbar>(ViewIds.tutorial_toolbar)
            // The cast assumes the toolbar sits in a RelativeLayout. A top margin equal to the
            // status bar height keeps the toolbar below the bar.
            val params = toolbar.getLayoutParams() as RelativeLayout.LayoutParams
            params.setMargins(0,
                CoachUtils.getStatusBarHeight(applicationContext), 0, 0)
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            supportActionBar?.setDisplayShowTitleEnabled(false)

            setupPager()
        }
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Up finishes without clearing the tutorial flag or routing the mission.
        if (id == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun setupPager() {
        // Passing true to both the loader and the adapter is what sets this screen apart from
        // Act_tutorial_fmission, which passes false.
        val pages = CoachHelpers.loadFmissionTutorial(applicationContext, true)

        val adapter = TutorialPagerAdapter(this, pages, true)
        val pager = findViewById<ViewPager>(ViewIds.tutorial_pager)
        pager.adapter = adapter

        // The indicator is attached after the adapter, so the pager it follows already holds the
        // loaded pages.
        findViewById<PageIndicatorView>(ViewIds.tutorial_pager_indicator).setViewPager(pager)
    }
}
