package app.brarerio.fragments

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.res.ViewIds
import app.coach.ui.adapter.PackingChecklistAdapter
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_my_safety_plan.Act_my_safety_plan_creation
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils

class PackageListFragment : BaseFragment() {

    lateinit var act: Act_my_safety_plan_creation
    private var receiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The cast runs before super.onCreate; the item list lives on this activity, so it
        // outlives the fragment.
        act = activity as Act_my_safety_plan_creation
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.frag_package_list, container, false)
    }

    override fun onResume() {
        super.onResume()

        // Receiver that moves on to the next screen when the broadcast arrives
        val broadcastFilter = IntentFilter(AppConstants.broadcastAction())
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Check that it is the correct intent being broadcast
                if (intent.action == AppConstants.broadcastAction()) {
                    // Move to next fragment
                    act.showFragment(PapersFragment(), getString(R.string.packing_list))
                }
            }
        }
        // Registered only between onResume and onPause, so the broadcast moves on to
        // PapersFragment only while this list is the visible screen.
        requireActivity().registerReceiver(receiver, broadcastFilter)
    }

    override fun onPause() {
        requireActivity().unregisterReceiver(receiver)
        super.onPause()
    }

    /**
     * Loads in the variables for the view and sets up it up.
     *
     * @param view The view that is associated with the fragment
     * @param savedInstanceState The Bundle for the fragment
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set up Recycler View
        val recyclerView = view.findViewById<RecyclerView>(ViewIds.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.setHasFixedSize(true)

        // Call setupList to set the adapter
        setupList()

        // Announce the section for accessibility after a short delay
        val handler = Handler()
        // Handler() binds to the current thread's looper, here the main thread, and the section
        // name is announced 300 ms after the view is created.
        handler.postDelayed({
            view.announceForAccessibility(getString(R.string.basic_supplies))
        }, 300)
    }

    /**
     * Initializes the RecyclerView and populates it with the data.
     */
    fun setupList() {
        // If the list is empty, load the packing list items from the repository
        if (act.internalCopingStrategies.isEmpty()) {
            val repository = ChangeRepository(requireActivity())
            // Items are loaded only when the list is empty, so deletions already applied to the
            // activity's list survive recreating this fragment.
            act.internalCopingStrategies = repository.getItemsOfType("packing_list")
        }

        // Instantiate PackingChecklistAdapter with the list of items
        val adapter = PackingChecklistAdapter(this, act.internalCopingStrategies!!)
        // requireView throws unless the view exists, so setupList must run after onCreateView.
        val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.recyclerView)
        recyclerView.adapter = adapter
    }

    /**
     * Asks the user to confirm and then deletes the selected item
     * @param id The identifier of the item that the user wants to delete
     */
    @SuppressLint("NotifyDataSetChanged")
    fun confirmDelete(id: String) {
        // Nothing is deleted unless the user confirms; the stored copy is removed before the
        // in-memory list.
        val alertDialog = CoachUtils.createAlertDialog(
            requireActivity(),
            getString(R.string.really_delete_item)
        )
            .setPositiveButton(R.string.yes) { _: DialogInterface, _: Int ->
                // User selects yes
                // Delete the item from the repository
                ChangeRepository(requireActivity()).deleteItem(id)
                // Remove the item from the in-memory list
                for (i in 0 until act.internalCopingStrategies!!.size) {
                    // Only the first item with this id is removed. The loop range was fixed before
                    // removeAt, so without the break it would run past the shrunk list.
                    if (act.internalCopingStrategies!![i].id == id) {
                        // When it is found then remove it from the list
                        act.internalCopingStrategies!!.removeAt(i)
                        break
                    }
                }
                val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.recyclerView)
                recyclerView.announceForAccessibility(getString(R.string.item_removed))
                // Every row is rebound because the removed position is not passed to the adapter.
                recyclerView.adapter?.notifyDataSetChanged()
            }
            .setNegativeButton(R.string.no) { dialog: DialogInterface, _: Int ->
                // Dismiss the dialog when the user selects "no"
                dialog.dismiss()
            }

        alertDialog.create().show()
    }
}
