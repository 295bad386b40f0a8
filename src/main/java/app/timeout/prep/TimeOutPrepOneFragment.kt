/*
 * Shows the first time-out preparation screen by rendering JSON content into a container. The
 * asset path is built from the tool content path, the time-out tool ID and the suffix
 * "_prep_1.json". The fragment must be hosted by Act_time_out_prep. While resumed, it enables the
 * host's button with the label "next" and listens for the app's local broadcast. When that
 * broadcast arrives, it asks the host to replace it with TimeOutPrepTwoFragment.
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
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_time_out.Act_time_out_prep
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.R

class TimeOutPrepOneFragment : BaseFragment() {

    lateinit var timeOutActivity: Act_time_out_prep
    lateinit var  receiver : BroadcastReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A host other than Act_time_out_prep fails here with a ClassCastException.
        timeOutActivity = activity as Act_time_out_prep
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_time_out_prep_1, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration at the end of onResume; the receiver field holds the
        // instance created by that call.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(receiver)
    }

    override fun onResume() {
        super.onResume()

        val intentFilter= IntentFilter(AppConstants.broadcastAction())
        // A new receiver is created on every resume, so the one unregistered in onPause is always
        // the latest.
        receiver=object: BroadcastReceiver(){
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action
                if(action == AppConstants.broadcastAction()){
                    // Moves forward by handing the host a new TimeOutPrepTwoFragment and the prep
                    // title string.
                    timeOutActivity.replaceFragment(
                        TimeOutPrepTwoFragment(),  //next Frag
                        getString(R.string.time_out_prep))
                }
            }
        }


        //configure button
        timeOutActivity.updateBackButton(
            true, getString(R.string.next))

        //register event receiver
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
            receiver, intentFilter)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The path is plain concatenation, so the tool content path must end with any separator it
        // needs.
        val  jsonContent = CoachUtils.readAssetText(timeOutActivity,
            AppConstants.toolContentPath() + ToolIds.timeOut() + "_prep_1.json")


        // The double-bang operator throws a NullPointerException if readAssetText returned null,
        // so a missing or unreadable asset stops the screen here.
        ContentRenderer.renderContent(
            timeOutActivity,
            layoutInflater,
            requireView().findViewById<LinearLayout>(ViewIds.time_out_prep_1_container),
            jsonContent!!,
            R.dimen.txt_normal,
            R.dimen.padding_large,
            android.R.color.black,
            false)

    }


}
