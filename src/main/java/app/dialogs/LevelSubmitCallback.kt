/*
 * Finishes a level pass once MissionDownloadTask reports back, acting through the
 * LevelPassDialogFragment it holds. On success it works on the stored level, which the fragment
 * has already advanced. It touches that level's missions, adds a status entry for each required
 * mission, closes both dialogs and leaves the screen. On error it shows the message and hides only
 * the progress dialog, so the pass dialog stays open for a retry.
 */
package app.dialogs

import android.content.Intent
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_home
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionDatabase
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.AnswerListener

class LevelSubmitCallback(private val database : MissionDatabase,
						  private val fragment : LevelPassDialogFragment)
		: AnswerListener
{

	override fun onError(err: String) {
		CoachUtils.showOkDialog(fragment.requireActivity(), err)
		fragment.getProgressDialog().dismiss()
	}

	// With the level advanced from 2, both reads return 3, so level 3 missions are touched and its
	// required missions are listed.
	override fun onSuccess(id: String) {

		database.touchMissionsAtLevel(CoachHelpers.getLevel(fragment.requireActivity()))
		val openMissions = database.getRequiredMissions(CoachHelpers.getLevel(fragment.requireActivity()))

		for (mission in openMissions) {
			// Writes one status entry per required mission, keyed by that mission's step.
			database.insertStatusEntryWithContext(fragment.requireActivity(), mission.step!!)
		}

		fragment.dismiss()
		fragment.getProgressDialog().dismiss()

		// From another activity, a restart flag is stored under AppConstants.restartHomeKey and
		// that activity finishes. From the home activity, it finishes and a fresh home activity is
		// started.
		if (fragment.activity !is Act_home) {

			val editor = CoachUtils.getPreferencesEditor(fragment.context!!)
			editor!!.putBoolean(AppConstants.restartHomeKey, true).apply()

			fragment.activity?.finish()

		} else {

			// restart the home screen so it shows the new level
			fragment.activity?.finish()

			val intent = Intent(fragment.context!!, Act_home::class.java)
			fragment.startActivity(intent)

		}

	}
}
