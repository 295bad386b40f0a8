/*
 * Shows one earned badge full screen and, when it closes, opens the next unseen one. The caller
 * passes a Milestone through setArgs before showing. onCreateView fills in the badge image, name
 * and congratulation HTML, hides the call-to-action button and marks the badge as shown in
 * BadgeDbHelper. Tapping the dark background or the close icon calls showNextBadge and then
 * dismisses this dialog. Each new dialog marks its own badge when its view is built, so the query
 * moves on through any backlog until nothing unshown is left.
 */
package app.dialogs

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import de.hdodenhof.circleimageview.CircleImageView
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Milestone
import gov.va.mobilehealth.ncptsd.couplescoach.R

class BadgeDialog : DialogFragment() {
    /**
     * Must be set through setArgs before onCreateView reads it; it is not kept if the fragment is
     * recreated.
     */
    lateinit var badge: Milestone

    /**
     * Both tap handlers queue the next badge before dismissing this one.
     */
    private fun onBackgroundClicked(view: View) {
        showNextBadge()
        dismiss()
    }

    private fun onCloseClicked(view: View) {
        showNextBadge()
        dismiss()
    }

    fun setArgs(badge: Milestone) {
        this.badge = badge
    }

    fun showNextBadge() {
        // Does nothing when the fragment has no host, because both the database helper and the new
        // dialog need one.
        if (activity != null) {
            val db = BadgeDbHelper(requireActivity())
            // Null means no completed badge is still unshown, which ends the chain.
            val m = db.findFirstUnshownCompleted()
            if (m != null) {
                val dialog = BadgeDialog()
                dialog.setArgs(m)
                dialog.show(fragmentManager!!, null)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v: View = inflater.inflate(R.layout.dialog_frag_showbadge, container, false)
        val img: CircleImageView = v.findViewById(R.id.dialog_frag_showbadge_img)
        val txtName: AppCompatTextView = v.findViewById(R.id.dialog_frag_showbadge_txt_name)
        val txtContent: AppCompatTextView = v.findViewById(R.id.dialog_frag_showbadge_txt_content)
        val btnCta: AppCompatButton = v.findViewById(R.id.dialog_frag_showbadge_btn_cta)
        val btnClose: ImageView = v.findViewById(R.id.dialog_frag_showbadge_img_close)
        val blackScreen: View = v.findViewById(R.id.dialog_frag_showbadge_black)
        // The image is square, at screen width divided by 2.7; for example, 1080 px gives 400 px.
        val size = (CoachUtils.getRealScreenWidth(activity) / 2.7).toInt()
        img.getLayoutParams().width = size
        img.getLayoutParams().height = size
        img.setImageResource(CoachHelpers.getBadgeOnResId(requireActivity(), badge.image))
        txtName.text = badge.name
        txtContent.text = CoachUtils.fromHtml(badge.congrats_text)
        // The button is hidden here, yet it is still given the level style further down.
        btnCta.visibility = View.GONE
        blackScreen.setOnClickListener { listener -> onBackgroundClicked(listener) }
        btnClose.setOnClickListener { listener -> onCloseClicked(listener) }
        LevelTheme.applyLevelButtonStyle(requireActivity(), btnCta)
        // Marking at view creation, not on close, is what stops showNextBadge from finding this
        // same badge again.
        val db = BadgeDbHelper(context!!)
        db.markShown(badge)
        val d: Dialog? = dialog
        d?.requestWindowFeature(STYLE_NO_TITLE)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return v
    }

    override fun onStart() {
        super.onStart()
        val d: Dialog? = dialog
        if (d != null) {
            d.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }
}
