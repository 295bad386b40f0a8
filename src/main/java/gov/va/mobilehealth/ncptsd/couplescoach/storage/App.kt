package gov.va.mobilehealth.ncptsd.couplescoach.storage

import android.content.Context
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Mission
import app.push.PushSetup
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiConstants

class App : MultiDexApplication() {
    var notificationsEnabled = false
    var darkMode = false
        private set
    var soundEnabled = false
    var vibrateEnabled = false
    var favoritesChanged = false
    var learnFavoritesChanged = false
    var loveNotesChanged = false
    var missionsChanged = false
    var tipsEnabled = true

    /**
     * Must be set by loadTools before its first read, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var tools: ArrayList<Mission>


    fun loadTools(context: Context) {
        tools = CoachHelpers.createTools(context)
    }

    override fun onCreate() {
        super.onCreate()

        // Initialises the push client: it talks to the same server as the app's client
        PushSetup.setServerUrl(ApiConstants.serverRoot)
        // The tool list the tools tab, the tool search and tool missions read
        loadTools(this)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs here, before onCreate, so classes in secondary dex files can be loaded.
        MultiDex.install(this)
    }
}
