/*
 * Shows the introduction for the contacts step, reading its text from a JSON asset and rendering
 * it into the layout's container. While the fragment is resumed, a receiver waits for the
 * activity's broadcast action and then moves on to ContactsChooseFragment. Registration happens in
 * onResume and unregistration in onPause, so the receiver only acts on the visible step.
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

class ContactsIntroFragment2 : BaseFragment() {
    /**
     * Host activity, set in onCreate. It supplies the context, the layout inflater and the
     * showFragment navigation.
     */
    lateinit var act: Act_my_safety_plan_creation
    /**
     * A new receiver is created on each resume and unregistered on pause.
     */
    private var receiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        act = activity as Act_my_safety_plan_creation
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_contacts_intro, container, false)
    }

    override fun onPause() {
        activity?.unregisterReceiver(receiver)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        val intentFilter = IntentFilter(AppConstants.broadcastAction())
        // Moves on to the next step when the activity sends the broadcast action
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == AppConstants.broadcastAction()) {
                    act.showFragment(ContactsChooseFragment(), getString(R.string.who_to_contact))
                }
            }
        }
        // An IllegalArgumentException from registration is caught and ignored, so onResume still
        // completes.
        try {
            activity?.registerReceiver(receiver, intentFilter)
        } catch (e: IllegalArgumentException) {
            // skip
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The asset path is CONTENT_PATH, then the tool id, then ".json". The whole file is
        // parsed, but only the intro_contacts string is used. A missing key makes getString throw
        // a JSONException.
        val jsonVal: String? = CoachUtils.readAssetText(act, AppConstants.CONTENT_PATH + ToolIds.myBrareRio() + ".json")
        val introContactText = JSONObject(jsonVal).getString("intro_contacts")

        val creator = act.layoutInflater
        // Renders into the intro container using the normal text size, large padding and black
        // text, with the last flag false.
        ContentRenderer.renderContent(act, creator, requireView().findViewById(ViewIds.contact_intro_container), introContactText, R.dimen.txt_normal, R.dimen.padding_large, android.R.color.black, false)
    }
}
