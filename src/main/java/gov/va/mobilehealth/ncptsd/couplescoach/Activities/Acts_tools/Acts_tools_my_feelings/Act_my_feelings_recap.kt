/*
 * Shows one saved feelings log received from the previous screen: its date as the heading and, in
 * a FeelingResultFragment, its feelings and count. The log arrives as a serializable extra, and
 * the screen closes at once when the extra is missing. Otherwise the toolbar and background are
 * themed and the result fragment is added once.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_my_feelings

import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar

import app.feelings.choose.FeelingResultFragment
import app.model.FeelingsLog
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Shows one saved feelings log, passed as "myfeeling" by the feelings history: its date, stress
 * level and feelings.
 */
class Act_my_feelings_recap : BaseBadgeActivity() {
    /**
     * Full weekday name, short month, day and four-digit year, as in the history list.
     */
    private val dateFormat = SimpleDateFormat("EEEE, MMM d, yyyy", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the log there is nothing to show.
        if (intent.extras == null || !intent.hasExtra("myfeeling")) {
            finish()
            return
        }
        // The extra must hold a FeelingsLog; the cast fails on any other type.
        val feeling = intent.getSerializableExtra("myfeeling") as FeelingsLog

        setContentView(R.layout.act_my_feelings_recap)

        val toolbar = findViewById<Toolbar>(ViewIds.my_feelings_recap_toolbar)
        LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)
        LevelTheme.applyUserLevelBackground(applicationContext, findViewById<LinearLayout>(ViewIds.my_feelings_recap_layout))
        // The top margin equals the status bar height, so the toolbar starts below the status bar.
        (toolbar.layoutParams as LinearLayout.LayoutParams).setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        // The timestamp is formatted in the device's locale and default time zone.
        val date = CoachUtils.capitalize(dateFormat.format(feeling.timestamp))
        findViewById<AppCompatTextView>(ViewIds.my_feelings_recap_txt_date).text = date
        CoachUtils2.setHeadingTitle(this, date)

        // Only on the first creation; after a restore the fragment manager brings it back.
        if (savedInstanceState == null) {
            // The log's feelings and count are handed to the fragment, which shows the result.
            supportFragmentManager.beginTransaction()
                .replace(findViewById<FrameLayout>(ViewIds.my_feelings_recap_container).id,
                    FeelingResultFragment.newInstance(0, feeling.feelings, feeling.count))
                .commit()
        }

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The back arrow only closes the screen; nothing here is edited.
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
