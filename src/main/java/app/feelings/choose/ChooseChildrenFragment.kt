/*
 * Shows the sub-feelings of the parent groups it was given in a recycler list, and keeps the host
 * activity's next button enabled only while at least one sub-feeling is selected. The group list
 * arrives through the newInstance arguments in onCreate and is handed to MyFeelingsAdapter in
 * onViewCreated. updateNextButton and getSelectedFeelings both read the isSelected flags on those
 * same Feeling objects. While the fragment is resumed, a receiver waits for the AppConstants
 * broadcast action and then opens FeelingStressFragment with the selected sub-feelings.
 */
package app.feelings.choose

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.MyFeelingsAdapter
import app.model.FeelingGroup
import app.model.Feeling
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_my_feelings.Act_new_feeling
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.R

/**
 * Fragment for choosing child feelings.
 * The sub-feelings (children) of the chosen parent feelings
 * render in a recycler list.
 */
class ChooseChildrenFragment : BaseFragment() {
    lateinit var act: Act_new_feeling
    /**
     * Set only in onCreate from the "feelings" argument, so the fragment must be built through
     * newInstance before onViewCreated reads this list.
     */
    lateinit var feelings: ArrayList<FeelingGroup>
    lateinit var bRec: BroadcastReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the fragment is hosted by any other activity type, since
        // act.nextButton and act.showFragment are needed.
        act = activity as Act_new_feeling

        if (arguments != null) {
            feelings = arguments!!.getSerializable("feelings") as ArrayList<FeelingGroup>
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.frag_my_feelings_choose_children, container, false)
    }

    override fun onPause() {
        // Paired with the registration in onResume; because a new receiver is created on each
        // resume, this removes the one made by the latest resume.
        act.unregisterReceiver(bRec)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        val filter = IntentFilter(AppConstants.broadcastAction())
        // getSelectedFeelings runs when the broadcast arrives, so the next screen gets the
        // selections as they stand at that moment.
        bRec = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == AppConstants.broadcastAction()) {
                    act.showFragment(FeelingStressFragment.newInstance(getSelectedFeelings()), "")
                }
            }
        }
        // Any IllegalArgumentException from registration is ignored, and the fragment carries on
        // without the receiver.
        try {
            act.registerReceiver(bRec, filter)
        } catch (_: IllegalArgumentException) {}
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set up RecyclerView
        requireView().findViewById<RecyclerView>(ViewIds.recyclerChildren).layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(ViewIds.recyclerChildren).setHasFixedSize(true)

        // The adapter gets the same list that updateNextButton and getSelectedFeelings scan.
        val myAdapter = MyFeelingsAdapter(this, feelings)
        requireView().findViewById<RecyclerView>(ViewIds.recyclerChildren).adapter = myAdapter

        // Reflects selections already present in the passed-in list, such as when the screen is
        // shown again.
        updateNextButton()

        // Update text to "next"
        act.nextButton.setText(R.string.next)
    }

    /**
     * The break leaves only the inner loop, but the flag stays true for the rest of the scan. For
     * example, groups [[false, true], [false]] enable the button with white text, and all-false
     * groups disable it with dark gray text.
     */
    fun updateNextButton() {
        var atLeastOneSelected = false
        for (g in feelings) {
            for (f in g.subfeelings) {
                if (f.isSelected) {
                    atLeastOneSelected = true
                    break
                }
            }
        }
        if (atLeastOneSelected) {
            act.nextButton.isEnabled = true
            act.nextButton.setTextColor(ContextCompat.getColor(act, android.R.color.white))
        } else {
            act.nextButton.isEnabled = false
            act.nextButton.setTextColor(ContextCompat.getColor(act, android.R.color.darker_gray))
        }
    }

    /**
     * Every group is kept under its name, even one with no selected sub-feelings. For example, A[x
     * selected, y not] and B[z not] give A[x] and B[] as new FeelingGroup objects.
     */
    fun getSelectedFeelings(): ArrayList<FeelingGroup> {
        val selectedFeelings = arrayListOf<FeelingGroup>()
        for (g in feelings) {
            val newGroup = arrayListOf<Feeling>()
            for (f in g.subfeelings) {
                if (f.isSelected) {
                    newGroup.add(f)
                }
            }
            val group = FeelingGroup(g.name, newGroup)
            selectedFeelings.add(group)
        }
        return selectedFeelings
    }

    companion object {
        /**
         * Stores the list under the same "feelings" key that onCreate reads back.
         */
        fun newInstance(feelings: ArrayList<FeelingGroup>): ChooseChildrenFragment {
            val fragment = ChooseChildrenFragment()
            val args = Bundle()
            args.putSerializable("feelings", feelings)
            fragment.arguments = args
            return fragment
        }
    }
}
