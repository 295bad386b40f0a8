/*
 * Shows the top-level feeling groups in a recycler list and enables the host's next button only
 * while at least one group has isExpanded set. The list is loaded once through
 * CoachHelpers.FeelingsLoader and cached on the activity, so later visits reuse the same group
 * objects and their flags. While the fragment is resumed, a receiver waits for the AppConstants
 * broadcast action and then opens ChooseChildrenFragment with the expanded groups.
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
import app.adapters.ParentFeelingAdapter
import app.model.FeelingGroup
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_my_feelings.Act_new_feeling
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.R

/**
 * Fragment for choosing parent feelings.
 * The selection list renders in a recycler list.
 */
class ChooseParentFragment : BaseFragment() {
    lateinit var act: Act_new_feeling
    /**
     * Null until onViewCreated fills it; every method that dereferences it with !! depends on that
     * having run first.
     */
    private var feelings: ArrayList<FeelingGroup>? = null
    lateinit var bRec: BroadcastReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        act = activity as Act_new_feeling
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_my_feelings_choose_parent, container, false)
    }

    override fun onPause() {
        // Removes the receiver that the latest onResume created and registered.
        act.unregisterReceiver(bRec)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // Refresh the next button's state
        updateNextButton()

        val filter = IntentFilter(AppConstants.broadcastAction())
        // getSelectedFeelings is evaluated at receive time, capturing the current expanded flags.
        bRec = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == AppConstants.broadcastAction()) {
                    act.showFragment(ChooseChildrenFragment.newInstance(getSelectedFeelings()), "")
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
        requireView().findViewById<RecyclerView>(ViewIds.recyclerParent).layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(ViewIds.recyclerParent).setHasFixedSize(true)

        // Load feelings unless the activity already holds them
        if (act.feelings == null) {
            feelings = CoachHelpers.FeelingsLoader.loadFeelings(act)
            act.feelings = feelings!!
        } else {
            feelings = act.feelings
        }

        val myAdapter = ParentFeelingAdapter(this, feelings!!)

        requireView().findViewById<RecyclerView>(ViewIds.recyclerParent).adapter = myAdapter

        // Update text to "next"
        act.nextButton.setText(R.string.next)
    }

    /**
     * isExpanded serves as the selection mark here. Three groups with only the second expanded
     * enable the button, and none expanded disables it.
     */
    fun updateNextButton() {
        var atLeastOneSelected = false
        for (i in 0 until feelings!!.size) {
            if (feelings!![i].isExpanded) {
                atLeastOneSelected = true
                break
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
     * Adds the very FeelingGroup objects from feelings, not copies, in their original order; for
     * example, groups 1 and 3 expanded out of four yield a list of two.
     */
    fun getSelectedFeelings(): ArrayList<FeelingGroup> {
        val selectedFeelings = arrayListOf<FeelingGroup>()
        for (i in 0 until feelings!!.size) {
            if (feelings!![i].isExpanded) {
                selectedFeelings.add(feelings!![i])
            }
        }
        return selectedFeelings
    }
}
