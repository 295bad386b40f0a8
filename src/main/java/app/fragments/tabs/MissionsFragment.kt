/*
 * Lists missions from MissionDatabase under two tabs, personal and relationship. Each list is
 * grouped by level behind header entries, sorted by title inside each level, and shown through a
 * fresh MissionAdapter2 that is scrolled to the user's current level. currentTab comes from the
 * newInstance argument and decides which loader runs. Changing tabs rebuilds missions and then
 * calls refreshList, so each loader must fill missions before refreshList reads it. On first use a
 * tutorial overlay hides the list until it is dismissed, and the dismissal is stored in
 * preferences. An OK result under requestCode marks missions as changed and reloads the current
 * tab.
 */
package app.fragments.tabs

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.MissionAdapter2
import app.res.ViewIds
import com.google.android.material.tabs.TabLayout
import gov.va.mobilehealth.ncptsd.couplescoach.Data.UserProgress
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionDatabase

/**
 * A simple [Fragment] subclass.
 * Use the [MissionsFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class MissionsFragment : Fragment() {

    /**
     * Each loader replaces this list rather than clearing it. For every level that has missions,
     * it holds one header entry built with the level title, the level and true, followed by that
     * level's missions.
     */
    private var missions: ArrayList<UserProgress> = ArrayList()
    /**
     * 0 selects the personal list. Any other value loads the relationship list in onViewCreated
     * and onActivityResult.
     */
    private var currentTab: Int = 0
    /**
     * The index passed to scrollToPosition. refreshList overwrites it whenever an entry's order
     * matches the user's level.
     */
    private var scrollPosition: Int = 0
    val requestCode = 345

    companion object {


        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment MissionsFragment.
         */
        fun newInstance(tab: Int): MissionsFragment {
            val fragment = MissionsFragment()
            val args = Bundle()
            // This "curTab" argument is read back in onCreate.
            args.putInt("curTab", tab)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The argument is read only on first creation, so a fragment restored from saved state
        // starts with currentTab at 0.
        if (savedInstanceState == null) {
            if (arguments != null) {
                currentTab = requireArguments().getInt("curTab", 0)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.frag_add_missions, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(ViewIds.addMissionRecycler).layoutManager = LinearLayoutManager(requireActivity())
        requireView().findViewById<RecyclerView>(ViewIds.addMissionRecycler).setHasFixedSize(true)

        val layout = requireView().findViewById<TabLayout>(ViewIds.addMissionTabLayout)
        LevelTheme.applyLevelGroupColor(requireActivity(), layout)
        val prefs = CoachUtils.getPreferences(requireActivity())!!
        // The tutorial flag defaults to true, so the overlay keeps appearing until
        // onTutorialDismissClick stores false. INVISIBLE hides the list but keeps its space in the
        // layout.
        if (prefs.getBoolean(AppConstants.tutorialPrefKey(), true)) {
            val overlay = requireView().findViewById<NestedScrollView>(ViewIds.addMissionTutorialOverlay)
            overlay.visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(ViewIds.addMissionContent).visibility = View.INVISIBLE
            LevelTheme.applyLevelGradient(requireActivity(), overlay)
            val tutorialAsset = CoachUtils.readAssetText(requireActivity(), "missions_tutorial.json")
            ContentRenderer.renderContent(requireActivity(), layoutInflater, requireView().findViewById<LinearLayout>(ViewIds.addMissionTutorialContent), tutorialAsset!!, R.dimen.txt_normal, R.dimen.padding_large, android.R.color.white, noPadding = false, whiteButtons = false)
            val dismissBtn = requireView().findViewById<AppCompatButton>(ViewIds.addMissionTutorialDismiss)
            dismissBtn.setOnClickListener { v: View -> onTutorialDismissClick(v) }
        }
        // setupTabs needs the inflated view, and it must run before the list is loaded.
        setupTabs()
        if (currentTab == 0) {
            loadAllMissions()
        } else {
            loadRelationshipMissions()
        }
        refreshList()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            // For example, a scrollPosition of 5 becomes 4, but refreshList replaces it whenever
            // an entry matches the user's level.
            scrollPosition--
            val app = requireActivity().application
            // This flag is stored against the application, so it lasts beyond this fragment.
            CoachHelpers.setMissionsChanged(app, true)
            if (currentTab == 0) {
                loadAllMissions()
                refreshList()
            } else {
                loadRelationshipMissions()
                refreshList()
            }
        }
    }

    private fun onTutorialDismissClick(v: View) {
        val editor = CoachUtils.getPreferencesEditor(requireActivity())
        editor?.putBoolean(AppConstants.tutorialPrefKey(), false)?.apply()
        val overlay = requireView().findViewById<NestedScrollView>(ViewIds.addMissionTutorialOverlay)
        overlay.visibility = View.GONE
        requireView().findViewById<LinearLayout>(ViewIds.addMissionContent).visibility = View.VISIBLE
    }

    /**
     * All four comparators compare titles with String.compareTo, which is case-sensitive, so
     * "Zeta" sorts before "alpha". Every title must be non-null, or the sort throws.
     */
    private val nameComparator = Comparator { n1: UserProgress, n2: UserProgress ->
        n1.title!!.compareTo(n2.title!!)
    }

    private val fallbackNameComparator = Comparator { n1: UserProgress, n2: UserProgress ->
        n1.title!!.compareTo(n2.title!!)
    }

    private val timelineNameComparator = Comparator { n1: UserProgress, n2: UserProgress ->
        n1.title!!.compareTo(n2.title!!)
    }

    private val fallbackTimelineNameComparator = Comparator { n1: UserProgress, n2: UserProgress ->
        n1.title!!.compareTo(n2.title!!)
    }

    fun setCurrentTab(tab: Int) {
        currentTab = tab
    }

    fun setScrollPosition(position: Int) {
        scrollPosition = position
    }

    fun setupTabs() {
        val tabs = requireView().findViewById<TabLayout>(ViewIds.addMissionTabLayout)
        tabs.addTab(tabs.newTab().setText(R.string.personal))
        tabs.addTab(tabs.newTab().setText(R.string.relationship))
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Only positions 0 and 1 exist, because exactly two tabs are added above.
                when (tab.position) {
                    0 -> {
                        setCurrentTab(0)
                        loadAllMissions()
                        refreshList()
                    }
                    1 -> {
                        setCurrentTab(1)
                        loadRelationshipMissions()
                        refreshList()
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        val tabLayout = requireView().findViewById<TabLayout>(ViewIds.addMissionTabLayout)
        CoachUtils.applyTabFont(requireActivity(), tabLayout)
        // TabLayout selects the first tab it is given before this listener is attached. Selecting
        // tab 0 here therefore counts as a reselection and does nothing. Selecting tab 1 fires
        // onTabSelected, so the relationship list is loaded and refreshed once here and again in
        // onViewCreated.
        tabs.getTabAt(currentTab)?.select()
    }

    fun refreshList() {
        val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.addMissionRecycler)
        // A new adapter is built over the current missions list on every call.
        val adapter = MissionAdapter2(requireActivity(), this, missions, true, false, false)
        recyclerView.adapter = adapter
        val level = CoachHelpers.getLevel(requireActivity())
        // Scroll to the first entry that belongs to the user's current level
        for ((i, mission) in missions.withIndex()) {
            val lvl = mission.order
            if (lvl != null && lvl == level) {
                scrollPosition = i
                break
            }
        }
        recyclerView.layoutManager?.scrollToPosition(scrollPosition)
    }

    private fun loadAllMissions() {
        missions = ArrayList()
        val db = MissionDatabase(requireActivity())
        // Goes through levels 0 to 6. Levels at or below the user's level use getPersonalMissions,
        // and higher levels use getPersonalMissionsAtLevel, so at level 2 levels 0 to 2 come from
        // the first query and 3 to 6 from the second. A header is added only when that level
        // returned missions.
        for (i in 0..6) {
            if (CoachHelpers.getLevel(requireActivity()) >= i) {
                val priMissions = db.getPersonalMissions(i, CoachUtils.booleanToInt(false))
                if (priMissions.isNotEmpty()) {
                    missions.add(UserProgress(getString(CoachHelpers.getLevelTitle(i)), i, true))
                }
                priMissions.sortWith(nameComparator)
                missions.addAll(priMissions)
            } else {
                val priTempMissions = db.getPersonalMissionsAtLevel(i)
                if (priTempMissions.isNotEmpty()) {
                    missions.add(UserProgress(getString(CoachHelpers.getLevelTitle(i)), i, true))
                }
                priTempMissions.sortWith(fallbackNameComparator)
                missions.addAll(priTempMissions)
            }
        }
    }

    private fun loadRelationshipMissions() {
        missions = ArrayList()
        val db = MissionDatabase(requireActivity())
        // The relationship list starts at level 2 and covers five levels. Unlocked levels query
        // getUnpendingMissions, and locked levels query getNonPersonalMissions.
        for (i in 2..6) {
            if (CoachHelpers.getLevel(requireActivity()) >= i) {
                val relMissions = db.getUnpendingMissions(i, CoachUtils.booleanToInt(false))
                if (relMissions.isNotEmpty()) {
                    missions.add(UserProgress(getString(CoachHelpers.getLevelTitle(i)), i, true))
                }
                relMissions.sortWith(timelineNameComparator)
                missions.addAll(relMissions)
            } else {
                val relTempMissions = db.getNonPersonalMissions(i)
                if (relTempMissions.isNotEmpty()) {
                    missions.add(UserProgress(getString(CoachHelpers.getLevelTitle(i)), i, true))
                }
                relTempMissions.sortWith(fallbackTimelineNameComparator)
                missions.addAll(relTempMissions)
            }
        }
    }
}
