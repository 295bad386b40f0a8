/*
 * Shows the information screen opened from Act_share's learn-more link, with a button that opens
 * Act_privacy_policy. onCreate wires that button, places the toolbar below the status bar and
 * turns on a white back arrow. Tapping the arrow reaches onOptionsItemSelected, which finishes
 * this screen and returns to the caller.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_starting

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar

import app.res.ViewIds

import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_settings.Act_privacy_policy
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_sharing_couples_coach : BaseBadgeActivity() {
    /**
     * The up arrow enabled in onCreate arrives here as android.R.id.home and closes this screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.act_sharing_couples_coach)
        // Each tap starts a new privacy policy screen.
        findViewById<View>(ViewIds.sharing_btn_privacy_policy).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(applicationContext, Act_privacy_policy::class.java)
                startActivity(intent)
            }
        })
        val toolbar = findViewById<View>(ViewIds.sharing_toolbar) as Toolbar
        val layoutParams = toolbar.layoutParams as LinearLayout.LayoutParams
        // The top margin equals the status bar height so the toolbar sits below it; the cast needs
        // a LinearLayout parent.
        layoutParams.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)
        this.setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        // Replaces the default up icon with the white back arrow drawable.
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }
}
