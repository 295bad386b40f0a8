/*
 * Shows a full-screen, non-cancelable dialog that asks why a mission is being turned down and
 * sends the chosen reason through a RejectMotivationTask. Before the view is created,
 * updateMission must supply a UserProgress whose tag is JSON holding a numeric "id". Each of the
 * five reason buttons starts the task with that id and a fixed reason text, then shows the
 * progress dialog. The task reports back through the ErrorListener callbacks. onError shows the
 * message. onRejectConfirmed marks missions as changed, rejects the mission in the local
 * MissionDatabase and finishes the host activity. Views are looked up through a cache that is
 * emptied when the view is destroyed.
 */
package app.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import app.res.ViewIds
import app.sync.tasks.RejectMotivationTask
import gov.va.mobilehealth.ncptsd.couplescoach.Data.UserProgress
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.BoundedLinearLayout
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionDatabase
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ProgressDialog2
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.ErrorListener
import org.json.JSONObject

class RejectMissionDialog : DialogFragment(),
    ErrorListener {

    /**
     * Caches views by id for getViewById. It is emptied in onDestroyView so that a recreated view
     * never gets views from the old hierarchy.
     */
    private val views: MutableMap<Int, View> = mutableMapOf()
    /**
     * Must be set through updateMission before onViewCreated runs, because that method reads
     * mission.tag at once. The same object is later handed to MissionDatabase.rejectMission.
     */
    lateinit var mission: UserProgress

    /**
     * Built in onCreateView, before any button can be clicked. It is shown after each task starts
     * and dismissed only in the two listener callbacks.
     */
    lateinit var pD: ProgressDialog2

    fun updateMission(progress: UserProgress) {
        mission = progress
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val v =
            inflater.inflate(R.layout.dialog_frag_reject_mission, container, false)

        val frame = v.findViewById<BoundedLinearLayout>(R.id.dialog_frag_reject_mission_layout)

        // The frame's bounded height is set to the card width that CoachHelpers computes for the
        // current activity.
        frame.setmBoundedHeight(
            CoachHelpers.getCardWidth(requireActivity())
        )

        // Requesting no title has to happen before the dialog shows its content, which is why it
        // is done here rather than in onStart.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The transparent window background lets only the inflated layout's own shape show around
        // the card.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        pD =
            ProgressDialog2(
                requireActivity()
            )
        return v
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.MATCH_PARENT
            // The window size is set in onStart, once the dialog's window exists, so the dialog
            // covers the whole screen.
            dialog.window!!.setLayout(width, height)
            // Back presses and outside touches do not close the dialog, so the user must pick one
            // of the reasons.
            dialog.setCancelable(false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // JSONObject and getLong throw JSONException if the tag is not a JSON object or lacks a
        // numeric "id".
        val json = JSONObject(mission.tag)
        val id = json.getLong("id")

        (getViewById(ViewIds.dialog_frag_reject_mission_btn_nervous) as AppCompatButton).setOnClickListener {
            onNervousClicked(id, it)
        }

        (getViewById(ViewIds.dialog_frag_reject_mission_btn_scary_difficult) as AppCompatButton).setOnClickListener {
            onDifficultClicked(id, it)
        }

        (getViewById(ViewIds.dialog_frag_reject_mission_btn_too_busy) as AppCompatButton).setOnClickListener {
            onBusyClicked(id, it)
        }

        (getViewById(ViewIds.dialog_frag_reject_mission_btn_different_mission) as AppCompatButton).setOnClickListener {
            onDifferentMissionClicked(id, it)
        }

        (getViewById(ViewIds.dialog_frag_reject_mission_btn_somehthing_else) as AppCompatButton).setOnClickListener {
            onOtherClicked(id, it)
        }
        // The buttons are fetched again here, but these lookups come from the cache filled by the
        // listener setup above.
        LevelTheme.applyLevelButtonStyle(
            requireActivity(),
            getViewById(ViewIds.dialog_frag_reject_mission_btn_nervous) as AppCompatButton
        )
        LevelTheme.applyLevelButtonStyle(
            requireActivity(),
            getViewById(ViewIds.dialog_frag_reject_mission_btn_scary_difficult) as AppCompatButton
        )
        LevelTheme.applyLevelButtonStyle(
            requireActivity(),
            getViewById(ViewIds.dialog_frag_reject_mission_btn_too_busy) as AppCompatButton
        )
        LevelTheme.applyLevelButtonStyle(
            requireActivity(),
            getViewById(ViewIds.dialog_frag_reject_mission_btn_different_mission) as AppCompatButton
        )
        LevelTheme.applyLevelButtonStyle(
            requireActivity(),
            getViewById(ViewIds.dialog_frag_reject_mission_btn_somehthing_else) as AppCompatButton
        )
    }

    private fun onNervousClicked(it: Long, view: View) {

        val task = RejectMotivationTask(
            requireActivity(), it,
            "it makes them nervous", this
        )
        // The task is started before the progress dialog is shown. From then on, only onError or
        // onRejectConfirmed closes the progress dialog.
        task.execute()
        pD.show()
    }

    private fun onOtherClicked(it: Long, view: View) {

        val task = RejectMotivationTask(
            requireActivity(), it,
            "something else", this
        )
        task.execute()
        pD.show()
    }

    private fun onDifferentMissionClicked(it: Long, view: View) {
        val task = RejectMotivationTask(
            requireActivity(), it,
            "they'd rather do a different mission", this
        )
        task.execute()
        pD.show()
    }

    private fun onBusyClicked(it: Long, view: View) {
        val task = RejectMotivationTask(
            requireActivity(), it,
            "it's too time-consuming for right now", this
        )
        task.execute()
        pD.show()
    }

    private fun onDifficultClicked(it: Long, view: View) {
        val task = RejectMotivationTask(
            requireActivity(), it,
            "it seems too difficult for right now", this
        )
        task.execute()
        pD.show()
    }

    override fun onError(error: String) {
        // Callbacks can arrive after the fragment is removed or detached, and requireActivity
        // would then throw. In that case nothing is shown and pD stays as it is.
        if (!isRemoving && activity != null) {
            CoachUtils.showOkDialog(
                requireActivity(),
                error
            )
            pD.dismiss()
        }
    }

    override fun onRejectConfirmed() {
        if (!isRemoving && activity != null) {
            // The changed flag is set before the local rejection and finish(), so other screens
            // can reload missions when they resume.
            CoachHelpers.setMissionsChanged(requireActivity().application, true)
            val db =
                MissionDatabase(
                    requireActivity()
                )
            db.rejectMission(mission)
            // Finishing the host activity also takes down this dialog. pD is dismissed afterwards
            // using its own reference.
            activity?.finish()
            pD.dismiss()
        }
    }

    private fun clearViews() {
        views.clear()
    }

    // Looks a view up by id once and caches it for later calls
    private fun getViewById(id: Int): View? {

        // Misses are not stored, so a lookup done before the view exists is tried again on the
        // next call.
        var returnedView: View? = views[id]

        if (returnedView == null) {
            val currentView = view
            if (currentView != null) {
                returnedView = currentView.findViewById(id)
                if (returnedView != null) {
                    views[id] = returnedView
                }
            }
        }
        return returnedView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

}
