/*
 * Shows an intro text screen inside Act_my_safety_plan_creation and moves on to
 * PackageListFragment when a broadcast arrives. onCreate stores the host activity in act, which
 * onViewCreated and the receiver both use later. onViewCreated reads a JSON asset, takes its
 * "intro_packing" string and renders it into the intro container. The receiver is registered in
 * onResume and unregistered in onPause, so it listens only while the fragment is resumed.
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
import android.widget.LinearLayout
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_my_safety_plan.Act_my_safety_plan_creation
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import org.json.JSONObject

class ContactsIntroFragment3 : BaseFragment() {

    lateinit var act: Act_my_safety_plan_creation
    private var receiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The cast throws ClassCastException if any other activity hosts this fragment. It runs
        // before super.onCreate so act is already set for the later callbacks.
        act = activity as Act_my_safety_plan_creation
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.frag_contacts_intro, container, false)
    }

    override fun onResume() {
        super.onResume()

        // Receiver that moves on to the packing list when the broadcast arrives
        val broadcastFilter = IntentFilter(AppConstants.broadcastAction())
        // A new receiver is built on each resume, and the matching onPause unregisters that same
        // instance.
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Check that it is the correct intent being broadcast
                if (intent.action == AppConstants.broadcastAction()) {
                    // The host activity swaps in the packing list screen, titled with the
                    // packing_list string.
                    act.showFragment(PackageListFragment(), getString(R.string.packing_list))
                }
            }
        }
        activity?.registerReceiver(receiver, broadcastFilter)
    }

    override fun onPause() {
        activity?.unregisterReceiver(receiver)
        super.onPause()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The asset path is CONTENT_PATH, then the tool id, then ".json". A missing
        // "intro_packing" key makes getString throw JSONException.
        val json =
            JSONObject(CoachUtils.readAssetText(act, AppConstants.CONTENT_PATH + ToolIds.myBrareRio() + ".json"))
        val introText = json.getString("intro_packing")
        val inflater = act.layoutInflater
        val container = view.findViewById<LinearLayout>(ViewIds.contactIntroContainer)
        ContentRenderer.renderContent(
            act,
            inflater,
            container,
            introText,
            R.dimen.txt_normal,
            R.dimen.padding_large,
            android.R.color.black,
            false,
        )
    }
}
