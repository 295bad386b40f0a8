/*
 * Offers to share the latest quiz attempt with a partner and reacts to the outcome. The share
 * button's handler reads the latest attempt. An attempt that is not completed is handed to a
 * ShareResultsDialog. A completed one leads, if the tutorial has been seen, to a confirm dialog
 * that starts a SimpleRequestTask. The fragment is the listener for both, and the callbacks below
 * close the matching dialog and show a message. onResume sets the button text from the attempt's
 * completion state.
 */
package app.quatera.results

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import app.dialogs.SharePairedDialog
import app.dialogs.ShareResultsDialog
import app.model.QuizAttempt as Attempt
import app.res.ViewIds
import app.sync.tasks.SimpleRequestTask
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ProgressDialog2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ToolDataStore
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.DialogListener
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.ReminderListener
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.LinearLayoutClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

class QuateRaShareFragment : BaseFragment(), ReminderListener, DialogListener {

    /**
     * Assigned at the end of onViewCreated. The click handler, onShareError and onPromptSent use
     * it, so they rely on the view having been created first.
     */
    lateinit var pd: ProgressDialog2
    // Dialog code
    private var shareDialog: ShareResultsDialog? = null

    // lifecycle

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView: View = inflater.inflate(R.layout.frag_love_quiz_results_our_style_no_quiz, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatButton>(ViewIds.shareButton).setOnClickListener {
            // latestQuiz must exist when the button is tapped; otherwise !! throws.
            val attempt: Attempt = ChangeRepository(requireActivity()).latestQuiz!!
            // A completed attempt goes to the request path; an incomplete one goes to
            // ShareResultsDialog below.
            if (attempt.isCompleted) {
                if (CoachHelpers.isTutorialSeen(requireActivity())) {
                    CoachUtils.createAlertDialog(requireActivity(), getString(R.string.prompt_do_love_quiz))
                        .setPositiveButton(R.string.ok) { dialog: DialogInterface, _: Int ->
                            SimpleRequestTask(requireActivity(), this).execute()
                            dialog.dismiss()
                            pd.show()
                        }
                        .setNegativeButton(R.string.cancel) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                        .create().show()
                } else {
                    CoachUtils.showOkDialog(requireActivity(), getString(R.string.no_partner_no_share))
                }
            } else {
                shareDialog = ShareResultsDialog()
                // Configured with the tool name, the serialized last quiz and this fragment as
                // listener. showSharedConfirmation and onShareFailure dereference shareDialog with
                // !!, so they depend on this assignment having happened.
                shareDialog!!.configure("QuateRa", ToolDataStore.serializeLastQuiz(attempt), this)
                shareDialog!!.show(parentFragmentManager, "")
            }
        }
        pd = ProgressDialog2(requireActivity())
    }

    // callbacks

    override fun showSharedConfirmation() {
        // This is the same text that onResume sets for a completed attempt.
        requireView().findViewById<AppCompatButton>(ViewIds.shareButton).setText(R.string.prompt_do_love_quiz)
        val attempt: Attempt? = ChangeRepository(requireActivity()).latestQuiz
        // Stores the number of the attempt just shared, and throws if there is no latest attempt.
        ChangeRepository(requireActivity()).saveQuizNumber(attempt!!.number)
        CoachUtils.getPreferencesEditor(requireActivity())!!.putBoolean(AppConstants.sharedResultsKey, true).apply()
        shareDialog!!.dismiss()
        shareDialog!!.pD.dismiss()
        CoachUtils.getPreferencesEditor(requireActivity())!!.putBoolean(AppConstants.sharedResultsKey, true).apply()
        CoachUtils.createAlertDialog(requireActivity(), getString(R.string.results_shared_with_partner)).setPositiveButton(R.string.ok) { di: DialogInterface, _: Int ->
            if (CoachHelpers.isTutorialSeen(requireActivity())) {
                requireView().findViewById<LinearLayoutClickable>(ViewIds.partnerPromptLayout).visibility = View.VISIBLE
            } else {
                if (CoachUtils.getBooleanPreference(requireActivity(), AppConstants.partnerPromptKey, true)) {
                    val sharePairedDialog = SharePairedDialog()
                    sharePairedDialog.show(parentFragmentManager, null)
                }
            }
            di.dismiss()
        }.create().show()
    }

    override fun onShareError(errorMessage: String) {
        // Dismisses pd, which the confirm dialog's OK handler showed, before reporting the error.
        pd.dismiss()
        CoachUtils.showOkDialog(requireActivity(), errorMessage)
    }

    override fun onPromptSent() {
        pd.dismiss()
        CoachUtils.showOkDialog(requireActivity(), getString(R.string.your_prompt_has_been_sent))
    }

    override fun onShareFailure(errorMessage: String) {
        // Belongs to the ShareResultsDialog path: unlike onShareError, it closes that dialog
        // rather than pd.
        shareDialog!!.dismiss()
        shareDialog!!.pD.dismiss()
        CoachUtils.showOkDialog(requireActivity(), errorMessage)
    }

    override fun onResume() {
        super.onResume()
        // Reads the latest attempt on each resume, so the label tracks its current completion
        // state; a missing attempt throws here.
        val attempt: Attempt = ChangeRepository(requireActivity()).latestQuiz!!
        if (attempt.isCompleted) {
            requireView().findViewById<AppCompatButton>(ViewIds.shareButton).setText(R.string.prompt_do_love_quiz)
        } else {
            requireView().findViewById<AppCompatButton>(ViewIds.shareButton).setText(R.string.share_results)
        }
    }
}
