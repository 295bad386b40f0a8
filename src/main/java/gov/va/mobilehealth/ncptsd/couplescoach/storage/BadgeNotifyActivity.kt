/*
 * Shows a BadgeDialog whenever a badge is earned, for any activity that extends this class. While
 * the activity is resumed, it listens on the app's LocalBroadcastManager for the badge-obtained
 * action. On each resume it also asks BadgeDbHelper for a pending completed badge. Both paths
 * build a dialog from a Milestone and show it after a delay. The receiver is registered in
 * onResume and removed in onPause, so those two must stay paired.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.storage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.dialogs.BadgeDialog
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Milestone

abstract class BadgeNotifyActivity: AppCompatActivity() {
    /**
     * Set anew on each onResume and read by onPause; this works because onResume always runs
     * before onPause.
     */
    lateinit var bRecBadges: BroadcastReceiver

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this.applicationContext).unregisterReceiver(this.bRecBadges)
    }

    override fun onResume() {
        super.onResume()

        val filter = IntentFilter("gov.va.mobilehealth.ncptsd.couplescoach.ACTION_BADGE_OBTAINED")
        this.bRecBadges = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == "gov.va.mobilehealth.ncptsd.couplescoach.ACTION_BADGE_OBTAINED" && intent.extras != null) {
                    // The intent must carry a Milestone under "badge". The extras check above only
                    // proves that some extras exist, and the non-null cast throws on a missing
                    // value.
                    val badge = intent.getSerializableExtra("badge") as Milestone
                    val badgeDialog = BadgeDialog()
                    badgeDialog.setArgs(badge)

                    // Shown after 200 ms, and only if the activity is neither finishing nor stopped
                    // by then.
                    Handler().postDelayed({
                        if (!this@BadgeNotifyActivity.isFinishing && !this@BadgeNotifyActivity.supportFragmentManager.isStateSaved) {
                            badgeDialog.show(this@BadgeNotifyActivity.supportFragmentManager, null)
                        }
                    }, 200)
                }
            }
        }
        LocalBroadcastManager.getInstance(this.applicationContext).registerReceiver(this.bRecBadges, filter)

        val db = BadgeDbHelper(applicationContext)
        // Null when there is nothing pending, in which case no dialog is shown on resume.
        val badge = db.findFirstUnshownCompleted()

        if (badge != null) {
            val badgeDialog = BadgeDialog()
            badgeDialog.setArgs(badge)
            Handler().postDelayed({
                // Same guard as the broadcast path: showing a dialog after state is saved would
                // make the fragment manager throw.
                if (!this@BadgeNotifyActivity.isFinishing && !this@BadgeNotifyActivity.supportFragmentManager.isStateSaved) {
                    badgeDialog.show(this@BadgeNotifyActivity.supportFragmentManager, null)
                }
            }, 200)
        }
    }
}
