/*
 * Runs the app's home screen: a drawer-menu activity that places one fragment per selected tab in
 * a container, keeps the toolbar title, search and avatar icons in step with that tab, and drives
 * the expansion file download. onCreate wires every clickable view to the single onClick handler,
 * shows a wait dialog and starts a payload sync with itself as listener. onLoadFinished and
 * onLoadError then reload the controller and rebuild the tab, and onLoadFinished also awards
 * missions, shows prompts and acts on the launching intent's extras. currentTab is the shared
 * state: each tab change sets it and then calls updateTabContent. The download runs through
 * startExpansionDownload, a permission request, onServiceConnected and onDownloadStateChanged.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities

import android.app.Activity
import android.app.PendingIntent
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Messenger
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.bumptech.glide.Glide
import com.nex3z.notificationbadge.NotificationBadge
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.vending.expansion.downloader.DownloadProgressInfo
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller
import com.google.android.vending.expansion.downloader.Helpers
import com.google.android.vending.expansion.downloader.IDownloaderClient
import com.google.android.vending.expansion.downloader.IDownloaderService
import com.google.android.vending.expansion.downloader.IStub
import de.hdodenhof.circleimageview.CircleImageView
import app.res.ViewIds
import app.dialogs.PartnerResetDialog
import app.ui.fragments.AboutFragment
import app.ui.fragments.BadgesFragment
import app.fragments.HomeFragment
import app.ui.fragments.MissionHistoryFragment
import app.ui.fragments.ProfessionalResourcesFragment
import app.ui.fragments.ProgressDialogFragment
import app.ui.fragments.RemindersFragment
import app.ui.fragments.SendFeedbackFragment
import app.ui.fragments.SettingsFragment
import app.fragments.tabs.LearnFragment
import app.sync.tasks.PayloadSyncTask
import app.sync.tasks.ProfileSyncTask
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_learn.Act_learn_search
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_love_notes.Act_choose_avatar
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_behavior.Act_behavior_start
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_goals.Act_goals
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_satisfaction.Act_satisfaction_start
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Act_tools_search
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_love_quiz.Act_love_quiz
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_love_quiz.Act_love_quiz_info
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.LinearLayoutClickable
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.RelativeLayoutClickable
import gov.va.mobilehealth.ncptsd.couplescoach.Data.UserProfile
import gov.va.mobilehealth.ncptsd.couplescoach.ExpansionUtils.DownloaderExpService
import gov.va.mobilehealth.ncptsd.couplescoach.Receivers.AlarmReceiverReminders
import gov.va.mobilehealth.ncptsd.couplescoach.Receivers.UpdateReceiver
import gov.va.mobilehealth.ncptsd.couplescoach.storage.App
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeTracker
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachController
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LearnsHolder
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionManager
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ProgressDialog2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ReminderSettings
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.MediaListener
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.SettingsListener

/**
 * Implements the downloader client callbacks, the media and settings listener callbacks, and one
 * click listener shared by every toolbar view and drawer row.
 */
class Act_home : BaseBadgeActivity(), IDownloaderClient, MediaListener, SettingsListener, View.OnClickListener {

    /**
     * Tab codes held in currentTab. updateTabContent has one branch per code. Any other value
     * places no fragment but still resets the menu rows and hides the secondary icon.
     */
    private var TAB_HOME = 0
    private val TAB_LEARN = 1
    private val TAB_BADGES = 2
    private val TAB_REMINDERS = 3

    private val UNUSED_CODE_FOUR = 4
    private val TAB_SETTINGS = 5
    private val TAB_MISSION_HISTORY = 6
    private val TAB_PROFESSIONAL = 7
    private val TAB_FEEDBACK = 8
    private val TAB_ABOUT = 9

    ///// Downloader /////
    private var expansionDownloader: IStub? = null
    /**
     * Service proxy set in onServiceConnected. The stub's messenger is handed to it there, so the
     * stub has to exist before the service connects.
     */
    private var downloadService:IDownloaderService? = null
    /**
     * A fresh instance is made each time a download starts. Branches that set it to null after a
     * completed or failed download also stop onResume from showing the completion dialog a second
     * time.
     */
    private var progressFragment: ProgressDialogFragment? = null
    /**
     * Indeterminate wait dialog built in onCreate. startExpansionDownload shows it through !!, so
     * that method relies on onCreate having run. It is dismissed when the progress fragment first
     * appears.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Request code for the storage or media permission request. It is exposed as
     * storagePermissionRequest and matched in onRequestPermissionsResult.
     */
    private val REQUEST_STORAGE_PERMISSION = 128

    /**
     * Picks the screen the toolbar search icon opens. SEARCH_MODE_LEARN opens the learn search
     * with all learns, and any other value opens the tools search. setSearchMode sets it and also
     * shows the icon.
     */
    private var searchMode = SEARCH_MODE_LEARN
    /**
     * Starts at home, but no fragment is placed until updateTabContent runs from onLoadFinished,
     * onLoadError or a tab change.
     */
    private var currentTab = TAB_HOME

    /**
     * Shown in onCreate and dismissed at the end of onLoadFinished.
     */
    lateinit var pd: ProgressDialog2
    /**
     * Created in onCreate. It is reloaded after each load result, before updateTabContent rebuilds
     * the fragment.
     */
    lateinit var coachController: CoachController
    /**
     * A new receiver is assigned and registered on each onResume and unregistered in onPause.
     * onResume can return early on the restart path before assigning it, which is why onPause
     * checks isInitialized first.
     */
    lateinit var bRec: BroadcastReceiver

    /**
     * Stays true until the end of the first onLoadFinished. While true, onResume gives
     * ProfileSyncTask no listener and skips the tips prompt, and onSuccess shows no prompts.
     */
    private var firstLaunch = true
    /**
     * Backing field for isCoachReady, read and written only through that property here.
     */
    private var coachReady = true

    /**
     * Storage permissions requested below API 33, media permissions from API 33 on.
     */
    private var legacyStoragePermissions = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")
    /**
     * getStoragePermissions chooses between this array and the legacy pair. The first entry of
     * each is the single permission that startExpansionDownload checks before requesting the whole
     * set.
     */
    private var mediaStoragePermissions = arrayOf("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_VIDEO")



    /**
     * Sets the visible title and passes the same text to CoachUtils2.setHeadingTitle.
     * updateTabContent writes the title view directly, so titles set there skip that second call.
     */
    fun setToolbarTitle(title:String) {
        findViewById<AppCompatTextView>(ViewIds.home_toolbar_title).text = title
        CoachUtils2.setHeadingTitle(this, title)
    }

    /**
     * The OK button reopens the download prompt. A failed download therefore loops back to the
     * yes/no choice until the user says no, which finishes the activity.
     */
    fun showDownloadErrorDialog() {
        CoachUtils.createAlertDialog(this, getString(R.string.failed_downloading_additional_file_try_again))
            .setPositiveButton(R.string.ok) { di, i ->
                showDownloadPrompt()
                di.dismiss()
            }
            .create().show()
    }

