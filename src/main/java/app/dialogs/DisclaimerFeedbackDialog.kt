/*
 * Shows a disclaimer built from a JSON asset before the user sends feedback by email, with a "do
 * not show again" checkbox. onCreateView caps the card height, onStart sizes the window, and
 * onViewCreated renders the text into a layout and wires the button and checkbox. The clickable
 * row toggles the checkbox, and the checkbox listener rewrites the row's accessibility description
 * to say checked or unchecked. The button stores whether the disclaimer should show again, opens
 * an email chooser and dismisses the dialog. Views are cached in viewCache until onDestroyView.
 */
package app.dialogs

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.fragment.app.DialogFragment
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.LinearLayoutClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.BoundedLinearLayout
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme

class DisclaimerFeedbackDialog : DialogFragment() {
    val viewCache = mutableMapOf<Int, View>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.dialog_frag_disclaimer_feedback, container, false)
        // The card's height is bounded by the card width from CoachHelpers.
        v.findViewById<BoundedLinearLayout>(R.id.dialog_disclaimer_layout).setmBoundedHeight(CoachHelpers.getCardWidth(requireActivity()))
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return v
    }

    override fun onStart() {
        super.onStart()
        dialog?.let {
            // The width is 1 / 1.1 of the screen, truncated: 1080 px gives 981 px. The height
            // follows the content.
            val width = (CoachUtils.getRealScreenWidth(activity) / 1.1).toInt()
            it.window!!.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // populate text from json file
        val file = "feedback_disclaimer.json"
        // The read result is asserted non-null when passed to the renderer, so the asset must be
        // readable here.
        val data = CoachUtils.readAssetText(requireActivity(), file)

        val layout = getCachedView(ViewIds.disclaimerFeedbackLayout) as LinearLayout
        // Fills the layout from the JSON text using normal text size, large padding and black
        // text.
        ContentRenderer.renderContent(
            requireActivity(),
            layoutInflater,
            layout,
            data!!,
            R.dimen.txt_normal,
            R.dimen.padding_large, android.R.color.black,
            false
        )

        // set up button for sending feedback
        val feedbackButton = getCachedView(ViewIds.disclaimerUnderstandButton) as AppCompatButton
        // Later taps use the same cached views, since they are kept until onDestroyView.
        feedbackButton.setOnClickListener {
            // The stored value is the inverse of the checkbox: ticking "do not show" stores false,
            // and leaving it unticked stores true.
            CoachUtils.getPreferencesEditor(activity)!!.putBoolean(
                AppConstants.getDisclaimerKey(),
                !(getCachedView(ViewIds.disclaimerDoNotShowCheckBox) as AppCompatCheckBox).isChecked
            ).apply()
            // ACTION_SENDTO with a mailto URI limits the targets to apps that handle email
            // addresses.
            val emailIntent = Intent(
                Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", "feedback@app.example", null
                )
            )
            // The subject comes from a string resource, so it follows the app's locale.
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subj))
            // The chooser lets the user pick an email app each time instead of using a default.
            startActivity(Intent.createChooser(emailIntent, "Send Email"))
            // Dismissing after startActivity closes the disclaimer while the email app opens.
            dismiss()
        }

        // set up do not show again check box
        (getCachedView(ViewIds.disclaimerDoNotShowLayout) as LinearLayoutClickable).contentDescription =
            getString(R.string.do_not_show_message_again) + " " + getString(R.string.checked)
        (getCachedView(ViewIds.disclaimerDoNotShowLayout) as LinearLayoutClickable).setOnClickListener {
            (getCachedView(ViewIds.disclaimerDoNotShowCheckBox) as AppCompatCheckBox).isChecked = !(getCachedView(ViewIds.disclaimerDoNotShowCheckBox) as AppCompatCheckBox).isChecked
        }
        (getCachedView(ViewIds.disclaimerDoNotShowCheckBox) as AppCompatCheckBox).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                (getCachedView(ViewIds.disclaimerDoNotShowLayout) as LinearLayoutClickable).contentDescription =
                    getString(R.string.do_not_show_again) + " " + getString(R.string.checked)
            } else {
                (getCachedView(ViewIds.disclaimerDoNotShowLayout) as LinearLayoutClickable).contentDescription =
                    getString(R.string.do_not_show_again) + " " + getString(R.string.unchecked)
            }
        }
        // The button takes its style from the user's current level theme.
        LevelTheme.applyLevelButtonStyle(requireActivity(), getCachedView(ViewIds.disclaimerUnderstandButton) as AppCompatButton)
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * The return inside the inline getOrPut lambda exits this method, so absent views give null
     * and are never stored.
     */
    fun getCachedView(id: Int): View? {
        return viewCache.getOrPut(id) {
            this.view?.findViewById(id) ?: return null
        }
    }

    /**
     * Dropping cached views prevents references to the destroyed hierarchy from being reused.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
