/*
 * Shows a full-screen dialog naming the level just completed and the one that follows, with a
 * fireworks image sized from the screen width. Tapping continue, once the tutorial has been seen,
 * runs two syncs in a chain: ProfileSyncTask2 with the next level number, then ProfileSyncTask
 * from its success callback. One progress dialog covers the whole chain and is dismissed wherever
 * the chain ends. A cancel from either sync opens PartnerResetDialog. Any other outcome of the
 * second sync closes this dialog and finishes the host activity.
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
import app.sync.tasks.ProfileSyncTask
import app.sync.tasks.ProfileSyncTask2
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ProgressDialog2
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.SettingsListener
import gov.va.mobilehealth.ncptsd.couplescoach.R

class LevelCompletedDialogFragment : DialogFragment() {

	/**
	 * Assigned in onCreateView, so reading it through getProgressDialog before the view exists
	 * throws UninitializedPropertyAccessException.
	 */
	private lateinit var progressDialog: ProgressDialog2

	// views looked up for this fragment, cleared when its view is destroyed
	private val viewCache = mutableMapOf<Int, View>()

	/**
	 * When the tutorial has not been seen the tap does nothing. Otherwise the sync gets the stored
	 * level plus one, so stored level 2 sends 3.
	 */
	private fun onContinueClicked(view: View) {

		if (CoachHelpers.isTutorialSeen(requireActivity())) {

			ProfileSyncTask2(requireContext(),
							 CoachHelpers.getLevel(requireActivity()) + 1,
							 -1,
							 object : SettingsListener {
								 override fun onSuccess(success: Boolean) {
									 // The progress dialog stays visible here, because
									 // submitLevelCheck dismisses it when the second sync ends.
									 submitLevelCheck()
								 }

								 override fun onError(err: String) {
									 CoachUtils.showOkDialog(requireActivity(), err)
									 getProgressDialog().dismiss()
								 }

								 override fun onCancel() {
									 PartnerResetDialog().show(parentFragmentManager, null)
									 getProgressDialog().dismiss()
								 }
							 }).execute()
			// Shown once the first sync has been started, and shared with submitLevelCheck so one
			// dialog spans both steps.
			getProgressDialog().show()
		}
	}

	fun getProgressDialog(): ProgressDialog2 {
		return progressDialog
	}

	/**
	 * Success and error are handled alike. Both dismiss the progress dialog and this dialog and
	 * finish the host activity, so no error text is shown at this step.
	 */
	fun submitLevelCheck() {

		ProfileSyncTask(requireContext(), object : SettingsListener {
			override fun onSuccess(success: Boolean) {
				getProgressDialog().dismiss()

				dismiss()
				// Safe call, so a fragment no longer attached to an activity only dismisses
				// itself.
				activity?.finish()
			}

			override fun onError(err: String) {
				getProgressDialog().dismiss()

				dismiss()
				activity?.finish()
			}

			// On cancel this dialog stays open behind PartnerResetDialog.
			override fun onCancel() {
				PartnerResetDialog().show(parentFragmentManager, null)
				getProgressDialog().dismiss()
			}
		}).execute()

	}

	fun setProgressDialog(progressDialog: ProgressDialog2) {
		this.progressDialog = progressDialog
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

		// Screen width divided by 2.5 and truncated, so 1080 gives 432. It is used for both sides,
		// which keeps the image square.
		val width = (CoachUtils.getRealScreenWidth(activity) / 2.5).toInt()
		check.getLayoutParams().width = width
		check.getLayoutParams().height = width

		val level = CoachHelpers.getLevel(requireActivity())

		levelTitle.setText(String.format(getString(R.string.completed_level), level))

		// The format receives the stored level twice and then the next one, so level 2 fills in 2,
		// 2, 3.
		levelTxt.setText(String.format(getString(R.string.new_level_congrats_no_pair),
									   level,
									   level,
									   level + 1))

		check.setImageResource(LevelTheme.getFireworksResource(requireActivity()))

		continueButton.setOnClickListener { onContinueClicked(it) }

		// this.dialog is null when the fragment is not shown as a dialog, and then the window
		// steps below are skipped.
		val dialog = this.dialog

		dialog?.requestWindowFeature(1)

		val currentDialog = this.dialog
		if (currentDialog != null) {
			val window = currentDialog.getWindow()
			if (window != null) {
				window.setBackgroundDrawable(ColorDrawable(0))
			}
		}

		LevelTheme.applyLevelButtonStyle(requireActivity(), continueButton)

		// A new progress dialog is built each time the view is created, before continue can be
		// tapped.
		this.setProgressDialog(ProgressDialog2(requireActivity()))

		return v
	}

	/**
	 * Runs after the dialog exists and sets its window to fill the screen in both directions.
	 */
	override fun onStart() {
		super.onStart()
		val dialog = this.dialog

		dialog?.let {
			val window = dialog!!.getWindow()
			window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
		}
	}
	private fun clearViewCache() {
		viewCache.clear()
	}

	/**
	 * Clearing the cache here keeps no views of the destroyed layout alive into the next
	 * onCreateView.
	 */
	override fun onDestroyView() {
		super.onDestroyView()

		clearViewCache()
	}
}
