/*
 * Shows the love quiz examples as swipeable pages. It reads a JSON array from the asset at
 * AppConstants.CONTENT_PATH plus the quateRa tool id plus "_examples.json" and builds one
 * QuateRaExampleFragment per element. These fragments go into a ViewPager through
 * FragmentListPagerAdapter, and a page indicator is linked to that pager. The toolbar is tinted
 * for the user's level, pushed below the status bar and set as the action bar, whose Up button
 * closes the screen.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_love_quiz

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import app.adapters.FragmentListPagerAdapter
import app.quatera.ui.QuateRaExampleFragment
import app.res.ViewIds
import com.rd.PageIndicatorView
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.R
import org.json.JSONArray
import org.json.JSONObject

class Act_love_quiz_examples : BaseBadgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_love_quiz_examples)

        val helper = LevelTheme
        helper.applyLevelToolbarColor(applicationContext, findViewById(ViewIds.love_quiz_examples_toolbar))
        helper.applyUserLevelBackground(applicationContext, findViewById<LinearLayout>(ViewIds.love_quiz_examples_layout))

        // Push the toolbar below the status bar
        val barParams = (findViewById(ViewIds.love_quiz_examples_toolbar) as Toolbar).layoutParams as LinearLayout.LayoutParams
        barParams.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        val toolId = ToolIds.quateRa()

        val examplesText = CoachUtils.readAssetText(
            applicationContext,
            AppConstants.CONTENT_PATH + toolId + "_examples.json"
        )

        // JSONArray throws JSONException if the asset text is not a JSON array, and getString
        // below throws if an element lacks "content", "button" or "refresher", so a malformed
        // asset stops onCreate.
        val jsonExamples = JSONArray(examplesText)
        val examplesList = ArrayList<Fragment>()
        var jsonObject: JSONObject

        // Page order follows array order and each fragment gets its own index; an array of three
        // objects gives pages 0, 1 and 2.
        for (i in 0 until jsonExamples.length()) {
            jsonObject = jsonExamples.getJSONObject(i)

            examplesList.add(
                QuateRaExampleFragment.newInstance(
                    i,
                    jsonObject.getString("content"),
                    jsonObject.getString("button"),
                    jsonObject.getString("refresher")
                )
            )
        }

        val adapter = FragmentListPagerAdapter(supportFragmentManager)
        adapter.replaceFragments(examplesList)
        findViewById<ViewPager>(ViewIds.love_quiz_examples_pager).adapter = adapter

        // A single page needs no page indicator
        if (examplesList.size == 1) {
            findViewById<PageIndicatorView>(ViewIds.love_quiz_examples_pager_indicator).visibility = View.GONE
        } else {
            // An empty array also reaches this branch, so the indicator is linked to a pager with
            // no pages.
            findViewById<PageIndicatorView>(ViewIds.love_quiz_examples_pager_indicator).setViewPager(findViewById(ViewIds.love_quiz_examples_pager))
        }

        setSupportActionBar(findViewById(ViewIds.love_quiz_examples_toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // finish() is called on Up, but super still runs and its result is returned.
            finish()
        }

        return super.onOptionsItemSelected(item)
    }
}
