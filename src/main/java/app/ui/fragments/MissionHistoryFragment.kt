/*
 * Lists mission status history from MissionDatabase in a RecyclerView. onViewCreated configures
 * the list and creates the database helper. onResume, which always follows onViewCreated, calls
 * loadHistory, so helper is set before it is used. The list is rebuilt from the database every
 * time the screen comes back to the foreground.
 */
package app.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.MissionHistoryAdapter
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionDatabase

class MissionHistoryFragment : BaseFragment() {

    lateinit var helper: MissionDatabase

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_mission_history, container, false)
    }

    override fun onResume() {
        super.onResume()

        loadHistory()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(ViewIds.mission_history_rview).layoutManager = LinearLayoutManager(requireActivity())
        requireView().findViewById<RecyclerView>(ViewIds.mission_history_rview).setHasFixedSize(true)

        helper = MissionDatabase(requireActivity())

    }

    fun loadHistory() {

        // The whole history is read fresh, and the old adapter is replaced instead of updated.
        val history = helper.getStatusHistory()

        val adapter = MissionHistoryAdapter(requireActivity(), history)

        requireView().findViewById<RecyclerView>(ViewIds.mission_history_rview).adapter = adapter

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
