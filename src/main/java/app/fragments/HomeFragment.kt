/*
 * Runs Act_home's tabbed home screen. A TabLayout's four positions match the TAB_ constants, and a
 * container keeps one child fragment per position under a fixed tag. Every switch goes through
 * showTab, which adds, shows, replaces or hides the tagged fragments in one transaction. It then
 * tells each BaseFragment tab whether it is visible and sets Act_home's toolbar. Taps reach
 * showTab through the tab listener. Code paths go through selectTab, which raises
 * selectingFromCode so the listener does not run showTab a second time. currentTab is saved with
 * the instance state, so a recreated screen returns to the same tab.
 */
package app.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.tabs.TabLayout

import app.fragments.tabs.HomeProgressFragment
import app.fragments.tabs.HomeToolsFragment
import app.fragments.tabs.LoveNotesNoPartnerFragment
import app.fragments.tabs.LoveNotesStartupFragment
import app.fragments.tabs.MessagesFragment
import app.res.ViewIds

import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_home
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme

/**
 * The Home entry of Act_home: four tabs, Home (coach and missions), Tools, Progress and Notes.
 * Each tab's fragment is added once and then shown or hidden, and told through
 * onVisibilityChanged. The local broadcast ACTION_CHANGE_TAB_NOTES (a love-notes reminder) opens
 * the Notes tab.
 */
class HomeFragment : BaseFragment() {
    /**
     * Set in onCreate by a cast that throws when the host is any other activity.
     */
    lateinit var act: Act_home
    /**
     * Kept in step by showTab and written to the saved state; for example, Notes reopens as
     * position 3.
     */
    private var currentTab = TAB_HOME
    /**
     * True while a tab is selected from code, so the tab listener does not switch a second time.
     */
    private var selectingFromCode = false
    /**
     * Registered only between onResume and onPause.
     */
    private var bRec: BroadcastReceiver? = null

    companion object {
        const val TAB_HOME = 0
        const val TAB_TOOLS = 1
        const val TAB_PROGRESS = 2
        const val TAB_NOTES = 3

        /**
         * Indexed by the TAB_ constants. Each tag finds its tab's one fragment in
         * childFragmentManager, which is how tabs are found again after a restore.
         */
        private val tabTags = arrayOf("home_tab_home", "home_tab_tools", "home_tab_progress", "home_tab_notes")
        /**
         * Listened for only on LocalBroadcastManager, so senders must use that manager.
         */
        private const val ACTION_CHANGE_TAB_NOTES = "gov.va.mobilehealth.ncptsd.couplescoach.ACTION_CHANGE_TAB_NOTES"
        // Any value but the learn mode makes Act_home's search icon open the tools search.
        private const val SEARCH_MODE_TOOLS = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host must be Act_home, whose toolbar this fragment updates.
        act = activity as Act_home
        if (savedInstanceState != null) {
            // A missing key falls back to the Home tab.
            currentTab = savedInstanceState.getInt("currentTab", TAB_HOME)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tabLayout = requireView().findViewById<TabLayout>(ViewIds.home_tablayout)
        LevelTheme.applyLevelGroupColor(requireActivity(), tabLayout)
        // The order of addTab fixes positions 0 to 3, the TAB_ values above.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.home))
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tools))
        tabLayout.addTab(tabLayout.newTab().setText(R.string.your_progress))
        tabLayout.addTab(tabLayout.newTab().setText(R.string.notes))
        // Applied after all four tabs exist, so every tab gets the font.
        CoachUtils.applyTabFont(requireActivity(), tabLayout)

