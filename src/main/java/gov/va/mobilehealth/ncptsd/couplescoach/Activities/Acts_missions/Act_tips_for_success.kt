/*
 * Shows a mission's tips as swipeable pages in a LoopingViewPager under a level-themed image
 * header. onCreate reads the "mission" extra, sizes the top space and the card from screen
 * metrics, colours the toolbar, background and button, and parses mission.code as a JSON array
 * with one string per tip. With exactly one tip, the "more tips" button is hidden and
 * ResourcePagerAdapter gets false as its third argument; otherwise it gets true. The button moves
 * the pager forward by one page.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Space

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView

import com.asksira.loopingviewpager.LoopingViewPager

import app.res.ViewIds
import app.adapters.ResourcePagerAdapter

import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.LinearLayoutClickable
import gov.va.mobilehealth.ncptsd.couplescoach.Data.UserProgress
import gov.va.mobilehealth.ncptsd.couplescoach.R

import org.json.JSONArray

/**
 * mission and jArr are lateinit and set in onCreate, so neither can be read before it runs or
 * after the early finish.
 */
class Act_tips_for_success : BaseBadgeActivity() {
    /** Current mission */
    lateinit var mission: UserProgress
    lateinit var jArr: JSONArray
    /**
     * Filled from jArr in onCreate and passed to the adapter as its page texts.
     */
    private val tipTexts = ArrayList<String>()

    /**
     * On create
     *
     * @param savedInstanceState Bundle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // check if extras exist
        if (this.intent.extras == null) {
            this.finish()
            return
        }
        // get mission
        this.mission =
            this.intent.getSerializableExtra("mission") as UserProgress

        // set view
        setContentView(R.layout.act_tips_for_success)

        // resize layout for dynamic screen sizes
        // top space is below the toolbar plus half of the screen width
        val imageSize = CoachUtils.getRealScreenWidth(this) / 2
        // The space reaches below the status bar and action bar, minus the large padding, plus
        // half the screen width. For example, with width 1080, status bar 63, action bar 147 and
        // padding 32, this gives 63 + 147 - 32 + 540 = 718 px.
        val imageViewTopSpaceSize = CoachUtils.getStatusBarHeight(applicationContext) +
                CoachUtils.getActionBarHeight(this) -
                this.resources.getDimensionPixelSize(R.dimen.padding_large) + imageSize

        val cardViewSize = CoachHelpers.getCardHeight(this)

        (this.findViewCached(ViewIds.tips_for_success_top_space) as Space).layoutParams.height = imageViewTopSpaceSize
        (this.findViewCached(ViewIds.tips_for_success_card) as CardView).layoutParams.height = cardViewSize

        val toolbar = this.findViewCached(ViewIds.tips_for_success_toolbar) as Toolbar
        LevelTheme.applyLevelToolbarColor(this.applicationContext, toolbar)

        // user level color for background
        val layout = this.findViewCached(ViewIds.tips_for_success_top_layout) as RelativeLayout
        LevelTheme.applyUserLevelBackground(this.applicationContext, layout)

        val nextButton = this.findViewCached(ViewIds.tips_for_success_btn_more_tips) as LinearLayoutClickable
        LevelTheme.applyLevelButtonBackground(this.applicationContext, nextButton)

        // set margins to int status bar height manually
        val params =
            (this.findViewCached(ViewIds.tips_for_success_toolbar) as Toolbar).layoutParams as LinearLayout.LayoutParams
        params.setMargins(0, CoachUtils.getStatusBarHeight(this.applicationContext), 0, 0)

        // mission.code must be a JSON array string; JSONArray throws JSONException if it is not.
        this.jArr = JSONArray(this.mission.code)

        // Only a length of exactly one hides the button; an empty array leaves it visible.
        if (this.jArr.length() == 1) {
            (this.findViewCached(ViewIds.tips_for_success_btn_more_tips) as LinearLayoutClickable).visibility =
                View.GONE
        }

        (this.findViewCached(ViewIds.tips_for_success_image) as ImageView).setImageResource(
            CoachUtils.getDrawableResourceId(
                this.applicationContext,
                this.mission.iconName
            )
        )

        // show the next tip on click
        val activity = this
        (this.findViewCached(ViewIds.tips_for_success_btn_more_tips) as LinearLayoutClickable).setOnClickListener {
            (activity.findViewCached(ViewIds.tips_for_success_pager) as LoopingViewPager).setCurrentItem((activity.findViewCached(ViewIds.tips_for_success_pager) as LoopingViewPager).getCurrentItem() + 1)
        }

        // adding tips to array
        for (i in 0 until jArr.length()) {
            // Tips keep their array order, which becomes the page order.
            this.tipTexts.add(this.jArr.getString(i))
        }

        // setting adapter
        if (this.jArr.length() == 1) {
            // setActivity is called before the adapter is attached to the pager, in both branches.
            val adapter = ResourcePagerAdapter(this, this.tipTexts, false)
            adapter.setActivity(this)
            (this.findViewCached(ViewIds.tips_for_success_pager) as LoopingViewPager).setAdapter(adapter)
        } else {
            val adapter = ResourcePagerAdapter(this, this.tipTexts, true)
            adapter.setActivity(this)
            (this.findViewCached(ViewIds.tips_for_success_pager) as LoopingViewPager).setAdapter(adapter)
        }

        // The action bar is set only after the pager is filled; the calls below use ?. because
        // supportActionBar is nullable.
        this.setSupportActionBar(this.findViewCached(ViewIds.tips_for_success_toolbar) as Toolbar)

        // configure action bar
        val ab = this.supportActionBar
        ab?.setDisplayHomeAsUpEnabled(true)
        ab?.setDisplayShowHomeEnabled(true)
        ab?.setDisplayShowTitleEnabled(false)
        ab?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    /**
     * Overriding "options item selected"
     *
     * @param item
     * @return
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // handle action bar item clicks
        val id = item.itemId

        // Finishing does not return here, so the click still goes on to
        // super.onOptionsItemSelected.
        if (id == android.R.id.home) {
            this.finish()
        }

        return super.onOptionsItemSelected(item)
    }

    /** Manual find view by id with caching */
    private val viewCache: LinkedHashMap<Int, View> = LinkedHashMap()
    /**
     * Returns the cached view if one exists; a null lookup is not stored, so missing ids are
     * searched again each time.
     */
    private fun findViewCached(id: Int): View? {
        return viewCache[id] ?: findViewById<View?>(id).apply {
            if (this != null) {
                viewCache[id] = this
            }
        }
    }
}
