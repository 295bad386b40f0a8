/*
 * Robolectric journey tests that drive the app from its splash screen through the licence,
 * tutorial, invite pairing, PIN gate and settings, home, level passing and partner reset, by
 * tapping real views and following the intents that activities start. Several phones share one
 * Robolectric application. Phone keeps a device id and a snapshot of preferences, databases and
 * files, and use() swaps these in and out so two partners can take turns. Navigation always goes
 * through next(): it polls the current activity's next started intent, checks the target class and
 * builds that activity. waitFor() and idle() advance background work and the main looper between
 * polls. setUp starts the backend, sets Play services to available and starts the providers, then
 * takes a fresh phone in hand.
 */
package gov.va.mobilehealth.ncptsd.couplescoach

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import app.dialogs.LevelCompletedDialogFragment
import app.dialogs.LevelPassDialogFragment
import app.dialogs.NoInternetDialog
import app.dialogs.PairedDialog
import app.dialogs.PartnerResetDialog
import app.sync.tasks.LoginTask
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_home
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_splash
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Act_add_mission
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Act_add_mission_mission
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Act_tutorial_fmission
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Acts_do_missions.Act_mission_personal
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_settings.Acts_PIN.Act_change_pin
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_settings.Acts_PIN.Act_pin_menu
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_settings.Acts_PIN.Act_set_pin
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_settings.Acts_PIN.Act_show_insert_pin
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_starting.Act_connect_with_partner
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_starting.Act_license_agreement
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_starting.Act_share
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_starting.Act_tutorial
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.ExpansionUtils.DownloaderExpService
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionDatabase
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog

