/*
 * Shows the last step of the time-out flow, where each of six tappable sections opens another tool
 * and the row of step indicators shows step 9 of 9. The fragment must be hosted by
 * Act_time_out_do, which it casts to in onCreate. While resumed, it sets the host's action label
 * to "save" and listens for the app's local broadcast action. When that broadcast arrives, it
 * calls the host's scheduleTimeOut with false and -1. A new receiver is built on every onResume
 * and unregistered in onPause, so those two callbacks must stay paired.
 */
package app.timeout.finalstep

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
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_time_out.Act_time_out_do
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ToolDataStore
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.R

class TimeOutDoFragment2 : BaseFragment() {

    /**
     * Assigned in onCreate by casting the host activity, so any other host throws a
     * ClassCastException there, and reading the field before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var timeOutActivity: Act_time_out_do
    /**
     * Replaced by a new instance on every onResume; onPause unregisters whichever instance is
     * current, so it relies on a preceding onResume having assigned it.
     */
    lateinit var  receiver : BroadcastReceiver

    /**
     * Each section handler ignores the tapped view and passes the fragment's activity and one tool
     * ID to ToolDataStore.launchTool; requireActivity throws if the fragment is no longer
     * attached.
     */
    private fun openSectionOne(v:View) {
        ToolDataStore.launchTool(
            requireActivity(), ToolIds.activeListening())
    }
    private fun openSectionTwo(v:View) {
        ToolDataStore.launchTool(
            requireActivity(), ToolIds.iMessages())
    }
    private fun openSectionThree(v:View) {
        ToolDataStore.launchTool(
            requireActivity(), ToolIds.positiveCommunication())
    }
    private fun openSectionFour(v:View) {
        ToolDataStore.launchTool(
            requireActivity(), ToolIds.fightingFair())
    }
    private fun openSectionFive(v:View) {
        ToolDataStore.launchTool(
            requireActivity(), ToolIds.problemSolving())
    }
    private fun openSectionSix(v:View) {
        ToolDataStore.launchTool(
            requireActivity(), ToolIds.channelChecking())
    }


    /**
     * Listeners can only be attached here, after onCreateView has inflated the layout. Section
     * views 1 to 6 map in order to the handlers from openSectionOne to openSectionSix.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<LinearLayout>(ViewIds.time_out_return_section_1)
            .setOnClickListener { v -> openSectionOne(v) }
        view.findViewById<LinearLayout>(ViewIds.time_out_return_section_2)
            .setOnClickListener {  v->openSectionTwo(v) }
        view.findViewById<LinearLayout>(ViewIds.time_out_return_section_3)
            .setOnClickListener{  v->openSectionThree(v) }
        view.findViewById<LinearLayout>(ViewIds.time_out_return_section_4)
            .setOnClickListener {  v->openSectionFour(v) }
        view.findViewById<LinearLayout>(ViewIds.time_out_return_section_5)
            .setOnClickListener {  v->openSectionFive(v) }
        view.findViewById<LinearLayout>(ViewIds.time_out_return_section_6)
            .setOnClickListener { v -> openSectionSix(v) }

        // Runs last because setupStepIndicators finds its views through requireView, which works
        // only once onCreateView has returned a view.
        setupStepIndicators()
    }
    /**
     * Themes the indicator container and gives indicators 2 through 9 the full white-stroke
     * drawable, leaving indicator 1 as the layout defines it. The container's content description
     * is then set to "step 9 out of 9", so screen readers hear one summary instead of nine
     * separate circles.
     */
    fun setupStepIndicators() {

        val activity = requireActivity()

        //get steps container
        val indicatorsGroup = requireView().findViewById<LinearLayout>(ViewIds.top_timeout_rounds_layout)

        //apply theme to steps container
        LevelTheme.applyLevelGroupColor(activity, indicatorsGroup)

        //set step indicator backgrounds
        val step2Indicator =
            requireView().findViewById<View>(ViewIds.top_timeout_round_2)
        step2Indicator.setBackgroundResource(R.drawable.round_white_stroke_full)

        val step3Indicator =
            requireView().findViewById<View>(ViewIds.top_timeout_round_3)
        step3Indicator.setBackgroundResource(R.drawable.round_white_stroke_full)

        val step4Indicator =
            requireView().findViewById<View>(ViewIds.top_timeout_round_4)
        step4Indicator.setBackgroundResource(R.drawable.round_white_stroke_full)

        val step5Indicator =
            requireView().findViewById<View>(ViewIds.top_timeout_round_5)
        step5Indicator.setBackgroundResource(R.drawable.round_white_stroke_full)

        val step6Indicator =
            requireView().findViewById<View>(ViewIds.top_timeout_round_6)
        step6Indicator.setBackgroundResource(R.drawable.round_white_stroke_full)

        val step7Indicator =
            requireView().findViewById<View>(ViewIds.top_timeout_round_7)
        step7Indicator.setBackgroundResource(R.drawable.round_white_stroke_full)

        val step8Indicator =
            requireView().findViewById<View>(ViewIds.top_timeout_round_8)
        step8Indicator.setBackgroundResource(R.drawable.round_white_stroke_full)

        val step9Indicator =
            requireView().findViewById<View>(ViewIds.top_timeout_round_9)
        step9Indicator.setBackgroundResource(R.drawable.round_white_stroke_full)

        //overall title for accessibility
        indicatorsGroup.contentDescription =
            ((getString(R.string.step) + " 9 "
                    + getString(R.string.out_of) + " 9"))

    }

    /**
     * The cast happens before onCreateView and onResume, so timeOutActivity is ready when the
     * receiver and the button setup use it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        timeOutActivity = activity as Act_time_out_do
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(
            R.layout.frag_time_out_do_9_return, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onPause() {
        super.onPause()
        // Unregistering here, and registering in onResume, limits broadcast handling to the time
        // the fragment is resumed.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(receiver)
    }

    override fun onResume() {
        super.onResume()

        val intentFilter= IntentFilter(AppConstants.broadcastAction())
        receiver=object: BroadcastReceiver(){
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action
                // The filter already restricts delivery to this action; the comparison checks it
                // again before acting.
                if(action == AppConstants.broadcastAction()){
                    // The broadcast changes nothing in this fragment; it only forwards to the host
                    // with the fixed arguments false and -1.
                    timeOutActivity.scheduleTimeOut(
                        false,
                        -1
                    )
                }
            }
        }

        //configure save button
        timeOutActivity.setNameAction(
            true, getString(R.string.save))

        //register event receiver
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
            receiver, intentFilter)
    }


}
