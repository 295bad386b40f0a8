/*
 * Shows a full-screen dialog for one Milestone badge: its image, its name and either its
 * after-completion or before-completion text. A badge that is not completed and has extraText also
 * gets a call-to-action button, which opens the badge screen through BadgeTracker and closes the
 * dialog. The backdrop view and the close image both just dismiss. configure must set the activity
 * and the badge before onCreateView, which reads both.
 */
package app.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import de.hdodenhof.circleimageview.CircleImageView
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_home
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Milestone
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeTracker
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme

class ShowBadgeDialog : DialogFragment() {

    lateinit var badge: Milestone
    /**
     * Used to look up the badge image resource and as the target of BadgeTracker.openBadgeScreen.
     */
    lateinit var act : Act_home

    fun configure(act: Act_home, badge: Milestone) {
        this.act = act
        this.badge = badge
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.dialog_frag_showbadge, container, false)

        val black            = view.findViewById<View>(R.id.dialog_frag_showbadge_black)
        val img              = view.findViewById<CircleImageView>(R.id.dialog_frag_showbadge_img)
        val txtName          = view.findViewById<AppCompatTextView>(R.id.dialog_frag_showbadge_txt_name)
        val txtContent       = view.findViewById<AppCompatTextView>(R.id.dialog_frag_showbadge_txt_content)
        val ctaBtn           = view.findViewById<AppCompatButton>(R.id.dialog_frag_showbadge_btn_cta)
        val closeImg         = view.findViewById<ImageView>(R.id.dialog_frag_showbadge_img_close)

        // The image is a square about 37 percent of the real screen width; on a 1080 px wide
        // screen, 1080 / 2.7 = 400, so it becomes 400 by 400 px after truncation to Int.
        var imgWidth = CoachUtils.getRealScreenWidth(activity) / 2.7
        img.layoutParams.width = imgWidth.toInt()
        img.layoutParams.height = imgWidth.toInt()
        txtName.text = badge.name

        img.setImageResource(CoachHelpers.getBadgeOnResId(act, badge.image))

        // Completed badges show the after-completion text and never show the button, whatever
        // their extra fields hold.
        if (badge.completed) {
            txtContent.text = CoachUtils.fromHtml(badge.content_after_completition)
            ctaBtn.visibility = View.GONE
        } else {
            txtContent.text = CoachUtils.fromHtml(badge.content_before_completition)
            // The call-to-action button is only shown when the badge has an extra action
            if (badge.extraText != null) {
                ctaBtn.visibility = View.VISIBLE
                ctaBtn.text = badge.extraNote
                ctaBtn.contentDescription = badge.extraNote
                ctaBtn.setOnClickListener { view -> onShareBadgeClicked(this@ShowBadgeDialog, view) }
            } else {
                ctaBtn.visibility = View.GONE
            }
        }

        closeImg.setOnClickListener { onCloseClicked(this@ShowBadgeDialog, it) }
        // Tapping the backdrop view closes the dialog, just as the close icon does.
        black.setOnClickListener { onBackdropClicked(this@ShowBadgeDialog, it) }

        // The button is styled even when it is hidden, so its look is already set whenever it is
        // visible.
        LevelTheme.applyLevelButtonStyle(requireActivity(), ctaBtn)

        // Requested here, before the dialog's content is set, since window features cannot be
        // requested afterwards.
        dialog?.requestWindowFeature(STYLE_NO_TITLE)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return view
    }

    override fun onStart() {
        super.onStart()
        dialog?.let {
            // Fills the screen each time the dialog starts; the transparent background keeps the
            // area around the card see-through.
            it.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        }
    }

    private fun onBackdropClicked(frag: ShowBadgeDialog, v: View) {
        frag.dismiss()
    }

    private fun onCloseClicked(frag: ShowBadgeDialog, v: View) {
        frag.dismiss()
    }

    private fun onShareBadgeClicked(frag: ShowBadgeDialog, v: View) {
        // Opens the badge screen first and closes this dialog afterwards.
        BadgeTracker.openBadgeScreen(frag.act, frag.badge)
        frag.dismiss()
    }

}
