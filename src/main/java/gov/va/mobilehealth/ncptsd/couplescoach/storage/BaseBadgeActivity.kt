/*
 * Base activity that pops up a badge dialog whenever a milestone is earned while it is in the
 * foreground. On each resume it registers a local broadcast receiver for the badge-obtained
 * action, asks the badge database for the first completed badge not yet shown, and restyles the
 * content view's buttons. On pause it unregisters that receiver. Both paths hand a Milestone to a
 * new BadgeDialog and call showDialog 200 ms later.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.storage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.dialogs.BadgeDialog
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Milestone

abstract class BaseBadgeActivity : AppCompatActivity() {

    /**
     * A new receiver is assigned on every resume, and onPause unregisters the one from the latest
     * resume, so each registration is paired with one unregistration.
     */
    lateinit var bRecBadges: BroadcastReceiver

    /**
     * Called after a delay, so the activity may be finishing or stopped by then. In that case
     * nothing is shown.
     */
    private fun showDialog(dialog: BadgeDialog) {
        if (!isFinishing && !supportFragmentManager.isStateSaved) {
            dialog.show(supportFragmentManager, null)
        }
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(bRecBadges)
    }

    override fun onResume() {
        super.onResume()
        val filter =
            IntentFilter("gov.va.mobilehealth.ncptsd.couplescoach.ACTION_BADGE_OBTAINED")
        bRecBadges = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Broadcasts without extras carry no badge and are ignored.
                if (intent.extras != null) {
                    val action = intent.action
                    if (action == "gov.va.mobilehealth.ncptsd.couplescoach.ACTION_BADGE_OBTAINED") {
                        // The "badge" extra must be a serialized Milestone; the cast fails for any
                        // other type.
                        val serial = intent.getSerializableExtra("badge")
                        val badge = serial as Milestone

                        val dialog =
                            BadgeDialog()
                        dialog.setArgs(badge)
                        // Handler() binds to the calling thread's looper, the main thread here, so
                        // showDialog runs on the UI thread after the delay.
                        val handler = Handler()
                        handler.postDelayed({ showDialog(dialog) }, 200)
                    }
                }
            }
        }
        LocalBroadcastManager.getInstance(applicationContext)
            .registerReceiver(bRecBadges, filter)


        val badgeDb =
            BadgeDbHelper(applicationContext)
        // Picks up a badge completed while this activity's receiver was unregistered; at most one
        // such badge is shown per resume.
        val badge = badgeDb.findFirstUnshownCompleted()
        if (badge != null) {
            val dialog =
                BadgeDialog()
            dialog.setArgs(badge)
            val handler = Handler()
            handler.postDelayed({ showDialog(dialog) }, 200)
        }

        // android.R.id.content holds the activity's layout, so LevelTheme restyles the buttons
        // under it on every resume.
        val view = findViewById<View?>(android.R.id.content) as ViewGroup
        LevelTheme.applyButtonStyles(applicationContext, view)
    }
}
