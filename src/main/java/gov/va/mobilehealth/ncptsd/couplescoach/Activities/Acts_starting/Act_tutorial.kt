/*
 * Shows the onboarding pages in a ViewPager with a page indicator, then ends the first launch and
 * moves on. The pages are read once in onCreate from a JSON asset into pages, which the pager
 * adapter, the indicator and updateControls all read. If the asset is missing or malformed, the
 * list stays empty or partial. Each page change calls updateControls, which switches which of
 * back, next, skip and start are shown and refreshes the indicator's spoken page count. Skip and
 * start both go through finishTutorial, which marks the first launch done and picks the next
 * screen from the "paired" extra.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_starting

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import app.res.ViewIds
import app.adapters.AppTutorialPagerAdapter
import com.rd.PageIndicatorView
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_home
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Tutorial
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import org.json.JSONArray
import org.json.JSONException

/**
 * Onboarding after the licence: a few pages on what the app does. Skip or start ends the first
 * launch, then goes on to connecting with the partner, or straight home when this launch came
 * from a partner's invitation ("paired"). The extras that started this screen are passed on.
 *
 * Pages come from the asset tutorialFile: [{"title", "text" (ContentRenderer array), "image",
 * "bg"?}].
 */
class Act_tutorial : BaseBadgeActivity(), View.OnClickListener {

    companion object {
        /**
         * Asset name that loadPages passes to CoachUtils.readAssetText.
         */
        const val tutorialFile = "app_tutorial.json"
    }

    /**
     * Filled in onCreate before setupPager and updateControls, which both read it; it is not
     * changed after that.
     */
    private var pages = ArrayList<Tutorial>()

    /**
     * Each branch compares the clicked view's id with the id of one control looked up by ViewIds.
     */
    override fun onClick(view: View?) {
        // Skip and start act the same way.
        if (view?.id == findViewById<TextViewClickable>(ViewIds.tutorial_skip).id ||
                view?.id == findViewById<TextViewClickable>(ViewIds.tutorial_start).id) {
            finishTutorial()
        }

        if (view?.id == findViewById<ImageViewClickable>(ViewIds.tutorial_back).id) {
            // The pager clamps currentItem to its pages, and a change fires onPageSelected, which
            // refreshes the controls.
            findViewById<ViewPager>(ViewIds.tutorial_pager).currentItem = findViewById<ViewPager>(ViewIds.tutorial_pager).currentItem - 1
        }

        if (view?.id == findViewById<ImageViewClickable>(ViewIds.tutorial_next).id) {
            findViewById<ViewPager>(ViewIds.tutorial_pager).currentItem = findViewById<ViewPager>(ViewIds.tutorial_pager).currentItem + 1
        }
    }

    /**
     * The licence screen shows on launch until the first launch is marked done, here.
     */
    fun finishTutorial() {
        CoachUtils.markFirstTimeDone(applicationContext)
        // Example: a launch from an invitation with paired=true goes to Act_home. Without the
        // extra, the default false sends the user to connect with the partner.
        val next = if (intent.getBooleanExtra("paired", false)) {
            Intent(applicationContext, Act_home::class.java)
        } else {
            Intent(applicationContext, Act_connect_with_partner::class.java)
        }
        // All extras, "paired" included, are copied onto the next screen's intent.
        intent.extras?.let { next.putExtras(it) }
        startActivity(next)
        // finish takes the tutorial off the back stack, so back from the next screen does not
        // return here.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_tutorial)
        findViewById<TextViewClickable>(ViewIds.tutorial_skip).setText(R.string.skip)
        findViewById<TextViewClickable>(ViewIds.tutorial_start).setText(R.string.get_started)
        // All four controls share this activity as their listener, and onClick tells them apart by
        // id.
        findViewById<TextViewClickable>(ViewIds.tutorial_skip).setOnClickListener(this)
        findViewById<ImageViewClickable>(ViewIds.tutorial_back).setOnClickListener(this)
        findViewById<ImageViewClickable>(ViewIds.tutorial_next).setOnClickListener(this)
        findViewById<TextViewClickable>(ViewIds.tutorial_start).setOnClickListener(this)

        // Loaded before the page listener, the adapter and the first updateControls, which all
        // read pages.
        pages = loadPages()

        findViewById<ViewPager>(ViewIds.tutorial_pager)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                override fun onPageSelected(position: Int) {
                    updateControls(position)
                    CoachUtils2.scheduleAnnounceAndFocus(findViewById<ViewPager>(ViewIds.tutorial_pager))
                }

                override fun onPageScrollStateChanged(state: Int) {
                }
            })

        val toolbar = findViewById<Toolbar>(ViewIds.tutorial_toolbar)
        // The cast relies on the toolbar sitting in a RelativeLayout, as in act_tutorial.
        val params = toolbar.layoutParams as RelativeLayout.LayoutParams
        params.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)
        setSupportActionBar(toolbar)
        // The toolbar shows no home button or title; the ways out are skip, start or system back.
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        setupPager()
        // onPageSelected does not run for the first page.
        updateControls(0)
    }

    fun setupPager() {
        val pager = findViewById<ViewPager>(ViewIds.tutorial_pager)
        pager.adapter = AppTutorialPagerAdapter(this, pages)
        // Bound after the adapter is set, so it can read the page count.
        findViewById<PageIndicatorView>(ViewIds.tutorial_pager_indicator).setViewPager(pager)
    }

    /**
     * First page: skip and next; last page: back and start; others: back and next. A single page
     * offers start only.
     */
    fun updateControls(position: Int) {
        // last is -1 when no page was loaded. At position 0, back, next and skip then hide and
        // start shows, because 0 >= -1. With three pages last is 2, and position 1 shows back and
        // next.
        val last = pages.size - 1
        // Read as page N of M; for example, the second of three pages gives 2 and 3.
        findViewById<PageIndicatorView>(ViewIds.tutorial_pager_indicator).contentDescription =
            String.format(getString(R.string.page_d_of_d), position + 1, pages.size)
        findViewById<ImageViewClickable>(ViewIds.tutorial_back).visibility = if (position > 0) View.VISIBLE else View.GONE
        findViewById<ImageViewClickable>(ViewIds.tutorial_next).visibility = if (position < last) View.VISIBLE else View.GONE
        findViewById<TextViewClickable>(ViewIds.tutorial_skip).visibility = if (position == 0 && last > 0) View.VISIBLE else View.GONE
        findViewById<TextViewClickable>(ViewIds.tutorial_start).visibility = if (position >= last) View.VISIBLE else View.GONE
    }

    private fun loadPages(): ArrayList<Tutorial> {
        val result = ArrayList<Tutorial>()
        // When readAssetText returns null, an empty list comes back instead of an error.
        val json = CoachUtils.readAssetText(applicationContext, tutorialFile) ?: return result
        try {
            val array = JSONArray(json)
            for (i in 0 until array.length()) {
                val page = array.getJSONObject(i)
                // "text" is itself a ContentRenderer array; the adapter renders its JSON text.
                val text = page.optJSONArray("text")?.toString() ?: "[]"
                // hasNonNullJsonValue guards getString, which throws a JSONException when the key
                // is missing.
                val bg = if (CoachUtils.hasNonNullJsonValue(page, "bg")) page.getString("bg") else null
                // optString gives an empty string when title or image is missing.
                result.add(Tutorial(page.optString("title"), text, page.optString("image"), bg))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return result
    }
}
