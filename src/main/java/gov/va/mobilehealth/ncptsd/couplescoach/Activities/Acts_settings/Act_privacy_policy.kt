/*
 * Displays the privacy policy by placing a PrivacyPolicyFragment in a frame container, under a
 * toolbar and background coloured for the user's level. The toolbar is moved below the status bar
 * and used as the action bar, and its back arrow closes the screen.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_settings

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar

import app.ui.fragments.PrivacyPolicyFragment

import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_privacy_policy : BaseBadgeActivity() {
    /**
     * Maps view resource ids to views found after setContentView and keeps them for this activity
     * instance.
     */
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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_privacy_policy)
        // The container id is read from the view itself; replace removes any fragment already in
        // the container before adding the new one, and commit schedules the change rather than
        // running it at once.
        supportFragmentManager.beginTransaction().replace(
            (findCachedView(R.id.privacy_policy_container) as FrameLayout).getId(), PrivacyPolicyFragment()
        ).commit()

        // Adjust toolbar
  val toolbar = findCachedView(R.id.privacy_policy_toolbar) as Toolbar
LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)
val rootLayout = findCachedView(R.id.privacy_policy_layout) as LinearLayout
LevelTheme.applyUserLevelBackground(applicationContext, rootLayout)
// The status bar height becomes the toolbar's top margin so the toolbar is not drawn under the
// status bar.
val statusBarHeight = CoachUtils.getStatusBarHeight(applicationContext)
        val params = (findCachedView(R.id.privacy_policy_toolbar) as Toolbar).getLayoutParams() as LinearLayout.LayoutParams
        params.setMargins(0, statusBarHeight, 0, 0)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayShowHomeEnabled(true)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowTitleEnabled(false)
        actionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // finish is called for the back arrow, but the method still returns whatever the
            // parent class returns for the item.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
