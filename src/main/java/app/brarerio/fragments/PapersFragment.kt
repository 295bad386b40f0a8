/*
 * Shows the stored "papers" items as a list inside the host activity, lets the user delete one
 * after a Yes/No dialog, and moves to the packing-list step when the app's broadcast action
 * arrives. The list object lives in the host's socialSupports field and is shared with the
 * adapter: loadList fills it from ChangeRepository only when it is empty, and removeItemConfirmed
 * deletes from storage and from that same list before redrawing. The receiver exists only between
 * onResume and onPause, so the step change can only happen while this fragment is in the
 * foreground.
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
import app.coach.ui.adapter.PaperListAdapter

import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_my_safety_plan.Act_my_safety_plan_creation
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils

class PapersFragment : BaseFragment() {

    /**
     * Set in onCreate; every later step reads and writes the shared list and calls showFragment
     * through this reference.
     */
    lateinit var act:Act_my_safety_plan_creation
    /**
     * Replaced with a new receiver on each onResume and unregistered in the matching onPause.
     */
    private var receiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The cast throws ClassCastException if the fragment is attached to any other activity, so
        // it only works under Act_my_safety_plan_creation.
        act  = activity as Act_my_safety_plan_creation
        super.onCreate(savedInstanceState)
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.frag_package_list, container, false)
    }
    override fun onPause() {
        // Pairs with the registration in onResume, so a paused fragment does not react to the
        // broadcast.
        requireActivity().unregisterReceiver(receiver)
        super.onPause()
    }
    override fun onResume() {
        super.onResume()
        // Only intents whose action equals AppConstants.broadcastAction() reach the receiver
        // below.
        val filter = IntentFilter(AppConstants.broadcastAction())
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action
                // On the broadcast action, show the next fragment
                if (action == AppConstants.broadcastAction()) {
                    // The host swaps in the packing-list fragment with its title, leaving the
                    // papers step.
                    val nextFrag = PackingListFragment()
                    val title = getString(R.string.packing_list)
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
        // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip a
        // full relayout.
        requireView().findViewById<RecyclerView>(ViewIds.package_list_recycler).setHasFixedSize(true)
        // loadList uses requireView, so it has to run here, after onCreateView has returned the
        // layout.
        loadList()
        val handler = Handler()
        // The announcement is posted to run 300 ms later rather than during view creation.
        handler.postDelayed({ announceHint(view) }, 300)
    }
    private fun announceHint(view: View){
        view.announceForAccessibility(getString(R.string.important_papers))
    }
    /**
     * Only the Yes button deletes; No just closes the dialog and leaves storage and the list
     * unchanged.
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
     * Storage is updated first, then the in-memory list, so the two stay in step. If no item has
     * the id, the list is left as it was.
     */
    private fun removeItemConfirmed(id: String, di: DialogInterface, i: Int) {
        // Remove from storage
        val cr = ChangeRepository(requireActivity())
        cr.deleteItem(id)
        // Remove from the list
        val list = act.socialSupports!!
        // Linear scan by id, because the caller passes an id and not a list position.
        for (p in list.indices) {
            if (list[p].id == id) {
                list.removeAt(p)
                // Stops after the first match, so only one item is removed and the loop never
                // reads indices shifted by the removal.
                break
            }
        }
        // Redraw
        requireView().findViewById<RecyclerView>(ViewIds.package_list_recycler).announceForAccessibility(getString(R.string.item_removed))
        // A full refresh is used because the removed position is not passed on to the adapter.
        requireView().findViewById<RecyclerView>(ViewIds.package_list_recycler).adapter?.notifyDataSetChanged()
    }
    private fun dismissDialog(dialog: DialogInterface, i: Int) {
        dialog.dismiss()
    }
    /**
     * Example: if socialSupports already holds 3 items they are reused as they are; if it is
     * empty, all items of type "papers" are read from storage and replace it. A null field throws
     * at the !!.
     */
    fun loadList() {
        // Use whatever is in the activity, or else load it from storage
        val list = act.socialSupports!!
        if (list.isEmpty()) {
            val cr = ChangeRepository(requireActivity())
            // Storing the loaded list back on the activity makes later deletes edit the same
            // object the adapter shows.
            act.socialSupports = cr.getItemsOfType("papers")
        }
        val sList = act.socialSupports!!
        // The adapter gets this fragment and the same list object that removeItemConfirmed edits.
        val adapter = PaperListAdapter(this, sList)
        requireView().findViewById<RecyclerView>(ViewIds.package_list_recycler).adapter = adapter
    }
}
