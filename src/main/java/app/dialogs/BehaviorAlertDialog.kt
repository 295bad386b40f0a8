package app.dialogs

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import app.assessment.behavior.graph.BehaviorQuestionFragment
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.BoundedLinearLayout
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme

/**
 * A dialog that presents a hotline phone number as a confirmation of positive response to
 * a behavior question that triggers an emergency hotline; also includes 'cancel' control
 */
class BehaviorAlertDialog : DialogFragment() {

    private var fragment: BehaviorQuestionFragment? = null
    private var fragmentIndex: Int = 0

    var viewCache: MutableMap<Int, View> = mutableMapOf()

    private fun callHotline(view: View) {
        // ACTION_DIAL only opens the dialer with the number filled in and never places the call,
        // so no call permission is needed.
        startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "1-800-799-7233", null)))
    }

    private fun cancelAlert(view: View) {
        // Only closes the alert if setFragment was never called, since fragment stays null.
        dismiss()
        fragment?.setSelectedPoints(fragmentIndex)
        fragment?.goToNextQuestion()
    }

    /**
     * Store the BehaviorQuestionFragment that generated the alert and the question index;
     * needed to advance to next question once alert is dismissed
     *
     * @param index the question's index within the question list
     * @param frag  the BehaviorQuestionFragment which generated the alert
     */
    fun setFragment(index: Int, frag: BehaviorQuestionFragment) {
        this.fragment = frag
        this.fragmentIndex = index
    }


    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_behavior_alert, container, false)
        val boundedLayout = view.findViewById<BoundedLinearLayout>(R.id.dialog_behavior_alert_layout)
        // Caps the layout's height at the card width.
        boundedLayout.setmBoundedHeight(CoachHelpers.getCardWidth(requireActivity()))

        val callButton = view.findViewById<AppCompatButton>(R.id.dialog_behavior_alert_call)
        val cancelButton = view.findViewById<AppCompatButton>(R.id.dialog_behavior_alert_cancel)

        callButton.setOnClickListener { view -> callHotline(view) }
        cancelButton.setOnClickListener { view -> cancelAlert(view) }

        LevelTheme.applyLevelButtonStyle(requireActivity(), callButton)
        LevelTheme.applyLevelButtonStyle(requireActivity(), cancelButton)

        // A window feature must be requested before the dialog content is set, which happens after
        // onCreateView returns.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Removes the default dialog frame so only the inflated layout's own background shows.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return view
    }


    // Make the dialog window fill the screen
    override fun onStart() {
        super.onStart()

        val dialog: Dialog? = dialog
        if (dialog != null) {
            // Runs after super.onStart(), which shows the dialog. Throws if the dialog has no
            // window.
            dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    /**
     * Clear the view cache
     */
    fun clearViewCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops cached views so none outlive this view hierarchy.
        clearViewCache()
    }

}
