/*
 * Stops a running mission once the user has picked a reason for stopping. setMissionData must be
 * called before the view is created, because onViewCreated reads the mission's tag right away. A
 * reason click passes that reason to a StopMotivationTask and shows progressDialog. The task then
 * answers through onSuccess, which writes the stop to MissionDatabase and closes things, or
 * through onError, which shows the message and keeps the dialog open so another reason can be
 * picked.
 */
package app.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.fragment.app.DialogFragment

import app.res.ViewIds
import app.sync.tasks.StopMotivationTask

import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.Data.UserProgress
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionDatabase
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ProgressDialog2
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.TimerListener
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionManager
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils

import org.json.JSONObject

/**
 * Asks why a mission is being stopped. Each reason button starts a StopMotivationTask with this
 * fragment as the listener; the mission is stored as stopped only in onSuccess.
 */
class StopMissionDialog : DialogFragment(), TimerListener {
    lateinit var progressDialog: ProgressDialog2
    /**
     * Unset until setMissionData runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mission: UserProgress
    /**
     * When this is false, onSuccess keeps the calling activity open and may show the completion
     * prompt instead.
     */
    private var finishOnStop: Boolean = false //whether to end the current activity

    override fun onSuccess() {
        // A hidden or detached fragment returns before anything is written, so in that case the
        // stop is not stored locally and the dialogs stay as they are.
        if (isHidden || activity == null) return
        val activity = requireActivity()
        val db = MissionDatabase(activity)
        db.stopMission(activity, mission)
        // Raises the app-wide flag that the missions have changed, right after the database write.
        CoachHelpers.setMissionsChanged(activity.application, true)
        progressDialog.dismiss()
        dismiss() //gets rid of the dialog
        // The dialog is dismissed before either branch, so finishing the activity or showing the
        // prompt happens with this dialog already gone.
        if (finishOnStop)
            requireActivity().finish() //gets rid of the calling activity
        else {
            //at stage three, show the completion prompt
            val activity = requireActivity()
            // The stage is computed only after stopMission has run; if it then equals stage three,
            // the completion prompt is shown with false as its second argument.
            val stage = MissionManager.computeStage(activity)
            if (stage == MissionManager.getStageThree()) MissionManager.showCompletionPrompt(activity, false)
        }
    }

    override fun onError(error: String) {
        // The mission is left untouched and the dialog stays open, so the user can tap another
        // reason and retry.
        if (isHidden || activity == null) return
        CoachUtils.showOkDialog(requireActivity(), error)
        progressDialog.dismiss()
    }

    /**
     * This must run before the fragment's view is created, since onViewCreated parses mission.tag.
     */
    fun setMissionData(mission: UserProgress, finishOnStop: Boolean) {
        this.mission = mission
        this.finishOnStop = finishOnStop
    }

    //fragments setup their view in this method, inflate the layout and do other stuff
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.dialog_frag_stop_mission, container, false)
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        //remove default dialog background
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Built in onCreateView so it exists before any reason button can be tapped.
        progressDialog = ProgressDialog2(requireActivity())
        return view
    }

    override fun onStart() {
        super.onStart()
        val dialog = this.dialog

        if (dialog != null) {
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.MATCH_PARENT
            dialog.window!!.setLayout(width, height)
            // The back key does not close it, and within this class only onSuccess dismisses it,
            // so the user leaves through a reason whose task succeeds.
            dialog.setCancelable(false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The tag must be JSON text with a numeric "id"; otherwise org.json throws a JSONException
        // here and view setup fails. The id is read once and captured by all four click listeners.
        val missionId = JSONObject(mission.tag).getLong("id")

        //each button stops the mission with its own reason
        val tooHard = view.findViewById<View>(ViewIds.dialog_frag_stop_mission_btn_too_hard) as androidx.appcompat.widget.AppCompatButton
        tooHard.setOnClickListener {
            val activity = requireActivity()
            // The four buttons differ only in the reason text passed to the task; each reports to
            // this fragment and shows the progress dialog until onSuccess or onError hides it.
            StopMotivationTask(activity, missionId, "it's too hard right now", this).execute()
            progressDialog.show()
        }
        val tryLater = view.findViewById<View>(ViewIds.dialog_frag_stop_mission_btn_try_again_later) as androidx.appcompat.widget.AppCompatButton
        tryLater.setOnClickListener {
            val activity = requireActivity()
            StopMotivationTask(activity, missionId, "they would like to try again later", this).execute()
            progressDialog.show()
        }
        val noLove = view.findViewById<View>(ViewIds.dialog_frag_stop_mission_btn_not_sure) as androidx.appcompat.widget.AppCompatButton
        noLove.setOnClickListener {
            val activity = requireActivity()
            StopMotivationTask(activity, missionId, "they don't love this mission", this).execute()
            progressDialog.show()
        }
        val somethingElse = view.findViewById<View>(ViewIds.dialog_frag_stop_mission_btn_something_else) as androidx.appcompat.widget.AppCompatButton
        somethingElse.setOnClickListener {
            val activity = requireActivity()
            StopMotivationTask(activity, missionId, "they'd rather do a different mission", this).execute()
            progressDialog.show()
        }

        //style
        val activity = requireActivity()
        LevelTheme.applyLevelButtonStyle(activity, tooHard)
        val activity2 = requireActivity()
        LevelTheme.applyLevelButtonStyle(activity2, tryLater)
        val activity3 = requireActivity()
        LevelTheme.applyLevelButtonStyle(activity3, noLove)
        val activity4 = requireActivity()
        LevelTheme.applyLevelButtonStyle(activity4, somethingElse)
    }
}
