/*
 * Tells the user that their partner reset the app, and on OK resets this device too. It deletes
 * every local store, clears preferences and runs a login task that opens the license agreement
 * screen on success. The dialog cannot be cancelled, so OK is the only way forward, and an OK
 * tapped while offline leaves local data alone. The progress dialog is created in onCreateView and
 * shown while the login task runs, so onCreateView must run before OK is handled.
 */
package app.dialogs

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import app.sync.tasks.LoginTask
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_starting.Act_license_agreement
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.CC.BoundedLinearLayout
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LoveNotesDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MessageDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionDatabase
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ProgressDialog2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ToolDataStore
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.storage.WarningSignDb
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.ShareListener
import gov.va.mobilehealth.ncptsd.couplescoach.R
import java.util.LinkedHashMap

class PartnerResetDialog : DialogFragment() {

    var viewCache: MutableMap<Int, View> = LinkedHashMap()
    /**
     * Created in onCreateView and shown only after the login task has been started.
     */
    lateinit var pd: ProgressDialog2
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.dialog_frag_partner_resetted, container, false)

        val card = view.findViewById(R.id.dialog_frag_partner_resetted_layout) as BoundedLinearLayout
        card.setmBoundedHeight(CoachHelpers.getCardWidth(requireActivity()))

        val btnOk = view.findViewById(R.id.dialog_frag_partner_resetted_btn_ok) as AppCompatButton
        btnOk.setOnClickListener { v -> onOkClick(v) }

        LevelTheme.applyLevelButtonStyle(requireActivity(), btnOk)

        pd = ProgressDialog2(requireActivity())
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return view

    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            // Back presses and outside touches cannot close the dialog, so OK is the only exit.
            dialog.setCancelable(false)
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

    private fun onOkClick(view: View) {

        // The tap is ignored while the fragment is detached, since every step below needs an
        // activity.
        if (activity != null) {

            // The connection is checked before anything is deleted, so an offline tap only shows a
            // message and leaves all local data in place.
            if (!CoachUtils.isNetworkConnected(requireActivity())) {
                val string = getString(R.string.need_be_online_reset_app)
                CoachUtils.showFinishDialog(requireActivity(), string)
                return
            }

            // wipe local data
            val userData = UserDataDbHelper(requireActivity())
            val missions = MissionDatabase(requireActivity())
            val changes = ChangeRepository(requireActivity())
            val loveNotes = LoveNotesDbHelper(requireActivity())
            val warningSigns = WarningSignDb(requireActivity())
            val messages = MessageDbHelper(requireActivity())
            val badges = BadgeDbHelper(requireActivity())
            // Deletes each local store in turn; warning signs go through wipe instead of
            // deleteDatabase, and ToolDataStore removes its saved files.
            userData.deleteDatabase(requireActivity())
            missions.deleteDatabase(requireActivity())
            changes.deleteDatabase(requireActivity())
            loveNotes.deleteDatabase(requireActivity())

            warningSigns.wipe(requireActivity())
            messages.deleteDatabase(requireActivity())
            badges.deleteDatabase(requireActivity())
            ToolDataStore.deleteSavedFiles(requireActivity())


            // clear shared preferences
            CoachUtils.getPreferencesEditor(activity)!!.clear().apply()

            val task = LoginTask(requireActivity(), object : ShareListener {
                override fun onSetupComplete() {

                    val intent = Intent(requireActivity(), Act_license_agreement::class.java)
                    // CLEAR_TASK with NEW_TASK drops the whole back stack, so the license
                    // agreement becomes the only screen and Back cannot return to the reset app.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)

                    activity?.finish()
                    dismiss()
                }

                // If the login fails, the local data stays deleted; the error goes to
                // showFinishDialog and this dialog closes. requireActivity here needs the fragment
                // to still be attached when the task reports back.
                override fun onNetworkError(error: String) {
                    CoachUtils.showFinishDialog(requireActivity(), error)
                    dismiss()
                }
            })
            task.execute()
            // The progress dialog is shown right after the task is started.
            pd.show()
        }
    }
}
