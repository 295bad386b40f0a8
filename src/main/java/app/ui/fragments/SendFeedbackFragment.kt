/*
 * Renders feedback text from the bundled "send_feedback.json" asset into a container and wires two
 * email buttons. The volunteer button always opens an app chooser for a mail-to intent with a
 * fixed subject. The feedback button reads a stored preference first. While that preference is
 * true or unset it shows a disclaimer dialog instead of composing mail. Views come from
 * findViewCached, whose cache is emptied in onDestroyView.
 */
package app.ui.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import app.dialogs.DisclaimerFeedbackDialog
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.R

class SendFeedbackFragment : BaseFragment() {

    val viewsById: MutableMap<Int, View> = mutableMapOf()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.frag_send_feedback, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The asset text can come back null, and the non-null assertion below then throws while
        // the view is being set up.
        val content =
            CoachUtils.readAssetText(requireActivity(), "send_feedback.json")
        // Renders into the send_feedback_container layout, passing the normal text and large
        // padding dimension resources and the platform black color.
        ContentRenderer.renderContent(
            requireActivity(),
            requireActivity().layoutInflater,
            findViewCached(ViewIds.send_feedback_container) as LinearLayout,
            content!!, R.dimen.txt_normal,
            R.dimen.padding_large, android.R.color.black, false
        )
        (findViewCached(ViewIds.send_feedback_btn_volunteer) as AppCompatButton).setOnClickListener {
            // ACTION_SENDTO with a mailto Uri restricts the chooser to apps that handle mailto
            // addresses.
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.fromParts("mailto", "ux-team@mail.example", null)
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_volunteer_subj))
            startActivity(Intent.createChooser(intent, "Send Email"))

        }
        (findViewCached(ViewIds.send_feedback_btn_email) as AppCompatButton).setOnClickListener {
            val prefs = CoachUtils.getPreferences(context)
            // A missing key counts as true, so the disclaimer shows until the stored value is set
            // to false. The non-null assertion throws if no preferences are returned.
            val showPopup = prefs?.getBoolean(AppConstants.getDisclaimerKey(), true)!!
            if (showPopup) {
                val myDisclaimerDialog = DisclaimerFeedbackDialog()
                // Shown through the parent fragment manager with an empty tag.
                myDisclaimerDialog.show(parentFragmentManager, "")
            } else {
                // Reached only once the disclaimer preference holds false. The mail then goes to a
                // different address, with the general email subject.
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.data = Uri.fromParts("mailto", "support@mail.example", null)
                intent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    getString(R.string.email_subj)
                )
                startActivity(Intent.createChooser(intent, "Send Email"))
            }
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun clearViewCache() {
        viewsById.clear()
    }

    // Looks a view up in the fragment's view and caches it by id.
    fun findViewCached(id: Int): View? {
        var v = viewsById[id]
        if (v == null) {
            v = view?.findViewById(id)
            if (v != null) viewsById[id] = v
        }
        return v
    }

}
