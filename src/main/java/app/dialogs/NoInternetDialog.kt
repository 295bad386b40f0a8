/*
 * Shows a full-screen, untitled no-connection card whose only action is a retry button that hands
 * control back to the splash activity. onCreateView inflates the card and image, sizes them and
 * styles the button, and onStart stretches the window over the whole screen. The host must call
 * attachSplashActivity before the user can tap retry, because the click reads that lateinit field.
 */
package app.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_splash
import gov.va.mobilehealth.ncptsd.couplescoach.CC.BoundedLinearLayout
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.R
import java.util.LinkedHashMap

class NoInternetDialog : DialogFragment() {

    var viewCache: MutableMap<Int, View> = LinkedHashMap()
    /**
     * Set only through attachSplashActivity; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var splash_act: Act_splash

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_frag_no_internet, container, false)

        val card = view.findViewById(R.id.dialog_frag_no_internet_layout) as BoundedLinearLayout
        // Passes the helper's card width to the card as its bounded height.
        card.setmBoundedHeight(CoachHelpers.getCardWidth(requireActivity()))

        val ivCheck = view.findViewById(R.id.dialog_frag_no_internet_img_no_internet) as ImageView
        val btnRetry = view.findViewById(R.id.dialog_frag_no_internet_btn_retry) as AppCompatButton

        // The image is a square half the real screen width, so a 1080 px wide screen gives 540 by
        // 540.
        val coachUtils = CoachUtils.getRealScreenWidth(activity) / 2
        ivCheck.layoutParams.width = coachUtils
        ivCheck.layoutParams.height = coachUtils

        btnRetry.setOnClickListener { v -> onRetryClick(v) }

        // Removes the title bar and makes the window background transparent, so only the inflated
        // card is drawn.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        LevelTheme.applyLevelButtonStyle(requireActivity(), btnRetry)

        return view

    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            // Runs after super.onStart so that the window of the dialog being shown fills the
            // screen in both directions.
            dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    fun clearViews() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    fun attachSplashActivity(splash_act: Act_splash) {
        this.splash_act = splash_act
    }

    private fun onRetryClick(view: View) {
        // Asks the splash activity to schedule its navigation again, then closes this dialog.
        splash_act.scheduleNavigation()
        dismiss()
    }

}