    /**
     * Yes starts the download. No dismisses the dialog and finishes this activity.
     */
    fun showDownloadPrompt() {
        CoachUtils.createAlertDialog(this, getString(R.string.to_use_app_need_to_download_additional_files_want_to_do_now))
            .setPositiveButton(R.string.yes) { di, i ->
                startExpansionDownload()
                di.dismiss()
            }.setNegativeButton(R.string.no) { di, i ->
                di.dismiss()
                this.finish()
            }.create().show()
    }

    /**
     * Yes calls CoachHelpers.activateFirstRun with the application context, and No only dismisses.
     * Callers store notificationPromptKey right after calling this, not in the buttons, so the
     * prompt counts as shown whichever button is pressed.
     */
    fun showNotificationPrompt() {
        CoachUtils.createAlertDialog(this, getString(R.string.enable_notifications))
            .setPositiveButton(R.string.yes) { di, i ->
                CoachHelpers.activateFirstRun(applicationContext)
                di.dismiss()
            }.setNegativeButton(R.string.no) { di, i ->
                di.dismiss()
            }.create().show()
    }

    fun setSearchMode(mode: Int) {
        findViewById<ImageViewClickable>(ViewIds.home_toolbar_img_search).visibility = View.VISIBLE
        searchMode = mode
    }


    /**
     * Opens the chooser for a result. On RESULT_OK with REQUEST_CHOOSE_AVATAR, onActivityResult
     * broadcasts a notes reload one second later.
     */
    fun launchAvatarChooser() {
        val intent = Intent(applicationContext, Act_choose_avatar::class.java)
        startActivityForResult(intent, REQUEST_CHOOSE_AVATAR)
    }


    /**
     * Wraps the messenger in a service proxy and sets the download flags. It then passes the
     * stub's own messenger back, so the service can deliver progress and state updates to this
     * client.
     */
    override fun onServiceConnected(m: Messenger) {
        downloadService = DownloaderServiceMarshaller.CreateProxy(m)
        downloadService!!.setDownloadFlags(1)
        downloadService!!.onClientUpdated(expansionDownloader!!.getMessenger())
    }

    /**
     * Returns early when no progress fragment exists. Otherwise the overall total and overall
     * progress are passed as floats to the fragment's max and progress, for example 50 of 200.
     */
    override fun onDownloadProgress(progress: DownloadProgressInfo) {
        val f = progressFragment ?: return
        f.setMaxProgress(progress.mOverallTotal.toFloat())
        f.setProgress(progress.mOverallProgress.toFloat())
    }

    /**
     * Only when the expansion file exists does an openQuateRa extra open the quiz. A user who has
     * seen the quiz info goes straight to Act_love_quiz. Others get Act_love_quiz_info with the
     * start extra set to true.
     */
    fun handleQuateRaIntent() {
        // Uses the same name arguments, size and flag as the two checks in onResume, so all three
        // look for the same file.
        val file = Helpers.getExpansionAPKFileName(applicationContext, true, 50)
        // When this check fails the download prompt is shown instead, and an openQuateRa request
        // in the intent is not acted on for this call.
        if (!Helpers.doesFileExist(this, file, 50028527L, false)) {
            showDownloadPrompt()
        } else if (intent.extras != null && intent.getBooleanExtra("openQuateRa", false)) {
            val dir: Intent
            if (ChangeRepository(this).hasSeenQuateRaInfo()) {
                dir = Intent(this, Act_love_quiz::class.java)
            } else {
                dir = Intent(this, Act_love_quiz_info::class.java)
                dir.putExtra("start", true)
            }
            startActivity(dir)
        }
    }

    /**
     * Resets every entry of the lateral menu to its unselected style.
     */
    fun updateLateralMenuStyles() {
        // Gives all nine rows the unselected look: selectable background, black icon tint and
        // black text. updateTabContent can then highlight just the current row on top of it.
        val utils = CoachUtils
        utils.setSelectableBackground(applicationContext, findViewById<LinearLayoutClickable>(ViewIds.lateral_menu_layout_home))
        utils.setSelectableBackground(applicationContext, findViewById<LinearLayoutClickable>(ViewIds.lateral_menu_layout_learn))
        utils.setSelectableBackground(applicationContext, findViewById<LinearLayoutClickable>(ViewIds.lateral_menu_layout_badges))
        utils.setSelectableBackground(applicationContext, findViewById<LinearLayoutClickable>(ViewIds.lateral_menu_layout_reminders))
        utils.setSelectableBackground(applicationContext, findViewById<LinearLayoutClickable>(ViewIds.lateral_menu_layout_settings))
        utils.setSelectableBackground(applicationContext, findViewById<LinearLayoutClickable>(ViewIds.lateral_menu_layout_mission_history))
        utils.setSelectableBackground(applicationContext, findViewById<LinearLayoutClickable>(ViewIds.lateral_menu_layout_professional_resources))
        utils.setSelectableBackground(applicationContext, findViewById<LinearLayoutClickable>(ViewIds.lateral_menu_layout_send_us_feedback))
        utils.setSelectableBackground(applicationContext, findViewById<LinearLayoutClickable>(ViewIds.lateral_menu_layout_about))

        utils.setImageTint(applicationContext, findViewById<ImageView>(ViewIds.lateral_menu_img_home),
                R.color.black)
        utils.setImageTint(applicationContext, findViewById<ImageView>(ViewIds.lateral_menu_img_learn),
                R.color.black)
        utils.setImageTint(applicationContext, findViewById<ImageView>(ViewIds.lateral_menu_img_badges),
                R.color.black)
        utils.setImageTint(applicationContext, findViewById<ImageView>(ViewIds.lateral_menu_img_reminders),
                R.color.black)
        utils.setImageTint(applicationContext, findViewById<ImageView>(ViewIds.lateral_menu_img_settings),
                R.color.black)
        utils.setImageTint(applicationContext, findViewById<ImageView>(ViewIds.lateral_menu_img_mission_history),
                R.color.black)
        utils.setImageTint(applicationContext, findViewById<ImageView>(ViewIds.lateral_menu_img_professional_resources),
                R.color.black)
        utils.setImageTint(applicationContext, findViewById<ImageView>(ViewIds.lateral_menu_img_send_us_feedback),
                R.color.black)
        utils.setImageTint(applicationContext, findViewById<ImageView>(ViewIds.lateral_menu_img_about),
                R.color.black)

        findViewById<AppCompatTextView>(ViewIds.lateral_menu_txt_home).setTextColor(
                ContextCompat.getColor(applicationContext, R.color.black))
        findViewById<AppCompatTextView>(ViewIds.lateral_menu_txt_learn).setTextColor(
                ContextCompat.getColor(applicationContext, R.color.black))
        findViewById<AppCompatTextView>(ViewIds.lateral_menu_txt_badges).setTextColor(
                ContextCompat.getColor(applicationContext, R.color.black))
        findViewById<AppCompatTextView>(ViewIds.lateral_menu_txt_reminders).setTextColor(
                ContextCompat.getColor(applicationContext, R.color.black))
        findViewById<AppCompatTextView>(ViewIds.lateral_menu_txt_settings).setTextColor(
                ContextCompat.getColor(applicationContext, R.color.black))
        findViewById<AppCompatTextView>(ViewIds.lateral_menu_txt_mission_history).setTextColor(
                ContextCompat.getColor(applicationContext, R.color.black))
        findViewById<AppCompatTextView>(ViewIds.lateral_menu_txt_professional_resources).setTextColor(
                ContextCompat.getColor(applicationContext, R.color.black))
        findViewById<AppCompatTextView>(ViewIds.lateral_menu_txt_send_us_feedback).setTextColor(
                ContextCompat.getColor(applicationContext, R.color.black))
        findViewById<AppCompatTextView>(ViewIds.lateral_menu_txt_about).setTextColor(
                ContextCompat.getColor(applicationContext, R.color.black))
    }

