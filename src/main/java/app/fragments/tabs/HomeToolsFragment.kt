/*
 * Shows tools in a tab layout with three tabs, suggested, all and favorites, that all fill one
 * RecyclerView through a ToolAdapter. Suggested and All read the allTools list taken from App.
 * Favorites reads the user data database each time it is shown. The selectedTab value is shared
 * state. It comes from the "curTab" argument in onCreate, or from stored preferences in setupTabs
 * when it is still -1. Tab selection updates and stores it, and onResume checks it to decide
 * whether to redraw favorites. onViewCreated must assign allTools before setupTabs, because
 * setupTabs immediately calls the show methods that read it.
 */
package app.fragments.tabs

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.ToolAdapter
import app.res.ViewIds
import com.google.android.material.tabs.TabLayout
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.App
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers.Helpers
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Mission
import gov.va.mobilehealth.ncptsd.couplescoach.R
import java.util.Comparator

/**
 * Tools tab: suggested, all and favorite tools
 */
class HomeToolsFragment: BaseFragment() {



    // All tools, loaded in onViewCreated
    lateinit var allTools : ArrayList<Mission>


    // Workflow State variables
    private var selectedTab = -1


    /**
     * OnCreate [@override]
     * @param savedInstanceState the saved activity instance state
     * Prepare fragment configuration.
     */
    override fun onCreate (savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are read only on a fresh create with an attached activity. requireArguments
        // throws if the fragment has no arguments bundle. After a restore from saved state,
        // selectedTab stays -1, so setupTabs falls back to the stored preference.
        when {
            savedInstanceState != null -> {
            }
            activity != null -> {
                selectedTab = requireArguments().getInt("curTab", 0)
            }
        }
    }

