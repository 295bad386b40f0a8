/*
 * Lets the user invite a partner to the app by email or by text message. A tap on either
 * invitation button calls shareInvitation, which asks Firebase Dynamic Links for a short link
 * carrying a hash of the device id. The success callback hands that link to sendInvitation, which
 * opens an email chooser or an SMS app, and the failure callback shows an error. Both callbacks
 * dismiss the shared loadingDialog, which onCreate must create before any tap. When the email or
 * SMS activity started with requestCode returns, onActivityResult asks once about notifications
 * and records in preferences that it has asked.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_starting

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider

import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink

import app.res.ViewIds

import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ProgressDialog2
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Implements View.OnClickListener itself, so onCreate registers this activity as the listener for
 * all four tappable views and onClick tells them apart by id.
 */
class Act_share : BaseBadgeActivity(), View.OnClickListener {

    /**
     * Tags both the email chooser and the SMS launch so onActivityResult can recognise their
     * return; results with any other request code are ignored there.
     */
    private val requestCode = 241
    /**
     * Created in onCreate and null before that, in which case the safe calls skip both showing and
     * dismissing it.
     */
    private var loadingDialog: ProgressDialog2? = null

    // Writes the invitation image to external storage so it can be attached to the email
    fun saveEmailImage(): File? {
        // The drawable is decoded again on every call, so each email gets a fresh copy of the
        // image.
        val bm = BitmapFactory.decodeResource(resources, R.drawable.img_email)
        val image: File
        try {
            if (!getExternalFilesDir(null)?.exists()!!) {
                getExternalFilesDir(null)?.mkdirs()
            }
            // The file name is fixed, so each call overwrites the image written by the previous
            // one.
            image = File(getExternalFilesDir(null), "img_email.jpg")

            val fOut: FileOutputStream
            try {
                fOut = FileOutputStream(image)
                // use closes the stream even if compress throws.
                fOut.use { fos ->
                    bm.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                }
            } catch (e: IOException) {
                e.printStackTrace()
                // Returning null makes sendInvitation send the email without an attachment.
                return null
            }

        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }

        return image
    }

    /**
     * Starts the short-link request, which finishes asynchronously; isEmail is only carried
     * through to sendInvitation to pick the channel.
     */
    fun shareInvitation(isEmail: Boolean) {

        val ctx = applicationContext
        // Ties the link to this device without putting the raw id in it: the id from
        // CoachUtils.getDeviceId goes through CoachUtils.md5Hash and then into the link.
        val invitedBy = CoachUtils.md5Hash(CoachUtils.getDeviceId(ctx))

        val androidParams = DynamicLink.AndroidParameters.Builder().setMinimumVersion(1)
            .setFallbackUrl(Uri.parse("https://play.google.com/store/apps/details?id=YOUR_ANDROID_APP_ID")).build()

        val title = "Couples Coach"
        val description = "Let me show you what Couples Coach can do to help you and your partner improve your relationship."
        val imgUrl = "https://cdn.example/share-artwork.jpg"
        // Title, description and image set the preview that messaging apps show for the link.
        val socialParams = DynamicLink.SocialMetaTagParameters.Builder().setTitle(title).setDescription(description).setImageUrl(Uri.parse(imgUrl)).build()

        val iosParams = DynamicLink.IosParameters.Builder("YOUR_IOS_BUNDLE_ID")
            .setAppStoreId("YOUR_APP_STORE_ID").setMinimumVersion("1.0").setFallbackUrl(Uri.parse("https://itunes.apple.com/app/idYOUR_APP_STORE_ID"))
            .build()

        // Captured so the listener lambdas can hand the activity to the private callbacks
        // explicitly.
        val activity: Act_share = this

        FirebaseDynamicLinks.getInstance().createDynamicLink()
            .setLink(Uri.parse("https://share-links.example/invitedBy=$invitedBy"))
            .setDomainUriPrefix("https://link-prefix.example")
            .setAndroidParameters(androidParams)
            .setIosParameters(iosParams)
            .setSocialMetaTagParameters(socialParams)
            .buildShortDynamicLink(2).addOnSuccessListener {

                onShortLinkCreated(activity, isEmail, it)
            }.addOnFailureListener( {

                onShortLinkFailed(activity, it)
            })

        // Shown after the request is issued; the Task listeners are posted to the main thread,
        // which is running this method, so their dismiss cannot run before this show.
        loadingDialog?.show()
    }

