/*
 * Confirms a successful pairing in a full-screen card. For users at stage four it also starts a
 * profile sync in the background, and on request a mission upload and a second profile sync.
 * Callers set setShouldSync before the dialog is shown, since the flag is read only in
 * onCreateView. Building the view also writes a preference flag and launches the sync tasks, so
 * every view creation repeats that work; Continue dismisses and then runs the pairing badge check.
 */
package app.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import app.sync.tasks.MissionUploadTask
import app.sync.tasks.ProfileSyncTask
import app.sync.tasks.ProfileSyncTask2
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeTracker
import gov.va.mobilehealth.ncptsd.couplescoach.CC.BoundedLinearLayout
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionDatabase
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionManager
import gov.va.mobilehealth.ncptsd.couplescoach.R
import java.util.LinkedHashMap

class PairedDialog : DialogFragment() {

    var viewCache: MutableMap<Int, View> = LinkedHashMap()
    /**
     * Stays false unless setShouldSync(true) was called, and only matters when the stage check
     * below passes.
     */
    private var shouldSync: Boolean = false

    fun setShouldSync(shouldSync: Boolean) {
        this.shouldSync = shouldSync
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.dialog_frag_paired, container, false)

        val card = view.findViewById(R.id.dialog_frag_paired_layout) as BoundedLinearLayout
        card.setmBoundedHeight(CoachHelpers.getCardWidth(requireActivity()))

        val ivCheck = view.findViewById(R.id.dialog_frag_paired_img_check) as ImageView
        val btnContinue = view.findViewById(R.id.dialog_frag_paired_btn_continue) as AppCompatButton
        // A quarter of the real screen width, so a 1080 px screen gives a 270 px square image.
        val coachUtils = CoachUtils.getRealScreenWidth(requireActivity()) / 4

        ivCheck.layoutParams.width = coachUtils
        ivCheck.layoutParams.height = coachUtils


        btnContinue.setOnClickListener { v -> onContinueClick(v) }

        // Stores true under the key from AppConstants.getUP1() as soon as the view is built,
        // whether or not Continue is ever tapped.
        CoachUtils.getPreferencesEditor(requireActivity())!!
                .putBoolean(AppConstants.getUP1(), true).apply()

        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val stage = MissionManager.computeStage(requireActivity())
        // Sync work starts only when the computed stage equals the stage-four value; at any other
        // stage the card is simply shown.
        if (stage == MissionManager.getStageFour()) {

            // Sends the level plus one, so a stored level of 2 goes out as 3; the mission query
            // below uses the same plus-one level.
            val task = ProfileSyncTask2(requireContext(),
                    CoachHelpers.getLevel(requireActivity()) + 1,
                    -1, null)
            task.execute() // execute the profile sync


            if (shouldSync) {
                // initialize resources
                val db = MissionDatabase(requireContext())
                // Fetches missions for that same level with the two flags passed as 1 and 0
                // through booleanToInt; the result becomes the list handed to the upload task.
                val levelsTaken = db.getAvailableMissions(
                        CoachHelpers.getLevel(requireContext()) + 1,
                        CoachUtils.booleanToInt(true),
                        CoachUtils.booleanToInt(false))

                val task = MissionUploadTask(requireContext(), levelsTaken, false, null)
                task.execute()

                val task2 = ProfileSyncTask(requireContext(), null)
                task2.execute()
            }
        }

        LevelTheme.applyLevelButtonStyle(requireActivity(), btnContinue)

        return view

    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    fun clearViews() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    private fun onContinueClick(view: View) {

        // Requests dismissal first, then hands the pairing to BadgeTracker for the badge check.
        dismiss()

        // check for badges
        BadgeTracker.trackPair(requireContext())
    }

}
