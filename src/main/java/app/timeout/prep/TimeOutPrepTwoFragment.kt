/*
 * Lets the user pick warning signs while preparing a time-out, using each ExpandableText's
 * isExpanded flag as its selected state. Items load from WarningSignDb, and those whose text is
 * already in the host's prep.warningSigns start selected. They are shown in a RecyclerView through
 * WarningSignAdapter. The items list is shared by the adapter, updateNextButton, addItem and the
 * broadcast receiver, and it is filled in onViewCreated. The next button is enabled only while at
 * least one item is selected. When the broadcast arrives, the host's list is rewritten from the
 * selected items, and the flow moves to PrepStep3Fragment.
 */
package app.timeout.prep

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.WarningSignAdapter
import app.model.ExpandableText
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_time_out.Act_time_out_prep
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.WarningSignDb
import gov.va.mobilehealth.ncptsd.couplescoach.R

class TimeOutPrepTwoFragment : BaseFragment() {

    lateinit var timeOutActivity: Act_time_out_prep
    lateinit var  receiver : BroadcastReceiver

    /**
     * Filled by loadSelections in onViewCreated; the other methods that read it throw
     * UninitializedPropertyAccessException if they run earlier.
     */
    lateinit var items: ArrayList<ExpandableText>//for prep lists


    /**
     * Builds a new WarningSignAdapter each time instead of notifying the old one. When scroll is
     * true it jumps to the last index; for example, with 5 items it scrolls to position 4, where
     * addItem has just appended.
     */
    fun refreshAdapter(scroll: Boolean) {

        requireView().findViewById<RecyclerView>(ViewIds.time_out_prep_2_list).adapter =
            WarningSignAdapter(this,  items)

        if (scroll) {
            requireView().findViewById<RecyclerView>(ViewIds.time_out_prep_2_list).scrollToPosition(items.size - 1)
        }


        // Runs after the adapter is replaced, so the button reflects the expanded flags currently
        // in items.
        updateNextButton()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        timeOutActivity = activity as Act_time_out_prep
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.frag_time_out_prep_2, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(receiver)
    }

    override fun onResume() {
        super.onResume()

        val intentFilter= IntentFilter(AppConstants.broadcastAction())
        receiver=object: BroadcastReceiver(){
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action
                if(action == AppConstants.broadcastAction()){

                    //array in data manager
                    timeOutActivity.prep.warningSigns.clear()

                    //data items
                    for (z in items) {
                        // Only expanded items are copied, in list order. For example, with items
                        // A, B and C where B and C are expanded, warningSigns becomes [B, C].
                        if (z.isExpanded) {
                            timeOutActivity.prep.warningSigns.add(z.text)
                        }
                    }

                    //next screen
                    timeOutActivity.replaceFragment(
                        PrepStep3Fragment(),  //next Frag
                        getString(R.string.time_out_prep))

                }
            }
        }


        //configure next button
        updateNextButton()

        //register event receiver
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
            receiver, intentFilter)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //enable/disable next button
        if( timeOutActivity.prep.warningSigns.isEmpty()) {
            // Sets a first state from the stored selections; refreshAdapter at the end of this
            // method recomputes it from items.
            timeOutActivity.updateBackButton(false, getString(R.string.next))
        }
        else{
            timeOutActivity.updateBackButton(true, getString(R.string.next))
        }

        //apply theme to text container
        LevelTheme.applyLevelGroupColor(requireActivity(),
            requireView().findViewById<LinearLayout>(ViewIds.time_out_prep_2_layout_txt))

        // A RecyclerView lays out no rows without a layout manager, so this is set before
        // refreshAdapter attaches the adapter.
        requireView().findViewById<RecyclerView>(ViewIds.time_out_prep_2_list).layoutManager = LinearLayoutManager(activity)
        //any changes to content will not change layout size
        requireView().findViewById<RecyclerView>(ViewIds.time_out_prep_2_list).setHasFixedSize(true)


        //init items
        loadSelections()
        // false leaves the list at its top when the screen opens.
        refreshAdapter(false)
    }

    /**
     * The loop stops at the first expanded item. An empty list, or one with no expanded item,
     * leaves the button disabled.
     */
    fun updateNextButton() {
        //enable/disable next button
        var hasItemSelected = false //default to false
        for (z in items) {
            if (z.isExpanded) {
                hasItemSelected = true
                break
            }
        }

        if (hasItemSelected) {
            timeOutActivity.updateBackButton(true, getString(R.string.next))
        } else {
            timeOutActivity.updateBackButton(false, getString(R.string.next))
        }
    }

    /**
     * Matching is by text equality: a database item is expanded if its text equals any stored
     * entry. Stored entries with no matching database text are ignored, and each item stops at its
     * first match.
     */
    fun loadSelections() {
        items = WarningSignDb(timeOutActivity).getAll()
        for (z in items) {
            for (selectedId in timeOutActivity.prep.warningSigns) {

                if (selectedId == z.text) {
                    //expand
                    z.isExpanded = true
                    break
                }
            }
        }
    }

    fun addItem() {
        // Appends whatever WarningSignDb.getLast returns and marks it selected, without reloading
        // the other items, so their current selections are kept. The host's list changes only when
        // the broadcast arrives.
        val item: ExpandableText = WarningSignDb(timeOutActivity).getLast()
        item.isExpanded = true
        items.add(item)
        refreshAdapter(true)
    }
}
