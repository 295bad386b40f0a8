/*
 * Startup screen that prepares app state and decides which screen to open after launch. onCreate
 * clears notifications and resets cached learns, the session cache and a reset flag. onResume
 * checks Google Play services, then either starts LoginTask when there is no auth token or goes
 * straight to dynamic-link handling. An unhandled invite link is exchanged through
 * TokenRequestTask; without one, the profile is synced when online. The tasks report back through
 * the listener methods at the end of the class. Each successful path ends in scheduleNavigation,
 * which posts a delayed handler message that opens the next screen if the network is up. The
 * paired and sendMissions flags gathered along the way are forwarded as extras to that screen.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import app.res.ViewIds
import app.dialogs.NoInternetDialog
import app.dialogs.PartnerResetDialog
import app.sync.tasks.LoginTask
import app.sync.tasks.ProfileSyncTask
import app.sync.tasks.TokenRequestTask
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_settings.Acts_PIN.Act_show_insert_pin
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_starting.Act_license_agreement
import gov.va.mobilehealth.ncptsd.couplescoach.storage.App
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeTracker
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LearnsHolder
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionDatabase
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionManager
import gov.va.mobilehealth.ncptsd.couplescoach.storage.SessionCache
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.NavigationListener
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.SettingsListener
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.ShareListener
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_splash : AppCompatActivity(), ShareListener, SettingsListener {

    /**
     * Set by a successful invite link or by onSuccess, and passed on as the "paired" extra.
     */
    private var paired = false

    /**
     * True only when an existing task was brought to the front with the "onNotificationStart"
     * extra. In that case the next screen is started without clearing the task.
     */
    private var fromNotification = false

    /**
     * The code used both to send and to match the navigation message, so it must stay the same in
     * scheduleNavigation and handleMessage.
     */
    private var msgWhat = 0
    private var sendMissions = false


    /**
     * Created in onCreate. scheduleNavigation dereferences it with !!, so it must not be called
     * before onCreate has run.
     */
    private var handler: Handler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)

        val flags = intent.flags
        // When the activity was only brought to the front of an existing task and carries no
        // extras, it finishes at once and leaves the screens already in that task.
        if (flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0) {
            if (intent.extras == null) {
                finish()
                return
            } else {
                fromNotification = intent.getBooleanExtra("onNotificationStart", false)
            }
        }

        setContentView(R.layout.act_splash)

        // The logo is a square of the screen width divided by 2.5; a 1080 px screen gives 432 px
        // per side.
        val imageDim = (CoachUtils.getRealScreenWidth(this) / 2.5).toInt()
        findViewById<ImageView>(ViewIds.splash_image).layoutParams.width = imageDim
        findViewById<ImageView>(ViewIds.splash_image).layoutParams.height = imageDim

        handler = object : Handler() {
            override fun handleMessage(msg: Message) {
                // Connectivity is checked again when the message is delivered, not when it was
                // scheduled. Without a network, the no-internet dialog is shown instead of
                // navigating.
                if (msg.what == msgWhat) {
                    if (CoachUtils.isNetworkConnected(applicationContext)) {
                        navigateToNextScreen()
                    } else {
                        val dialog = NoInternetDialog()
                        dialog.attachSplashActivity(this@Act_splash)
                        dialog.show(supportFragmentManager, null)
                    }
                }
                super.handleMessage(msg)
            }
        }


        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This removes every notification the app is currently showing.
        manager.cancelAll()
        (application as App).loadTools(applicationContext)
        CoachHelpers.createNotificationChannel(applicationContext)
        (application as App).tipsEnabled = true
        LearnsHolder.getOrCreateInstance()?.clearLearns()
        SessionCache.getOrCreate()?.clear()
        // The !! throws if no preferences editor is returned.
        CoachUtils.getPreferencesEditor(applicationContext)?.putBoolean(AppConstants.getResetFlagKey(), false)!!.apply()
    }

    override fun onResume() {
        // Nothing proceeds unless Play services are available. Because onResume runs each time the
        // activity returns to the foreground, this check and the startup flow repeat then.
        if (checkPlayServices()) {
            proceedWhenReady()
        }
        super.onResume()
    }

    override fun onNetworkError(error: String) {
        CoachUtils.showFinishDialog(this, error)
    }

    fun scheduleNavigation() {
        val msg = Message()
        msg.what = msgWhat
        // The 1500 ms delay keeps the splash visible before the next screen opens.
        handler!!.sendMessageDelayed(msg, 1500)
    }

    fun checkPlayServices(): Boolean {
        val api = GoogleApiAvailability.getInstance()
        val result = api.isGooglePlayServicesAvailable(this)
        if (result != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(result)) {
                // The method returns false whether or not a dialog could be shown.
                val dialog = api.getErrorDialog(this, result, 2404)
                dialog?.show()
            }
            return false
        }
        return true
    }

    fun handleInviteLink(deepLink: Uri?) {
        val linkParts = deepLink.toString()
        // The token is the text after the last "/", with "invitedBy=" removed; a link ending in
        // "/invitedBy=XYZ" yields "XYZ".
        val token = linkParts.substring(linkParts.lastIndexOf("/") + 1)
        val cleaned = token.replace("invitedBy=", "")
        val callback = object : NavigationListener {
            override fun onSuccess() {
                val editor = CoachUtils.getPreferencesEditor(applicationContext)
                // Recording the link as handled makes later launches skip the dynamic link lookup
                // and go straight to profile sync.
                editor!!.putBoolean(AppConstants.getDynamicLinkHandledKey(), true).apply()
                setSendMissions(true)
                setPaired(true)
                scheduleNavigation()
            }

            override fun onPartnerResetNeeded() {
                PartnerResetDialog().show(supportFragmentManager, null)
            }

            override fun onError(message: String) {
                CoachUtils.showFinishDialog(this@Act_splash, message)
            }
        }
        TokenRequestTask(applicationContext, cleaned, callback).execute()
    }

    fun setPaired(pairedState: Boolean) {
        this.paired = pairedState
    }

    fun setSendMissions(sendMissionsState: Boolean) {
        this.sendMissions = sendMissionsState
    }

    fun proceedWhenReady() {
        if (CoachUtils.hasAuthToken(applicationContext)) {
            checkDynamicLinkOrProceed()
        } else {
            // Without an auth token, the login attempt starts after 500 ms.
            Handler().postDelayed({ checkConnectivityAndLoad() }, 500)
        }
    }

    private fun checkConnectivityAndLoad() {
        if (CoachUtils.isNetworkConnected(applicationContext)) {
            // This activity is passed as the listener that receives the task's results.
            LoginTask(applicationContext, this).execute()
        } else {
            val msg = getString(R.string.need_internet_first_access)
            CoachUtils.showFinishDialog(this, msg)
        }
    }

    fun checkDynamicLinkOrProceed() {
        val prefs = CoachUtils.getPreferences(applicationContext)
        val alreadyHandled = prefs!!.getBoolean(AppConstants.getDynamicLinkHandledKey(), false)

        if (!alreadyHandled) {
            // A failed lookup is logged and then treated as if there were no link, so startup
            // still continues.
            FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
                .addOnSuccessListener(this) { data ->
                    handleDynamicLink(data)
                }
                .addOnFailureListener(this) { exception ->
                    logDynamicLinkError(exception)
                    handleDynamicLink(null)
                }
        } else {
            if (CoachUtils.isNetworkConnected(applicationContext)) {
                // Online, the profile is synced and its result arrives in onSuccess or onError;
                // offline, navigation is scheduled directly.
                ProfileSyncTask(applicationContext, this).execute()
            } else {
                scheduleNavigation()
            }
        }
    }

    private fun handleDynamicLink(data: PendingDynamicLinkData?) {
        if (data != null) {
            handleInviteLink(data.link)
        } else {
            if (CoachUtils.isNetworkConnected(applicationContext)) {
                ProfileSyncTask(applicationContext, this).execute()
            } else {
                scheduleNavigation()
            }
        }
    }

    private fun logDynamicLinkError(e: Exception) {
        val msg = "getDynamicLink:onFailure ${e.localizedMessage}"
        CoachUtils.debugLog(msg)
    }

    fun navigateToNextScreen() {
        // The launch counter only increases once the level is non-zero.
        if (CoachHelpers.getLevel(applicationContext) != 0) {
            val prefs = CoachUtils.getPreferences(applicationContext)
            val currentCount = prefs!!.getInt(AppConstants.getLaunchCountKey(), 0)
            val editor = CoachUtils.getPreferencesEditor(applicationContext)
            editor!!.putInt(AppConstants.getLaunchCountKey(), currentCount + 1).apply()
        }

        val intent: Intent
        // The target is chosen in order: a saved profile opens the PIN screen, otherwise a first
        // launch opens the license agreement, otherwise home. Only the PIN and home screens
        // receive the original extras and sendMissions; the license screen gets just "paired".
        if (CoachHelpers.hasSavedProfile(applicationContext)) {
            intent = Intent(applicationContext, Act_show_insert_pin::class.java)
            val extras = this@Act_splash.intent.extras
            if (extras != null) {
                intent.putExtras(extras)
            }
            intent.putExtra("paired", paired)
            intent.putExtra("sendMissions", sendMissions)
            if (!fromNotification) {
                // New-task plus clear-task makes the target the root of a fresh task, so back does
                // not return to the splash. This is skipped when the splash was opened from a
                // notification.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
        } else if (CoachUtils.isFirstTimeLaunch(applicationContext)) {
            intent = Intent(applicationContext, Act_license_agreement::class.java)
            intent.putExtra("paired", paired)
            if (!fromNotification) {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
        } else {
            intent = Intent(applicationContext, Act_home::class.java)
            val extras = this@Act_splash.intent.extras
            if (extras != null) {
                intent.putExtras(extras)
            }
            intent.putExtra("paired", paired)
            intent.putExtra("sendMissions", sendMissions)
            if (!fromNotification) {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
        }

        startActivity(intent)
        finish()
    }

    // --- SettingsListener implementation ---

    override fun onSuccess(isPaired: Boolean) {
        // paired only becomes true when the stored flag is not already set and the result reports
        // pairing. It is never reset to false here.
        val alreadyChecked = CoachUtils.getBooleanPreference(applicationContext, AppConstants.getUP1(), false)
        if (!alreadyChecked && isPaired) {
            paired = true
        }
        scheduleNavigation()
    }

    override fun onError(error: String) {
        CoachUtils.showFinishDialog(this, error)
    }

    override fun onSetupComplete() {
        val db = MissionDatabase(applicationContext)
        // Missions and badges are loaded from their sources only when the database holds no
        // missions. Dynamic-link handling follows in either case.
        if (!db.hasMissions()) {
            MissionManager.loadMissionsAsync(applicationContext)
            BadgeTracker.loadBadgesFromAsset(applicationContext)
        }
        checkDynamicLinkOrProceed()
    }

    override fun onCancel() {
        // A cancel shows the partner reset dialog instead of navigating.
        PartnerResetDialog().show(supportFragmentManager, null)
    }

}
