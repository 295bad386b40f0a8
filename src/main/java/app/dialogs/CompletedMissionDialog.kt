/*
 * Tells the user a mission is finished and asks whether to keep it active or stop it. setArgs must
 * run before the dialog is shown. Recurring missions are stopped straight away through
 * MissionDatabase. Any other mission sends StopMotivationTask with the id read from its JSON tag,
 * and a ProgressDialog2 stays up until the task reports back. On success the mission is stopped
 * locally, missions are flagged as changed and the dialog closes; on error a message is shown.
 * When finishActivity is true, closing also finishes the host activity. At level 0 only a
 * relabelled stop button is offered. The dialog cannot be cancelled, so the user has to press a
 * button.
 */
package app.dialogs

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import app.sync.tasks.StopMotivationTask
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionDatabase
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ProgressDialog2
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.TimerListener
import gov.va.mobilehealth.ncptsd.couplescoach.Data.UserProgress
import gov.va.mobilehealth.ncptsd.couplescoach.R
import org.json.JSONObject

class CompletedMissionDialog : DialogFragment() {
    /**
     * Set through setArgs; its isRecurring flag and JSON tag choose how the mission is stopped.
     */
    lateinit var mission: UserProgress
    /**
     * Only setArgs can change this, so the caller decides once whether closing the dialog also
     * ends the screen.
     */
    var finishActivity = false
        private set
    private var level = 0
    /**
     * Created in onCreateView; onStopClicked shows it and both task callbacks dismiss it.
     */
    lateinit var progressDialog: ProgressDialog2

    private fun onKeepActiveClicked(view: View) {
        dismiss()
        if (finishActivity) {
            requireActivity().finish()
        }
    }

    private fun onStopClicked(view: View) {
        // Recurring missions are stopped locally with no request and no progress dialog.
        if (mission.isRecurring) {
            val db = MissionDatabase(requireActivity())
            db.stopMission(requireActivity(), mission)
            dismiss()
            if (finishActivity) {
                requireActivity().finish()
            }
        } else {
            // The tag must be a JSON object with a numeric "id"; otherwise getLong throws
            // JSONException.
            val id = JSONObject(mission.tag).getLong("id")
            val act = requireActivity()
            StopMotivationTask(act, id, "", object : TimerListener {
                // Uses the captured act for the database and the missions flag, and checks isAdded
                // before dismissing, because the fragment may already be detached when the task
                // reports back.
                override fun onSuccess() {
                    val db = MissionDatabase(act)
                    db.stopMission(act, mission)
                    CoachHelpers.setMissionsChanged(act.application, true)
                    progressDialog.dismiss()
                    if (isAdded) {
                        dismiss()
                    }
                    if (finishActivity) {
                        activity?.finish()
                    }
                }

                // The dialog stays open on error, so the user can try stopping again or keep the
                // mission.
                override fun onError(error: String) {
                    CoachUtils.showOkDialog(requireActivity(), error)
                    progressDialog.dismiss()
                }
            }).execute()
            // The progress dialog appears once the task has been started and is dismissed in both
            // callbacks.
            progressDialog.show()
        }
    }

    fun setArgs(mission: UserProgress, finishActivity: Boolean) {
        level = level
        this.mission = mission
        this.finishActivity = finishActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v: View = inflater.inflate(R.layout.dialog_frag_completed_mission, container, false)
        val img: ImageView = v.findViewById(R.id.dialog_frag_completed_mission_img_check)
        val btnKeep: AppCompatButton = v.findViewById(R.id.dialog_frag_completed_mission_btn_keep_active)
        val btnStop: AppCompatButton = v.findViewById(R.id.dialog_frag_completed_mission_btn_stop)
        val txtKeepMission: AppCompatTextView = v.findViewById(R.id.dialog_frag_completed_mission_txt_keep_mission)
        img.setBackgroundResource(LevelTheme.getLevelRoundDrawable(requireActivity()))
        // The check image is a square one third of the screen width; for example, 1080 px gives
        // 360 px.
        val size = CoachUtils.getRealScreenWidth(activity) / 3
        img.getLayoutParams().width = size
        img.getLayoutParams().height = size
        btnKeep.setOnClickListener { listener -> onKeepActiveClicked(listener) }
        btnStop.setOnClickListener { listener -> onStopClicked(listener) }
        if (CoachHelpers.getLevel(requireActivity()) == 0) {
            // Hide txt and Keep Active button at level 0
            txtKeepMission.visibility = View.GONE
            btnKeep.visibility = View.GONE
            // With Keep Active hidden, this button is the only way out, so its label and content
            // description change to match.
            btnStop.setText(R.string.go_on)
            btnStop.setContentDescription(getString(R.string.go_on))
        }
        progressDialog = ProgressDialog2(requireActivity())

        // Set level theme
        LevelTheme.applyLevelButtonStyle(requireActivity(), btnKeep)
        LevelTheme.applyLevelButtonStyle(requireActivity(), btnStop)
        val d: Dialog? = dialog
        d?.requestWindowFeature(STYLE_NO_TITLE)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Mark this dialog as seen
        CoachUtils.getPreferencesEditor(activity)?.putBoolean(AppConstants.keyCompletedMissionShown(), true)!!.apply()
        return v
    }

    override fun onStart() {
        super.onStart()
        val d: Dialog? = dialog
        if (d != null) {
            d.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Back presses and outside touches no longer close the dialog, leaving only the
            // buttons or a successful stop to dismiss it.
            d.setCancelable(false)
        }
    }
}
