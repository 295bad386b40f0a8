/*
 * Lets the user pick a love-notes avatar in one of two ways and then hands control back to the
 * host. Choosing opens Act_choose_avatar for a result, and an OK result under requestCode switches
 * the HomeFragment parent to its notes content, or an Act_cta_badge host to its default fragment.
 * Randomizing picks an avatar id, runs ProfileSyncTask2 with this fragment as its SettingsListener
 * and shows progressDialog, which onError or onSuccess then dismisses. After a successful sync the
 * user is offered DefaultAvatarDialog. progressDialog must be assigned in onViewCreated before any
 * of these paths can run.
 */
package app.fragments.tabs

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import app.res.ViewIds
import app.dialogs.DefaultAvatarDialog
import app.dialogs.PartnerResetDialog
import app.fragments.HomeFragment
import app.sync.tasks.ProfileSyncTask2
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_cta_badge
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_love_notes.Act_choose_avatar
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ProgressDialog2
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.SettingsListener
import kotlin.random.Random

class LoveNotesStartupFragment : BaseFragment(), SettingsListener {

    private lateinit var progressDialog: ProgressDialog2
    /**
     * Only results that come back under this code are handled in onActivityResult.
     */
    private val requestCode = 3442
    /**
     * Null when the fragment has no parent fragment. In that case notifyParentDone and
     * onActivityResult fall back to an Act_cta_badge host, and they do nothing for any other host.
     */
    private var homeFragment: HomeFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.frag_home_love_notes_startup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (parentFragment != null) {
            // Any parent fragment must be a HomeFragment, because this cast throws for any other
            // type.
            homeFragment = parentFragment as HomeFragment
        }
        setProgressDialog(ProgressDialog2(requireActivity()))
        val jsonAsset = CoachUtils.readAssetText(requireActivity(), "welcome_love_notes.json")
        ContentRenderer.renderContent(
            requireActivity(),
            layoutInflater,
            requireView().findViewById<LinearLayout>(ViewIds.homeLoveNotesStartupContainer),
            jsonAsset!!,
            R.dimen.txt_normal,
            R.dimen.padding_large,
            R.color.black,
            noPadding = false,
            whiteButtons = false
        )
        requireView().findViewById<AppCompatButton>(ViewIds.homeLoveNotesChooseAvatarButton)
            .setOnClickListener { v: View -> onChooseAvatarClick(v) }
        requireView().findViewById<AppCompatButton>(ViewIds.homeLoveNotesRandomizeButton)
            .setOnClickListener { v: View -> onRandomizeClick(v) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCancel() {
        val dialog = PartnerResetDialog()
        dialog.show(childFragmentManager, null)
    }

    override fun onError(error: String) {
        // The sync task can report back after the screen has gone. When the fragment is being
        // removed, is detached or hidden, or has no activity, nothing is dismissed or shown, which
        // also keeps requireActivity from throwing.
        if (!isRemoving && !isDetached && !isHidden && activity != null) {
            progressDialog.dismiss()
            CoachUtils.showOkDialog(requireActivity(), error)
        }
    }

    override fun onSuccess(success: Boolean) {
        if (!isRemoving && !isDetached && !isHidden && activity != null) {
            progressDialog.dismiss()
            // The parent is told to make its activity visible before DefaultAvatarDialog opens,
            // and the dialog receives this fragment through setFragment.
            homeFragment?.setActivityVisible(true)
            showPurchaseDialog()
        }
    }

    fun getProgressDialog(): ProgressDialog2 = progressDialog

    fun showPurchaseDialog() {
        val dialog = DefaultAvatarDialog()
        dialog.setFragment(this)
        dialog.show(childFragmentManager, null)
    }

    fun setProgressDialog(progressDialog: ProgressDialog2) {
        this.progressDialog = progressDialog
    }

    /**
     * Does the same hand-off as an OK chooser result: the HomeFragment parent shows its notes
     * content, and otherwise an Act_cta_badge host shows its default fragment.
     */
    fun notifyParentDone() {
        val fragment = homeFragment
        if (fragment != null) {
            fragment.showNotesContent()
        } else if (activity is Act_cta_badge) {
            (requireActivity() as Act_cta_badge).showDefaultFragment()
        }
    }

    private fun onChooseAvatarClick(v: View) {
        val intent = Intent(activity, Act_choose_avatar::class.java)
        intent.putExtra("choose", true)
        startActivityForResult(intent, requestCode)
    }

    // Picks a random avatar and syncs it with the current level
    private fun onRandomizeClick(v: View) {
        // nextInt(size) returns 0 up to size minus 1, so with eight avatar ids rand falls in 0..7.
        // An empty id list makes the call throw.
        val rand = Random.nextInt(AppConstants.avatarIds().size)
        val avatarResId = AppConstants.avatarIds()[rand]
        val level = CoachHelpers.getLevel(requireActivity())
        // The task is given the user's current level unchanged, together with the new avatar, and
        // reports back to this fragment as its listener.
        ProfileSyncTask2(requireActivity(), level, avatarResId, this).execute()
        // Stays up until the task reports back through onError or onSuccess.
        progressDialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            val fragment = homeFragment
            if (fragment != null) {
                fragment.showNotesContent()
            } else if (activity is Act_cta_badge) {
                (requireActivity() as Act_cta_badge).showDefaultFragment()
            }
        }
    }
}
