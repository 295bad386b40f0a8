/*
 * Runs a multi-step time-out exercise inside one activity. It reads a list of strings, a code word
 * and a location from the launching intent, then shows step fragments in a single container,
 * starting with TimeOutRoundsFragment. The name of the top back-stack entry is copied into the
 * toolbar title. The toolbar text button does nothing itself: it sends an empty local broadcast
 * for whatever receiver is listening. Public methods let other code push steps, enable or disable
 * that button, and end the exercise by scheduling an alarm and recording its completion.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_time_out

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.dialogs.TimeOutDoneDialog
import app.model.ExpandableText
import app.res.ViewIds
import app.timeout.finalstep.TimeOutRoundsFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeTracker
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.Receivers.AlarmReceiverReminders
import kotlin.random.Random

@Suppress("HasPlatformType")
class Act_time_out_do : BaseBadgeActivity() {

    /**
     * Filled in onCreate, with each "ws" string wrapped as a collapsed ExpandableText; if the
     * intent has no extras, the activity finishes first and these stay uninitialised, so reading
     * them throws.
     */
    lateinit var ws: ArrayList<ExpandableText>
    lateinit var codeWord: String
    lateinit var location: String

    // Tells the current step fragment that the toolbar button was pressed
    private fun onDoneClicked(view: View) {
        // The broadcast has no extras, so receivers only learn that the button was pressed, not
        // which step was showing.
        val intent = Intent(AppConstants.broadcastAction())
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    /**
     * Sends the same broadcast as onDoneClicked; setNameAction attaches this handler only when it
     * enables the button.
     */
    private fun onNameClicked(view: View) {
        val intent = Intent(AppConstants.broadcastAction())
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    /**
     * Choosing "yes" closes the dialog and finishes the activity, dropping any steps in progress.
     */
    private fun onCancelConfirmed(di: DialogInterface, i: Int) {
        di.dismiss(); finish()
    }

    private fun onCancelDismissed(di: DialogInterface, i: Int) { di.dismiss() }

    /**
     * The first fragment from onCreate is never added to the back stack, so a count of 0 means
     * that step is showing again and the title is left unchanged.
     */
    private fun onBackStackChanged() {
        val count = supportFragmentManager.backStackEntryCount
        if (count == 0) { window.decorView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED); return }
        // The entry's name is the title that showFragment passed to addToBackStack, so pushing a
        // step and popping back both restore the matching heading.
        val entry = supportFragmentManager.getBackStackEntryAt(count - 1)
        entry.name?.let {
            CoachUtils2.setHeadingTitle(this, it)
            findViewById<AppCompatTextView>(ViewIds.time_out_do_title).text = it
            window.decorView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        }
        window.decorView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
    }

    /**
     * The title is both the fragment tag and the back-stack name, and onBackStackChanged reads it
     * back as the heading.
     */
    fun showFragment(fragment: Fragment, title: String) {
        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
            replace(findViewById<FrameLayout>(ViewIds.time_out_do_container).id, fragment, title)
            addToBackStack(title)
            commit()
        }
    }

    /**
     * Pops up to four entries synchronously, firing the back-stack listener after each pop; pops
     * on an empty stack have no effect, and any entries beyond four remain.
     */
    fun clearBackStack() {
        supportFragmentManager.popBackStackImmediate()
        supportFragmentManager.popBackStackImmediate()
        supportFragmentManager.popBackStackImmediate()
        supportFragmentManager.popBackStackImmediate()
    }

    fun scheduleTimeOut(alarm: Boolean, alarmTime: Long) {
        // -1 means no alarm time was chosen, so in that case only the check-in and completion
        // bookkeeping below runs.
        if (alarm && alarmTime != -1L) {
            val alarmIntent = Intent(applicationContext, AlarmReceiverReminders::class.java)
            // A random request code gives each call its own PendingIntent rather than updating an
            // earlier one, so the cancel below affects only this new intent.
            val requestCode = Random.nextInt(Int.MAX_VALUE)
            alarmIntent.putExtra("type", AlarmReceiverReminders.timeOutType)
            @SuppressLint("UnspecifiedImmutableFlag")
            val pendingIntent = PendingIntent.getBroadcast(applicationContext, requestCode, alarmIntent,
                CoachUtils.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT))
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(pendingIntent)
            // alarmTime is wall-clock milliseconds, and RTC_WAKEUP wakes the device to deliver the
            // broadcast to AlarmReceiverReminders.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent)
        }
        CoachHelpers.Helpers.processGoalCheckIns(application, applicationContext)
        CoachHelpers.Helpers.processToolCheckIns(application, applicationContext, ToolIds.timeOut())
        BadgeTracker.trackAddedToolContent(applicationContext, ToolIds.timeOut())
        // The stored value is the time of the last completion; the default of -1 means the
        // exercise has never been completed.
        val oldTime = CoachUtils.getPreferences(this)!!.getLong(AppConstants.TIME_OUT_KEY, -1)
        CoachUtils.getPreferencesEditor(this)!!.putLong(AppConstants.TIME_OUT_KEY, System.currentTimeMillis()).apply()
        // For example, on the first completion oldTime is -1 and the done dialog is shown; on
        // later runs oldTime holds an earlier timestamp, so the activity simply finishes.
        if (oldTime == -1L) TimeOutDoneDialog().show(supportFragmentManager, null) else finish()
    }

    /**
     * When action is true the button is fully opaque, enabled, and sends the broadcast on click;
     * otherwise it is drawn at 0.4 alpha, disabled, and has no listener. In both cases the content
     * description mirrors the text.
     */
    fun setNameAction(action: Boolean, name: String) {
        findViewById<TextViewClickable>(ViewIds.time_out_do_button).text = name
        if (action) {
            findViewById<TextViewClickable>(ViewIds.time_out_do_button).contentDescription = findViewById<TextViewClickable>(ViewIds.time_out_do_button).text.toString()
            findViewById<TextViewClickable>(ViewIds.time_out_do_button).alpha = 1f
            findViewById<TextViewClickable>(ViewIds.time_out_do_button).isEnabled = true
            findViewById<TextViewClickable>(ViewIds.time_out_do_button).setOnClickListener { onNameClicked(it) }
        } else {
            findViewById<TextViewClickable>(ViewIds.time_out_do_button).contentDescription = findViewById<TextViewClickable>(ViewIds.time_out_do_button).text.toString()
            findViewById<TextViewClickable>(ViewIds.time_out_do_button).alpha = .4f
            findViewById<TextViewClickable>(ViewIds.time_out_do_button).isEnabled = false
            findViewById<TextViewClickable>(ViewIds.time_out_do_button).setOnClickListener(null)
        }
    }

    fun confirmCancel() {
        val message = getString(R.string.sure_cancel_tool)
        CoachUtils.createAlertDialog(this, message)
            .setPositiveButton(R.string.yes_im_sure) { di, i -> this.onCancelConfirmed(di,i) }
            .setNegativeButton(R.string.no_not) {di, i -> this.onCancelDismissed(di,i)}
            .create().show() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A launch without extras closes the activity before any layout is set; if extras exist
        // but one of these keys is missing, the !! throws.
        if (intent.extras == null) { finish(); return }
        ws = ArrayList(); for (s in intent.getStringArrayListExtra("ws")!!) ws.add(ExpandableText(s, false))
        codeWord = intent.getStringExtra("code_word")!!
        location = intent.getStringExtra("location")!!
        setContentView(R.layout.act_time_out_do)
        val myToolbar = findViewById<Toolbar>(ViewIds.time_out_do_toolbar)
        LevelTheme.applyLevelToolbarColor(applicationContext, myToolbar)
        val layout = findViewById<LinearLayout>(ViewIds.time_out_do_layout)
        LevelTheme.applyUserLevelBackground(applicationContext, layout)
        val params = myToolbar.layoutParams as LinearLayout.LayoutParams
        var statusBarHeight: Int = CoachUtils.getStatusBarHeight(applicationContext)
        // The top margin equal to the status bar height keeps the toolbar below the status bar.
        params.setMargins(0, statusBarHeight, 0, 0)
        supportFragmentManager.addOnBackStackChangedListener { onBackStackChanged() }
        findViewById<TextViewClickable>(ViewIds.time_out_do_button).setOnClickListener { onDoneClicked(it) }
        // Runs only on a fresh start, because after recreation the fragment manager restores the
        // shown fragment and adding one here would duplicate it.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction().replace(findViewById<FrameLayout>(ViewIds.time_out_do_container).id, TimeOutRoundsFragment()).commitAllowingStateLoss()
        setSupportActionBar(myToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow asks for confirmation before leaving, and super is still called afterwards.
        if (item.itemId == android.R.id.home) { confirmCancel() }
        return super.onOptionsItemSelected(item)
    }
}
