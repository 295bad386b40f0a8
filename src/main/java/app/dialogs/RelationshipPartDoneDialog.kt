/*
 * Shows the full-screen completion card for a relationship part, with a level-themed check image
 * and a Continue button. By default Continue also finishes the host activity. A caller that calls
 * setSkipFinish(true) before the tap keeps that activity open, and only the dialog closes. onStart
 * stretches the window over the whole screen.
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
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.R
import java.util.LinkedHashMap

class RelationshipPartDoneDialog : DialogFragment() {

    var viewCache: MutableMap<Int, View> = LinkedHashMap()
    /**
     * This flag is not kept in saved state, so a recreated fragment goes back to false and will
     * finish the activity again.
     */
    private var skipFinish: Boolean = false

    fun setSkipFinish(skipFinish: Boolean) {
        this.skipFinish = skipFinish
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.dialog_frag_part_done_relationship, container, false)

        val ivCheck = view.findViewById(R.id.dialog_frag_part_done_relationship_img_check) as ImageView
        val btnContinue = view.findViewById(R.id.dialog_frag_part_done_relationship_btn_continue) as AppCompatButton

        ivCheck.setBackgroundResource(LevelTheme.getLevelRoundDrawable(requireActivity()))
        // A quarter of the real screen width, so a 1440 px screen gives a 360 px square image.
        val coachUtils = CoachUtils.getRealScreenWidth(activity) / 4
        ivCheck.layoutParams.width = coachUtils
        ivCheck.layoutParams.height = coachUtils

        btnContinue.setOnClickListener { v -> onContinueClick(v) }

        LevelTheme.applyLevelButtonStyle(requireActivity(), btnContinue)

        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return view

    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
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

    private fun onContinueClick(view: View) {
        // With skipFinish false the activity is finished, if one is attached, before the
        // dismissal; with it true only the dialog closes.
        if (!skipFinish)
            activity?.finish()
        dismiss()
    }

}
