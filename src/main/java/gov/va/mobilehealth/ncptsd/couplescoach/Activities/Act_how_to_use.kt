/*
 * Shows a twelve-page walkthrough of how to use the app in a ViewPager with a page indicator, and
 * closes when the user skips or finishes. onCreate wires the four navigation controls to onClick,
 * applies the level colours and status-bar spacing, and sizes the header from the screen width. It
 * finishes by calling setupPager, which loads the content into the adapter. Each page change
 * rewrites the indicator's spoken description, shows only the controls that fit that page and asks
 * for an accessibility announcement. onClick either closes the activity or moves the pager one
 * page back or forward.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import app.res.ViewIds
import app.adapters.HowToUsePagerAdapter
import com.rd.PageIndicatorView
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_how_to_use:BaseBadgeActivity(),View.OnClickListener
{

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_how_to_use)

       // All four controls share this activity as listener, and onClick tells them apart by view
       // id.
       findViewById<TextViewClickable>(ViewIds.how_to_use_skip).setOnClickListener(this)
       findViewById<ImageViewClickable>(ViewIds.how_to_use_previous).setOnClickListener(this)
       findViewById<ImageViewClickable>(ViewIds.how_to_use_next).setOnClickListener(this)
       findViewById<TextViewClickable>(ViewIds.how_to_use_done).setOnClickListener(this)
        findViewById<AppCompatTextView>(ViewIds.how_to_use_title).setText(R.string.how_to_use)
        CoachUtils2.setHeadingTitle(this, getString(R.string.how_to_use))

       // The page total of 12 is written here and again in onPageSelected, so it has to match the
       // number of pages the adapter gets from loadHowToUse.
       findViewById<PageIndicatorView>(ViewIds.how_to_use_indicator).setContentDescription(String.format(getString(R.string.page_d_of_d), 1, 12))

       // The listener is added before setupPager sets the adapter, so it is in place for every
       // later page change.
       findViewById<ViewPager>(ViewIds.how_to_use_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener
        {
            override fun onPageSelected(position: Int)
            {
                findViewById<PageIndicatorView>(ViewIds.how_to_use_indicator).setContentDescription(String.format(getString(R.string.page_d_of_d), position + 1, 12))
                // All four controls are hidden first so that only the ones chosen below stay
                // visible. For position 5, for example, next and previous are shown.
                findViewById<ImageViewClickable>(ViewIds.how_to_use_previous).setVisibility(View.GONE)
                findViewById<ImageViewClickable>(ViewIds.how_to_use_next).setVisibility(View.GONE)
                findViewById<TextViewClickable>(ViewIds.how_to_use_skip).setVisibility(View.GONE)
                findViewById<TextViewClickable>(ViewIds.how_to_use_done).setVisibility(View.GONE)

                // First page shows skip and next, last page shows done and previous
                if (position == 0)
                {
                    findViewById<TextViewClickable>(ViewIds.how_to_use_skip).setVisibility(View.VISIBLE)
                    findViewById<ImageViewClickable>(ViewIds.how_to_use_next).setVisibility(View.VISIBLE)
                } else if (position == 11)
                {
                    findViewById<TextViewClickable>(ViewIds.how_to_use_done).setVisibility(View.VISIBLE)
                    findViewById<ImageViewClickable>(ViewIds.how_to_use_previous).setVisibility(View.VISIBLE)
                } else
                {
                    findViewById<ImageViewClickable>(ViewIds.how_to_use_next).setVisibility(View.VISIBLE)
                    findViewById<ImageViewClickable>(ViewIds.how_to_use_previous).setVisibility(View.VISIBLE)
                }
                // Lets accessibility services announce and focus the new page after the visibility
                // changes.
                CoachUtils2.scheduleAnnounceAndFocus(findViewById<ViewPager>(ViewIds.how_to_use_pager))
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int)
            {
            }

            override fun onPageScrollStateChanged(state: Int)
            {
            }
        })
         LevelTheme.applyUserLevelBackground(applicationContext, findViewById<LinearLayout>(ViewIds.how_to_use_layout))
         LevelTheme.applyLevelToolbarColor(applicationContext, findViewById<Toolbar>(ViewIds.how_to_use_toolbar))
        (findViewById<RelativeLayout>(ViewIds.how_to_use_content)).setBackgroundColor(Color.WHITE)

        // The cast assumes the toolbar's parent is a RelativeLayout. The top margin equals the
        // status bar height.
        val toolbarParams = findViewById<Toolbar>(ViewIds.how_to_use_toolbar).layoutParams as RelativeLayout.LayoutParams
        toolbarParams.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        // The top strip is as tall as the status bar and takes the level colour, filling the area
        // behind it.
        findViewById<View>(ViewIds.how_to_use_top_view).layoutParams.height =CoachUtils.getStatusBarHeight(applicationContext)
        LevelTheme.applyLevelViewBackgroundColor(applicationContext, findViewById<View>(ViewIds.how_to_use_top_view))

        // Header height is two thirds of the real screen width, so a screen 1080 px wide gives a
        // 720 px header.
        findViewById<View>(ViewIds.how_to_use_header).getLayoutParams().height = (CoachUtils.getRealScreenWidth(this) / 1.5).toInt()

       setSupportActionBar(findViewById<Toolbar>(ViewIds.how_to_use_toolbar))
        // With no Up arrow, the walkthrough is left only through skip or done.
        supportActionBar?.setDisplayShowHomeEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // Runs last, so the pager is filled after its listener and the indicator view are ready.
        setupPager()
    }

    fun setupPager()
    {
        val resources = CoachHelpers.loadHowToUse(applicationContext)
         val j = HowToUsePagerAdapter(this, resources)
       findViewById<ViewPager>(ViewIds.how_to_use_pager).setAdapter(j)
        // The indicator is bound to the pager only after the adapter is set, so it reads the page
        // count from that adapter.
        findViewById<PageIndicatorView>(ViewIds.how_to_use_indicator).setViewPager(findViewById<ViewPager>(ViewIds.how_to_use_pager))
    }

    override fun onClick(view: View?)
    {

        // Each check compares the clicked view's id with one control's id. Skip and done both
        // simply close the walkthrough.
        if (view != null && view.getId() == findViewById<TextViewClickable>(ViewIds.how_to_use_skip).getId())
        {
            finish()
        }

        if (view != null && view.getId() == findViewById<TextViewClickable>(ViewIds.how_to_use_done).getId())
        {
            finish()
        }

        if (view != null && view.getId() == findViewById<gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable>(ViewIds.how_to_use_previous).getId())
        // Moves back one page. ViewPager keeps the index within range, and the page change then
        // runs onPageSelected.
        findViewById<ViewPager>(ViewIds.how_to_use_pager).setCurrentItem(findViewById<ViewPager>(ViewIds.how_to_use_pager).getCurrentItem() - 1)

        if (view != null && view.getId() == findViewById<gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable>(ViewIds.how_to_use_next).getId())
        // Moves forward one page, which also makes onPageSelected update the controls.
        findViewById<ViewPager>(ViewIds.how_to_use_pager).setCurrentItem(findViewById<ViewPager>(ViewIds.how_to_use_pager).getCurrentItem() + 1)
    }

}