    /**
     * OnCreateView [@override]
     * @return the inflated Tools view
     */
    override fun onCreateView (inflater: LayoutInflater, group: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_home_tools, group, false)
    }


    /**
     * OnResume [@override]
     * Manage actions to take when the Activity comes into focus.
     */
    override fun onResume () {
        super.onResume()
        // Favorites are redrawn only when the changed flag is set and the favorites tab is the
        // current one. The flag is cleared on every resume, so a change made while another tab was
        // showing is not redrawn later. That tab instead reads the database fresh when it is
        // selected.
        if (Helpers.isFavoritesChanged(requireActivity().application) && selectedTab == 2){
            showFavorites()
        }
        Helpers.setFavoritesChanged(requireActivity().application, false)
    }


    /**
     * OnViewCreated [@override]
     */
    override fun onViewCreated( view : View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A fixed-size hint for the RecyclerView. The three show methods only swap its adapter.
        requireView().findViewById<RecyclerView>(ViewIds.home_tools_recyclerview).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(ViewIds.home_tools_recyclerview).layoutManager = LinearLayoutManager(context)
        val layout = requireView().findViewById<TabLayout>(ViewIds.home_tools_tablayout)
        LevelTheme.applyLevelGroupColor(requireActivity(), layout)

        // The cast requires the application class to be App. This assignment must come before
        // setupTabs, which reads allTools.
        allTools = (requireActivity().application as App).tools
        setupTabs()
    }

    /**
     * Shows all tools, sorted by title
     */
    private fun showAllTools() {
        val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.home_tools_recyclerview)
        // Every show method resets the same top padding and replaces the adapter, so switching
        // tabs rebuilds the whole list.
        recyclerView.setPadding(0, resources.getDimensionPixelSize(R.dimen.padding_mlarge), 0, 0)
        // sortedWith returns a new list, so allTools keeps its order. The copy into ArrayList
        // matches the list type passed to ToolAdapter elsewhere.
        val sortedList = allTools.sortedWith(ToolNameComparator())
        val arrayList = ArrayList(sortedList)
        recyclerView.adapter = ToolAdapter(requireActivity(), arrayList)

        // Hides the message text and level header, which the other tabs may have made visible.
        requireView().findViewById<AppCompatTextView>(ViewIds.home_tools_txt_list).visibility = View.GONE
        requireView().findViewById<LinearLayout>(ViewIds.home_tools_layout_title_level).visibility = View.GONE
    }
    /**
     * Shows the favorite tools stored in the user data database
     */
    private fun showFavorites() {
        // A new helper is created on each call, so the list reflects the database at the moment
        // the tab is shown.
        val db = UserDataDbHelper(requireActivity())
        val favoriteTools : ArrayList<Mission> = db.getTools(requireActivity().application)
        // Retrieve and manage views
        val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.home_tools_recyclerview)
        recyclerView.setPadding(0, resources.getDimensionPixelSize(R.dimen.padding_mlarge), 0, 0)
        recyclerView.adapter = ToolAdapter(requireActivity(), favoriteTools)

        // With no favorites, the shared message text explains the empty list instead of leaving a
        // blank RecyclerView.
        if (favoriteTools.isEmpty()) {
            // Display "No Favorites Selected" when the list is empty
            val emptyText = requireView().findViewById<AppCompatTextView>(ViewIds.home_tools_txt_list).apply {
                    text = getString(R.string.no_favorite_tool_selected)
                    visibility = View.VISIBLE
            }
        } else {
            // Hide the "No Favorites Selected" text when the list is not empty
            requireView().findViewById<AppCompatTextView>(ViewIds.home_tools_txt_list).visibility = View.GONE
        }

        // The level header belongs only to the Suggested tab.
        requireView().findViewById<LinearLayout>(ViewIds.home_tools_layout_title_level).visibility = View.GONE

    }
    /**
     * Shows the tools of the current level, sorted by title
     */
    private fun showSuggested() {
        val filteredTools : ArrayList<Mission> = ArrayList()
        // Keeps only tools whose level equals the current level. For example, at level 2 only
        // level-2 tools remain. getLevel is called again for every tool.
        for (tool in allTools){
            if (tool.level == Helpers.getLevel(requireActivity())){
                filteredTools.add(tool)
            }
        }
        val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.home_tools_recyclerview)
        recyclerView.setPadding(0, resources.getDimensionPixelSize(R.dimen.padding_mlarge), 0, 0)
        val sortedList = filteredTools.sortedWith(ToolTitleComparator())
        val arrayList = ArrayList(sortedList)
        recyclerView.adapter = ToolAdapter(requireActivity(), arrayList)

        // At level 0 the message text replaces the level label. At any other level the label shows
        // and the message hides.
        if(Helpers.getLevel(requireActivity()) == 0){
            val empty =  requireView().findViewById<AppCompatTextView>(ViewIds.home_tools_txt_list).apply{
                text = getString(R.string.once_on_level_1_start_recommending)
                visibility = View.VISIBLE
            }
           requireView().findViewById<AppCompatTextView>(ViewIds.home_tools_txt_level).visibility = View.GONE
        } else {
            requireView().findViewById<AppCompatTextView>(ViewIds.home_tools_txt_list).visibility = View.GONE
            requireView().findViewById<AppCompatTextView>(ViewIds.home_tools_txt_level).visibility = View.VISIBLE
        }

        // The header stays visible on this tab at every level, including level 0.
        requireView().findViewById<LinearLayout>(ViewIds.home_tools_layout_title_level).visibility = View.VISIBLE

    }


    /**
     * Sets up tabs
     */
    @SuppressLint("CutPasteId")
    private fun setupTabs() {

        // Tabs are added in the order 0 suggested, 1 all, 2 favorites. These positions are the
        // values used by the listener, selectedTab and the stored preference.
        val tabs = requireView().findViewById<TabLayout>(ViewIds.home_tools_tablayout).apply {
            addTab(this.newTab().setText(R.string.suggested))
            addTab(this.newTab().setText(R.string.all))
            addTab(this.newTab().setText(R.string.favorites))
            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab) {} // Required, but not used.

                // [When tab is selected...]
                override fun onTabSelected(tab: TabLayout.Tab) =  when (tab.position) {
                    0 -> {
                        selectedTab = 0
                        CoachUtils.getPreferencesEditor(context)?.putInt( AppConstants.getCurrentTabKey(), 0)?.apply()
                        showSuggested()
                    }

                    1 -> {
                        selectedTab = 1
                        CoachUtils.getPreferencesEditor(context)?.putInt( AppConstants.getCurrentTabKey(), 1)?.apply()
                        showAllTools()
                    }

                    2 -> {
                        selectedTab = 2
                        CoachUtils.getPreferencesEditor(context)?.putInt( AppConstants.getCurrentTabKey(), 2)?.apply()
                        showFavorites()
                    }
                    else -> {} // Necessary
                }
                override fun onTabUnselected(tab: TabLayout.Tab) {}

            })
        }

        // Still -1 only when onCreate did not read the arguments. The stored tab, default 0, is
        // used instead. The !! throws if no preferences are returned.
        if (selectedTab == -1){
            selectedTab = CoachUtils.getPreferences(context)?.getInt(AppConstants.getCurrentTabKey(), 0)!!.toInt()
        }

        // An out-of-range value yields a null tab, and nothing is selected.
        tabs.getTabAt(selectedTab)?.select()	// Select current tab.
        CoachUtils.applyTabFont(requireActivity(), tabs)
        // Fills the list directly, because select() may not fire onTabSelected, for example when
        // the tab is already selected. Values other than 0 to 2 leave the list empty.
        when (selectedTab) {
            0 -> {
                showSuggested()
            }
            1 -> {
                showAllTools()
            }
            2 -> {
                showFavorites()
            }
        }


        // Builds the header label. At level 3 it reads "my missions, level " plus the count label.
        // At level 0 the "my missions" part is dropped. From level 6 up the "level " word is
        // dropped, giving "my missions, " plus the count.
        val labelTxt: StringBuilder  = StringBuilder("")

        if(Helpers.getLevel(requireActivity()) != 0){
            labelTxt.append(getString(R.string.my_missions) + ", ")
        }
        if(Helpers.getLevel(requireActivity()) < 6){labelTxt.append(requireActivity().getString(R.string.level) + " ")}

        labelTxt.append(Helpers.getCheckInCountLabel(requireActivity()))

        // Colors the header group and message text for the current level. The title comes from the
        // level's own string.
        val layout = requireView().findViewById<LinearLayout>(ViewIds.home_tools_layout_title_level)
        LevelTheme.applyLevelGroupColor(requireActivity(), layout)

        val levelText = requireView().findViewById<AppCompatTextView>(ViewIds.home_tools_txt_list)
        LevelTheme.applyLevelViewColor(requireActivity(), levelText)

        val titleTxt = requireView().findViewById<AppCompatTextView>(ViewIds.home_tools_txt_title).apply {
            text = getString(Helpers.getLevelTitle(Helpers.getLevel(requireActivity())))
        }
        requireView().findViewById<AppCompatTextView>(ViewIds.home_tools_txt_level).text = labelTxt.toString()

    }


    /**
     * OnDestroyView [@override]
     */
    override fun onDestroyView () {
        // Only delegates to the superclass.
        super.onDestroyView()
    }

    /**
     Comparator Classes for list items
      */
    class ToolNameComparator: Comparator<Mission> {
        /**
         * Orders tools by title through compareValues, which puts a null title before any non-null
         * title.
         */
        override fun compare(tool1: Mission, tool2: Mission): Int {
            return compareValues(tool1.title, tool2.title)
        }
    }
    /**
     * Applies the same title ordering as ToolNameComparator. Suggested uses this one, All uses the
     * other, and the result is the same order.
     */
    class ToolTitleComparator: Comparator<Mission> {
        override fun compare(tool1: Mission, tool2: Mission): Int {
            return compareValues(tool1.title, tool2.title)
        }
    }

}
