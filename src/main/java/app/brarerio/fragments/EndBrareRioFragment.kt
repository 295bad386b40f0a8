/*
 * Shows the closing text of the plan, read from the same JSON asset as the intro step, and saves
 * the plan through the host activity. A receiver is registered in onResume and unregistered in
 * onPause. While the fragment is resumed, each matching broadcast calls savePlan on the activity.
 */
package app.brarerio.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import app.res.ViewIds

import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_my_safety_plan.Act_my_safety_plan_creation
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds

import org.json.JSONObject

class EndBrareRioFragment : BaseFragment() {
    /**
     * Host activity, set in onCreate. It is the target of the savePlan call.
     */
    lateinit var act: Act_my_safety_plan_creation
    private var receiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        act = activity as Act_my_safety_plan_creation
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_end_sp, container, false)
    }

    override fun onPause() {
        activity?.unregisterReceiver(receiver)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        val intentFilter = IntentFilter(AppConstants.broadcastAction())
        // Finishes the plan when the activity sends the broadcast action
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == AppConstants.broadcastAction()) {
                    // Every matching broadcast received while resumed calls savePlan, so a
                    // repeated broadcast saves again.
                    act.savePlan()
                }
            }
        }
        // Unlike ContactsIntroFragment2, this registration is not wrapped in a try block.
        activity?.registerReceiver(receiver, intentFilter)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val jsonVal: String? = CoachUtils.readAssetText(act, AppConstants.CONTENT_PATH + ToolIds.myBrareRio() + ".json")
        // Only the end_sp string of the parsed asset is used. A missing key makes getString throw
        // a JSONException.
        val endSpText = JSONObject(jsonVal).getString("end_sp")
        // Renders the closing text with the same size, padding, colour and flag as the intro step.
        ContentRenderer.renderContent(requireActivity(), requireActivity().layoutInflater, requireView().findViewById(ViewIds.end_sp_container), endSpText, R.dimen.txt_normal, R.dimen.padding_large, android.R.color.black, false)
    }
}
