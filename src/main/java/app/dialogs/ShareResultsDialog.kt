/*
 * Shows a full-screen dialog that offers to share results with a partner, and picks its wording by
 * whether the tutorial has been seen. The caller passes a name, data and listener through
 * configure. Tapping share starts a ProfileSaveTask with those three values and shows a progress
 * dialog. Cancel only closes the dialog.
 */
package app.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import app.res.ViewIds
import app.sync.tasks.ProfileSaveTask
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.ReminderListener
import gov.va.mobilehealth.ncptsd.couplescoach.CC.BoundedLinearLayout
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ProgressDialog2

class ShareResultsDialog : DialogFragment() {

    /**
     * This field and the two below are lateinit and set only by configure; reading any of them
     * before that call throws UninitializedPropertyAccessException.
     */
    lateinit var data : String
    lateinit var name : String
    lateinit var listener : ReminderListener
    /**
     * Created in onViewCreated and shown when the save task starts; this class holds no code that
     * dismisses it.
     */
    lateinit var pD : ProgressDialog2

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_frag_share_results_partner, container, false)
        val layout = view.findViewById<BoundedLinearLayout>(R.id.dialog_frag_share_results_partner_layout)
        layout.setmBoundedHeight(CoachHelpers.getCardWidth(requireActivity()))
        dialog?.requestWindowFeature(STYLE_NO_TITLE)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return view
    }

    override fun onStart() {
        super.onStart()
        dialog?.let {
            it.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        }
    }

    /**
     * Must run before the share button is tapped, because onShareButtonClicked reads all three
     * values.
     */
    fun configure(name: String, data: String, listener: ReminderListener) {
        this.data = data
        this.name = name
        this.listener = listener
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When isTutorialSeen returns true the paired text is shown, otherwise the unpaired text;
        // both strings are parsed as HTML.
        if (CoachHelpers.isTutorialSeen(requireActivity())) {
            requireView().findViewById<AppCompatTextView>(ViewIds.shareResultsTxt).text = CoachUtils.fromHtml(getString(R.string.share_results_paired))
        } else {
            requireView().findViewById<AppCompatTextView>(ViewIds.shareResultsTxt).text = CoachUtils.fromHtml(getString(R.string.share_results_no_paired))
        }

            requireView().findViewById<AppCompatButton>(ViewIds.shareResultsBtnShare).setOnClickListener {
                onShareButtonClicked(
                    this@ShareResultsDialog,
                    it
                )
            }
            // Cancel closes the dialog without starting any task.
            requireView().findViewById<AppCompatButton>(ViewIds.shareResultsBtnCancel).setOnClickListener { onCancelClicked(this@ShareResultsDialog, it) }
            LevelTheme.applyLevelButtonStyle(requireActivity(), requireView().findViewById(ViewIds.shareResultsBtnShare))
            LevelTheme.applyLevelButtonStyle(requireActivity(), requireView().findViewById(ViewIds.shareResultsBtnCancel))
            pD = ProgressDialog2(requireActivity())

    }

    private fun onCancelClicked(frag: ShareResultsDialog, v: View) {
        frag.dismiss()
    }

    private fun onShareButtonClicked(frag: ShareResultsDialog, v: View) {
        // execute runs the save asynchronously, so this dialog stays open with the progress dialog
        // shown above it.
        ProfileSaveTask(frag.requireActivity(), frag.name, frag.data, frag.listener).execute()
        frag.pD.show()
    }

}
