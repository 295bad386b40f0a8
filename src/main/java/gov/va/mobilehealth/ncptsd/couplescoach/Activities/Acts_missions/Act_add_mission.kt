/*
 * Shows a screen that lists missions to add, split into a Personal tab and a Relationship tab.
 * Each tab selection rebuilds the shared missions list from MissionDatabase level by level.
 * refreshList then replaces the RecyclerView adapter with one built on that list, so every load
 * call must be followed by refreshList before anything appears. For each level, missions come from
 * one database query once the user's level from CoachHelpers has reached it, and from a different
 * query otherwise, and each group is sorted by title. When a screen started with requestCode
 * returns RESULT_OK, the activity flags missions as changed and closes.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout

import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionDatabase
import gov.va.mobilehealth.ncptsd.couplescoach.Data.UserProgress
import gov.va.mobilehealth.ncptsd.couplescoach.R

import app.adapters.MissionAdapter2

import java.util.ArrayList
import java.util.Collections

class Act_add_mission : BaseBadgeActivity() {
    /**
     * Replaced by a new list on each load call; it is null until the first load, and the adapter
     * receives it as it is.
     */
    private var missions: ArrayList<UserProgress>? = null
    /**
     * Matched against the incoming request code in onActivityResult; getRequestCode exposes it to
     * other code.
     */
    private val requestCode = 344
    /**
     * Each of these view properties calls findViewById on every access, so they work only after
     * setContentView in onCreate.
     */
    private val add_mission_tablayout: TabLayout get() = findViewById(R.id.add_mission_tablayout)
    private val add_mission_recyclerview: RecyclerView get() = findViewById(R.id.add_mission_recyclerview)
    private val add_mission_toolbar: Toolbar get() = findViewById(R.id.add_mission_toolbar)
    private val add_mission_layout: LinearLayout get() = findViewById(R.id.add_mission_layout)
    /**
     * Builds entries for levels 0 through 6, and each level starts with one entry made from its
     * level title. With the user at level 3, levels 0 to 3 use getPersonalMissions sorted by
     * NameSortFirst, and levels 4 to 6 use getPersonalMissionsAtLevel sorted by NameSortSecond.
     */
    fun loadPersonalMissions() {
        missions = ArrayList()
        val db = MissionDatabase(applicationContext)
        for (x in 0..6) {
            missions?.add(UserProgress(getString(CoachHelpers.getLevelTitle(x)), x, true))
            if (CoachHelpers.getLevel(applicationContext) >= x)
                run {
                    val sub = db.getPersonalMissions(x, CoachUtils.booleanToInt(false))
                    // Sorts in place by title; a null title in any mission makes the comparator
                    // throw NullPointerException.
                    Collections.sort(sub, NameSortFirst())
                    missions?.addAll(sub)
                }
            else {
                val oppSub = db.getPersonalMissionsAtLevel(x)
                Collections.sort(oppSub, NameSortSecond())
                missions?.addAll(oppSub)
            }
        }
    }

    /**
     * Same shape as loadPersonalMissions but covers only levels 2 through 6, giving five title
     * entries. It uses getUnpendingMissions for levels already reached and getNonPersonalMissions
     * for the rest.
     */
    fun loadRelationshipMissions() {
        missions = ArrayList()
        val db = MissionDatabase(applicationContext)
        for (x in 2..6) {
            missions?.add(UserProgress(getString(CoachHelpers.getLevelTitle(x)), x, true))
            if (CoachHelpers.getLevel(applicationContext) >= x)
                run {
                    var oppSub: MutableList<UserProgress> = db.getUnpendingMissions(x, CoachUtils.booleanToInt(false))
                    Collections.sort(oppSub, NameSortThird())
                    missions?.addAll(oppSub)
                }
            else {
                val oppSub = db.getNonPersonalMissions(x)
                Collections.sort(oppSub, NameSortFourth())
                missions?.addAll(oppSub)
            }
        }
    }

    fun getRequestCode(): Int {
        return requestCode
    }

    fun setupTabs() {
        // Tab position 0 is Personal and 1 is Relationship; onTabSelected and onCreate both rely
        // on this order.
        add_mission_tablayout.addTab(add_mission_tablayout.newTab().setText(R.string.personal))
        add_mission_tablayout.addTab(add_mission_tablayout.newTab().setText(R.string.relationship))
        // The first tab is already selected by addTab before this listener is attached, so no
        // event fires for it and onCreate loads the personal list itself.
        add_mission_tablayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabUnselected(tab: TabLayout.Tab) {

            }
            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                when (tab.position) {
                    0 -> {
                        loadPersonalMissions()
                        refreshList()
                    }
                    1 -> {
                        loadRelationshipMissions()
                        refreshList()
                    }
                }
            }
        })
        CoachUtils.applyTabFont(applicationContext, add_mission_tablayout)
    }

    fun refreshList() {
        // A new adapter is built on each refresh rather than notifying the old one, so it always
        // holds the latest list object.
        add_mission_recyclerview.adapter = MissionAdapter2(this, null, missions, true, false, false)
    }

    override fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(reqCode, resultCode, data)
        // Only an OK result on this activity's own request code closes the screen; cancelled or
        // other results leave it open.
        if (reqCode == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                CoachHelpers.setMissionsChanged(this.application, true)
                finish()
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_add_mission)
        LevelTheme.applyLevelToolbarColor(applicationContext, add_mission_toolbar)
        LevelTheme.applyUserLevelBackground(applicationContext, add_mission_layout)
        LevelTheme.applyLevelGroupColor(applicationContext, add_mission_tablayout)
        // The cast requires the toolbar's parent to be a LinearLayout, and the top margin pushes
        // the toolbar below the status bar.
        val params = add_mission_toolbar.layoutParams as LinearLayout.LayoutParams
        params.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)
        add_mission_recyclerview.layoutManager = LinearLayoutManager(applicationContext)
        add_mission_recyclerview.setHasFixedSize(true)
        // setupTabs runs first so that the tabs exist before the personal list loads and before
        // tab 1 can be selected.
        setupTabs()
        loadPersonalMissions()
        refreshList()
        if (intent != null && intent.getBooleanExtra("relationship",false))
        {
            // Selecting tab 1 fires onTabSelected, which replaces the personal list just shown
            // with the relationship list.
            add_mission_tablayout.getTabAt(1)?.select()
        }

        setSupportActionBar(add_mission_toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The Up arrow closes this screen rather than navigating to a parent activity.
        if (id == android.R.id.home) {
            finish()
            // This ID represents the Home or Up button. In the case of this
            // activity, the Up button is shown.
            return true
        }
        return super.onOptionsItemSelected(item)
    }

}
