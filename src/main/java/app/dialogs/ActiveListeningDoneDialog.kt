/*
 * Shows a full-screen completion card for the active-listening exercise, with wording chosen by a
 * partner flag that setPartner must set before the view is created. onCreateView inflates the card
 * and caps its height, onStart stretches the window, and onViewCreated fills the texts, sizes the
 * badge image and wires the continue button. Views are fetched through getCachedView, which keeps
 * findViewById results in viewCache until onDestroyView clears it. Pressing continue records the
 * session, stores a done flag, hands RESULT_OK to the host activity and closes both the activity
 * and the dialog.
 */
package app.dialogs

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeTracker
import gov.va.mobilehealth.ncptsd.couplescoach.CC.BoundedLinearLayout
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds

class ActiveListeningDoneDialog : DialogFragment() {
    /**
     * Picks between the partner and myself strings and decides whether goal and tool check-ins
     * run. It defaults to false and is a plain field, so it must be set before onViewCreated.
     */
    private var partner = false
    val viewCache = mutableMapOf<Int, View>()

    fun setPartner(value: Boolean) { partner = value }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The title feature has to be requested before the dialog content is shown, so it happens
        // here. The transparent background leaves only the inflated card visible.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val v = inflater.inflate(R.layout.dialog_frag_done_active_listening, container, false)
        v.findViewById<BoundedLinearLayout>(R.id.dialog_frag_active_listening_layout).setmBoundedHeight(CoachHelpers.getCardWidth(requireActivity()))
        return v
    }

    override fun onStart() {
        super.onStart()
        // The window exists by onStart, so its size can be set here. MATCH_PARENT in both
        // directions lets the transparent window cover the screen around the card.
        dialog?.let { it.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (partner) {
            (getCachedView(ViewIds.activeListeningDoneText1) as AppCompatTextView).setText(R.string.done_ac_partner_1)
            (getCachedView(ViewIds.activeListeningDoneText2) as AppCompatTextView).setText(R.string.done_ac_partner_2)
        } else {
            (getCachedView(ViewIds.activeListeningDoneText1) as AppCompatTextView).setText(R.string.done_ac_myself_1)
            (getCachedView(ViewIds.activeListeningDoneText2) as AppCompatTextView).setText(R.string.done_ac_myself_2)
        }
        (getCachedView(ViewIds.activeListeningDoneImage) as ImageView).setBackgroundResource(LevelTheme.getLevelRoundDrawable(requireActivity()))

        // Integer division, so a 1080 px wide screen gives a 270 px square image.
        val imgSize = CoachUtils.getRealScreenWidth(requireActivity()) / 4

        (getCachedView(ViewIds.activeListeningDoneImage) as ImageView).layoutParams.width = imgSize
        (getCachedView(ViewIds.activeListeningDoneImage) as ImageView).layoutParams.height = imgSize

        (getCachedView(ViewIds.activeListeningContinueButton) as AppCompatButton).setOnClickListener {
            // The session is tracked for both modes, but goal and tool check-ins are processed
            // only when partner is true.
            BadgeTracker.trackActiveListening(requireContext(), partner)

            if (partner) {
                CoachHelpers.processGoalCheckIns(requireActivity().application, requireActivity())
                CoachHelpers.processToolCheckIns(requireActivity().application, requireActivity(), ToolIds.activeListening())
            }

            // If the editor is null, the safe calls skip the write and the done flag is not
            // stored. apply() persists asynchronously.
            CoachUtils.getPreferencesEditor(requireActivity())?.putBoolean(AppConstants.activeListeningDoneKey(), true)?.apply()

            // The result is set before finish() so it is delivered to the caller of the host
            // activity.
            requireActivity().setResult(Activity.RESULT_OK)
            requireActivity().finish()
            dismiss()
        }
        LevelTheme.applyLevelButtonStyle(requireActivity(), getCachedView(ViewIds.activeListeningContinueButton) as AppCompatButton)
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * A missing view is not cached. The return inside the inline getOrPut lambda leaves the whole
     * method with null, so a later call tries findViewById again. Before the view exists,
     * this.view is null and every lookup returns null.
     */
    fun getCachedView(id: Int): View? {
        return viewCache.getOrPut(id) {
            this.view?.findViewById(id) ?: return null
        }
    }

    /**
     * Cached views belong to the destroyed hierarchy. Clearing them keeps a later view from being
     * served stale references.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