    /**
     * The pending intent targets Act_splash with the new-task and clear-top flags and is handed to
     * the download service. A non-zero status leads either to a permission request or to starting
     * the client download.
     */
    fun startExpansionDownload() {
        val intent = Intent(this, Act_splash::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

        val commonIntent = PendingIntent.getActivity(this, 0, intent,
            CoachUtils.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT))
        try {
            val status = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, commonIntent, DownloaderExpService::class.java)
            // Status of 0 means no download is required
            if (status != 0) {
                // Without the permission, the whole set from getStoragePermissions is requested
                // and nothing else happens here. After a grant, onRequestPermissionsResult calls
                // this method again 400 ms later, when this check passes.
                if (ContextCompat.checkSelfPermission(this,
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                            "android.permission.READ_MEDIA_IMAGES"
                        else "android.permission.WRITE_EXTERNAL_STORAGE"
                    ) != PackageManager.PERMISSION_GRANTED) {

                    val permissions = getStoragePermissions()
                    if(permissions != null)
                        ActivityCompat.requestPermissions(this, permissions, storagePermissionRequest)
                } else {

                    // Network is checked only after the permission is granted. Without a
                    // connection a finish dialog is shown and no stub is made.
                    if (CoachUtils.isNetworkConnected(applicationContext)) {
                        // The stub is kept in expansionDownloader. Until this point it is null, so
                        // the ?. calls in onResume and onStop do nothing. Afterwards onResume
                        // reconnects it while the file is missing, and onStop disconnects it.
                        expansionDownloader = DownloaderClientMarshaller.CreateStub(this, DownloaderExpService::class.java)
                        expansionDownloader!!.connect(this)
                        // The new fragment is kept but not shown yet. The wait dialog covers the
                        // gap until onDownloadStateChanged swaps the two.
                        progressFragment = ProgressDialogFragment()
                        progressDialog!!.show()
                    } else {
                        CoachUtils.showFinishDialog(this, getString(R.string.no_internet_error))
                    }
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // A missing package name is only logged. No dialog follows and the home screen stays
            // as it is.
            e.printStackTrace()
        }
    }

    /**
     * Only the listed codes change the UI, and any other code is ignored. The branches for 5, 9,
     * 14, 15, 16, 18 and 19 drop the fragment reference. The branches for 7 and 8 only dismiss and
     * keep it.
     */
    override fun onDownloadStateChanged(newState: Int) {
        when (newState) {
            4 -> {
                // Show the progress fragment once the download is running
                if (progressFragment != null && !progressFragment!!.isAdded) {
                    progressFragment!!.show(supportFragmentManager, null)
                    progressDialog?.dismiss()
                }
            }
            // The completion dialog appears only if the fragment was on screen, and the reference
            // is then dropped.
            5 -> {
                if (progressFragment != null && progressFragment!!.isAdded) {
                    progressFragment!!.dismiss()
                    progressFragment = null
                    CoachUtils.showOkDialog(this, getString(R.string.download_completed))
                }
            }
            7 -> {
                if (progressFragment != null && progressFragment!!.isAdded) {
                    progressFragment!!.dismiss()
                }
            }
            8 -> {
                progressFragment?.dismiss()
            }
            // Any shown fragment is dismissed and dropped. The error dialog then leads back to the
            // download prompt.
            9, 16, 18, 19 -> {
                if (progressFragment != null && progressFragment!!.isAdded) {
                    progressFragment!!.dismiss()
                    progressFragment = null
                }
                showDownloadErrorDialog()
            }
            // Ends in a finish dialog about the storage permission. Code 15 does the same with the
            // licensing message.
            14 -> {
                if (progressFragment != null && progressFragment!!.isAdded) {
                    progressFragment!!.dismiss()
                    progressFragment = null
                }
                CoachUtils.showFinishDialog(this, getString(R.string.need_permission_read_storage_to_download_files_use_application))
            }
            15 -> {
                if (progressFragment != null && progressFragment!!.isAdded) {
                    progressFragment!!.dismiss()
                    progressFragment = null
                }
                CoachUtils.showFinishDialog(this, getString(R.string.licensing_issue_contact_support))
            }
        }
    }

    fun setupMenuAccessibility() {
        CoachUtils2.focusViewDelayed(this, findViewById<RelativeLayoutClickable>(ViewIds.home_toolbar_layout_menu))
    }

    /**
     * Opens Act_cta_badge with the given value as the "section" extra.
     */
    fun openBadgeSection(section: Int) {
        val intent = Intent(applicationContext, Act_cta_badge::class.java)
        intent.putExtra("section", section)
        startActivity(intent)
    }

    /**
     * Always rebuilds, even when home is already selected. The select methods below skip an
     * unchanged tab.
     */
    fun resetTabToHome() {
        currentTab = TAB_HOME
        updateTabContent()
    }

    fun selectLearnTab() {
        if (currentTab != TAB_LEARN) {
            currentTab = TAB_LEARN
            updateTabContent()
        }
    }

    /**
     * The drawer closes whether or not the tab changed.
     */
    fun selectProfessionalTab() {
        if (currentTab != TAB_PROFESSIONAL) {
            currentTab = TAB_PROFESSIONAL
            updateTabContent()
        }
        findViewById<DrawerLayout>(ViewIds.home_drawer).closeDrawer(findViewById<LinearLayout>(ViewIds.home_lateral_menu))
    }

    /**
     * Goes straight to the tab. The drawer's reminders row first checks canScheduleExactAlarm.
     */
    fun selectRemindersTab() {
        if (currentTab != TAB_REMINDERS) {
            currentTab = TAB_REMINDERS
            updateTabContent()
        }

        findViewById<DrawerLayout>(ViewIds.home_drawer).closeDrawer(findViewById<LinearLayout>(ViewIds.home_lateral_menu))
    }


    fun hideSearchIcon() {
        findViewById<ImageViewClickable>(ViewIds.home_toolbar_img_search).visibility = View.GONE
    }

    fun hideSecondaryIcon() {
        findViewById<ImageViewClickable>(ViewIds.home_toolbar_img_secondary).visibility = View.GONE
    }

    /**
     * Showing reloads the profile image before making the view visible, and hiding only sets it to
     * GONE. onCreate starts with it hidden.
     */
    fun showAvatar(show: Boolean) {
        if (show) {
            loadProfileImage()
            findViewById<CircleImageView>(ViewIds.home_toolbar_img_avatar).visibility = View.VISIBLE
        } else {
            findViewById<CircleImageView>(ViewIds.home_toolbar_img_avatar).visibility = View.GONE
        }
    }

    /**
     * Shows a new PartnerResetDialog with no tag. onCancel does the same.
     */
    override fun showPartnerPromptFromMedia() {
        val partnerResetDialog = PartnerResetDialog()
        partnerResetDialog.show(supportFragmentManager, null)
    }

    /**
     * The empty flag picks between two paths. Non-empty awards missions, shows one stage prompt,
     * reloads and rebuilds the tab, acts on intent extras and updates the welcome and reminder
     * flags. Empty awards missions and shows only the stage-one reminder. Both then broadcast a
     * reload and track badges, and the empty path may show the notification prompt. Finally pd is
     * dismissed and the quiz intent is handled.
     */
    override fun onLoadFinished(empty: Boolean) {
        // Once the activity is finishing, no dialogs or fragment transactions are started.
        if (isFinishing == true) return

        if (!empty) {
            // make sure to award any pending missions
            MissionManager.awardCompletedMissions(applicationContext)

            /// On stage one users, force app use reminder prompt //////
            if (MissionManager.computeStage(applicationContext) == MissionManager.getStageOne()) {
                // At most one stage prompt shows. Stage three also needs tipsEnabled on the App
                // and clears it, so later loads or resumes in stage three skip the prompt until
                // something sets the flag again.
                MissionManager.showReminderDialog(supportFragmentManager, false)
            } else if (MissionManager.computeStage(applicationContext) == MissionManager.getStageThree() &&
                (application as App).tipsEnabled
            ) {
                MissionManager.showCompletionPrompt(this, true)
                (application as App).tipsEnabled = false
            } else if (MissionManager.computeStage(applicationContext) == MissionManager.getStageFour()) {
                MissionManager.showNextDialog(supportFragmentManager)
            }

            // Reload and rebuild run before the intent extras are read, so the tab fragment is
            // committed before any activity is started from the "open" extra.
            coachController.reload()
            updateTabContent()

            // "paired" triggers the notification and settings dialogs, and "sendMissions" is
            // passed on to the settings dialog. "open" defaults to -1 when absent and picks a
            // screen by reminder type.
            if (intent.extras != null) {
                val paired = intent.getBooleanExtra("paired", false)
                val sendMissions = intent.getBooleanExtra("sendMissions", false)
                val open = intent.getIntExtra("open", -1)

                if (paired) {
                    // notificationPromptKey is set right after the prompt, so it shows at most
                    // once across launches. The empty-load branch below and onSuccess use
                    // the same key.
                    if (!CoachUtils.getBooleanPreference(applicationContext, AppConstants.notificationPromptKey, false)) {
                        showNotificationPrompt()
                        CoachUtils.getPreferencesEditor(applicationContext)!!
                            .putBoolean(AppConstants.notificationPromptKey, true).apply()
                    }

                    CoachHelpers.showSettingsDialog(supportFragmentManager, sendMissions)
                }

                // The satisfaction, behavior and goals types start their activities. The love
                // notes type sends ACTION_CHANGE_TAB_NOTES 200 ms later instead of starting one.
                // Any other value does nothing.
                if (open != -1) {
                    if (open == AlarmReceiverReminders.satisfactionType) {
                        this.startActivity(
                            Intent(
                                this,
                                Act_satisfaction_start::class.java
                            )
                        )
                    } else if (open == AlarmReceiverReminders.behaviorType) {
                        this.startActivity(
                            Intent(
                                this,
                                Act_behavior_start::class.java
                            )
                        )
                    } else if (open == AlarmReceiverReminders.goalsType) {
                        this.startActivity(
                            Intent(
                                this,
                                Act_goals::class.java
                            )
                    )
                    } else if (open == AlarmReceiverReminders.loveNotesType) {
                        Handler().postDelayed({
                            val goalsChanged =
                                Intent("gov.va.mobilehealth.ncptsd.couplescoach.ACTION_CHANGE_TAB_NOTES")
                            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(goalsChanged)
                        }, 200)
                    }
                }
            }

            //// Content prompt handling ////
            if (CoachUtils.getBooleanPreference(applicationContext, AppConstants.welcomeShownKey, true)) {
                // welcomeShownKey defaults to true, so the first non-empty load only sets it to
                // false. Later loads reach the per-level branch instead.
                CoachUtils.getPreferencesEditor(applicationContext)!!
                    .putBoolean(AppConstants.welcomeShownKey, false).apply()
            } else {
                // Levels of 0 or below skip this. At level 2, for example, the key is
                // reminderCountFormat filled with 2, and it is set to false the first time it
                // reads true.
                if (CoachHelpers.getLevel(applicationContext) > 0) {
                    val reminderCountKey =
                        String.format(
                            AppConstants.reminderCountFormat,
                            CoachHelpers.getLevel(applicationContext)
                        )
                    if (CoachUtils.getBooleanPreference(
                            applicationContext,
                            reminderCountKey,
                            true
                        )
                    ) {
                        CoachUtils.getPreferencesEditor(applicationContext)!!
                            .putBoolean(reminderCountKey, false).apply()
                    }
                }
            }
        } else {
            //// award missions here too
            MissionManager.awardCompletedMissions(applicationContext)

            /// Force reminder screen on stage one users
            if (MissionManager.computeStage(applicationContext) == MissionManager.getStageOne()) {
                // The empty path shows only the stage-one reminder. The stage three and four
                // prompts need a non-empty load.
                MissionManager.showReminderDialog(supportFragmentManager, false)
            }
        }

        // Sent on both paths. On the non-empty path it follows coachController.reload and the tab
        // rebuild.
        val reloadIntent = Intent("gov.va.mobilehealth.ncptsd.couplescoach.ACTION_DO_RELOAD")
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(reloadIntent)

        // track activity and session for achievements
        BadgeTracker.trackAppLaunches(applicationContext)
        // Runs on every onLoadFinished call that gets past the isFinishing check, on both paths.
        BadgeTracker.trackRelationshipCheckIn(applicationContext, true)


        // Empty loads show the notification prompt without needing the "paired" extra. They are
        // gated by the same stored key.
        if (empty) {
            if (!CoachUtils.getBooleanPreference(applicationContext, AppConstants.notificationPromptKey, false)) {
                showNotificationPrompt()
                CoachUtils.getPreferencesEditor(applicationContext)!!
                    .putBoolean(AppConstants.notificationPromptKey, true).apply()
            }
        }

        // Ends the startup wait dialog shown in onCreate.
        pd.dismiss()

        // Runs after every load, so the file check and any download prompt come after the other
        // dialogs above.
        handleQuateRaIntent()
        // Cleared last, after the prompts above. onResume and onSuccess hold back their own
        // prompts until this has run once, so the first launch does not stack both sets.
        firstLaunch = false
    }

    /**
     * Shows the error text, then reloads the controller and rebuilds the current tab, as the
     * non-empty load path does.
     */
    override fun onLoadError(error: String) {
        if (isFinishing == true) return

        CoachUtils.showOkDialog(this, error)
        coachController.reload()
        updateTabContent()
    }


    override fun onCancel() {
        val partnerResetDialog = PartnerResetDialog()
        partnerResetDialog.show(supportFragmentManager, null)
    }

    /**
     * Only a successful avatar choice sends ACTION_DO_RELOAD_NOTES, one second later. Other
     * results only reach super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CHOOSE_AVATAR && resultCode == Activity.RESULT_OK) {
            Handler().postDelayed({
                val reloadIntent =
                    Intent("gov.va.mobilehealth.ncptsd.couplescoach.ACTION_DO_RELOAD_NOTES")
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(reloadIntent)
            }, 1000)
        }
    }

    /**
     * Back closes an open drawer first. Only with the drawer closed does it reach the default
     * handling.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(ViewIds.home_drawer).isDrawerOpen(findViewById<LinearLayout>(ViewIds.home_lateral_menu))) {
            findViewById<DrawerLayout>(ViewIds.home_drawer).closeDrawer(findViewById<LinearLayout>(ViewIds.home_lateral_menu))
        } else {
            super.onBackPressed()
        }
    }


    /**
     * Each view is tested in its own if rather than an else chain. For drawer rows the tab changes
     * and rebuilds only when it differs, and the drawer then closes.
     */
    override fun onClick(view: View?) {
        if (view != null && view.id == findViewById<RelativeLayoutClickable>(ViewIds.home_toolbar_layout_menu).id) {
            findViewById<DrawerLayout>(ViewIds.home_drawer).openDrawer(findViewById<LinearLayout>(ViewIds.home_lateral_menu))
        }

        if (view != null && view.id == findViewById<ImageViewClickable>(ViewIds.home_toolbar_img_search).id) {
            if (searchMode == SEARCH_MODE_LEARN) {
                val searchIntent = Intent(applicationContext, Act_learn_search::class.java)
                // getOrCreateInstance is asserted non-null, and the full learns list goes into the
                // "all_learn" extra.
                val learnsHolder: LearnsHolder = LearnsHolder.getOrCreateInstance()!!
                searchIntent.putExtra("all_learn", learnsHolder.learns)
                startActivity(searchIntent)
            } else {
                val searchIntent = Intent(applicationContext, Act_tools_search::class.java)
                startActivity(searchIntent)
            }
        }

        // The secondary icon also opens the avatar chooser. updateTabContent hides this icon on
        // every tab change.
        if (view != null && view.id == findViewById<ImageViewClickable>(ViewIds.home_toolbar_img_secondary).id) {
            launchAvatarChooser()
        }

        if (view != null && view.id == findViewById<ImageViewClickable>(ViewIds.lateral_menu_img_close).id) {
            findViewById<DrawerLayout>(ViewIds.home_drawer).closeDrawer(findViewById<LinearLayout>(ViewIds.home_lateral_menu))
        }

        if (view != null && view.id == findViewById<LinearLayoutClickable>(ViewIds.lateral_menu_layout_home).id) {
            if (currentTab != TAB_HOME) {
                currentTab = TAB_HOME
                updateTabContent()
            }
            findViewById<DrawerLayout>(ViewIds.home_drawer).closeDrawer(findViewById<LinearLayout>(ViewIds.home_lateral_menu))
        }

        if (view != null && view.id == findViewById<LinearLayoutClickable>(ViewIds.lateral_menu_layout_learn).id) {
            if (currentTab != TAB_LEARN) {
                currentTab = TAB_LEARN
                updateTabContent()
            }
            findViewById<DrawerLayout>(ViewIds.home_drawer).closeDrawer(findViewById<LinearLayout>(ViewIds.home_lateral_menu))
        }

        if (view != null && view.id == findViewById<LinearLayoutClickable>(ViewIds.lateral_menu_layout_badges).id) {
            if (currentTab != TAB_BADGES) {
                currentTab = TAB_BADGES
                updateTabContent()
            }
            findViewById<DrawerLayout>(ViewIds.home_drawer).closeDrawer(findViewById<LinearLayout>(ViewIds.home_lateral_menu))
        }

        // With exact alarm permission the tab opens and the drawer closes. Without it only the
        // permission dialog shows and the drawer stays open.
        if (view != null && view.id == findViewById<LinearLayoutClickable>(ViewIds.lateral_menu_layout_reminders).id) {
            if (ReminderSettings.canScheduleExactAlarm(this as Context)) {
                if (currentTab != TAB_REMINDERS) {
                    currentTab = TAB_REMINDERS
                    updateTabContent()
                }
                findViewById<DrawerLayout>(ViewIds.home_drawer).closeDrawer(findViewById<LinearLayout>(ViewIds.home_lateral_menu))
            } else {
                ReminderSettings.showRequestPermissionDialog(this)
            }
        }

        if (view != null && view.id == findViewById<LinearLayoutClickable>(ViewIds.lateral_menu_layout_settings).id) {
            if (currentTab != TAB_SETTINGS) {
                currentTab = TAB_SETTINGS
                updateTabContent()
            }
            findViewById<DrawerLayout>(ViewIds.home_drawer).closeDrawer(findViewById<LinearLayout>(ViewIds.home_lateral_menu))
        }

        if (view != null && view.id == findViewById<LinearLayoutClickable>(ViewIds.lateral_menu_layout_mission_history).id) {
            if (currentTab != TAB_MISSION_HISTORY) {
                currentTab = TAB_MISSION_HISTORY
                updateTabContent()
            }
            findViewById<DrawerLayout>(ViewIds.home_drawer).closeDrawer(findViewById<LinearLayout>(ViewIds.home_lateral_menu))
        }

        if (view != null && view.id == findViewById<LinearLayoutClickable>(ViewIds.lateral_menu_layout_professional_resources).id) {
            if (currentTab != TAB_PROFESSIONAL) {
                currentTab = TAB_PROFESSIONAL
                updateTabContent()
            }
            findViewById<DrawerLayout>(ViewIds.home_drawer).closeDrawer(findViewById<LinearLayout>(ViewIds.home_lateral_menu))
        }

        if (view != null && view.id == findViewById<LinearLayoutClickable>(ViewIds.lateral_menu_layout_send_us_feedback).id) {
            if (currentTab != TAB_FEEDBACK) {
                currentTab = TAB_FEEDBACK
                updateTabContent()
            }
            findViewById<DrawerLayout>(ViewIds.home_drawer).closeDrawer(findViewById<LinearLayout>(ViewIds.home_lateral_menu))
        }

        if (view != null && view.id == findViewById<LinearLayoutClickable>(ViewIds.lateral_menu_layout_about).id) {
            if (currentTab != TAB_ABOUT) {
                currentTab = TAB_ABOUT
                updateTabContent()
            }
            findViewById<DrawerLayout>(ViewIds.home_drawer).closeDrawer(findViewById<LinearLayout>(ViewIds.home_lateral_menu))
        }

        // Uses the same request code as launchAvatarChooser, so onActivityResult handles both the
        // same way.
        if (view != null && view.id == findViewById<CircleImageView>(ViewIds.home_toolbar_img_avatar).id) {
            val avatarIntent = Intent(applicationContext, Act_choose_avatar::class.java)
            startActivityForResult(avatarIntent, REQUEST_CHOOSE_AVATAR)
        }
    }

    /**
     * The layout must be set before any findViewById. pd is created before the sync whose
     * onLoadFinished dismisses it. progressDialog is built here because startExpansionDownload
     * uses it with !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_home)

        // The top spacer is as tall as the status bar, so the toolbar starts below it.
        findViewById<View>(ViewIds.home_top_space).layoutParams.height =
            CoachUtils.getStatusBarHeight(applicationContext)
        findViewById<RelativeLayoutClickable>(ViewIds.home_toolbar_layout_menu).setOnClickListener(this)
        findViewById<ImageViewClickable>(ViewIds.home_toolbar_img_search).setOnClickListener(this)
        findViewById<ImageViewClickable>(ViewIds.home_toolbar_img_secondary).setOnClickListener(this)
        findViewById<CircleImageView>(ViewIds.home_toolbar_img_avatar).setOnClickListener(this)
        findViewById<ImageViewClickable>(ViewIds.lateral_menu_img_close).setOnClickListener(this)
        findViewById<LinearLayoutClickable>(ViewIds.lateral_menu_layout_home).setOnClickListener(this)
        findViewById<LinearLayoutClickable>(ViewIds.lateral_menu_layout_learn).setOnClickListener(this)
        findViewById<LinearLayoutClickable>(ViewIds.lateral_menu_layout_badges).setOnClickListener(this)
        findViewById<LinearLayoutClickable>(ViewIds.lateral_menu_layout_reminders).setOnClickListener(this)
        findViewById<LinearLayoutClickable>(ViewIds.lateral_menu_layout_settings).setOnClickListener(this)
        findViewById<LinearLayoutClickable>(ViewIds.lateral_menu_layout_mission_history).setOnClickListener(this)
        findViewById<LinearLayoutClickable>(ViewIds.lateral_menu_layout_professional_resources).setOnClickListener(this)
        findViewById<LinearLayoutClickable>(ViewIds.lateral_menu_layout_send_us_feedback).setOnClickListener(this)
        findViewById<LinearLayoutClickable>(ViewIds.lateral_menu_layout_about).setOnClickListener(this)

        // Push registration runs only when the notifications reminder setting is on.
        if (ReminderSettings.isReminderEnabled(applicationContext, AppConstants.getNotificationsKey())) {
            CoachHelpers.initPushRegistration(applicationContext)
        }

        findViewById<DrawerLayout>(ViewIds.home_drawer)
            .addDrawerListener(object : DrawerLayout.DrawerListener {
                override fun onDrawerStateChanged(newState: Int) {}
                // While the drawer is open, the main layout is hidden from accessibility services
                // and focus goes to the close button. Closing restores automatic importance and
                // focuses the menu icon.
                override fun onDrawerOpened(drawerView: View) {
                    CoachUtils2.scheduleAnnounceAndFocus(findViewById<ImageViewClickable>(ViewIds.lateral_menu_img_close))
                    findViewById<LinearLayout>(ViewIds.home_layout)
                    .importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }
                override fun onDrawerClosed(drawerView: View) {
                    CoachUtils2.scheduleAnnounceAndFocus(findViewById<ImageView>(ViewIds.home_toolbar_img_menu))
                    findViewById<LinearLayout>(ViewIds.home_layout)
                    .importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
                }
                override fun onDrawerSlide(drawerView: View, offset: Float) {}
            })

        // The badge text colour follows the level background colour from LevelTheme.
        findViewById<NotificationBadge>(ViewIds.home_toolbar_badge)
            .textColor = (
                ContextCompat.getColor(
                    applicationContext,
                    LevelTheme.getLevelBgColor(
                        applicationContext
                    )
                )
            )
        pd = ProgressDialog2(this)
        CoachHelpers.loadAllLearns(applicationContext)
        // The payload sync is given this activity as listener. Its load results drive the first
        // tab rebuild.
        PayloadSyncTask(applicationContext, false, this).execute()
        coachController = CoachController(applicationContext)

        pd.show()
        progressDialog = ProgressDialog(this)
        progressDialog!!.setMessage(getString(R.string.please_wait))
        progressDialog!!.setIndeterminate(true)

        // The drawer shows the version string from CoachHelpers.getAppVersion.
        findViewById<AppCompatTextView>(ViewIds.lateral_menu_txt_version).text = CoachHelpers.getAppVersion()
        showAvatar(false)
    }

    /**
     * Unregisters the receiver so new-message broadcasts are not handled while paused. A shown
     * progress fragment is dismissed but its reference is kept.
     */
    override fun onPause() {
        super.onPause()
        if (::bRec.isInitialized) {
            LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(bRec)
        }
        if (progressFragment != null && progressFragment!!.isAdded) {
            progressFragment!!.dismiss()
        }
    }

    /**
     * Only the storage code is handled, and only the first result decides. On API 33 and up that
     * result is READ_MEDIA_IMAGES. A grant retries the download after 400 ms, and a denial ends in
     * a finish dialog.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            if (grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {

                Handler().postDelayed({ startExpansionDownload() }, 400)
            } else {
                CoachUtils.showFinishDialog(this, getString(R.string.need_permission_read_storage_to_download_files_use_application))
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // When restartHomeKey is set it is cleared, a fresh Act_home is started and this one
        // finishes. The return skips everything below, including registering bRec.
        if (CoachUtils.getBooleanPreference(applicationContext, AppConstants.restartHomeKey, false)) {
            CoachUtils.getPreferencesEditor(applicationContext)!!
                .putBoolean(AppConstants.restartHomeKey, false).apply()

            startActivity(Intent(applicationContext, Act_home::class.java))
            finish()
            return
        }

        // Set colors
        LevelTheme.applyLevelViewBackgroundColor(
            applicationContext,
            findViewById<View>(ViewIds.home_top_space)
        )
        // Colours are applied on every resume, so the top space, toolbar and main layout follow
        // the current level.
        LevelTheme.applyLevelToolbarColor(
            applicationContext,
            findViewById<Toolbar>(ViewIds.home_toolbar)
        )
        LevelTheme.applyUserLevelBackground(
            applicationContext,
            findViewById<LinearLayout>(ViewIds.home_layout)
        )

        // The sync of the first resume ends after the first load (AsyncTask runs them in the order
        // started), whose prompts already cover this start, so only later syncs report to onSuccess.
        ProfileSyncTask(applicationContext, if (firstLaunch) null else this).execute()

        //// check if any in app tips are enabled and show prompt if so
        if (!firstLaunch) {
            // Same stage-three tips check as in onLoadFinished, and it also clears tipsEnabled
            // after showing the prompt.
            if (MissionManager.computeStage(applicationContext) == MissionManager.getStageThree() &&
                    (application as App).tipsEnabled) {
                MissionManager.showCompletionPrompt(this, true)
                (application as App).tipsEnabled = false
            }
        }


        val filter = IntentFilter("gov.va.mobilehealth.ncptsd.couplescoach.ACTION_NEW_MESSAGE")
        // Replaces the previous receiver, which onPause already unregistered. On
        // ACTION_NEW_MESSAGE it runs a profile sync and a payload sync, both reporting to this
        // activity.
        bRec = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == "gov.va.mobilehealth.ncptsd.couplescoach.ACTION_NEW_MESSAGE") {
                    ProfileSyncTask(applicationContext, this@Act_home).execute()
                    PayloadSyncTask(applicationContext, true, this@Act_home).execute()
                }
            }
        }

        CoachUtils2.scheduleAnnounceAndFocusDelayed(findViewById<RelativeLayoutClickable>(ViewIds.home_toolbar_layout_menu))

        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(bRec, filter)

        // The stub reconnects only if it exists and the file is still missing. If a shown fragment
        // finds the file present, it is dismissed, the completion dialog appears and the reference
        // is dropped.
        val filePath = Helpers.getExpansionAPKFileName(applicationContext, true, 50)
        if (expansionDownloader != null && !Helpers.doesFileExist(this,
            filePath, 50028527L, false)) {

            expansionDownloader?.connect(this)
        }

        if (progressFragment != null && progressFragment!!.isAdded &&
            Helpers.doesFileExist(this, filePath, 50028527L, false)) {

            progressFragment?.dismiss()
            CoachUtils.showOkDialog(this, getString(R.string.download_completed))
            progressFragment = null
        }

        val preferences: SharedPreferences? = CoachUtils.getNoBackupPreferences(this)
        // tipsPromptKey defaults to true, so the first resume that finds it unset clears it and
        // may restore alarms through UpdateReceiver. Later resumes only warn when reminders are on
        // but exact alarms are not allowed.
        if ((preferences != null) &&
            preferences.getBoolean(AppConstants.tipsPromptKey, true))
        {
            CoachUtils.getNoBackupPreferencesEditor(this)?.putBoolean(AppConstants.tipsPromptKey, false)?.apply()

            //Restore Alarms
            if (ReminderSettings.hasAnyReminderEnabled(this)) {
                if (ReminderSettings.canScheduleExactAlarm(this)) {
                    sendBroadcast(Intent(this, UpdateReceiver::class.java))
                } else {
                    ReminderSettings.showPermissionRemovedDialog(this)
                }
            }
        } else {
            if ( ReminderSettings.hasAnyReminderEnabled(this) && !ReminderSettings.canScheduleExactAlarm(this)) {
                ReminderSettings.showPermissionRemovedDialog(this)
            }
        }

        // Reloads the avatar on each resume, so a choice made in Act_choose_avatar appears on
        // return.
        loadProfileImage()
    }

    override fun onStop() {
        // Disconnects before super.onStop. The ?. leaves this a no-op when no download was
        // started.
        expansionDownloader?.disconnect(this)
        super.onStop()
    }

    override fun onSuccess(isPaired: Boolean) {
        if (isFinishing() == true) return

        // When the profile age is above the stored level and the user is in stage one, the
        // reminder dialog shows. For example, 3 against 2 reaches the stage check, while equal
        // values skip it.
        val profileLevel = CoachHelpers.getProfileAge(applicationContext)
        val dbLevel = CoachHelpers.getLevel(applicationContext)
        if (profileLevel > dbLevel) {
            if (MissionManager.computeStage(applicationContext) == MissionManager.getStageOne()) {
                MissionManager.showReminderDialog(supportFragmentManager, false)
            }
        }

        // Held back until the first load has finished. After that, a paired user without
        // the paired dialog (getUP1) set gets the notification prompt at most once, then the settings
        // dialog.
        if (!firstLaunch) {
            // Needs both isPaired and getUP1 still false. The settings dialog is then shown with
            // sendMissions false.
            if (!CoachUtils.getBooleanPreference(applicationContext, AppConstants.getUP1(), false) && isPaired) {
                if (!CoachUtils.getBooleanPreference(
                                applicationContext,
                                AppConstants.notificationPromptKey,
                                false
                        )
                ) {
                    showNotificationPrompt()
                    CoachUtils.getPreferencesEditor(applicationContext)!!
                            .putBoolean(AppConstants.notificationPromptKey, true).apply()
                }

                CoachHelpers.showSettingsDialog(supportFragmentManager, false)
            }
        }
    }

    /**
     * Returns the media set on API 33 and up, and the legacy pair below that.
     */
    fun getStoragePermissions(): Array<String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            mediaStoragePermissions
        else legacyStoragePermissions
    }

