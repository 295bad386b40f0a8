/*
 * Shows the stored pet packing items as a list inside the host activity, lets the user delete one
 * after a Yes/No dialog, and moves to the contacts intro step when the app's broadcast action
 * arrives. The items are held in the host's meansSafety field, shared with the adapter: loadList
 * reads type "packing_pet" from ChangeRepository only when that list is empty, and
 * removeItemConfirmed deletes from storage and the same list before redrawing. The receiver is
 * registered in onResume and removed in onPause, so navigation is driven only while the fragment
 * is resumed.
 */
package app.brarerio.fragments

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
import app.coach.ui.adapter.PetListAdapter

import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_my_safety_plan.Act_my_safety_plan_creation
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils

class PetFragment : BaseFragment() {

    /**
     * Assigned in onCreate; used for the shared meansSafety list and for showFragment.
     */
    lateinit var act:Act_my_safety_plan_creation
    /**
     * A fresh receiver is made on every onResume and unregistered in onPause.
     */
    private var receiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Throws ClassCastException when attached to any activity other than
        // Act_my_safety_plan_creation.
        act  = activity as Act_my_safety_plan_creation
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.frag_package_list, container, false)
    }
    override fun onPause() {
        // Balances the registration in onResume so the broadcast is ignored while paused.
        requireActivity().unregisterReceiver(receiver)
        super.onPause()
    }
    override fun onResume() {
        super.onResume()
        // The filter admits only intents whose action is AppConstants.broadcastAction().
        val filter = IntentFilter(AppConstants.broadcastAction())
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action
                // On the broadcast action, show the next fragment
                if (action == AppConstants.broadcastAction()) {
                    // The host replaces this step with ContactsIntroFragment under the where_to_go
                    // title.
                    val nextFrag = ContactsIntroFragment()
                    val title = getString(R.string.where_to_go)
                    act.showFragment(nextFrag, title)
                }
            }
        }
        requireActivity().registerReceiver(receiver, filter)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // RV
        requireView().findViewById<RecyclerView>(ViewIds.package_list_recycler).layoutManager = LinearLayoutManager(activity)
        // Lets the RecyclerView treat data changes as not affecting its own bounds.
        requireView().findViewById<RecyclerView>(ViewIds.package_list_recycler).setHasFixedSize(true)
        // Runs after onCreateView because loadList looks the RecyclerView up through requireView.
        loadList()
        val handler = Handler()
        // The accessibility hint is spoken 300 ms later rather than during view creation.
        handler.postDelayed({ announceHint(view) }, 300)
    }

    private fun announceHint(view: View){
        view.announceForAccessibility(getString(R.string.for_your_pet))
    }

    /**
     * Nothing is deleted unless the user chooses Yes in the dialog.
     */
    fun confirmDelete(id: String) {
        val msg = getString(R.string.really_delete_item)
        val dialog = CoachUtils.createAlertDialog(requireActivity(), msg)
        dialog.setPositiveButton(R.string.yes) { di, i ->
            removeItemConfirmed(id, di, i)
        }.setNegativeButton(R.string.no) { di, i ->
            dismissDialog(di, i)
        }.create().show()
    }

    /**
     * Deletes from storage, then removes the first list entry with a matching id; an unknown id
     * leaves the list unchanged.
     */
    private fun removeItemConfirmed(id: String, di: DialogInterface, i: Int) {
        // Remove from storage
        val cr = ChangeRepository(requireActivity())
        cr.deleteItem(id)
        // Remove from the list
        val list = act.meansSafety!!
        // Searches by id because only the id is passed in, not the list position.
        for (p in list.indices) {
            if (list[p].id == id) {
                list.removeAt(p)
                // Leaving at once after removal keeps later indices from being read after the list
                // has shifted.
                break
            }
        }
        // Redraw
        requireView().findViewById<RecyclerView>(ViewIds.package_list_recycler).announceForAccessibility(getString(R.string.item_removed))
        // The whole list is redrawn since the adapter is not told which row went away.
        requireView().findViewById<RecyclerView>(ViewIds.package_list_recycler).adapter?.notifyDataSetChanged()
    }

    private fun dismissDialog(dialog: DialogInterface, i: Int) {
        dialog.dismiss()
    }
    /**
     * Example: a non-empty meansSafety with 2 pets is shown as it is; an empty one is replaced by
     * all stored items of type "packing_pet". A null field throws at the !!.
     */
    fun loadList() {
        // Use whatever is in the activity, or else load it from storage
        val list = act.meansSafety!!
        if (list.isEmpty()) {
            val cr = ChangeRepository(requireActivity())
            // Keeping the loaded list on the activity means deletes and the adapter work on one
            // object.
            act.meansSafety = cr.getItemsOfType("packing_pet")
        }
        val sList = act.meansSafety!!
        // The adapter gets this fragment plus the list that removeItemConfirmed edits.
        val adapter = PetListAdapter(this, sList)
        requireView().findViewById<RecyclerView>(ViewIds.package_list_recycler).adapter = adapter
    }

}
