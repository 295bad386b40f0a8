package app.quatera.results

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import app.dialogs.ShareResultsDialog
import app.dialogs.SharePairedDialog
import app.res.ViewIds
import app.sync.tasks.SimpleRequestTask
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ProgressDialog2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ToolDataStore
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.DialogListener
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.ReminderListener

/**
 * Implement prompt to share results
 */
class ShareResultsFragment : BaseFragment(), ReminderListener, DialogListener {
    /**
     * Created in onViewCreated; a callback arriving before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var progressDialog: ProgressDialog2

    private var shareDialog: ShareResultsDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view: View = inflater.inflate(R.layout.frag_love_quiz_results_partners_style_no_partner, container, false)
        return view
    }

    /**
     * The label is recomputed on every resume because the last attempt may have changed while
     * away. latestQuiz!! throws if no attempt is stored.
     */
    override fun onResume() {
        super.onResume()

        //read tool progress information
        val laa = ChangeRepository(requireActivity()).latestQuiz!!
        // A completed attempt shows the prompt-partner label; otherwise the share label.
        if (laa.isCompleted) {
            val button = requireView().findViewById(ViewIds.quateRaResultsPartnersStyleNoPartnerBtnShare) as AppCompatButton
            button.setText(R.string.prompt_do_love_quiz)
        } else {
            val button = requireView().findViewById(ViewIds.quateRaResultsPartnersStyleNoPartnerBtnShare) as AppCompatButton
            button.setText(R.string.share_results)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //create progress dialog
        progressDialog = ProgressDialog2(requireActivity())

        val button = requireView().findViewById(ViewIds.quateRaResultsPartnersStyleNoPartnerBtnShare) as AppCompatButton

        LevelTheme.applyLevelButtonStyle(requireActivity(), button)
        button.setOnClickListener { v -> onShareButtonClick(this, v) }
    }

    //handle click -> prompt the partner or share the results
    private fun onShareButtonClick(fragment: ShareResultsFragment, view: View) {
        //read tool progress information
        val laa =
            ChangeRepository(fragment.requireActivity()).latestQuiz!!
        // A completed attempt leads to prompting the partner; otherwise the attempt is shared
        // through ShareResultsDialog.
        if (laa.isCompleted) {
            //modify "share your results with your friends" button as "do love quiz"
            val button = requireView().findViewById(ViewIds.quateRaResultsPartnersStyleNoPartnerBtnShare) as AppCompatButton
            button.setText(R.string.prompt_do_love_quiz)
            // Without the tutorial seen, no prompt is sent and only the no-partner message is
            // shown.
            if (CoachHelpers.isTutorialSeen(requireActivity())) {
                CoachUtils.createAlertDialog(requireActivity(), getString(R.string.prompt_do_love_quiz))
                    .setPositiveButton(R.string.ok) { dialog, which ->
                        onSharePromptConfirmed(
                            fragment,
                            dialog,
                            which
                        )
                    }
                    .setNegativeButton(R.string.cancel) { dialog, which ->
                        onCancelClicked(
                            dialog,
                            which
                        )
                    }
                    .create().show()
            } else {
                //Show no partner, no share error message
                CoachUtils.showOkDialog(
                    requireActivity(),
                    getString(R.string.no_partner_no_share)
                )
            }
        } else {
            //modify the button as "share results"
            val button = requireView().findViewById(ViewIds.quateRaResultsPartnersStyleNoPartnerBtnShare) as AppCompatButton
            button.setText(R.string.share_results)
            // A new dialog replaces the field on each click. showSharedConfirmation and
            // onShareFailure use shareDialog!!, so they rely on this branch having run first.
            shareDialog = ShareResultsDialog()
            // This fragment is passed as the listener that receives the share outcome.
            shareDialog!!.configure(
                "QuateRa",
                ToolDataStore.serializeLastQuiz(laa),
                fragment
            )
            shareDialog!!.show(fragment.childFragmentManager, "")
        }
    }

    /**
     * callback for prompt to share results dialog
     */
    private fun onCancelClicked(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    private fun onSharePromptConfirmed(
        fragment: ShareResultsFragment,
        dialog: DialogInterface,
        which: Int,
    ) {
        // The fragment is the task's listener; onPromptSent and onShareError both dismiss the
        // spinner shown below.
        val share = SimpleRequestTask(fragment.requireActivity(), fragment)
        share.execute() //send prompt

        //close dialog
        dialog.dismiss()

        //show spinner
        progressDialog.show()
    }

    override fun onShareError(error: String) {
        progressDialog.dismiss()
        CoachUtils.showOkDialog(requireActivity(), error)
    }

    override fun onPromptSent() {
        progressDialog.dismiss()
        CoachUtils.showOkDialog(requireActivity(), getString(R.string.your_prompt_has_been_sent))
    }

    /**
     * call back for share results in paired tool
     */
    override fun showSharedConfirmation() {
        //modify "share your results with your friends" button as "do love quiz"
        val button = requireView().findViewById(ViewIds.quateRaResultsPartnersStyleNoPartnerBtnShare) as AppCompatButton
        button.setText(R.string.prompt_do_love_quiz)

        //get last attempt
        val laa = ChangeRepository(requireActivity()).latestQuiz
        // latestQuiz!! below throws if no attempt is stored.
        val repo = ChangeRepository(requireActivity())
        //save current quiz number to share between fragments
        //this will be helpful to determine which attempt have been shared
        repo.saveQuizNumber(laa!!.number)

        //save shared flag
        val editor = CoachUtils.getPreferencesEditor(requireActivity())!!
        editor.putBoolean(AppConstants.sharedResultsKey, true).apply()
        // Both the share dialog and its own spinner must be closed; closing only the dialog would
        // leave its spinner showing.
        shareDialog!!.dismiss()
        shareDialog!!.pD.dismiss()

        //save shared flag
        val pref = CoachUtils.getPreferencesEditor(requireActivity())!!
        pref.putBoolean(AppConstants.sharedResultsKey, true).apply()

        //display the results shared confirmation
        CoachUtils.createAlertDialog(requireActivity(), getString(R.string.results_shared_with_partner))
            .setPositiveButton(R.string.ok) { dialog, which ->
                onOkClicked(
                    this,
                    dialog,
                    which
                )
            }
            .create().show()
    }

    private fun onOkClicked(fragment: ShareResultsFragment, dialog: DialogInterface, which: Int) {
        //If prompt alert seen key is true, show the paired share dialog
        if (CoachUtils.getBooleanPreference(
                fragment.requireActivity(),
                AppConstants.partnerPromptKey,
                true
            )
        ) {
            SharePairedDialog().show(fragment.childFragmentManager, null)
        }

        //dismiss the dialog
        dialog.dismiss()
    }

    override fun onShareFailure(error: String) {
        // As on success, both the dialog and its spinner are closed before the error is shown.
        shareDialog!!.dismiss()
        shareDialog!!.pD.dismiss()
        CoachUtils.showOkDialog(requireActivity(), error)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
