/*
 * Shows a full-screen, untitled dialog with a transparent background that tells the user something
 * opens at a given level. It offers a "don't show this again" row and an OK button. setLevel has
 * to run before the view is built, because onViewCreated formats the stored level into the
 * message. Tapping the row flips the checkbox. OK stores false under AppConstants.levelDialogKey
 * only when the box is ticked, then closes the dialog.
 */
package app.dialogs

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.BoundedLinearLayout
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.LinearLayoutClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

class AvailableOnLevelDialog : DialogFragment() {
    /**
     * Stays 0 unless setLevel is called first, and it is not saved to a Bundle, so a fragment
     * recreated by the system shows 0.
     */
    private var level = 0

    fun setLevel(level: Int) {
        this.level = level
    }

    /**
     * The whole row is the click target, so the checkbox is toggled by hand here. The row, its
     * label and the new checked state then go to CoachUtils.setSelectedDescription.
     */
    private fun onDontShowClicked(v: View) {
        val cbox = requireView().findViewById<AppCompatCheckBox>(ViewIds.dialog_frag_available_on_level_chk_dont_show)
        cbox.setChecked(!cbox.isChecked())
        CoachUtils.setSelectedDescription(
            requireActivity(),
            requireView().findViewById<LinearLayoutClickable>(ViewIds.dialog_frag_available_on_level_layout_dont_show),
            getString(R.string.dont_show_this_again), cbox.isChecked()
        )
    }

    private fun onOkClicked(v: View) {
        val cbox = requireView().findViewById<AppCompatCheckBox>(ViewIds.dialog_frag_available_on_level_chk_dont_show)
        // An unticked box leaves preferences untouched. Writing false is the only change this
        // dialog ever makes to the level-dialog setting.
        if (cbox.isChecked()) {
            CoachUtils.getPreferencesEditor(activity)!!
                .putBoolean(AppConstants.levelDialogKey, false).apply()
        }
        dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v: View = inflater.inflate(R.layout.dialog_frag_available_on_level, container, false)
        val lout = v.findViewById<BoundedLinearLayout>(R.id.dialog_frag_available_on_level_layout)
        // Caps the layout's height at the card width that CoachHelpers computes for this activity.
        lout.setmBoundedHeight(CoachHelpers.getCardWidth(requireActivity()))
        val d: Dialog? = dialog
        // Window features must be requested before the dialog's content is set, so this happens
        // while the view is still being created.
        d?.requestWindowFeature(STYLE_NO_TITLE)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return v
    }

    override fun onStart() {
        super.onStart()
        val d: Dialog? = dialog
        if (d != null) {
            // Runs after super.onStart has shown the dialog, so the full-screen size replaces the
            // default dialog size.
            d.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // After the base call, the level text is filled from available_on_level_n with level in
        // its placeholder; for example, level 3 puts 3 into that string.
        super.onViewCreated(view, savedInstanceState)
        (requireView().findViewById<AppCompatTextView>(ViewIds.dialog_frag_available_on_level_txt_level)).text =
            String.format(getString(R.string.available_on_level_n), level)
        val cbox = requireView().findViewById<LinearLayoutClickable>(ViewIds.dialog_frag_available_on_level_layout_dont_show)
        cbox.setOnClickListener { v -> onDontShowClicked(v) }
        val bt: AppCompatButton = requireView().findViewById<AppCompatButton>(ViewIds.dialog_frag_available_on_level_btn_ok)
        bt.setOnClickListener { v -> onOkClicked(v) }
        // Looks up the same OK button again by its id and styles it for the current level theme.
        LevelTheme.applyLevelButtonStyle(
            requireActivity(),
            requireView().findViewById<AppCompatButton>(ViewIds.dialog_frag_available_on_level_btn_ok)
        )
    }
}
