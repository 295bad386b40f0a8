/*
 * Shows a read-only summary of the time-out plan held by the hosting Act_time_out_prep. It saves
 * that plan when a local broadcast with broadcastAction arrives. onCreate binds act, and
 * onViewCreated fills the layout from act.prep. onResume registers a local receiver and passes the
 * save label to the activity's back button. When the broadcast arrives, saveAndFinish records tool
 * check-ins, writes act.prep to FILE_TO_PREP and closes the activity.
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
import androidx.appcompat.widget.AppCompatTextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_time_out.Act_time_out_prep
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds

class TimeOutSummaryFragment : BaseFragment() {

    /**
     * Cast in onCreate, so this fragment can only be hosted by Act_time_out_prep; any other host
     * throws ClassCastException.
     */
    lateinit var act: Act_time_out_prep
    /**
     * Built anew in each onResume and unregistered in onPause, so at most one registration is live
     * at a time.
     */
    lateinit var receiver: BroadcastReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        act = activity as Act_time_out_prep
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.frag_time_out_summary, container, false)
    }

    override fun onPause() {
        super.onPause()
        // onPause always follows an onResume, so receiver has been initialised by the time this
        // runs.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(receiver)
    }

    override fun onResume() {
        super.onResume()

        val filter = IntentFilter(AppConstants.broadcastAction())

        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The action is compared again inside onReceive before saving.
                if (intent.action == AppConstants.broadcastAction()) {
                    saveAndFinish()
                }
            }
        }

        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(receiver, filter)

        val saveText = getString(R.string.save)
        // Passes the save label to the activity's back button each time the fragment resumes.
        act.updateBackButton(true, saveText)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs here rather than in onCreateView because populateWarningSigns uses requireView,
        // which throws until the view has been returned.
        populateWarningSigns()
    }

    fun saveAndFinish() {
        val appCtx = requireActivity().application
        val activity = requireActivity()
        // Check-ins are recorded first, prep is written next, and finish comes last, after both.
        CoachHelpers.processToolCheckIns(appCtx, activity, ToolIds.timeOut())
        CoachUtils.saveObjectToFile(act, act.prep, AppConstants.FILE_TO_PREP)
        act.finish()
    }

    fun populateWarningSigns() {
        // Adds one row per warning sign, in list order. An empty list adds no rows, but the text
        // fields below are still set.
        for (sign in act.prep.warningSigns) {
            val inflater = act.layoutInflater
            // Inflated without a parent, then attached to the container with addView.
            val item = inflater.inflate(R.layout.item_warning_sign_layout, null)

            val layout: LinearLayout = item.findViewById(R.id.item_ws_layout)
            val textView: AppCompatTextView = item.findViewById(R.id.item_ws_txt_txt)

            textView.text = sign
            // The row's contentDescription repeats the sign, so screen readers announce it.
            layout.contentDescription = sign

            // The container is looked up again on every pass, and each row is added to the end.
            val container: LinearLayout = requireView().findViewById(ViewIds.warningSignsContainer)
            container.addView(item)
        }

        (requireView().findViewById<AppCompatTextView>(ViewIds.summaryText))
            .text = act.prep.codeWord

        (requireView().findViewById<AppCompatTextView>(ViewIds.yourLocationText))
            .text = "- Your location: ${act.prep.toLocationYou}"

        (requireView().findViewById<AppCompatTextView>(ViewIds.partnerLocationText))
            .text = "- Your partner's location: ${act.prep.toLocationPartner}"

        (requireView().findViewById<AppCompatTextView>(ViewIds.meetHereText))
            .text = "Meet here: ${act.prep.whereComeTogether}"
    }
}
