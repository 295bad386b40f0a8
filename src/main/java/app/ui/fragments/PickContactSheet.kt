/*
 * Bottom sheet with three options, pick, create and cancel, for choosing how to get a contact.
 * Each tap only reports a fixed string to the TextSubmitListener and does not dismiss the sheet.
 * The listener is the host context, captured in onAttach and cleared in onDetach. When the view is
 * created, the pick option is passed to CoachUtils2.scheduleAnnounceAndFocusDelayed.
 */
package app.ui.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.TextSubmitListener
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

class PickContactSheet : BottomSheetDialogFragment() {
    private var listener: TextSubmitListener? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView()
            .findViewById<TextViewClickable>(R.id.bs_contacts_txt_pick)
            .setOnClickListener { onPickClick(it) }

        requireView()
            .findViewById<TextViewClickable>(R.id.bs_contacts_txt_create)
            .setOnClickListener { onCreateClick(it) }

        requireView()
            .findViewById<TextViewClickable>(R.id.bs_contacts_txt_cancel)
            .setOnClickListener { onCancelClick(it) }

        CoachUtils2.scheduleAnnounceAndFocusDelayed(
            requireView().findViewById<TextViewClickable>(R.id.bs_contacts_txt_pick)
        )
    }

    private fun onPickClick(view: View) {
        // The listener reads one of three fixed strings: "pick", "create" or "cancel".
        listener?.onTextSubmitted("pick")
    }

    private fun onCreateClick(view: View) {
        listener?.onTextSubmitted("create")
    }

    private fun onCancelClick(view: View) {
        // Cancel is reported the same way as the other options, so the listener decides what to do
        // next.
        listener?.onTextSubmitted("cancel")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.bs_contacts, container, false)
    }

    /**
     * A listener is only taken from the context when none is set yet. A host that does not
     * implement TextSubmitListener causes a RuntimeException on attach.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (listener == null) {
            if (context is TextSubmitListener) (context as TextSubmitListener).also {
                listener =
                    it
            } else throw RuntimeException("$context must implement ItemClickListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the host reference on detach turns later callbacks into no-ops through the safe
        // call.
        listener = null
    }

}
