/*
 * Shows a bottom sheet of photo-source choices and reports the tapped one to a TextSubmitListener
 * as the string "camera", "gallery", "cancel" or "remove". The listener comes from setListener if
 * one was set before attach, and otherwise from the host context in onAttach. It is dropped on
 * detach, so later taps do nothing. Views are looked up through findViewCached, whose cache lasts
 * only until onDestroyView, and setShowRemoveOption must be called before the view is created to
 * hide the remove row.
 */
package app.ui.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.res.ViewIds
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.TextSubmitListener
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

class PictureBottomSheetFragment : BottomSheetDialogFragment() {
    /**
     * Set by setListener or onAttach and reset to null in onDetach, so every click callback uses a
     * safe call.
     */
    private var listener: TextSubmitListener? = null
    /**
     * Read only in onViewCreated, so changing it after the view exists neither hides nor shows the
     * remove row.
     */
    private var showRemoveOption = true
    /**
     * View cache keyed by id, filled by findViewCached and emptied in onDestroyView.
     */
    val viewsById: MutableMap<Int, View> = mutableMapOf()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A listener injected through setListener wins. Only when none was set must the host
        // context implement TextSubmitListener, otherwise attaching fails with a RuntimeException.
        if (listener == null)
            if (context is TextSubmitListener) {
                listener = context
            } else {
                throw RuntimeException("$context must implement ItemClickListener")
            }
    }

    fun setListener(listener: TextSubmitListener?) {
        this.listener = listener
    }

    fun setShowRemoveOption(keepOption: Boolean) {
        this.showRemoveOption = keepOption
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.picture_bottom_sheet, container, false)
        return v
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (findViewCached(ViewIds.get_photo_txt_camera) as TextViewClickable).setOnClickListener {
            listener?.onTextSubmitted("camera")
        }
        (findViewCached(ViewIds.get_photo_txt_gallery) as TextViewClickable).setOnClickListener {
            listener?.onTextSubmitted("gallery")
        }
        (findViewCached(ViewIds.get_photo_txt_cancel) as TextViewClickable).setOnClickListener {
            listener?.onTextSubmitted("cancel")
        }
        (findViewCached(ViewIds.get_photo_txt_remove) as TextViewClickable).setOnClickListener {
            listener?.onTextSubmitted("remove")
        }
        // Hides the whole remove row, not only its text, so the remove click listener set above
        // stays in place but cannot be reached.
        if (!showRemoveOption)
            (findViewCached(ViewIds.get_photo_layout_remove) as LinearLayout).visibility = View.GONE
        // The camera entry is the first choice, so it receives the delayed accessibility
        // announcement and focus.
        CoachUtils2.scheduleAnnounceAndFocusDelayed(
            findViewCached(ViewIds.get_photo_txt_camera) as TextViewClickable
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Without this, a recreated view would get cached views from the destroyed hierarchy.
        clearViewCache()
    }

    fun clearViewCache() {
        viewsById.clear()
    }

    // Looks a view up in the fragment's view and caches it by id.
    fun findViewCached(id: Int): View? {
        var v = viewsById[id]
        if (v == null) {
            v = view?.findViewById(id)
            // Only found views are cached, so a null result is looked up again on the next call.
            // With no fragment view at all the method returns null.
            if (v != null) viewsById[id] = v
        }
        return v
    }
}
