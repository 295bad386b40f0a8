/*
 * Shows a checklist step that lists the host activity's professionalContacts in a RecyclerView
 * through ChildrenChecklistAdapter. The list lives on the activity and is filled from
 * ChangeRepository items of type "packing_children" only while it is empty, so moving away from
 * this step and back keeps it. The adapter gets this fragment, so it can call confirmDelete. That
 * method removes an item from storage and from the shared list after a yes/no dialog, and then
 * refreshes the view. While resumed, the app's broadcast action takes the flow on to PetFragment.
 */
package app.brarerio.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.coach.ui.adapter.ChildrenChecklistAdapter
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_my_safety_plan.Act_my_safety_plan_creation
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.R

class PackingListFragment : BaseFragment() {
    /**
     * Assigned in onCreate by casting the attached activity; the shared list and the navigation
     * both go through it.
     */
    lateinit var act: Act_my_safety_plan_creation
    private var navReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        act = activity as Act_my_safety_plan_creation
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_package_list, container, false)
    }

    override fun onPause() {
        // Undoes the registration made in onResume, so no broadcast reaches this fragment once it
        // is paused.
        requireActivity().unregisterReceiver(navReceiver)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter(AppConstants.broadcastAction())
        // The host activity broadcasts this action to move on to the next step
        navReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == AppConstants.broadcastAction()) {
                    // The packing_list string is passed as the title for the PetFragment step.
                    act.showFragment(PetFragment(), getString(R.string.packing_list))
                }
            }
        }
        requireActivity().registerReceiver(navReceiver, filter)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (getCachedView(ViewIds.package_list_recycler) as RecyclerView).layoutManager = LinearLayoutManager(activity)
        (getCachedView(ViewIds.package_list_recycler) as RecyclerView).setHasFixedSize(true)

        setupList()

        // A Handler built with no arguments uses the current thread's looper, which is the main
        // thread in onViewCreated, and it runs the announcement 300 ms later.
        Handler().postDelayed({
            view.announceForAccessibility(getString(R.string.for_your_children))
        }, 300)
    }

    fun setupList() {

        // Loads the stored list the first time it is shown
        if(act.professionalContacts!!.isEmpty()){
            val repo = ChangeRepository(requireActivity())
            act.professionalContacts = repo.getItemsOfType("packing_children")
        }

        // The adapter gets the same list instance that confirmDelete edits, so
        // notifyDataSetChanged is enough to show a removal.
        val adapter = ChildrenChecklistAdapter(this, act.professionalContacts!!)

        (getCachedView(ViewIds.package_list_recycler) as RecyclerView).adapter = adapter

    }

    /**
     * On yes, the item is deleted from storage first and then the first in-memory entry with the
     * same id is removed. For example, ids [a, b, c] with itemId b lead to removeAt(1), which
     * leaves [a, c]. On no, the dialog is only dismissed.
     */
    fun confirmDelete(itemId: String){
        val message = getString(R.string.really_delete_item)
        val dlg = CoachUtils.createAlertDialog(requireActivity(), message)
        dlg.setPositiveButton(R.string.yes) { di, i ->
            val repo = ChangeRepository(requireActivity())
            repo.deleteItem(itemId)
            for (i in 0 until act.professionalContacts!!.size) {
                if (act.professionalContacts!![i].id == itemId) {
                    act.professionalContacts!!.removeAt(i)
                    // The range 0 until size was fixed before the removal, so leaving at once
                    // keeps the loop from reading past the shortened list.
                    break
                }
            }
            (getCachedView(ViewIds.package_list_recycler) as RecyclerView).announceForAccessibility(getString(R.string.item_removed))
            (getCachedView(ViewIds.package_list_recycler) as RecyclerView).adapter?.notifyDataSetChanged()

        }.setNegativeButton(R.string.no) { di, i -> di.dismiss() }
        dlg.create().show()
    }

    /**
     * Holds views of the current hierarchy by id and is emptied in onDestroyView.
     */
    val viewsById = mutableMapOf<Int, View>()

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun clearViewCache() {
        viewsById.clear()
    }

    // Finds a view of the current layout by id and caches it
    fun getCachedView(id: Int): View? {
        // A miss falls back to findViewById on the fragment's root, and a null result is not
        // cached.
        var found = viewsById[id]
        if (found == null) {
            found = view?.findViewById<View>(id)
            if (found != null) {
                viewsById[id] = found
            }
        }
        return found
    }
}
