/*
 * Shows lessons (Learn items) in one RecyclerView under three tabs: a level-filtered suggested
 * list, all lessons grouped under per-level headers, and saved favorites. onViewCreated takes the
 * lesson list from the LearnsHolder session cache and then calls setupTabs, which adds the tabs,
 * wires the listener, restores the last tab from preferences and loads that tab's list. Each show
 * method builds a fresh LearnAdapter, replaces the list's adapter and sets the top padding that
 * tab uses. onResume reloads favorites only when a shared flag says they changed and the favorites
 * tab is showing, then clears the flag.
 */
package app.fragments.tabs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import app.adapters.LearnAdapter
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Learn
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LearnsHolder
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ProgressDialog2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper

class LearnFragment : BaseFragment() {

    /**
     * Stays null unless the session cache holds learns; the show methods read it through orEmpty,
     * so null acts as an empty list.
     */
    private var learnList: ArrayList<Learn>? = null
    private var learnPanelLoader: ProgressDialog2? = null
    /**
     * Index of the current tab: 0 suggested, 1 all, 2 favorites. It is saved under learnTabPrefKey
     * and read by onResume to decide whether to reload.
     */
    var selectedTab: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.frag_home_learn, container, false)
        learnPanelLoader = ProgressDialog2(requireActivity())
        return view
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared below on every resume, even when no reload ran; this is harmless
        // because the favorites tab reads the database again whenever it is selected.
        if (CoachHelpers.isLearnFavoritesChanged(requireActivity().application)) { //favorite lessons were updated -> reload
            if (selectedTab == 2) { //showing favorites -> reload
                showFavoriteLearns()
            }
        }
        CoachHelpers.setLearnFavoritesChanged(requireActivity().application, false) //reset flag
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //setup the recyclerview
        requireView().findViewById<RecyclerView>(ViewIds.home_learn_list).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(ViewIds.home_learn_list).layoutManager = LinearLayoutManager(activity)

        // Colours the tab layout to match the user's level group.
        LevelTheme.applyLevelGroupColor(requireActivity(), requireView().findViewById(ViewIds.home_learn_tablayout))

        //get the session cache "learns" list, if we have one
        val hodler = LearnsHolder.getOrCreateInstance()
        // Only a cache that already holds learns is used. Otherwise learnList stays null, so the
        // suggested tab is empty and the all tab shows only headers, while favorites still come
        // from the database.
        if (hodler?.learns != null) {
            val holder = LearnsHolder.getOrCreateInstance()
            learnList = holder?.learns
        }

        // Must run after learnList is set, because setupTabs loads the restored tab's list right
        // away.
        setupTabs()
    }

    /**
     * Adds the tabs in the order the listener and selectedTab rely on (0 suggested, 1 all, 2
     * favorites), restores the saved tab and loads its list.
     */
    fun setupTabs() {
        //add the tabs programmatically
        requireView().findViewById<TabLayout>(ViewIds.home_learn_tablayout).addTab(requireView().findViewById<TabLayout>(ViewIds.home_learn_tablayout).newTab().setText(R.string.suggested))
        requireView().findViewById<TabLayout>(ViewIds.home_learn_tablayout).addTab(requireView().findViewById<TabLayout>(ViewIds.home_learn_tablayout).newTab().setText(R.string.all))
        requireView().findViewById<TabLayout>(ViewIds.home_learn_tablayout).addTab(requireView().findViewById<TabLayout>(ViewIds.home_learn_tablayout).newTab().setText(R.string.favorites))

        //tab selected listener
        requireView().findViewById<TabLayout>(ViewIds.home_learn_tablayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Each branch saves its index so the next setupTabs reopens the same tab, then
            // rebuilds the list for that tab.
            override fun onTabSelected(tab: TabLayout.Tab) {
                when (tab.position) {
                    0 -> {
                        //"suggested"
                        selectedTab = 0
                        CoachUtils.getPreferencesEditor(activity)?.putInt(AppConstants.learnTabPrefKey, 0)?.apply()
                        showFilteredLearns()
                    }
                    1 -> {
                        //"all" - lessons grouped by level
                        selectedTab = 1
                        CoachUtils.getPreferencesEditor(activity)?.putInt(AppConstants.learnTabPrefKey, 1)?.apply()
                        showLessonsByLevel()
                    }
                    2 -> {
                        //"favorites"
                        selectedTab = 2
                        CoachUtils.getPreferencesEditor(activity)?.putInt(AppConstants.learnTabPrefKey, 2)?.apply()
                        showFavoriteLearns()
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // A missing value defaults to 0. Because the listener is already attached, selecting tab 1
        // or 2 fires onTabSelected and loads the list. Tab 0 is already selected when it is added
        // first, so select() reaches only the empty onTabReselected, and the when below does the
        // loading.
        selectedTab = CoachUtils.getPreferences(activity)?.getInt(AppConstants.learnTabPrefKey, 0)!!
        requireView().findViewById<TabLayout>(ViewIds.home_learn_tablayout).getTabAt(selectedTab)?.select()

        //apply font to all tabs
        CoachUtils.applyTabFont(requireActivity(), requireView().findViewById(ViewIds.home_learn_tablayout))

        //now, load the list
        when (selectedTab) {
            // A stored value outside 0..2 makes getTabAt return null, so no tab is selected and no
            // list is loaded.
            0 -> showFilteredLearns()
            1 -> showLessonsByLevel()
            2 -> showFavoriteLearns()
            else -> {
                //do nothing
            }
        }
    }

    /**
     * Sorts every lesson by title, then adds a header Learn(name, level, true) for each of levels
     * 1 to 5, each followed by the lessons whose category contains that level's category. A lesson
     * matching two levels appears under both headers; one matching none is left out. A null
     * category throws.
     */
    fun showLessonsByLevel() {
        val sorted: List<Learn> = learnList.orEmpty().sortedWith { o1: Learn, o2: Learn -> compareByTitle(o1, o2)}

        val lessonList = ArrayList<Learn>()

        //add a header per level, followed by that level's lessons
        lessonList.add(Learn(getString(R.string.lev_1_name), 1, true))
        for (learn in sorted) {
            if (learn.category!!.contains(AppConstants.level1Category)) {
                lessonList.add(learn)
            }
        }
        lessonList.add(Learn(getString(R.string.lev_2_name), 2, true))
        for (learn in sorted) {
            if (learn.category!!.contains(AppConstants.level2Category)) {
                lessonList.add(learn)
            }
        }
        lessonList.add(Learn(getString(R.string.lev_3_name), 3, true))
        for (learn in sorted) {
            if (learn.category!!.contains(AppConstants.level3Category)) {
                lessonList.add(learn)
            }
        }
        lessonList.add(Learn(getString(R.string.lev_4_name), 4, true))
        for (learn in sorted) {
            if (learn.category!!.contains(AppConstants.level4Category)) {
                lessonList.add(learn)
            }
        }
        lessonList.add(Learn(getString(R.string.lev_5_name), 5, true))
        for (learn in sorted) {
            if (learn.category!!.contains(AppConstants.level5Category)) {
                lessonList.add(learn)
            }
        }

        //reset the padding, because favorites uses a bigger top padding
        requireView().findViewById<RecyclerView>(ViewIds.home_learn_list).setPadding(0, 0, 0, 0)
        requireView().findViewById<RecyclerView>(ViewIds.home_learn_list).adapter = LearnAdapter(requireActivity(), lessonList)
    }

    /**
     * Reads favorites from UserDataDbHelper on every call rather than from the session cache, so
     * changes made on other screens show up.
     */
    fun showFavoriteLearns() {
        //load the saved favorite lessons
        val learns: ArrayList<Learn> = UserDataDbHelper(requireActivity()).getLearns()

        //adjust the top padding for the recyclerview
        requireView().findViewById<RecyclerView>(ViewIds.home_learn_list).setPadding(0, resources.getDimensionPixelSize(R.dimen.padding_mlarge), 0, 0)
        requireView().findViewById<RecyclerView>(ViewIds.home_learn_list).adapter = LearnAdapter(requireActivity(), learns)
    }

    /**
     * Keeps only the lessons whose id is in the ID array for the user's stored level. Level 0
     * gives an empty array and so no lessons. Levels 1 to 5 pick their own array. Any other value,
     * including null when preferences are unavailable, uses allLearnIds. For example, level 3
     * keeps the lessons listed in level3LearnIds and sorts them by title.
     */
    fun showFilteredLearns() {
        val filteredLearns = ArrayList<Learn>()

        //get the user's selected level from shared prefs
        val selectedLevel: Int? = CoachUtils.getPreferences(context)?.getInt(AppConstants.getLevelKey(), AppConstants.getDefaultLevel())

        //get the filter list of learn IDs for this level
        val filterArray: Array<String>
        when (selectedLevel) {
            0 -> {
                filterArray = emptyArray()
            }
            1 -> {
                filterArray = AppConstants.level1LearnIds
            }
            2 -> {
                filterArray = AppConstants.level2LearnIds
            }
            3 -> {
                filterArray = AppConstants.level3LearnIds
            }
            4 -> {
                filterArray = AppConstants.level4LearnIds
            }
            5 -> {
                filterArray = AppConstants.level5LearnIds
            }
            else -> {
                filterArray = AppConstants.allLearnIds
            }
        }

        //filter the full list of learn objects
        for (learn: Learn in learnList.orEmpty()) {
            // A membership test on an Array is a linear scan, so the work grows with the number of
            // lessons times the number of ids.
            if (learn.id in filterArray) {
                filteredLearns.add(learn)
            }
        }
        //sort the filtered list alpha by title
        val sorted: List<Learn> = filteredLearns.sortedWith { o1: Learn, o2: Learn -> compareAutoTitles(o1, o2)}

        //restore the top padding for the recyclerview
        requireView().findViewById<RecyclerView>(ViewIds.home_learn_list).setPadding(0, resources.getDimensionPixelSize(R.dimen.padding_mlarge), 0, 0)
        requireView().findViewById<RecyclerView>(ViewIds.home_learn_list).adapter = LearnAdapter(requireActivity(), ArrayList(sorted))
    }

    /**
     * Reduces String.compareTo to -1, 0 or 1. The comparison is case-sensitive and goes by
     * character code, so "Zoo" sorts before "apple". A null title throws.
     */
    private fun compareByTitle(learn1: Learn, learn2: Learn): Int {
        //sort ascending by title for alpha order
        return when {
            learn1.title!!.compareTo(learn2.title!!) > 0 -> { 1 }
            learn1.title!!.compareTo(learn2.title!!) < 0 -> { -1 }
            else -> { 0 }
        }
    }

    /**
     * Gives the same ordering as compareByTitle and is used for the suggested tab.
     */
    private fun compareAutoTitles(learn1: Learn, learn2: Learn): Int {
        return when {
            learn1.title!!.compareTo(learn2.title!!) > 0 -> { 1 }
            learn1.title!!.compareTo(learn2.title!!) < 0 -> { -1 }
            else -> { 0 }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
