/*
 * Shows a full-screen completion card for the time-out exercise with a themed check image and a
 * continue button that closes the host activity. Unlike the sibling dialogs, onCreateView finds
 * and configures every view directly, so viewCache is never filled. onStart stretches the window,
 * and onDestroyView still clears the empty cache.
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
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.BoundedLinearLayout
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme

class TimeOutDoneDialog : DialogFragment() {
    val viewCache = mutableMapOf<Int, View>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.dialog_frag_done_time_out, container, false)
        root.findViewById<BoundedLinearLayout>(R.id.dialog_frag_time_out_done_layout).setmBoundedHeight(CoachHelpers.getCardWidth(requireActivity()))

        val imgCheck = root.findViewById<ImageView>(R.id.dialog_frag_time_out_done_img_check)
        val btnContinue = root.findViewById<AppCompatButton>(R.id.dialog_frag_time_out_done_btn_continue)

        // Integer division: a 1080 px wide screen gives a 270 px square check image.
        val imgWidth = CoachUtils.getRealScreenWidth(activity) / 4

        imgCheck.layoutParams.width = imgWidth
        imgCheck.layoutParams.height = imgWidth

        // finish() ends the host activity and dismiss() closes this dialog. No result is set.
        btnContinue.setOnClickListener {
            activity?.finish()
            dismiss()
        }

        imgCheck.setBackgroundResource(LevelTheme.getLevelRoundDrawable(requireActivity()))
        LevelTheme.applyLevelButtonStyle(requireActivity(), btnContinue)
        // The title feature is requested here, before the dialog content is shown.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return root
    }

    override fun onStart() {
        super.onStart()
        // The window exists by onStart, so it is sized to fill the screen here.
        dialog?.let { it.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) }
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