        // The listener is added only after this selection, so no showTab runs here; the explicit
        // showTab below does that work.
        selectingFromCode = true
        tabLayout.getTabAt(currentTab)?.select()
        selectingFromCode = false

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (!selectingFromCode) {
                    // Reselecting the current tab does nothing, since onTabReselected is empty.
                    showTab(tab.position, null)
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // After a restore the child fragments are back already and only need showing.
        showTab(currentTab, null)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Lets onCreate restore the same tab after recreation.
        outState.putInt("currentTab", currentTab)
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter(ACTION_CHANGE_TAB_NOTES)
        bRec = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == ACTION_CHANGE_TAB_NOTES) {
                    selectNotesTab()
                }
            }
        }
        // A new receiver on each resume. Its reaction calls selectNotesTab, which needs the view
        // to exist.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(bRec!!, filter)
    }

    override fun onPause() {
        super.onPause()
        // Once removed, a broadcast sent while this fragment is paused does not switch tabs.
        bRec?.let { LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(it) }
        bRec = null
    }

    /**
     * Shows the tab's fragment, adding it the first time, and hides the others. With a
     * replacement, the tab's current fragment is dropped for it.
     */
    fun showTab(position: Int, replacement: Fragment?) {
        // Recorded first, so onSaveInstanceState and later calls see the new tab even while the
        // transaction is still pending.
        currentTab = position
        val fm = childFragmentManager
        val container = requireView().findViewById<FrameLayout>(ViewIds.home_tabs_container)
        val tx = fm.beginTransaction()
        // For example, position 2 with Home and Tools already added: Home and Tools are hidden,
        // Progress is created on first use, and Notes is skipped because it has no fragment yet.
        for (i in tabTags.indices) {
            val existing = fm.findFragmentByTag(tabTags[i])
            if (i == position) {
                // Remove and add happen in one transaction under the same tag, so after the commit
                // the tab holds only the replacement.
                if (replacement != null) {
                    existing?.let { tx.remove(it) }
                    tx.add(container.id, replacement, tabTags[i])
                } else if (existing == null) {
                    tx.add(container.id, createTab(i), tabTags[i])
                } else {
                    tx.show(existing)
                }
            } else if (existing != null) {
                tx.hide(existing)
            }
        }
        // On the first showing (from onViewCreated) the transaction runs with the parent's own;
        // later switches run at once, so the tabs' hidden flags are current when they are told.
        if (!isResumed) {
            // commit only queues the transaction, and on this path no tab receives
            // onVisibilityChanged.
            tx.commit()
        } else {
            tx.commitNow()
            // Tabs that are not BaseFragment, or not yet added, are skipped by the as? cast.
            for (i in tabTags.indices) {
                (fm.findFragmentByTag(tabTags[i]) as? BaseFragment)?.onVisibilityChanged(i == position)
            }
        }
        // A position outside 0..3 hides every tab and falls to the Home toolbar branch.
        updateToolbar(position)
    }

    private fun createTab(position: Int): Fragment {
        // Called only for a tab with no fragment under its tag, so each tab is built once unless
        // replaced. Any other position gets app.fragments.tabs.HomeFragment, written in full
        // because this class has the same simple name.
        return when (position) {
            TAB_TOOLS -> {
                val fragment = HomeToolsFragment()
                val args = Bundle()
                // HomeToolsFragment reads curTab from its arguments; 0 opens Suggested.
                args.putInt("curTab", 0)
                fragment.arguments = args
                fragment
            }
            TAB_PROGRESS -> HomeProgressFragment()
            TAB_NOTES -> createNotesFragment()
            else -> app.fragments.tabs.HomeFragment()
        }
    }

    /**
     * Same rule as Act_cta_badge's notes section: before the tutorial is seen the no-partner
     * screen, then the startup screen (choose an avatar) until the user has an avatar, then the
     * messages.
     */
    private fun createNotesFragment(): Fragment {
        if (CoachHelpers.isTutorialSeen(requireActivity())) {
            val profile = CoachHelpers.loadProfile(requireActivity())
            // A null profile counts the same as a profile without an avatar.
            return if (profile?.myAvatar == null) LoveNotesStartupFragment() else MessagesFragment()
        }
        return LoveNotesNoPartnerFragment()
    }

    private fun updateToolbar(position: Int) {
        // Runs after every switch, so the toolbar matches the tab just shown.
        when (position) {
            TAB_TOOLS -> {
                act.setToolbarTitle(getString(R.string.tools))
                // Only Tools shows the search icon; every other branch hides it.
                act.setSearchMode(SEARCH_MODE_TOOLS)
                act.showAvatar(false)
            }
            TAB_PROGRESS -> {
                act.setToolbarTitle(getString(R.string.your_progress))
                act.hideSearchIcon()
                act.showAvatar(false)
            }
            TAB_NOTES -> {
                act.setToolbarTitle(getString(R.string.notes))
                act.hideSearchIcon()
                // The avatar needs the profile, which exists once the tutorial is seen.
                act.showAvatar(CoachHelpers.isTutorialSeen(requireActivity()))
            }
            else -> {
                act.setToolbarTitle(getString(R.string.home))
                act.hideSearchIcon()
                act.showAvatar(false)
            }
        }
    }

    /**
     * Moves the tab strip to the tab and shows it.
     */
    fun selectTab(position: Int, replacement: Fragment?) {
        val tabLayout = requireView().findViewById<TabLayout>(ViewIds.home_tablayout)
        // Keeps the listener from running showTab, so showTab runs once here with the replacement
        // the listener cannot pass.
        selectingFromCode = true
        tabLayout.getTabAt(position)?.select()
        selectingFromCode = false
        showTab(position, replacement)
    }

    fun selectNotesTab() {
        // Also the target of the ACTION_CHANGE_TAB_NOTES receiver. With no replacement, an
        // existing Notes fragment is shown as it is.
        selectTab(TAB_NOTES, null)
    }

    /**
     * The Notes tab with the messages, e.g. once the avatar is chosen on the startup screen.
     */
    fun showNotesContent() {
        // Replaces whatever Notes fragment exists, for example the startup screen, with a new
        // MessagesFragment under the same tag.
        selectTab(TAB_NOTES, MessagesFragment())
    }

    /**
     * true opens the Tools tab, false the Progress tab.
     */
    fun selectTabByFlag(flag: Boolean) {
        selectTab(if (flag) TAB_TOOLS else TAB_PROGRESS, null)
    }

    /**
     * Shows or hides the user's avatar in Act_home's toolbar, e.g. after one was picked.
     */
    fun setActivityVisible(visible: Boolean) {
        // Changes only the toolbar; the next tab switch sets the avatar again through
        // updateToolbar.
        act.showAvatar(visible)
    }
}
