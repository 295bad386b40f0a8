/*
 * Shows the stored goals in a pager, one page per goal, with a page indicator, or an empty message
 * when there are none. onCreate sets up the themed toolbar, the fixed texts and a page listener.
 * That listener updates the indicator's spoken "page n of m" text and announces each new page.
 * onResume reloads the goals sorted by order and rebuilds the adapter every time. The start page
 * is the page shown before the rebuild if it is still in range, otherwise the most recently edited
 * goal when the "most_recent" extra is set, otherwise the first goal.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_goals

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import app.adapters.GoalsPagerAdapter
import app.res.ViewIds
import com.rd.PageIndicatorView

import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Goal
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper

/**
 * Pages through the goals, one goal's history per page. With the "most_recent" extra the pager
 * opens on the goal updated last; otherwise on the first goal of the list.
 */
class Act_goal_history : BaseBadgeActivity() {
    private var mostRecent = false
    private var goals = ArrayList<Goal>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mostRecent = intent.getBooleanExtra("most_recent", false)
        setContentView(R.layout.act_goal_history)

        val toolbar = findViewById<Toolbar>(ViewIds.goal_history_toolbar)
        LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)
        LevelTheme.applyUserLevelBackground(applicationContext, findViewById<LinearLayout>(ViewIds.goal_history_layout))
        (toolbar.layoutParams as LinearLayout.LayoutParams).setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        findViewById<AppCompatTextView>(ViewIds.goal_history_title).text = getString(R.string.goal_history)
        findViewById<AppCompatTextView>(ViewIds.goal_history_txt_empty).setText(R.string.no_goals_yet)
        CoachUtils2.setHeadingTitle(this, getString(R.string.goal_history))

        findViewById<ViewPager>(ViewIds.goal_history_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                updatePageDescription(position)
                CoachUtils2.scheduleAnnounceAndFocus(findViewById<ViewPager>(ViewIds.goal_history_pager))
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    /**
     * Rebuilt on every resume, so an update made from a page shows on return. The page shown
     * before stays selected.
     */
    override fun onResume() {
        super.onResume()
        val pager = findViewById<ViewPager>(ViewIds.goal_history_pager)
        // -1 marks the first resume, when no adapter exists yet, so there is no earlier page to
        // restore.
        val previous = if (pager.adapter != null) pager.currentItem else -1

        // Goals are sorted ascending by order. Goals with equal order keep their stored order,
        // since sortedBy is stable.
        goals = ArrayList(UserDataDbHelper(applicationContext).getGoals().sortedBy { it.order })
        if (goals.isEmpty()) {
            findViewById<AppCompatTextView>(ViewIds.goal_history_txt_empty).visibility = View.VISIBLE
            pager.visibility = View.GONE
            findViewById<PageIndicatorView>(ViewIds.goal_history_indicator).visibility = View.GONE
            // With no goals the adapter is not replaced, so a pager built on an earlier resume
            // stays set but hidden.
            return
        }
        findViewById<AppCompatTextView>(ViewIds.goal_history_txt_empty).visibility = View.GONE
        pager.visibility = View.VISIBLE
        findViewById<PageIndicatorView>(ViewIds.goal_history_indicator).visibility = View.VISIBLE

        val adapter = GoalsPagerAdapter(supportFragmentManager)
        adapter.goals = goals
        pager.adapter = adapter
        findViewById<PageIndicatorView>(ViewIds.goal_history_indicator).setViewPager(pager)

        var start = 0
        // A page kept from the last resume wins only if the list still has it. With 3 goals, a
        // previous page of 2 is kept, while a previous page of 4 falls through to the checks
        // below.
        if (previous in 0 until goals.size) {
            start = previous
        } else if (mostRecent) {
            // The goal whose lastEdit is the latest; the first of several equal ones.
            start = goals.indices.maxByOrNull { goals[it].lastEdit } ?: 0
        }
        pager.currentItem = start
        updatePageDescription(start)
    }

    /**
     * Positions are zero-based, so position 0 of 3 goals reads as page 1 of 3.
     */
    fun updatePageDescription(position: Int) {
        findViewById<PageIndicatorView>(ViewIds.goal_history_indicator).contentDescription =
                String.format(getString(R.string.page_d_of_d), position + 1, goals.size)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's back arrow closes the screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
