/*
 * Shows the Progress tab as three clickable rows and opens the goals, satisfaction or behavior
 * screen for whichever row is tapped. onViewCreated registers this fragment as the click listener
 * of every row. That makes onClick the one handler for all three, so it must tell the rows apart
 * by view id before it starts the matching activity. Rows can only be clicked after onViewCreated
 * has wired them.
 */
package app.fragments.tabs

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_behavior.Act_behavior_start
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_goals.Act_goals
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_satisfaction.Act_satisfaction_start
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.LinearLayoutClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

/**
 * Progress tab: opens the goals, satisfaction and behavior screens
 */
class HomeProgressFragment : BaseFragment(),  View.OnClickListener{

    /**
     * OnCreateView [@override]
     * @return the inflated Progress view
     */
    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_home_progress, group, false)
    }


    // ==== EVENT HANDLERS =============================================================================================
    /**
     * OnClick [View.OnClickListener]
     * Handle click events for this fragment and/or any of its subviews
     */
    override fun onClick (v: View?) {
        when{
            // Each branch looks the row up again in the current view and compares ids. A null v
            // gives a null id, which equals none of the Int ids, so nothing happens. A view that
            // matches none of the rows also falls through without starting anything.
            v?.id == requireView().findViewById<LinearLayoutClickable>(ViewIds.home_progress_goals).id -> {
                // Each branch builds a new explicit Intent from the fragment's context, so the
                // target activity is fixed by its class.
                val intent = Intent(context, Act_goals::class.java)
                startActivity(intent)
            }
            v?.id == requireView().findViewById<LinearLayoutClickable>(ViewIds.home_progress_satisfaction).id -> {
                val intent = Intent(context, Act_satisfaction_start::class.java)
                startActivity(intent)
            }
            v?.id == requireView().findViewById<LinearLayoutClickable>(ViewIds.home_progress_behavior).id -> {
                val intent = Intent(context, Act_behavior_start::class.java)
                startActivity(intent)
            }

        }
    }
    // ==== EVENT HANDLERS =========================================================================


    /**
     * OnViewCreated [@override]
     */
    override fun onViewCreated( view : View, savedInstanceState: Bundle?) {
        // One listener is shared by all three rows. Adding a row here also needs a matching branch
        // in onClick, or its clicks are ignored.
        requireView().findViewById<LinearLayoutClickable>(ViewIds.home_progress_goals).setOnClickListener(this)
        requireView().findViewById<LinearLayoutClickable>(ViewIds.home_progress_satisfaction).setOnClickListener(this)
        requireView().findViewById<LinearLayoutClickable>(ViewIds.home_progress_behavior).setOnClickListener(this)


        // The listeners are attached before the superclass hook runs.
        super.onViewCreated(view, savedInstanceState)
    }


    /**
     * OnDestroyView [@override]
     */
    override fun onDestroyView () {
        // Only delegates to the superclass; no listener or view reference is cleared here.
        super.onDestroyView()
    }


}
