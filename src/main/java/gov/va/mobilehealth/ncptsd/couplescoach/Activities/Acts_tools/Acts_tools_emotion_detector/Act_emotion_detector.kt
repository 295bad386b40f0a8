/*
 * Shows the emotion detector tool: a level-themed toolbar and background, search, info and
 * favorite icons, and two tabs that swap LastThreeEntriesFragment or AllEntriesFragment into a
 * container. The favorite state is kept through UserDataDbHelper. onCreate reads it to set the
 * icon and its description, and toggleFavorite flips both the stored state and the UI, then marks
 * favorites as changed on the application. helper must be assigned before the favorite check and
 * before any click, which onCreate does before wiring the icons. Views are looked up through
 * findViewCached, which memoizes them in viewCache.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_emotion_detector

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar

import com.google.android.material.tabs.TabLayout

import app.res.ViewIds
import app.tools.emotion.months.AllEntriesFragment
import app.tools.emotion.months.LastThreeEntriesFragment

import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.Data.TMonth
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_emotion_detector : BaseBadgeActivity() {
    /**
     * lateinit, so reading it before onCreate assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var helper: UserDataDbHelper
    /**
     * When non-null it is handed to AllEntriesFragment.newInstance on selecting the second tab; it
     * is public and nothing in this class assigns it.
     */
    var entryData: TMonth? = null

    /**
     * Maps layout ids to views found by findViewCached for the life of the activity.
     */
    private val viewCache = mutableMapOf<Int, View>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_emotion_detector)

        LevelTheme.applyLevelToolbarColor(
            applicationContext,
            findViewCached<Toolbar>(ViewIds.emotion_detector_toolbar)!!
        )
        LevelTheme.applyUserLevelBackground(
            applicationContext,
            findViewCached<LinearLayout>(ViewIds.emotion_detector_layout)!!
        )
        // The tab strip also gets the level's group colour.
        LevelTheme.applyLevelGroupColor(
            applicationContext,
            findViewCached<TabLayout>(ViewIds.emotion_detector_tablayout)!!
        )
        (findViewCached<Toolbar>(ViewIds.emotion_detector_toolbar)!!.layoutParams as LinearLayout.LayoutParams).setMargins(
            0,
            CoachUtils.getStatusBarHeight(applicationContext),
            0,
            0
        )

        // Has to come before the click listeners and the hasTool check below, which both use
        // helper.
        helper = UserDataDbHelper(applicationContext)

        // Each icon passes the clicked view to its handler.
        findViewCached<ImageViewClickable>(ViewIds.emotion_detector_img_search)!!.setOnClickListener { openSearch(it) }
        findViewCached<ImageViewClickable>(ViewIds.emotion_detector_img_info)!!.setOnClickListener { openInfo(it) }
        findViewCached<ImageViewClickable>(ViewIds.emotion_detector_img_favorite)!!.setOnClickListener { toggleFavorite(it) }

        // Update favorite icon
        if (helper.hasTool(ToolIds.emotionDetector())) {
            // A tool already stored as a favorite shows the full icon with the "unfavorite"
            // description, which names the action a tap will take; otherwise it shows the border
            // icon with "favorite".
            CoachUtils.setDescription(
                applicationContext,
                findViewCached<ImageViewClickable>(ViewIds.emotion_detector_img_favorite)!!,
                getString(R.string.unfavorite_tool)
            )
            findViewCached<ImageViewClickable>(ViewIds.emotion_detector_img_favorite)!!.setImageResource(R.drawable.icon_favorite_full)
        } else {
            CoachUtils.setDescription(
                applicationContext,
                findViewCached<ImageViewClickable>(ViewIds.emotion_detector_img_favorite)!!,
                getString(R.string.favorite_tool)
            )
            findViewCached<ImageViewClickable>(ViewIds.emotion_detector_img_favorite)!!.setImageResource(R.drawable.icon_favorite_border)
        }

        // Tabs and the first fragment are set up before the toolbar becomes the action bar.
        setupTabs()
        setSupportActionBar(findViewCached<Toolbar>(ViewIds.emotion_detector_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Opens the search screen with no extras; this screen stays underneath it.
     */
    private fun openSearch(v: View) {
        val i = Intent(applicationContext, Act_emotion_detector_search::class.java)
        startActivity(i)
    }

    /**
     * Opens the info screen with no extras, the same way as search.
     */
    private fun openInfo(v: View) {
        val i = Intent(applicationContext, Act_emotion_detector_info::class.java)
        startActivity(i)
    }

    /**
     * The decision comes from the database, not from the icon shown. If the tool is absent, it is
     * inserted with the current level, the full icon is shown, the change is announced to
     * accessibility services and the description is switched; if present, the reverse happens.
     */
    private fun toggleFavorite(v: View) {
        val dbHelperLocal = helper // Use class property
        if (!dbHelperLocal.hasTool(ToolIds.emotionDetector())) {
            val toolId = ToolIds.emotionDetector()
            // The user's current level is stored together with the tool id.
            val level = CoachHelpers.getLevel(applicationContext)
            dbHelperLocal.insertTool(toolId, level)
            this.findViewCached<ImageViewClickable>(ViewIds.emotion_detector_img_favorite)!!.setImageResource(R.drawable.icon_favorite_full)
            this.findViewCached<ImageViewClickable>(ViewIds.emotion_detector_img_favorite)!!
                .announceForAccessibility(this.getString(R.string.tool_favorited))
            CoachUtils.setDescription(
                applicationContext,
                this.findViewCached<ImageViewClickable>(ViewIds.emotion_detector_img_favorite)!!,
                this.getString(R.string.unfavorite_tool)
            )
        } else {
            dbHelperLocal.deleteTool(ToolIds.emotionDetector())
            this.findViewCached<ImageViewClickable>(ViewIds.emotion_detector_img_favorite)!!.setImageResource(R.drawable.icon_favorite_border)
            this.findViewCached<ImageViewClickable>(ViewIds.emotion_detector_img_favorite)!!
                .announceForAccessibility(this.getString(R.string.tool_unfavorite))
            CoachUtils.setDescription(
                applicationContext,
                this.findViewCached<ImageViewClickable>(ViewIds.emotion_detector_img_favorite)!!,
                this.getString(R.string.favorite_tool)
            )
        }
        // Set after either branch, so every toggle marks the favorites as changed.
        CoachHelpers.setFavoritesChanged(this.getApplication(), true)
    }

    /**
     * The two tabs are added at positions 0 and 1, matching the branches in onTabSelected.
     */
    fun setupTabs() {
        val dbTabLayout = this.findViewCached<TabLayout>(ViewIds.emotion_detector_tablayout)!!
        dbTabLayout.addTab(dbTabLayout.newTab().setText(R.string.last_3_entries))
        dbTabLayout.addTab(dbTabLayout.newTab().setText(R.string.all_entries))

        dbTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                val fm = this@Act_emotion_detector.supportFragmentManager
                val ft = fm.beginTransaction()
                // Any other position adds nothing, leaving an empty transaction to commit.
                when (tab.position) {
                    0 -> {
                        val fragment = LastThreeEntriesFragment()
                        ft.replace(
                            this@Act_emotion_detector.findViewCached<FrameLayout>(ViewIds.emotion_detector_container)!!.id,
                            fragment
                        )
                    }

                    1 -> {
                        // A new fragment is built on each selection, carrying entryData when it is
                        // set.
                        val fragment = if (this@Act_emotion_detector.entryData != null) {
                            // If entryData is not null, use the newInstance method
                            AllEntriesFragment.newInstance(this@Act_emotion_detector.entryData!!)
                        } else {
                            // If entryData is null, use the default constructor
                            AllEntriesFragment()
                        }
                        ft.replace(
                            this@Act_emotion_detector.findViewCached<FrameLayout>(ViewIds.emotion_detector_container)!!.id,
                            fragment
                        )
                    }
                }
                // commitAllowingStateLoss lets the replace go through even after the activity
                // state is saved, at the cost of it not being restored.
                ft.commitAllowingStateLoss()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })
        // Applied after both tabs exist, so both get the font.
        CoachUtils.applyTabFont(this, dbTabLayout)

        // Show the default fragment
        dbTabLayout.getTabAt(0)?.select()
        // TabLayout selects the first tab added by itself, so the select call above reaches the
        // empty onTabReselected; this transaction is what puts the first fragment in place.
        val fm = this.supportFragmentManager
        val ft = fm.beginTransaction()
        ft.replace(
            this.findViewCached<FrameLayout>(ViewIds.emotion_detector_container)!!.id,
            LastThreeEntriesFragment()
        ).commitAllowingStateLoss()
    }

    // findViewById() with null-safe caching
    public fun <T : View> findViewCached(id: Int): T? {
        // On a miss nothing is cached, so the lookup is retried on the next call; the cast to T is
        // unchecked.
        return (viewCache.getOrPut(id) { findViewById(id) ?: return null }) as T
    }
}
