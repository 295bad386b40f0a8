package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_settings

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar

import app.sync.tasks.LoginTask

import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_starting.Act_license_agreement
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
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

/**
 * Allows the user to reset the assessments or the whole app. The app reset deletes the
 * locally saved data and settings and requires an internet connection.
 */
class Act_reset : BaseBadgeActivity(), ShareListener {
    /**
     * Set in onCreate; performAppReset shows it, which is safe only because the click listeners
     * are attached in onCreate too.
     */
    lateinit var pd: ProgressDialog2
    private fun onResetAssessmentClick(v: View) {
        showResetAssessmentConfirm()
    }

    /**
     * Displays a confirmation dialog for the user
     * to confirm intent before executing app reset.
     *
     * @param v [View] pressed by the user (reset button).
     */
    private fun onResetAppClick(v: View) {
        showResetAppConfirm()
    }

    private fun onResetCompleteOk(di: DialogInterface, i: Int) {
        val intent = Intent(applicationContext, Act_license_agreement::class.java)
        // Clearing the task removes every screen behind this one, so back cannot return to screens
        // built on the deleted data.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    private fun performAppReset(di: DialogInterface, i: Int) {
        // The connection is checked before anything is deleted, so an offline attempt leaves all
        // data in place.
        if (CoachUtils.isNetworkConnected(applicationContext)) {
            val userDataDb = UserDataDbHelper(applicationContext)
            val missionDb = MissionDatabase(applicationContext)
            val changeRepository = ChangeRepository(applicationContext)
            val loveNotesDb = LoveNotesDbHelper(applicationContext)
            val warningSignDb = WarningSignDb(applicationContext)
            val messageDb = MessageDbHelper(applicationContext)
            val badgeDb = BadgeDbHelper(applicationContext)
            // Every local store is removed one after another; a failure partway leaves the earlier
            // ones deleted and the later ones intact.
            userDataDb.deleteDatabase(applicationContext)
            missionDb.deleteDatabase(applicationContext)
            changeRepository.deleteDatabase(applicationContext)
            loveNotesDb.deleteDatabase(applicationContext)
            warningSignDb.wipe(applicationContext)
            messageDb.deleteDatabase(applicationContext)
            badgeDb.deleteDatabase(applicationContext)
            val toolDataStore = ToolDataStore
            toolDataStore.deleteSavedFiles(applicationContext)
            // Throws if no editor is returned, and by then the databases and files are already
            // gone.
            val appEditor = CoachUtils.getPreferencesEditor(applicationContext)!!
            // Removes every stored setting; apply writes in the background.
            appEditor.clear().apply()
            // This activity is passed as the ShareListener, and onNetworkError and onSetupComplete
            // below are implemented for it.
            val loginTask = LoginTask(applicationContext, this)
            loginTask.execute()
            pd.show()
            // The confirm dialog is only dismissed on the online path; offline, the message dialog
            // opens on top of it.
            di.dismiss()
        } else {
            val needBeOnlineResetMessage = getString(R.string.need_be_online_reset_app)
            CoachUtils.showOkDialog(this, needBeOnlineResetMessage)
        }
    }

    private fun cancelResetApp(di: DialogInterface, i: Int) {
        di.dismiss()
    }

    private fun performAssessmentReset(di: DialogInterface, i: Int) {
        val userDataDb = UserDataDbHelper(applicationContext)
        // Only the assessments are cleared, and unlike the app reset this needs no connection.
        userDataDb.clearAssessments()
        val resetCompleteMessage = getString(R.string.reset_completed)
        CoachUtils.showOkDialog(this, resetCompleteMessage)
        di.dismiss()
    }

    private fun cancelResetAssessment(di: DialogInterface, i: Int) {
        di.dismiss()
    }

    /**
     * Displays a confirmation dialog for the assessment reset. Once the user confirms,
     * the saved assessments are cleared.
     */
    fun showResetAssessmentConfirm() {
        val confirmTitle = getString(R.string.really_reset_assessment)
        CoachUtils
            .createAlertDialog(this, confirmTitle)
            .setPositiveButton(R.string.yes) {
                    di,
                    i -> performAssessmentReset(di,i)
            }
            .setNegativeButton(R.string.no) {
                    d,
                    i,
                -> cancelResetAssessment(d, i)
            }
            .create()
            .show()
    }

    /**
     * Builds and presents a confirmation dialog before executing
     * app reset.
     */
    fun showResetAppConfirm() {
        val confirmTitle = getString(R.string.really_reset_app)
        CoachUtils.createAlertDialog(this, confirmTitle)
            .setPositiveButton(R.string.reset_app) {
                    di,
                    i -> performAppReset(di,i)
            }
            .setNegativeButton(R.string.cancel) {
                    d,
                    i,
                -> cancelResetApp(d, i)
            }
            .create().show()
    }

    /**
     * Shows the error reported while resetting the app.
     *
     * @param error [String] of the error message.
     */
    override fun onNetworkError(error: String) {
        // Reports the error through a finish dialog rather than the plain OK dialog used elsewhere
        // on this screen.
        CoachUtils.showFinishDialog(this, error)
    }

    var viewCache = mutableMapOf<Int, View>()

    // Views that were found are cached; missing views are looked up again next time
    fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById<View>(id)
            if (view != null) viewCache[id] = view
        }
        return view
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_reset)

        // Adjust toolbar
  val toolbar = findCachedView(R.id.reset_toolbar) as Toolbar
LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)
val rootLayout = findCachedView(R.id.reset_layout) as LinearLayout
LevelTheme.applyUserLevelBackground(applicationContext, rootLayout)
val statusBarHeight = CoachUtils.getStatusBarHeight(applicationContext)
        val params = (findCachedView(R.id.reset_toolbar) as Toolbar).getLayoutParams() as LinearLayout.LayoutParams
        params.setMargins(0, statusBarHeight, 0, 0)

// Attaching click listeners
(findCachedView(R.id.reset_txt_assessment) as AppCompatTextView).setOnClickListener(this::onResetAssessmentClick)
(findCachedView(R.id.reset_txt_app) as AppCompatTextView).setOnClickListener(this::onResetAppClick)

        // Initializing other objects
        pd = ProgressDialog2(this)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayShowHomeEnabled(true)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowTitleEnabled(false)
        actionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    /**
     * Exits this activity when the user clicks the back arrow.
     *
     * @param item [MenuItem] from contextual options bar.
     * @return true if the back arrow was handled, otherwise the result of the parent.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Shows a dialog that the user must click to proceed when the app has been successfully
     * reset.
     */
    override fun onSetupComplete() {
        val confirmTitle = getString(R.string.reset_completed)
        CoachUtils.createAlertDialog(this, confirmTitle)
            .setPositiveButton(R.string.ok) {
                    d,
                    i,
                -> onResetCompleteOk(d, i)
            }
            .create().show()
    }
}
