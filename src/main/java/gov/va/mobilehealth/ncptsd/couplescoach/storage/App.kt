package gov.va.mobilehealth.ncptsd.couplescoach.storage

import android.content.Context
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Mission
import app.push.b_2
import app.push.PushSetup
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiConstants

class App : MultiDexApplication() {
    var notificationsEnabled = false
    var darkMode = false
        private set
    var soundEnabled = false
    var vibrateEnabled = false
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

        // Initialises the third-party library with its app key
        b_2.a("YOUR_APP_KEY")
        // The push client talks to the same server as the app's client.
        PushSetup.setServerUrl(ApiConstants.serverRoot)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs here, before onCreate, so classes in secondary dex files can be loaded.
        MultiDex.install(this)
    }
}
