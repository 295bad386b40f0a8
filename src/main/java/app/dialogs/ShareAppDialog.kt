/*
 * Shows a full-screen dialog that invites a partner by building a Firebase short dynamic link and
 * passing it to the system share chooser. onViewCreated fills in the HTML text, wires the share
 * and cancel buttons and creates the progress dialog. Share hashes the device id into the link and
 * starts the link request, which runs asynchronously, then shows progress. On success the short
 * link is shared and both dialogs close. On failure an OK dialog shows the error and progress
 * closes. Views are looked up through a cache that onDestroyView clears.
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
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import app.res.ViewIds
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.BoundedLinearLayout
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ProgressDialog2

class ShareAppDialog : DialogFragment() {

    /**
     * Caches views by id for getViewById. It is cleared in onDestroyView so that stale views from
     * a destroyed hierarchy are never returned.
     */
    private val views: MutableMap<Int, View> = mutableMapOf()

    /**
     * Created at the end of onViewCreated, before any click can reach shareInviteLink. It is
     * dismissed by whichever link callback runs.
     */
    lateinit var pD: ProgressDialog2

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val v =
            inflater.inflate(R.layout.dialog_frag_share_app_partner, container, false)

        val frame = v.findViewById<BoundedLinearLayout>(R.id.dialog_frag_share_app_partner_layout)

        // The frame's bounded height is set to the card width that CoachHelpers computes for this
        // activity.
        frame.setmBoundedHeight(
            CoachHelpers.getCardWidth(requireActivity())
        )

        // No title and a transparent window background leave only the layout's own card visible.
        // The title request has to come before content is shown.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return v
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.MATCH_PARENT
            // Unlike the reject dialog, cancelable is left at its default here, so back or outside
            // touches can still close the dialog.
            dialog.window!!.setLayout(width, height)

        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (getViewById(ViewIds.dialog_frag_share_app_partner_text) as AppCompatTextView).text =
            CoachUtils.fromHtml(getString(R.string.share_couples_txt_2))

        (getViewById(ViewIds.dialog_frag_share_app_partner_btn_share) as AppCompatButton).setOnClickListener {
            shareInviteLink()
        }

        (getViewById(ViewIds.dialog_frag_share_app_partner_btn_cancel) as AppCompatButton).setOnClickListener {
            dismiss()
        }
        LevelTheme.applyLevelButtonStyle(
            requireActivity(),
            getViewById(ViewIds.dialog_frag_share_app_partner_btn_share) as AppCompatButton
        )
        LevelTheme.applyLevelButtonStyle(
            requireActivity(),
            getViewById(ViewIds.dialog_frag_share_app_partner_btn_cancel) as AppCompatButton
        )
        pD = ProgressDialog2(requireActivity())
    }

    private fun shareInviteLink() {

        // The link carries an MD5 hash of the device id rather than the id itself, placed after
        // invitedBy= in the deep link.
        val md5 = CoachUtils.md5Hash(
            CoachUtils.getDeviceId(
                requireActivity()
            )
        )
        // Android receivers need at least version code 1 of the app. If the app is not installed,
        // they are sent to the fallback store page.
        val androidParams = DynamicLink.AndroidParameters.Builder()
            .setMinimumVersion(
                1
            )
            .setFallbackUrl(
                Uri.parse("https://play.google.com/store/apps/details?id=gov.va.mobilehealth.ncptsd.couplescoach")
            )
            .build()
        // The iOS bundle id, store id, minimum version and fallback URL let the same link open or
        // install the app on iOS devices.
        val iosParams = DynamicLink.IosParameters.Builder(
            "gov.va.mobilehealth.ncptsd.couplesCoach"
        )
            .setAppStoreId("APP_STORE_ID")
            .setMinimumVersion("1.0")
            .setFallbackUrl(
                Uri.parse("https://itunes.apple.com/app/idAPP_STORE_ID")
            )
            .build()
        // The short link is built asynchronously. The success and failure listeners run later on
        // the main thread, after shareInviteLink has already returned.
        FirebaseDynamicLinks
            .getInstance().createDynamicLink()
            .setLink(
                Uri.parse(
                    "https://invite.example/invitedBy=" + md5
                )

            )
            .setDomainUriPrefix("https://links.example")
            .setAndroidParameters(androidParams)
            .setIosParameters(iosParams)
            .setSocialMetaTagParameters(
                DynamicLink.SocialMetaTagParameters.Builder()
                    .setTitle("Couples Coach")
                    .setDescription(
                        "Let me show you what Couples Coach can do to help you and your partner improve your relationship."
                    )
                    .setImageUrl(
                        Uri.parse(
                            "https://cdn.mburger.cloud/25497/conversions/ItunesArtwork%402x-large.jpg"
                        )
                    )
                    .build()
            )
            .buildShortDynamicLink(
                2
            )
            .addOnSuccessListener { link -> onShareSuccess(link) }
            .addOnFailureListener { exception ->
                onShareFailure(exception)
            }
        // Progress is shown right after the request is queued and stays up until onShareSuccess or
        // onShareFailure dismisses it.
        pD.show()
    }

    private fun onShareSuccess(link: ShortDynamicLink) {
        // If link.shortLink is null, the !! throws here before anything is shared.
        val shortLink = link.shortLink!!
        // The chooser is started before dismiss(), while the fragment is still attached.
        // startActivity on a Fragment needs a host activity.
        sendInvitation(shortLink)
        dismiss()
        pD.dismiss()
    }

    private fun onShareFailure(exception: Exception) {
        // Shows the exception's localized message in an OK dialog. The share dialog itself stays
        // open so the user can try again.
        CoachUtils.showOkDialog(
            requireActivity(),
            exception.localizedMessage
        )
        pD.dismiss()
    }

    private fun sendInvitation(shortLink: Uri) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        // FLAG_ACTIVITY_NEW_TASK puts the chosen sharing app in its own task, separate from this
        // activity's task.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        shareIntent.putExtra(Intent.EXTRA_TEXT, shortLink.toString())
        try {
            startActivity(
                Intent.createChooser(
                    shareIntent, "Share with email..."
                )
            )
        } catch (e: Exception) {

            // Any failure to start the chooser, for example when no activity can handle it, is
            // reported with a fixed string resource instead of the exception's text.
            CoachUtils.showOkDialog(
                requireActivity(),
                getString(R.string.having_trouble_sending_email_invitation)
            )
        }
    }

    private fun clearViews() {
        views.clear()
    }

    // Looks a view up by id once and caches it for later calls
    private fun getViewById(id: Int): View? {

        // A null result is not cached, so the next call looks the view up again.
        var returnedView: View? = views[id]

        if (returnedView == null) {
            val currentView = view
            if (currentView != null) {
                returnedView = currentView.findViewById(id)
                if (returnedView != null) {
                    views[id] = returnedView
                }
            }
        }
        return returnedView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the cache here means the next view created for this fragment fills it with
        // fresh lookups.
        clearViews()
    }
}