    /**
     * For both channels the message text is the sms_body string, one space, then the short link.
     */
    fun sendInvitation(shortLink: Uri, isEmail: Boolean) {
        if (isEmail) {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sms_body) + ' ' + shortLink)
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
            // The message/rfc822 type narrows the chooser to apps that handle email.
            sendIntent.type = "message/rfc822"
            val savedImage = saveEmailImage()
            if (savedImage != null) {
                // The image is shared through a content URI; this authority must match the
                // FileProvider declared for the app, or getUriForFile throws.
                val uri = FileProvider.getUriForFile(
                    this,
                    applicationContext.packageName + ".gov.va.mobilehealth.provider",
                    savedImage
                )
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri)
            }

            // Any failure to start the chooser is reported with the app's own string rather than
            // the exception text.
            try {
                startActivityForResult(
                    Intent.createChooser(sendIntent, "Share with email..."),
                    requestCode
                )
            } catch (e: Exception) {
                val msg = getString(R.string.having_trouble_sending_email_invitation)
                CoachUtils.showOkDialog(this, msg)
            }

        } else {
            // smsto: with no number leaves choosing the recipient to the user; the body travels in
            // the sms_body extra that SMS apps read.
            val smsUri = Uri.parse("smsto:")
            val smsIntent = Intent(Intent.ACTION_SENDTO, smsUri)
            smsIntent.putExtra("sms_body", getString(R.string.sms_body) + ' ' + shortLink)
            try {
                startActivityForResult(smsIntent, requestCode)
            } catch (e: ActivityNotFoundException) {
                // Only a missing SMS app is caught here, and the exception's message is shown as
                // it is.
                CoachUtils.showOkDialog(this, e.localizedMessage)
            }
        }
    }

    /**
     * Runs when the email chooser or the SMS activity returns, whatever its result code.
     */
    override fun onActivityResult(code: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(code, resultCode, data)
        if (code == requestCode) {
            val ctx = applicationContext
            // The flag is written right after the prompt is shown, so the prompt appears at most
            // once even if the user closes it without answering.
            if (!CoachUtils.getBooleanPreference(ctx, AppConstants.notificationPromptKey, false)) {
                showNotificationPrompt()
                val spe = CoachUtils.getPreferencesEditor(applicationContext)!!
                spe.putBoolean(AppConstants.notificationPromptKey, true).apply()
            }
        }
    }

    /**
     * Yes runs CoachHelpers.activateFirstRun with the application context before closing the
     * dialog; No only closes it.
     */
    fun showNotificationPrompt() {

        val msg = getString(R.string.enable_notifications)

        val activity: Act_share = this

        CoachUtils.createAlertDialog(this, msg)
            .setPositiveButton(R.string.yes) { dialog: DialogInterface, _: Int ->

                onNotificationsConfirmed(activity, dialog)
        }
            .setNegativeButton(R.string.no) { dialog: DialogInterface , _: Int ->

                onNotificationsDeclined(dialog)
        }
            .create().show()
    }



    /**
     * Each branch finds its view again to compare ids; with distinct ids a click matches one
     * branch, and a null view matches none.
     */
    override fun onClick(v: View?) {
        if (v != null && v.id == findViewById<View>(ViewIds.share_btn_email_invitation).id) {
            shareInvitation(true)
        }
        if (v != null && v.id == findViewById<View>(ViewIds.share_btn_sms_invitation).id) {
            shareInvitation(false)
        }
        if (v != null && v.id == findViewById<View>(ViewIds.share_txt_learn_more).id) {
            val intent = Intent(this, Act_sharing_couples_coach::class.java)
            startActivity(intent)
        }
        if (v != null && v.id == findViewById<View>(ViewIds.share_txt_done).id) {
            // RESULT_OK tells the caller that the user left this screen through Done.
            setResult(RESULT_OK)
            finish()
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.act_share)
        this.findViewById<TextViewClickable>(ViewIds.share_txt_done).setOnClickListener(this)
        this.findViewById<View>(ViewIds.share_btn_email_invitation).setOnClickListener(this)

        this.findViewById<TextViewClickable>(ViewIds.share_txt_learn_more).setOnClickListener(this)
        this.findViewById<View>(ViewIds.share_btn_sms_invitation).setOnClickListener(this)

        val termsAndConditionsLink = this.findViewById<TextViewClickable>(ViewIds.share_txt_learn_more)
        // Adds an underline to the learn-more text while keeping its existing paint flags.
        termsAndConditionsLink.setPaintFlags(termsAndConditionsLink.paintFlags or Paint.UNDERLINE_TEXT_FLAG)

        // This must exist before a share button is tapped, because shareInvitation and both link
        // callbacks use it.
        loadingDialog = ProgressDialog2(this)

        val toolbar = this.findViewById<View>(ViewIds.share_toolbar) as Toolbar
        val layoutParams = toolbar.layoutParams as LinearLayout.LayoutParams
        // Pushes the toolbar below the status bar; the cast requires the toolbar's parent to be a
        // LinearLayout.
        layoutParams.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)
        this.setSupportActionBar(toolbar)
        this.supportActionBar?.setDisplayShowHomeEnabled(false)

        this.supportActionBar?.setDisplayHomeAsUpEnabled(false)

        this.supportActionBar?.setDisplayShowTitleEnabled(false)

        // With noDone set to true, Done is hidden and the up arrow becomes the way out, handled in
        // onOptionsItemSelected; without extras, the default false keeps Done.
        if (intent.extras != null && intent.getBooleanExtra(
                "noDone",
                false
            )
        ) {
            this.findViewById<TextViewClickable>(ViewIds.share_txt_done).setVisibility(View.GONE)
            this.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up finishes the screen without setting a result, unlike Done.
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        val ctx = applicationContext
        // Reapplied on every resume, so the button is styled again whenever the screen comes back
        // to the foreground.
        LevelTheme.applyLevelButtonDarkStyle(ctx, this.findViewById<AppCompatButton>(ViewIds.share_btn_email_invitation))
    }

    private fun onShortLinkCreated(
        activity: Act_share,
        isEmail: Boolean,
        shortLinkTask: ShortDynamicLink
    ) {
        // The link is sent first and the loading dialog closes afterwards.
        activity.sendInvitation(shortLinkTask.shortLink!!, isEmail)
        activity.loadingDialog?.dismiss()
    }

    private fun onShortLinkFailed(activity: Act_share, e: Exception) {
        // With a connection the Firebase error text is shown; without one, the no-network string
        // replaces it.
        if (CoachUtils.isNetworkConnected(activity)) {
            CoachUtils.showOkDialog(activity, e.localizedMessage)
        } else {
            val msg = activity.getString(R.string.no_network_available)
            CoachUtils.showOkDialog(activity, msg)
        }
        activity.loadingDialog?.dismiss()
    }

    private fun onNotificationsConfirmed(
        activity: Act_share,
         dialog: DialogInterface
    ) {
        CoachHelpers.activateFirstRun(activity.applicationContext)
        dialog.dismiss()
    }

    private fun onNotificationsDeclined(
        dialog: DialogInterface
    ) {
        dialog.dismiss()
    }
}
