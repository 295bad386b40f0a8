/*
 * Offers, after a mission has been added, to remind the partner about it or to close. The remind
 * button runs a MissionSyncTask with this fragment as its PageListener and shows progressDialog.
 * The task then answers through onDismissed, which ends both the dialog and the calling activity,
 * or through onError, which only hides the progress and shows the message, so the dialog stays
 * open for another try. setMissionId must be called before the remind button is pressed, because a
 * null id makes that button do nothing. The "no thanks" button closes the dialog and the activity
 * directly.
 */
package app.dialogs

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.fragment.app.DialogFragment

import app.res.ViewIds
import app.sync.tasks.MissionSyncTask

import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.BoundedLinearLayout
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ProgressDialog2
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.PageListener
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils

class AddedMissionDialog : DialogFragment(), PageListener {
    lateinit var progressDialog: ProgressDialog2
    private var missionId: String? = null //the ID of the added mission
    /**
     * Only a result carrying this code finishes the calling activity in onActivityResult; any
     * other code gets just the super call.
     */
    private val requestCode = 424

    override fun onError(error: String) {
        // Skips the UI work once the fragment is leaving, hidden or detached, since
        // requireActivity throws when there is no activity.
        if (isRemoving || isDetached || isHidden || activity == null) return
        progressDialog.dismiss()
        CoachUtils.showOkDialog(requireActivity(), error)
    }

    fun setMissionId(missionId: String) {
        this.missionId = missionId
    }

    //close the calling activity once the started activity returns
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == this.requestCode) {
            activity?.finish()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_frag_added_mission, container, false)

        //sets the maximum card size constraint
        val layout = view.findViewById<View>(R.id.dialog_frag_added_mission_layout) as BoundedLinearLayout
        val activity = requireActivity()
        // The card's height bound is set to the same value CoachHelpers gives for the card width.
        layout.setmBoundedHeight(CoachHelpers.getCardWidth(activity))

        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)

        //remove default dialog background (box)
        val dialog = this.dialog
        // With the default box gone and the window stretched to full size in onStart, only the
        // layout's own card is drawn.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return view
    }

    override fun onStart() {
        super.onStart()
        val dialog = this.dialog

        if (dialog != null) {
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.MATCH_PARENT
            // This runs in onStart because the dialog's window exists by then; filling both
            // dimensions lets the transparent window cover the whole screen.
            dialog.window!!.setLayout(width, height)
        }
    }

    override fun onDismissed() {
        // Uses the same guard as onError, then closes the dialog and the calling activity, which
        // is the same exit the "no thanks" button takes.
        if (isRemoving || isDetached || isHidden || activity == null) return
        dismiss()
        requireActivity().finish()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val remindPartner =
            view.findViewById<View>(ViewIds.dialog_frag_added_mission_btn_prompt_partner) as androidx.appcompat.widget.AppCompatButton
        remindPartner.setOnClickListener {
            //prompt the partner about the mission
            missionId?.let {
                // The task reports back to this fragment through onDismissed or onError; the
                // progress dialog shown next is hidden by onError.
                MissionSyncTask(requireContext(), it, this).execute()
                progressDialog.show()
            }
        }
        val noThanks =
            view.findViewById<View>(ViewIds.dialog_frag_added_mission_btn_send_no_thanks) as androidx.appcompat.widget.AppCompatButton
        noThanks.setOnClickListener {
            //close the dialog and the calling activity
            dismiss()
            activity?.finish()
        }

        //style
        val activity = requireActivity()
        LevelTheme.applyLevelButtonStyle(activity, remindPartner)
        val activity2 = requireActivity()
        LevelTheme.applyLevelButtonStyle(activity2, noThanks)
        val activity4 = requireActivity()
        // Created after the listeners are set, but they only read it when clicked, so it exists
        // before any task can report back.
        progressDialog = ProgressDialog2(activity4)
    }
}