    /**
     * Loads the avatar only once the tutorial is seen; the profile must exist then, as the !!
     * throws on null. myAvatar is resolved as a drawable resource, and a null myAvatar leaves the
     * current image in place.
     */
    fun loadProfileImage() {
        if (CoachHelpers.isTutorialSeen(applicationContext)) {
            // The profile is asserted non-null here, and the avatar resource id is loaded into the
            // toolbar image with Glide.
            val holder: UserProfile = CoachHelpers.loadProfile(applicationContext)!!
            val avatar = holder.myAvatar
            if (avatar != null) {
                // attempt to load drawable
                Glide.with(applicationContext)
                    .load(CoachUtils.getDrawableResourceId(this, avatar))
                    .into(findViewById<CircleImageView>(ViewIds.home_toolbar_img_avatar))
            }
        }
    }

    /**
     * Resets all rows, then one branch highlights its row with the level group colour and white
     * icon and text, sets the title and replaces the container's fragment. A new fragment is
     * created on every call, even for the same tab. Only the learn branch shows the search icon,
     * through setSearchMode.
     */
    fun updateTabContent() {
        updateLateralMenuStyles()

        val tx = supportFragmentManager
                .beginTransaction()
        if (currentTab == TAB_HOME) {
            hideSearchIcon()

            LevelTheme.applyLevelGroupColor(applicationContext,
                    findViewById<LinearLayoutClickable>(ViewIds.lateral_menu_layout_home))
            CoachUtils.setImageTint(applicationContext, findViewById<ImageView>(ViewIds.lateral_menu_img_home),
                    android.R.color.white)
            findViewById<AppCompatTextView>(ViewIds.lateral_menu_txt_home).setTextColor(
                    ContextCompat.getColor(applicationContext, android.R.color.white))
            findViewById<AppCompatTextView>(ViewIds.home_toolbar_title).setText(R.string.home)
            tx.replace(findViewById<FrameLayout>(ViewIds.home_container).id,
                    HomeFragment())
        } else if (currentTab == TAB_LEARN) {
            setSearchMode(SEARCH_MODE_LEARN)

            LevelTheme.applyLevelGroupColor(applicationContext,
                    findViewById<LinearLayoutClickable>(ViewIds.lateral_menu_layout_learn))

            CoachUtils.setImageTint(applicationContext, findViewById<ImageView>(ViewIds.lateral_menu_img_learn),
                    android.R.color.white)
            findViewById<AppCompatTextView>(ViewIds.lateral_menu_txt_learn).setTextColor(
                    ContextCompat.getColor(applicationContext, android.R.color.white))
            findViewById<AppCompatTextView>(ViewIds.home_toolbar_title).setText(R.string.learn)
            tx.replace(findViewById<FrameLayout>(ViewIds.home_container).id, LearnFragment())
        } else if (currentTab == TAB_BADGES) {
            hideSearchIcon()

            LevelTheme.applyLevelGroupColor(applicationContext,
                    findViewById<LinearLayoutClickable>(ViewIds.lateral_menu_layout_badges))

            CoachUtils.setImageTint(applicationContext, findViewById<ImageView>(ViewIds.lateral_menu_img_badges),
                    android.R.color.white)
            findViewById<AppCompatTextView>(ViewIds.lateral_menu_txt_badges).setTextColor(
                    ContextCompat.getColor(applicationContext, android.R.color.white))
            findViewById<AppCompatTextView>(ViewIds.home_toolbar_title).setText(R.string.badges)
            tx.replace(findViewById<FrameLayout>(ViewIds.home_container).id, BadgesFragment())
        } else if (currentTab == TAB_REMINDERS) {
            hideSearchIcon()

            LevelTheme.applyLevelGroupColor(applicationContext,
                    findViewById<LinearLayoutClickable>(ViewIds.lateral_menu_layout_reminders))

            CoachUtils.setImageTint(applicationContext, findViewById<ImageView>(ViewIds.lateral_menu_img_reminders),
                    android.R.color.white)
            findViewById<AppCompatTextView>(ViewIds.lateral_menu_txt_reminders).setTextColor(
                    ContextCompat.getColor(applicationContext, android.R.color.white))
            findViewById<AppCompatTextView>(ViewIds.home_toolbar_title).setText(R.string.reminders)
            tx.replace(findViewById<FrameLayout>(ViewIds.home_container).id,
                    RemindersFragment())
        } else if (currentTab == TAB_SETTINGS) {
            hideSearchIcon()

            LevelTheme.applyLevelGroupColor(applicationContext,
                    findViewById<LinearLayoutClickable>(ViewIds.lateral_menu_layout_settings))

            CoachUtils.setImageTint(applicationContext, findViewById<ImageView>(ViewIds.lateral_menu_img_settings),
                    android.R.color.white)
            findViewById<AppCompatTextView>(ViewIds.lateral_menu_txt_settings).setTextColor(
                    ContextCompat.getColor(applicationContext, android.R.color.white))
            findViewById<AppCompatTextView>(ViewIds.home_toolbar_title).setText(R.string.settings)
            tx.replace(findViewById<FrameLayout>(ViewIds.home_container).id,
                    SettingsFragment())
        } else if (currentTab == TAB_MISSION_HISTORY) {
            hideSearchIcon()

            LevelTheme.applyLevelGroupColor(applicationContext,
                    findViewById<LinearLayoutClickable>(ViewIds.lateral_menu_layout_mission_history))

            CoachUtils.setImageTint(applicationContext, findViewById<ImageView>(ViewIds.lateral_menu_img_mission_history),
                    android.R.color.white)
            findViewById<AppCompatTextView>(ViewIds.lateral_menu_txt_mission_history).setTextColor(
                    ContextCompat.getColor(applicationContext, android.R.color.white))
            findViewById<AppCompatTextView>(ViewIds.home_toolbar_title).setText(R.string.mission_history)
            tx.replace(findViewById<FrameLayout>(ViewIds.home_container).id,
                    MissionHistoryFragment())
        } else if (currentTab == TAB_PROFESSIONAL) {
            hideSearchIcon()

            LevelTheme.applyLevelGroupColor(applicationContext,
                    findViewById<LinearLayoutClickable>(ViewIds.lateral_menu_layout_professional_resources))

            CoachUtils.setImageTint(applicationContext, findViewById<ImageView>(ViewIds.lateral_menu_img_professional_resources),
                    android.R.color.white)
            findViewById<AppCompatTextView>(ViewIds.lateral_menu_txt_professional_resources).setTextColor(
                    ContextCompat.getColor(applicationContext, android.R.color.white))
            findViewById<AppCompatTextView>(ViewIds.home_toolbar_title).setText(R.string.find_a_professional)
            tx.replace(findViewById<FrameLayout>(ViewIds.home_container).id,
                    ProfessionalResourcesFragment())
        } else if (currentTab == TAB_FEEDBACK) {
            hideSearchIcon()

            LevelTheme.applyLevelGroupColor(applicationContext,
                    findViewById<LinearLayoutClickable>(ViewIds.lateral_menu_layout_send_us_feedback))

            CoachUtils.setImageTint(applicationContext, findViewById<ImageView>(ViewIds.lateral_menu_img_send_us_feedback),
                    android.R.color.white)
            findViewById<AppCompatTextView>(ViewIds.lateral_menu_txt_send_us_feedback).setTextColor(
                    ContextCompat.getColor(applicationContext, android.R.color.white))
            findViewById<AppCompatTextView>(ViewIds.home_toolbar_title).setText(R.string.send_us_feedback)
            tx.replace(findViewById<FrameLayout>(ViewIds.home_container).id,
                    SendFeedbackFragment())
        } else if (currentTab == TAB_ABOUT) {
            hideSearchIcon()

            LevelTheme.applyLevelGroupColor(applicationContext,
                    findViewById<LinearLayoutClickable>(ViewIds.lateral_menu_layout_about))

            CoachUtils.setImageTint(applicationContext, findViewById<ImageView>(ViewIds.lateral_menu_img_about),
                    android.R.color.white)
            findViewById<AppCompatTextView>(ViewIds.lateral_menu_txt_about).setTextColor(
                    ContextCompat.getColor(applicationContext, android.R.color.white))
            findViewById<AppCompatTextView>(ViewIds.home_toolbar_title).setText(R.string.about_couples)
            tx.replace(findViewById<FrameLayout>(ViewIds.home_container).id, AboutFragment())
        }

        // Hidden after every branch, and no branch here shows it.
        findViewById<ImageViewClickable>(ViewIds.home_toolbar_img_secondary).visibility = View.GONE
        // The transaction holds at most one replace. With an unknown tab it commits empty and the
        // old fragment stays.
        tx.commit()
    }


    /**
     * Errors delivered here are ignored, with no dialog or state change.
     */
    override fun onError(error: String) {}

    //region getters/setters
    var isCoachReady:Boolean
        get() { return coachReady }
        set(value) { coachReady = value }


    /**
     * Read-only view of REQUEST_STORAGE_PERMISSION, passed as the request code in
     * startExpansionDownload.
     */
    val storagePermissionRequest:Int
        get() {return REQUEST_STORAGE_PERMISSION }
    //endregion

    companion object {

        val valueOne = 1

        /**
         * Default searchMode and the only mode tested in onClick, where any other value opens the
         * tools search.
         */
        private val SEARCH_MODE_LEARN = 0

        /**
         * Shared by launchAvatarChooser and the toolbar avatar click, and matched in
         * onActivityResult.
         */
        private val REQUEST_CHOOSE_AVATAR = 411
    }
}
