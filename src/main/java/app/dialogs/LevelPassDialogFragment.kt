/*
 * Shows a full-screen dialog that back press cannot close, announcing the level the user is moving
 * into, with texts chosen from the stored level plus one. Continue runs submitLevelAndShow.
 * ProfileSyncTask2 syncs the next level, and on its success the local data is advanced once:
 * messages in the current range are deleted, a status entry is written for the finished level,
 * next-level missions are touched and the stored level is raised. MissionDownloadTask then runs
 * with a LevelSubmitCallback, which finishes the pass and closes this dialog. The levelAdvanced
 * flag keeps a retry after a later failure from advancing the level a second time.
 */
package app.dialogs

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import app.sync.tasks.MissionDownloadTask
import app.sync.tasks.ProfileSyncTask2
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachController
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MessageDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionDatabase
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ProgressDialog2
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.SettingsListener
import gov.va.mobilehealth.ncptsd.couplescoach.R

class LevelPassDialogFragment : DialogFragment() {

	private var levelPassed: Boolean = false

	// set once the stored level has been advanced for this pass
	private var levelAdvanced: Boolean = false

	private lateinit var progressDialog : ProgressDialog2

	// views looked up for this fragment, cleared when its view is destroyed
	private val viewCache = mutableMapOf<Int, View>()

	private fun onContinueClicked(view: View) {
		submitLevelAndShow()
	}

	fun getProgressDialog(): ProgressDialog2 {
		return progressDialog
	}

	fun setLevelPassed(passed : Boolean) {
		levelPassed = passed
	}

	/**
	 * Can run again after an error, because the dialog stays open and continue stays active. On a
	 * retry the sync sends the already-saved level, and the local advance is skipped.
	 */
	fun submitLevelAndShow() {
		// Syncs the level after the passed one, e.g. stored level 2 sends 3, or 3 once already advanced.
		ProfileSyncTask2(requireContext(), CoachHelpers.getLevel(requireActivity()) + (if (levelAdvanced) 0 else 1), -1, object:SettingsListener {
			override fun onSuccess(success: Boolean) {

				val messageDbHelper = MessageDbHelper(requireActivity())
				val missionDatabase = MissionDatabase(context!!)
				if (!levelAdvanced) {
					// Messages in the range reported by CoachController are deleted before the
					// level changes.
					val range = CoachController.getMessageRange()
					messageDbHelper.deleteByRange(range)

					// close the current level and move on to the next one
					missionDatabase.insertNewStatusEntry(CoachHelpers.getLevel(requireActivity()))
					// Each call reads getLevel again, so keep saveLevel after the two calls above
					// because reads after it may already return the next level.
					missionDatabase.touchMissionsAtLevel(CoachHelpers.getLevel(requireActivity()) + 1)
					// With stored level 2 this writes a status entry for 2, touches missions at 3
					// and saves 3.
					CoachHelpers.saveLevel(requireActivity(), CoachHelpers.getLevel(requireActivity()) + 1)
					// Set only after every local write above, so a retry after a download failure
					// does not repeat them.
					levelAdvanced = true
				}

				// The download runs on every sync success, including retries. LevelSubmitCallback
				// then reads the saved level, which has already advanced.
				MissionDownloadTask(context!!,
									LevelSubmitCallback(missionDatabase,
														this@LevelPassDialogFragment)).execute()
			}

			override fun onError(err: String) {
				CoachUtils.showOkDialog(requireActivity(), err)
				getProgressDialog().dismiss()
			}

			// Cancel only hides the progress dialog and leaves this dialog open for another
			// attempt.
			override fun onCancel() {
				getProgressDialog().dismiss()
			}
		}).execute()

		// The progress dialog is shown once the sync has been started. It is dismissed by onError
		// or onCancel here, or by LevelSubmitCallback.
		getProgressDialog().show()
	}

	/**
	 * Picks the texts for the stored level plus one: stored 0 shows level 1, and stored 2 shows
	 * level 3. Any result outside 1 to 5, such as stored 5 giving 6, falls to the completed-all
	 * texts. The content view is the first argument and the title the second.
	 */
	fun setLevelTexts(txt_content: AppCompatTextView, txt_title: AppCompatTextView) {
		when (CoachHelpers.getLevel(requireActivity()) + 1) {
			1 -> {
				txt_title.setText(R.string.you_re_level_1)
				txt_content.setText(R.string.in_level_1_learn)
			}
			2 -> {
				txt_title.setText(R.string.you_re_level_2)
				txt_content.setText(R.string.in_level_2_learn)
			}
			3 -> {
				txt_title.setText(R.string.you_re_level_3)
				txt_content.setText(R.string.in_level_3_learn)
			}
			4 -> {
				txt_title.setText(R.string.you_re_level_4)
				txt_content.setText(R.string.in_level_4_learn)
			}
			5 -> {
				txt_title.setText(R.string.you_re_level_5)
				txt_content.setText(R.string.in_level_5_learn)
			}
			else -> {
				txt_title.setText(R.string.you_completed_all_the_levels)
				txt_content.setText(R.string.in_level_6_learn)
			}
		}
	}
	fun setProgressDialog(_progressDialog : ProgressDialog2) {
		progressDialog = _progressDialog
	}
	override fun onCreateView(
			inflater: LayoutInflater,
			container: ViewGroup?,
			savedInstanceState: Bundle?): View? {

		val v = inflater.inflate(R.layout.dialog_frag_pass_level, container, false)

		val check = v.findViewById<ImageView>(R.id.dialog_frag_pass_level_img_check)
		val continueButton = v.findViewById<AppCompatButton>(R.id.dialog_frag_pass_level_btn_continue)
		val levelTxt = v.findViewById<AppCompatTextView>(R.id.dialog_frag_pass_level_txt)
		val levelTitle = v.findViewById<AppCompatTextView>(R.id.dialog_frag_pass_level_txt_title)

		// The fireworks drawable is set as the view background here, not as its image.
		val fireworksDrawable = LevelTheme.getFireworksResourceForLevel(requireActivity())
		check.setBackgroundResource(fireworksDrawable)

		val width = (CoachUtils.getRealScreenWidth(activity) / 2.5).toInt()
		check.getLayoutParams().width = width
		check.getLayoutParams().height = width

		// Called before any sync, so the texts describe the level being entered, not the stored
		// one.
		setLevelTexts(levelTxt, levelTitle)

		continueButton.setOnClickListener { onContinueClicked(it) }
		this.setProgressDialog(ProgressDialog2(requireActivity()))

		LevelTheme.applyLevelButtonAltStyle(requireActivity(), continueButton)

		val dialog = this.dialog

		dialog?.requestWindowFeature(1)
		val currentDialog = this.dialog
		if (currentDialog != null) {
			val window = currentDialog.getWindow()
			if (window != null) {
				window.setBackgroundDrawable(ColorDrawable(0))
			}
		}
		return v
	}

	override fun onStart() {
		super.onStart()
		val dialog = this.dialog

		dialog?.let {
			val window = dialog!!.getWindow()
			window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
		}

		dialog?.setCancelable(false) /* back press and outside taps don't close the dialog */

	}

	private fun clearViewCache() {
		viewCache.clear()
	}

	override fun onDestroyView() {
		super.onDestroyView()

		clearViewCache()
	}
}
