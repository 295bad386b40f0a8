/*
 * Shows a full-screen dialog that invites a partner: tapping share builds a Firebase short dynamic
 * link that carries an MD5 hash of this device's id, then passes the short link to the system
 * share chooser. A ProgressDialog2 is shown while the link is built. On success the link is shared
 * and both dialogs close; on failure the error text is shown and only the progress dialog closes.
 * The close button saves an opt-out preference when the "don't show" checkbox is ticked, and
 * tapping anywhere on that row toggles the checkbox. The progress dialog is created in
 * onViewCreated, so shareInvite can only run after the view exists.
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
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.fragment.app.DialogFragment
import app.res.ViewIds
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.BoundedLinearLayout
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ProgressDialog2
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.LinearLayoutClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

class SharePairedDialog : DialogFragment() {

    /**
     * Created in onViewCreated and kept on screen while the link request runs; both task listeners
     * dismiss it.
     */
    lateinit var pBar : ProgressDialog2

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_frag_share_love_quiz_paired, container, false)
        val layout = view.findViewById<BoundedLinearLayout>(R.id.dialog_frag_share_love_quiz_paired_layout)
        // Uses the card width from CoachHelpers as the layout's bounded height.
        layout.setmBoundedHeight(CoachHelpers.getCardWidth(requireActivity()))
        // Window features have to be requested before the dialog's content is set, which is why
        // this runs in onCreateView; the transparent background leaves only the inflated card
        // visible.
        dialog?.requestWindowFeature(STYLE_NO_TITLE)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return view
    }

    override fun onStart() {
        super.onStart()
        dialog?.let {
            // Stretches the window to fill the screen each time the dialog starts; with the
            // transparent background, the area around the card stays see-through.
            it.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The whole row is clickable, not just the checkbox, so a tap anywhere on it toggles the
        // box through onDontShowClicked.
        requireView().findViewById<LinearLayoutClickable>(ViewIds.sharePairedDontShowLayout).setOnClickListener { onDontShowClicked(this@SharePairedDialog, it) }
        requireView().findViewById<AppCompatButton>(ViewIds.sharePairedBtnClose).setOnClickListener { onCloseClicked(this@SharePairedDialog, it) }
        requireView().findViewById<AppCompatButton>(ViewIds.sharePairedBtnShare).setOnClickListener { onShareClicked(this@SharePairedDialog, it) }
        LevelTheme.applyLevelButtonStyle(requireActivity(), requireView().findViewById(ViewIds.sharePairedBtnShare))
        LevelTheme.applyLevelButtonStyle(requireActivity(), requireView().findViewById(ViewIds.sharePairedBtnClose))
        pBar = ProgressDialog2(requireActivity())
    }

    private fun onShareClicked(frag: SharePairedDialog, v: View) {
        frag.shareInvite()
    }

    /**
     * Starts an asynchronous link build and returns at once; the result arrives in
     * onDynamicLinkSuccess or onDynamicLinkFailure. It uses pBar, so it must not run before
     * onViewCreated.
     */
    fun shareInvite() {
        // Hashing the device id gives one fixed code per device, so every invite sent from this
        // device carries the same inviter code.
        val code: String = CoachUtils.md5Hash(CoachUtils.getDeviceId(requireActivity()))
        val link: Uri = Uri.parse("https://invite.example/invitedBy=" + code)
        val linkTask = FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(link)
                .setDomainUriPrefix("https://links.example")
                .setAndroidParameters(DynamicLink.AndroidParameters.Builder().setMinimumVersion(1)
                .setFallbackUrl(Uri.parse("https://play.google.com/store/apps/details?id=gov.va.mobilehealth.ncptsd.couplescoach"))
                .build())
                .setIosParameters(DynamicLink.IosParameters.Builder("gov.va.mobilehealth.ncptsd.couplesCoach")
                .setAppStoreId("YOUR_APP_STORE_ID")
                .setMinimumVersion("1.0")
                .setFallbackUrl(Uri.parse("https://itunes.apple.com/app/idYOUR_APP_STORE_ID"))
                .build())
                .setSocialMetaTagParameters(DynamicLink.SocialMetaTagParameters.Builder()
                .setTitle("Couples Coach")
                .setDescription("Let me show you what Couples Coach can do to help you and your partner improve your relationship.")
                .setImageUrl(Uri.parse("https://cdn.example/ItunesArtwork%402x-large.jpg"))
                .build())
                .buildShortDynamicLink(2)

        // Only one of these listeners runs when the task finishes, and both dismiss pBar.
        linkTask.addOnSuccessListener { g -> onDynamicLinkSuccess(this@SharePairedDialog, g) }
                .addOnFailureListener { e -> onDynamicLinkFailure(this@SharePairedDialog, e) }

        // Shown after the listeners are attached, so it covers the wait until one of them
        // dismisses it.
        pBar.show()
    }

    private fun onCloseClicked(frag: SharePairedDialog, v: View) {
        // Stores the opt-out before closing when the checkbox is ticked
        if (frag.requireView().findViewById<AppCompatCheckBox>(ViewIds.sharePairedDontShowCheck).isChecked) {
            CoachUtils.getPreferencesEditor(frag.context)!!
                    .putBoolean(AppConstants.partnerPromptKey, false)
                    .apply()
        }
        frag.dismiss()
    }

    private fun onDontShowClicked(frag: SharePairedDialog, v: View) {
        // The checkbox is flipped by hand because the click arrives on the surrounding row, not on
        // the box.
        frag.requireView().findViewById<AppCompatCheckBox>(ViewIds.sharePairedDontShowCheck).also {
            it.isChecked = !it.isChecked
        }

        // Reads the checkbox after the toggle above, so the state passed on is the new one.
        CoachUtils.setSelectedDescription(requireActivity(),
                frag.requireView().findViewById(ViewIds.sharePairedDontShowLayout),
                getString(R.string.dont_show_this_again),
                frag.requireView().findViewById<AppCompatCheckBox>(ViewIds.sharePairedDontShowCheck).isChecked)
    }

    private fun onDynamicLinkSuccess(frag: SharePairedDialog, g: ShortDynamicLink) {
        // The non-null assertion throws if the result carries no short link.
        val uri: Uri = g.shortLink!!
        frag.shareLink(uri)
        // The chooser is started before this dialog closes, and the progress dialog is closed
        // last.
        frag.dismiss()
        frag.pBar.dismiss()
    }

    private fun onDynamicLinkFailure(frag: SharePairedDialog, e: Exception) {
        // The invite dialog stays open on failure, so the user can read the error and tap share
        // again.
        CoachUtils.showOkDialog(frag.requireActivity(), e.localizedMessage)
        frag.pBar.dismiss()
    }

    private fun shareLink(uri: Uri) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        shareIntent.putExtra(Intent.EXTRA_TEXT, uri.toString())

        // Wrapping the intent in a chooser makes the system ask which app to share with instead of
        // using a default.
        startActivity(Intent.createChooser(shareIntent, "Share"))
    }

}