/**
 * Runs under Robolectric with ShadowGoogleApiAvailability installed, so every
 * GoogleApiAvailability instance in these tests answers through that shadow.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class])
class StartTest {
    /**
     * These are getters, not captured values, so each access refers to the application of the test
     * that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * This is the preferences file that use() clears and refills when phones change, and that
     * tests read and write PIN keys in directly.
     */
    private val prefs get() = app.getSharedPreferences("preferences", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        Backend.start()
        // Play services are set to available on every setup, so each test starts from the same
        // answer whatever an earlier test set.
        Shadow.extract<ShadowGoogleApiAvailability>(GoogleApiAvailability.getInstance())
            .setIsGooglePlayServicesAvailable(ConnectionResult.SUCCESS)
        AppStart.startProviders()
        // Each test starts on a fresh phone with its own random device id and no app data.
        newPhone()
    }

    /** The background tasks a test started end with it. */
    @After
    fun finishBackgroundWork() = AppStart.finishBackgroundWork()

    // ------------------------------------------------------------------ the device and the screens

    /** A phone: its device id and, while another phone is in hand, the app's preferences, databases and files on it. */
    private class Phone(val androidId: String) {
        // This is the preference snapshot taken when the phone is put down. use() restores only
        // String, Boolean, Int and Long values, so any other type is dropped.
        var saved: Map<String, *> = emptyMap<String, Any>()
        // Keys are "db/<name>" or "file/<name>", which tells use() which directory each file goes
        // back to; values are the whole file bytes.
        var data: Map<String, ByteArray> = emptyMap()
    }

    /**
     * This is the phone whose data is live in the app. It is null only before the first use()
     * call, which setUp makes.
     */
    private var inHand: Phone? = null

    /** Takes the phone in hand: the app's data of the phone put down is set aside, and the taken phone's own put back. */
    private fun use(p: Phone): Phone {
        // Before wiping, the held phone is snapshotted: all its preferences, plus every database
        // and file the app lists, keeping only entries that are regular files.
        inHand?.let { held ->
            held.saved = HashMap(prefs.all)
            held.data = (app.databaseList().map { "db/$it" to app.getDatabasePath(it) } +
                app.fileList().map { "file/$it" to app.getFileStreamPath(it) })
                .filter { it.second.isFile }.associate { it.first to it.second.readBytes() }
        }
        // The taken phone's state then replaces everything. Preferences are cleared and refilled
        // in one edit, then all databases and files are deleted before its saved bytes are written
        // back. A new phone has empty maps, so it starts with no app data.
        val e = prefs.edit().clear()
        for ((k, v) in p.saved) when (v) {
            is String -> e.putString(k, v)
            is Boolean -> e.putBoolean(k, v)
            is Int -> e.putInt(k, v)
            is Long -> e.putLong(k, v)
        }
        // commit writes synchronously, so the preference switch is complete before the next launch
        // reads it.
        e.commit()
        for (db in app.databaseList()) app.deleteDatabase(db)
        for (f in app.fileList()) app.deleteFile(f)
        for ((name, bytes) in p.data) {
            val f = if (name.startsWith("db/")) app.getDatabasePath(name.removePrefix("db/"))
                else app.getFileStreamPath(name.removePrefix("file/"))
            // mkdirs makes sure the target directory exists before writing; it does nothing if the
            // directory already exists.
            f.parentFile!!.mkdirs()
            f.writeBytes(bytes)
        }
        // The device id identifies the phone: the invite link carries its md5 hash. Switching
        // phones must therefore switch ANDROID_ID as well.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, p.androidId)
        inHand = p
        return p
    }

    /**
     * The random suffix keeps every phone's device id distinct, within one test and across tests.
     */
    private fun newPhone() = use(Phone("start-" + UUID.randomUUID()))

    /**
     * The sleep lets background threads make progress first; the looper then runs main-thread
     * tasks due within the next 250 ms of simulated time, which delivers their posted results to
     * the UI.
     */
    private fun idle() {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
    }

    /**
     * Polls up to 100 times with idle() between tries, which is about 5 s of real sleep and 25 s
     * of looper time, then fails with a message naming what was awaited.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        for (i in 0 until 100) {
            if (done()) return
            idle()
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * Waits until from starts an activity, asserts that it is cls, then builds and fully sets up
     * that activity from the same intent, so extras such as "paired" reach it. nextStartedActivity
     * consumes the intent, so the same transition cannot be read twice.
     */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        var n: Intent? = null
        waitFor("the screen after " + from.javaClass.simpleName) {
            n = shadowOf(from).nextStartedActivity
            n != null
        }
        assertEquals(cls.name, n!!.component!!.className)
        return Robolectric.buildActivity(cls, n).setup().get()
    }

    /**
     * Collects the non-empty texts of TextViews depth-first into one shared list. Any subtree
     * whose root is not VISIBLE is skipped, so hidden or gone views never count as shown.
     */
    private fun texts(v: View, out: MutableList<String> = ArrayList()): List<String> {
        if (v.visibility != View.VISIBLE) return out
        if (v is TextView && v.text.isNotEmpty()) out.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        return out
    }

    private fun screen(act: Activity) = texts(act.window.decorView)

    /**
     * Only the newest dialog counts, and only while it is showing; an older dialog still open
     * behind it is not seen.
     */
    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * Returns an empty list when no dialog is showing, so contains checks fail instead of
     * throwing.
     */
    private fun dialogTexts() = dialog()?.let { texts(it.window!!.decorView) } ?: emptyList()

    /**
     * The tap is followed by idle() so the click's posted work runs before the caller checks the
     * result.
     */
    private fun tap(act: Activity, id: Int) {
        tapOn(act.findViewById(id)!!)
        idle()
    }

    /**
     * Only the text is set, with no key or button event; the PIN tests assert right after typing,
     * so those screens must react to the text alone.
     */
    private fun type(act: Activity, id: Int, text: String) {
        act.findViewById<EditText>(id)!!.setText(text)
        idle()
    }

    /**
     * Returns the first support fragment of the given class, or null. The cast requires the
     * activity to be an AppCompatActivity.
     */
    private fun <T : DialogFragment> shown(act: Activity, cls: Class<T>): T? =
        (act as AppCompatActivity).supportFragmentManager.fragments.filterIsInstance(cls).firstOrNull()

    /** Launches the app as from its icon, or from a link. */
    private fun launch(intent: Intent? = null): Act_splash =
        Robolectric.buildActivity(Act_splash::class.java, intent).setup().get()

    /** First launch through the licence and the tutorial, to the screen that connects with a partner. */
    private fun toConnect(): Act_connect_with_partner {
        // READ_MEDIA_IMAGES is granted up front so accepting the licence does not stop at a
        // permission request. licenceRefusedStaysInForce leaves it out in order to reach that
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val licence = next(launch(), Act_license_agreement::class.java)
        tap(licence, R.id.license_btn_accept)
        val tutorial = next(licence, Act_tutorial::class.java)
        tap(tutorial, R.id.tutorial_skip)
        return next(tutorial, Act_connect_with_partner::class.java)
    }

    /** First launch up to the home screen: licence, onboarding, no partner yet. */
    private fun onboard(): Act_home {
        val connect = toConnect()
        // Skipping the partner brings up a confirmation AlertDialog whose positive button leads on
        // to home.
        tap(connect, R.id.connect_partner_btn_skip)
        (dialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        val home = next(connect, Act_home::class.java)
        // An extra idle lets home's startup work settle before the caller looks at it.
        idle()
        return home
    }

    // ------------------------------------------------------------------ J1 start

    @Test
    fun firstStartLogsInAndShowsTheLicence() {
        // A first launch with a network logs in before showing the licence, so an auth token is
        // already stored when the licence appears.
        val licence = next(launch(), Act_license_agreement::class.java)
        assertTrue(CoachUtils.hasAuthToken(app))
        val shown = screen(licence)
        // The whole screen text goes into the failure message, which shows what appeared instead.
        assertTrue(shown.toString(), shown.contains("Licence agreement"))
        assertTrue(shown.contains("Accept"))
    }

    @Test
    fun firstStartOfflineAsksForInternet() {
        // With no active network the app sees itself as offline.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val splash = launch()
        waitFor("the offline notice") { dialog() != null }
        assertTrue(dialogTexts().contains(app.getString(R.string.need_internet_first_access)))
        // No activity is started and no token is stored: offline, a first start cannot get past
        // the splash screen.
        assertNull(shadowOf(splash).nextStartedActivity)
        assertFalse(CoachUtils.hasAuthToken(app))
    }

    @Test
    fun laterStartOfflineOffersToRetry() {
        // Onboarding first makes this a later start. Offline, it shows NoInternetDialog, a
        // fragment, rather than the first-start alert dialog.
        onboard()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val splash = launch()
        waitFor("the no-internet notice") { shown(splash, NoInternetDialog::class.java) != null }
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    // ------------------------------------------------------------------ J2 licence and onboarding

    @Test
    fun acceptedLicenceLeadsThroughOnboardingHomeAndIsNotShownAgain() {
        val home = onboard()
        assertTrue(screen(home).contains(app.getString(R.string.home)))
        // the next start goes straight home
        next(launch(), Act_home::class.java)
    }

    @Test
    fun licenceRefusedStaysInForce() {
        val licence = next(launch(), Act_license_agreement::class.java)
        tap(licence, R.id.license_btn_accept)
        // Without the permission granted, accepting the licence requests it; the request is then
        // answered as denied for every permission asked.
        val asked = shadowOf(licence).lastRequestedPermission
        assertNotNull(asked)
        shadowOf(licence).nextStartedActivity // the system's permission screen
        licence.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        idle()
        // The denial shows an explanation and starts nothing, and a relaunch shows the licence
        // again, so the acceptance was not recorded.
        assertTrue(dialogTexts().contains(app.getString(R.string.need_permission_read_storage_to_download_files_use_application)))
        assertNull(shadowOf(licence).nextStartedActivity)
        next(launch(), Act_license_agreement::class.java)
    }

    // ------------------------------------------------------------------ J3 invite and pair

    /** The invite link that Act_share sends by text message. */
    private fun inviteLink(share: Act_share): Uri {
        tap(share, R.id.share_btn_sms_invitation)
        val sms = shadowOf(share).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        val body = sms.getStringExtra("sms_body")!!
        return Uri.parse(body.substring(body.indexOf("https://")))
    }

    /** A first start, through the licence and the tutorial, to the invite link the user shares. */
    private fun inviteFromFirstStart(): Uri {
        val connect = toConnect()
        tap(connect, R.id.connect_partner_btn_share)
        return inviteLink(next(connect, Act_share::class.java))
    }

    /** The partner's phone opens the link: the system hands it to the app's link filter. */
    private fun openLink(link: Uri): Act_splash {
        // Resolving through the package manager checks that the manifest really routes this
        // VIEW/BROWSABLE link to Act_splash, rather than launching Act_splash by name.
        val view = Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE)
        val target = app.packageManager.resolveActivity(view, 0)
        assertEquals(Act_splash::class.java.name, target!!.activityInfo.name)
        // setClassName makes the intent explicit for the build and keeps the link as its data.
        return launch(view.setClassName(app, target.activityInfo.name))
    }

    @Test
    fun partnerOpensTheInviteAndBothArePaired() {
        // The inviter's phone is kept so the test can switch back to it after the partner's turn.
        val inviter = inHand!!
        val link = inviteFromFirstStart()
        // The "link" query parameter must end with invitedBy= and the md5 hash of the inviter's
        // device id; that hash is what the partner's app carries back.
        assertTrue(link.toString(), link.getQueryParameter("link")!!.endsWith("invitedBy=" + CoachUtils.md5Hash(inviter.androidId)))

        // the partner installs the app and opens the link
        newPhone()
        val partnerLicence = next(openLink(link), Act_license_agreement::class.java)
        // Opening the link makes the licence launch carry paired=true as an intent extra.
        assertTrue(partnerLicence.intent.getBooleanExtra("paired", false))
        tap(partnerLicence, R.id.license_btn_accept)
        val partnerTutorial = next(partnerLicence, Act_tutorial::class.java)
        tap(partnerTutorial, R.id.tutorial_skip)
        val partnerHome = next(partnerTutorial, Act_home::class.java)
        waitFor("the paired dialog") { shown(partnerHome, PairedDialog::class.java) != null }
        assertTrue(CoachHelpers.isTutorialSeen(app))

        // the inviter's next start finds the partner, once
        use(inviter)
        // On the inviter's phone, the next start shows the paired dialog and stores the partner's
        // profile.
        val home = next(launch(), Act_home::class.java)
        waitFor("the paired dialog") { shown(home, PairedDialog::class.java) != null }
        assertNotNull(CoachHelpers.loadProfile(app))
        // With true as the default, this assertion passes only if the extra is present and false.
        assertFalse(next(launch(), Act_home::class.java).intent.getBooleanExtra("paired", true))
    }

    @Test
    fun aStaleInviteIsRefused() {
        // The link carries the hash of an id that no phone in this test used.
        val link = Uri.parse("https://link-prefix.example/?link=" +
            Uri.encode("https://share-links.example/invitedBy=" + CoachUtils.md5Hash("nobody")))
        val splash = openLink(link)
        waitFor("the refusal") { dialog() != null }
        assertTrue(dialogTexts().toString(), dialogTexts().contains("This invitation is not valid any more."))
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    // ------------------------------------------------------------------ J4 PIN gate

    @Test
    fun pinGateRefusesAWrongPinAndOpensHomeWithTheRightOne() {
        onboard()
        // Writing the PIN key straight into preferences is enough to route the next launch to the
        // PIN screen instead of home.
        prefs.edit().putString(AppConstants.getPinKey(), "2468").commit()
        val pin = next(launch(), Act_show_insert_pin::class.java)
        // A wrong PIN shows the error and starts nothing; the right one, typed into the same
        // field, then leads to home.
        type(pin, R.id.show_insert_pin_edt, "1357")
        assertTrue(screen(pin).contains(app.getString(R.string.incorrect_pin)))
        assertNull(shadowOf(pin).nextStartedActivity)
        type(pin, R.id.show_insert_pin_edt, "2468")
        next(pin, Act_home::class.java)
    }

    // ------------------------------------------------------------------ J5 PIN settings

    @Test
    fun pinIsSetChangedAndTurnedOffFromSettings() {
        val home = onboard()
        openDrawer(home)
        tap(home, R.id.lateral_menu_layout_settings)
        tap(home, R.id.settings_txt_pin)
        // The menu is built by hand from the intent, and its controller is kept so the menu can be
        // paused and resumed later.
        val menuScreen = Robolectric.buildActivity(Act_pin_menu::class.java, shadowOf(home).nextStartedActivity).setup()
        val menu = menuScreen.get()
        assertTrue(screen(menu).contains(app.getString(R.string.turn_pin_on)))

        tap(menu, R.id.pin_menu_txt_turn_on_off)
        val set = next(menu, Act_set_pin::class.java)
        // The new PIN is typed twice into the same field, the second time as confirmation; it is
        // saved after the second entry.
        type(set, R.id.set_pin_edt, "1234")
        type(set, R.id.set_pin_edt, "1234")
        assertEquals("1234", prefs.getString(AppConstants.getPinKey(), null))
        // The menu shows the new PIN state only after it is paused and resumed.
        menuScreen.pause().resume()
        assertTrue(screen(menu).contains(app.getString(R.string.turn_pin_off)))

        tap(menu, R.id.pin_menu_txt_change)
        val change = next(menu, Act_change_pin::class.java)
        // Changing the PIN first asks for the current one. A wrong PIN shows the error; the right
        // one is followed by the new PIN typed twice.
        type(change, R.id.set_pin_edt, "9999")
        assertTrue(screen(change).contains(app.getString(R.string.incorrect_pin)))
        type(change, R.id.set_pin_edt, "1234")
        type(change, R.id.set_pin_edt, "5678")
        type(change, R.id.set_pin_edt, "5678")
        assertEquals("5678", prefs.getString(AppConstants.getPinKey(), null))

        // Turning the PIN off asks once for the current PIN, then removes the key rather than
        // storing an empty value.
        tap(menu, R.id.pin_menu_txt_turn_on_off)
        val off = next(menu, Act_set_pin::class.java)
        type(off, R.id.set_pin_edt, "5678")
        assertNull(prefs.getString(AppConstants.getPinKey(), null))
    }

    @Test
    fun aNewPinMustBeTypedTheSameTwice() {
        // Started directly with add=true, so only the set-PIN screen runs; mismatched entries show
        // the error and save nothing.
        val set = Robolectric.buildActivity(Act_set_pin::class.java,
            Intent(app, Act_set_pin::class.java).putExtra("add", true)).setup().get()
        type(set, R.id.set_pin_edt, "1234")
        type(set, R.id.set_pin_edt, "4321")
        assertTrue(screen(set).contains(app.getString(R.string.pins_no_match)))
        assertNull(prefs.getString(AppConstants.getPinKey(), null))
    }

    // ------------------------------------------------------------------ J6 home

    @Test
    fun homeShowsTheLevelCoachAndMissionsAndTheDrawerSwitches() {
        val home = onboard()
        // Home fills in its content after it opens, so the level-0 name and the three section
        // labels are polled for.
        waitFor("the home tab") { screen(home).containsAll(listOf(app.getString(R.string.lev_0_name),
            app.getString(R.string.missions_and_tools), app.getString(R.string.tools), app.getString(R.string.notes))) }
        openDrawer(home)
        // Choosing Learn in the drawer switches the toolbar title.
        tap(home, R.id.lateral_menu_layout_learn)
        assertEquals(app.getString(R.string.learn), home.findViewById<TextView>(R.id.home_toolbar_title)!!.text.toString())

        // on level 1 the coach has a message and the level's missions are listed
        CoachHelpers.saveLevel(app, 1)
        // After level 1 is saved and the app relaunched, home shows that level's coach message and
        // at least one title from getActiveMissions(1, 1).
        val home1 = next(launch(), Act_home::class.java)
        waitFor("level 1's home") { screen(home1).contains(app.getString(R.string.lev_1_name)) }
        val level1 = screen(home1)
        assertTrue(level1.toString(), level1.containsAll(listOf(app.getString(R.string.lev_1_name),
            "Welcome to level 1. Start with the missions below.")))
        assertTrue(level1.toString(), level1.any { t -> MissionDatabase(app).getActiveMissions(1, 1).any { it.title == t } })
    }

    @Test
    fun coachBoxOpensAndClosesWithItsMessage() {
        onboard()
        CoachHelpers.saveLevel(app, 1)
        val home = next(launch(), Act_home::class.java)
        val welcome = "Welcome to level 1. Start with the missions below."
        waitFor("the coach's message") { screen(home).contains(welcome) }
        val coach = home.findViewById<View>(R.id.home_home_img_coach)!!
        // The first tap on the coach image hides the message and sets the image's description to
        // open_coach; the second tap shows the message again.
        tap(home, R.id.home_home_img_coach)
        assertFalse(screen(home).contains(welcome))
        assertEquals(app.getString(R.string.open_coach), coach.contentDescription)
        tap(home, R.id.home_home_img_coach)
        assertTrue(screen(home).contains(welcome))
        // isShown also requires every ancestor to be visible, so the coach content is really back
        // on screen.
        assertTrue(home.findViewById<View>(R.id.home_cc_content)!!.isShown)
    }

    @Test
    fun fromLevelTwoTheCoachLeadsToTheMissionCatalogue() {
        onboard()
        // On level 2, the first start shows the level's welcome. Only the start after it offers
        // Add a mission, which opens the catalogue.
        CoachHelpers.saveLevel(app, 2)
        val first = next(launch(), Act_home::class.java)
        waitFor("level 2's welcome") { screen(first).contains("Welcome to level 2. Start with the missions below.") }
        // on the next start the coach offers the catalogue
        val home = next(launch(), Act_home::class.java)
        waitFor("the coach's offer") { screen(home).contains("Add a mission") }
        tap(home, R.id.home_button_go)
        val catalogue = next(home, Act_add_mission::class.java)
        assertTrue(screen(catalogue).toString(), screen(catalogue).contains("Read a first lesson"))
    }

    // ------------------------------------------------------------------ J7 expansion file

    @Test
    fun extraContentDownloadEndsInTheLicensingNotice() {
        // Requests to bind DownloaderExpService get the binder of a real instance that Robolectric
        // built, so the download runs inside the test.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, DownloaderExpService::class.java),
            Robolectric.buildService(DownloaderExpService::class.java).create().get().onBind(Intent()))
        val home = onboard()
        waitFor("the download offer") {
            dialogTexts().contains(app.getString(R.string.to_use_app_need_to_download_additional_files_want_to_do_now))
        }
        (dialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        waitFor("the licensing notice") {
            dialogTexts().contains(app.getString(R.string.licensing_issue_contact_support))
        }
        assertFalse(home.isFinishing)
    }

    // ------------------------------------------------------------------ J8 next level

    @Test
    fun passingTheLevelMovesUpAndLoadsItsMissions() {
        onboard()
        val db = MissionDatabase(app)
        // Missions load after onboarding, so the list is polled until it is non-empty; otherwise
        // the loop below would complete nothing.
        waitFor("the missions") { db.getRequiredMissions(0).isNotEmpty() }
        // Completing every required level-0 mission straight in the database, then relaunching, is
        // enough for home to show the level-passed dialog.
        for (m in db.getRequiredMissions(0)) db.completeMission(app, m)
        val home = next(launch(), Act_home::class.java)
        waitFor("the level-passed dialog") { shown(home, LevelPassDialogFragment::class.java) != null }
        val pass = shown(home, LevelPassDialogFragment::class.java)!!
        assertTrue(texts(pass.requireView()).toString(), texts(pass.requireView()).contains(app.getString(R.string.you_re_level_1)))
        // Continue restarts home. By then the level is 1 both locally and in the stored profile.
        tapOn(pass.requireView().findViewById<View>(R.id.dialog_frag_pass_level_btn_continue)!!)
        next(home, Act_home::class.java)
        assertEquals(1, CoachHelpers.getLevel(app))
        assertEquals(1, CoachHelpers.loadProfile(app)!!.level)
        // the new level's required missions are started
        val started = db.getStatusHistory().filter { it.level == 1 && it.status == AppConstants.startEvent }.map { it.mission }
        assertEquals(db.getRequiredMissions(1).map { it.step }.toSet(), started.toSet())
        assertTrue(started.isNotEmpty())
    }

    /** A tap on the row that shows the text, once the screen shows it. */
    private fun tapText(act: Activity, text: String) {
        // Flattens the view tree, listing each group before its children.
        fun all(v: View): List<View> = if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else listOf(v)
        var row: View? = null
        waitFor("'$text' on the screen") {
            val root = act.window.decorView
            // The decor view is measured and laid out at a fixed exact size on every try, so
            // adapter-backed rows get created and have a size before the search.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 4000)
            row = all(root).firstOrNull { it is TextView && it.isShown && it.text.toString() == text }
            // From the matching TextView, the search climbs parents until one has a click
            // listener, so the tap lands on the row rather than its label. If none has one, row
            // ends null and polling continues.
            while (row != null && !row!!.hasOnClickListeners()) row = row!!.parent as? View
            row != null
        }
        tapOn(row!!)
        idle()
    }

    /** From the home list: the mission, "go to mission", its tutorial the first time, and a check-in. */
    private fun checkIn(home: Act_home, title: String) {
        tapText(home, title)
        val detail = next(home, Act_add_mission_mission::class.java)
        tap(detail, R.id.add_mission_mission_btn_add_mission)
        // Adding the mission opens its tutorial first when one is started. The tutorial is skipped
        // and its next intent used, so both paths end at the mission screen.
        var started = shadowOf(detail).nextStartedActivity
        if (started.component!!.className == Act_tutorial_fmission::class.java.name) {
            val tutorial = Robolectric.buildActivity(Act_tutorial_fmission::class.java, started).setup().get()
            tap(tutorial, R.id.tutorial_skip)
            started = shadowOf(tutorial).nextStartedActivity
        }
        val mission = Robolectric.buildActivity(Act_mission_personal::class.java, started).setup().get()
        idle()
        // The check-in is tapped after an idle so the mission screen has finished loading.
        tap(mission, R.id.mission_done_btn_checkin)
    }

    /**
     * Unlike shown(), this counts the fragments, so a test can assert that a dialog was added
     * exactly once.
     */
    private fun <T : DialogFragment> count(act: Activity, cls: Class<T>) =
        (act as AppCompatActivity).supportFragmentManager.fragments.filterIsInstance(cls).size

    /** A paired phone's home at level 0, then its missions done by taps up to level 2. */
    private fun reachLevelTwo(paired: Act_home) {
        waitFor("the paired dialog") { shown(paired, PairedDialog::class.java) != null }
        // Ten more idles give a duplicate paired dialog time to appear before the count is
        // checked.
        repeat(10) { idle() }
        assertEquals(1, count(paired, PairedDialog::class.java))
        tapOn(shown(paired, PairedDialog::class.java)!!.requireView().findViewById(R.id.dialog_frag_paired_btn_continue))
        // One check-in of Look around the app and a relaunch pass level 0 here.
        checkIn(paired, "Look around the app")
        var home = next(launch(), Act_home::class.java)
        waitFor("the level-passed dialog") { shown(home, LevelPassDialogFragment::class.java) != null }
        tapOn(shown(home, LevelPassDialogFragment::class.java)!!.requireView().findViewById(R.id.dialog_frag_pass_level_btn_continue))
        home = next(home, Act_home::class.java)
        assertEquals(1, CoachHelpers.getLevel(app))

        // level 1's required mission, checked in on three starts of the app
        repeat(3) {
            // Say thank you is checked in on three separate starts, with home relaunched each
            // time, before level 1 counts as completed.
            checkIn(home, "Say thank you")
            home = next(launch(), Act_home::class.java)
        }
        waitFor("the level-completed dialog") { shown(home, LevelCompletedDialogFragment::class.java) != null }
        val completed = shown(home, LevelCompletedDialogFragment::class.java)!!
        assertTrue(texts(completed.requireView()).toString(), texts(completed.requireView()).contains("You completed level 1!"))
        assertEquals(1, count(home, LevelCompletedDialogFragment::class.java))
        tapOn(completed.requireView().findViewById(R.id.dialog_frag_pass_level_btn_continue))
        // Continue on the completed dialog finishes home, and the stored profile then reads level
        // 2.
        waitFor("the next level sent") { home.isFinishing }
        assertEquals(2, CoachHelpers.loadProfile(app)!!.level)

        // the next start passes the level, once
        home = next(launch(), Act_home::class.java)
        // The following start shows the level-passed dialog, and the count taken after another
        // idle catches a duplicate.
        waitFor("the level-passed dialog") { shown(home, LevelPassDialogFragment::class.java) != null }
        val pass = shown(home, LevelPassDialogFragment::class.java)!!
        assertTrue(texts(pass.requireView()).contains(app.getString(R.string.you_re_level_2)))
        idle()
        assertEquals(1, count(home, LevelPassDialogFragment::class.java))
        tapOn(pass.requireView().findViewById(R.id.dialog_frag_pass_level_btn_continue))
        home = next(home, Act_home::class.java)
        waitFor("level 2's home") { screen(home).contains(app.getString(R.string.lev_2_name)) }
        assertEquals(2, CoachHelpers.getLevel(app))
    }

    @Test
    fun pairedPartnersFinishLevelOneAndBothReachLevelTwo() {
        // the expansion file, as the store leaves it
        val obb = File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.packageName)
        // Only the expansion file's name and length are set; its content is never written.
        obb.mkdirs()
        RandomAccessFile(File(obb, "main.50." + app.packageName + ".obb"), "rw").use { it.setLength(50028527L) }
        val inviter = inHand!!
        val link = inviteFromFirstStart()

        // Unlike newPhone(), this keeps the partner's phone in a variable so the test can return
        // to it at the end.
        val partner = use(Phone("start-" + UUID.randomUUID()))
        val partnerLicence = next(openLink(link), Act_license_agreement::class.java)
        tap(partnerLicence, R.id.license_btn_accept)
        val partnerTutorial = next(partnerLicence, Act_tutorial::class.java)
        tap(partnerTutorial, R.id.tutorial_skip)
        reachLevelTwo(next(partnerTutorial, Act_home::class.java))

        use(inviter)
        // The inviter follows the same path on its own phone, and afterwards its profile shows the
        // partner on level 2 as well.
        reachLevelTwo(next(launch(), Act_home::class.java))
        // the server has both on level 2
        assertEquals(2, CoachHelpers.loadProfile(app)!!.partnerLevel)
        use(partner)
        // Back on the partner's phone, a relaunch refreshes the profile, so both levels read 2.
        next(launch(), Act_home::class.java)
        assertEquals(2, CoachHelpers.loadProfile(app)!!.level)
        assertEquals(2, CoachHelpers.loadProfile(app)!!.partnerLevel)
    }

    // ------------------------------------------------------------------ J29 partner reset

    @Test
    fun partnerResetWipesAndReturnsToTheLicence() {
        val inviter = inHand!!
        // The inviter onboards alone. A second phone then opens an invite naming it and reaches
        // the licence, which pairs the two.
        onboard()
        newPhone()
        next(openLink(Uri.parse("https://link-prefix.example/?link=" +
            Uri.encode("https://share-links.example/invitedBy=" + CoachUtils.md5Hash(inviter.androidId)))),
            Act_license_agreement::class.java)
        // the partner resets the app: it logs in anew, as Act_reset does
        var done = false
        // The partner logs in again directly through LoginTask. onSetupComplete sets done, and a
        // network error throws an AssertionError inside the callback.
        LoginTask(app, object : gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.ShareListener {
            override fun onSetupComplete() { done = true }
            override fun onNetworkError(error: String) { throw AssertionError(error) }
        }).execute()
        waitFor("the partner's new login") { done }

        use(inviter)
        // A PIN is set on the inviter's phone to show that the reset removes it.
        prefs.edit().putString(AppConstants.getPinKey(), "2468").commit()
        val splash = launch()
        // The partner-reset notice appears on the splash screen even though a PIN is set. After OK
        // the app returns to the licence with no PIN, in first-launch state, and with an auth
        // token.
        waitFor("the partner-reset notice") { shown(splash, PartnerResetDialog::class.java) != null }
        tapOn(shown(splash, PartnerResetDialog::class.java)!!.requireView()
            .findViewById<View>(R.id.dialog_frag_partner_resetted_btn_ok)!!)
        next(splash, Act_license_agreement::class.java)
        assertNull(prefs.getString(AppConstants.getPinKey(), null))
        assertTrue(CoachUtils.isFirstTimeLaunch(app))
        assertTrue(CoachUtils.hasAuthToken(app))
    }
}
