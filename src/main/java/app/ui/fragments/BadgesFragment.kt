/*
 * Shows the user's milestones as badges in a three-column grid, with the data read from
 * BadgeDbHelper. onViewCreated loads the list once and binds it to a BadgeAdapter. Each onResume
 * then rereads the database, copies the new state into the existing Milestone objects and clears
 * the new-badge preference flag. onResume runs after onViewCreated, so helper, badges and adapter
 * are already set when refreshBadges uses them.
 */
package app.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.BadgeAdapter
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_home
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Milestone
import gov.va.mobilehealth.ncptsd.couplescoach.R

class BadgesFragment : BaseFragment() {
    lateinit var badges: ArrayList<Milestone>
    lateinit var helper: BadgeDbHelper
    lateinit var adapter: BadgeAdapter
    private var activity: Act_home? = null

    @Override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the host activity is not Act_home.
        activity = getActivity() as Act_home
    }

   @Override
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_badges, container, false)
    }

    @Override
    override fun onResume() {
        super.onResume()
        refreshBadges()
        // Clears the new-badge flag whenever this screen is shown; apply() writes it in the
        // background.
        CoachUtils.getPreferencesEditor(activity)?.putBoolean(AppConstants.PREF_NEW_BADGE, false)!!.apply()
    }

    @Override
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.badges_recycler)
            .setLayoutManager(GridLayoutManager(getActivity(), 3))
        requireView().findViewById<RecyclerView>(R.id.badges_recycler).setHasFixedSize(true)

        // load from db helper
        helper = BadgeDbHelper(requireActivity())
        badges = helper.getAll()
        setupAdapter()
    }

    /**
     * Merges fresh database rows into the list the adapter already holds, matching by stage. If
     * badge stage 2 has completed false and the reloaded stage 2 row has completed true, the
     * existing object becomes true. Reloaded stages with no match in badges are ignored, and
     * unmatched badges keep their old values. The adapter keeps the same list reference
     * throughout, so notifyDataSetChanged is enough to redraw.
     */
    fun refreshBadges() {
        val b: MutableList<Milestone> = helper.getAll()
        for (mm in badges) {
            for (bb in b) {
                if (mm.stage == bb.stage) {
                    mm.completed = bb.completed
                    mm.progresses = bb.progresses
                    break
                }
            }
        }
        adapter.notifyDataSetChanged()
    }

    fun setupAdapter() {
        // activity was set in onCreate, so the !! holds while the fragment is created.
        adapter = BadgeAdapter(activity!!, badges)
        requireView().findViewById< RecyclerView>(R.id.badges_recycler).adapter = adapter
    }
}
