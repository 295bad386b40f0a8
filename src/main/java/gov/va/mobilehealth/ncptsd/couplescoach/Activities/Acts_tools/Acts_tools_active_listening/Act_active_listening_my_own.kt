/*
 * Lists three active listening skills for solo practice and marks each one done when its timestamp
 * in the stored progress is set. onResume reloads that progress from ToolDataStore and calls
 * updateCompletionStatus, which shows a check icon and a "completed" accessibility label for each
 * finished skill. When all three are set, it shows the latest of the three dates, records badge
 * and goal progress through BadgeTracker and CoachHelpers, and runs the tool check-in only if that
 * latest date is today. The close text and the up arrow both finish the screen, and each skill row
 * opens its own first screen.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_active_listening

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar

import app.res.ViewIds
import app.model.Timestamps
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_active_listening.Acts_al_myself.Acts_recognize_feelings.Act_al_rf_start
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_active_listening.Acts_al_myself.Acts_show_interest.Act_al_myself_show_interest_1
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_active_listening.Acts_al_myself.Acts_show_understanding.Act_al_show_underst_start
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeTracker
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ToolDataStore
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.LinearLayoutClickable
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

import java.text.SimpleDateFormat

class Act_active_listening_my_own : BaseBadgeActivity() {
    /**
     * Null until the first onResume. createdTime, updatedTime and deletedTime hold the completion
     * times of show interest, show understanding and recognize feelings, with -1 meaning not done.
     */
    private var progress: Timestamps? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_active_listening_my_own)

        val toolbar = findViewById<Toolbar>(ViewIds.active_listening_myself_toolbar)
        val layout = findViewById<LinearLayout>(ViewIds.active_listening_myself_layout)
        val txt = findViewById<AppCompatTextView>(ViewIds.active_listening_myself_txt)

        // Action bar color
        LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)

        LevelTheme.applyUserLevelBackground(applicationContext, layout)

        // The intro text also takes the level color, after the toolbar and background.
        LevelTheme.applyLevelViewColor(applicationContext, txt)

        // Set position of content under the action bar
        val params = toolbar.layoutParams as LinearLayout.LayoutParams
        params.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        // The string resource may hold HTML markup, which is converted into styled text here.
        txt.text = CoachUtils.fromHtml(getString(R.string.practice_each_skill))

        findViewById<TextViewClickable>(ViewIds.active_listening_myself_txt_close)
            .setOnClickListener { v -> exitClick(v) }

        findViewById<LinearLayoutClickable>(ViewIds.active_listening_myself_layout_show_interest)
            .setOnClickListener { v -> showInterestClick(v) }
        findViewById<LinearLayoutClickable>(ViewIds.active_listening_myself_layout_show_understanding)
            .setOnClickListener { v -> showUnderstandingClick(v) }
        findViewById<LinearLayoutClickable>(ViewIds.active_listening_myself_layout_recognize_feelings)
            .setOnClickListener { v -> recognizeFeelingsClick(v) }

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        // Reloaded on every resume, so a skill finished in a child screen shows its check when the
        // user comes back. The reload and update run before super.onResume.
        progress = ToolDataStore.loadActiveListeningDates(applicationContext)
        updateCompletionStatus()
        super.onResume()
    }

    private fun exitClick(v: View) {
        // The close text behaves the same as the up arrow and just finishes this screen.
        finish()
    }

    private fun showInterestClick(v: View) {
        val intent2 = Intent(applicationContext, Act_al_myself_show_interest_1::class.java)
        startActivity(intent2)
    }

    private fun showUnderstandingClick(v: View) {
        val intent2 = Intent(applicationContext, Act_al_show_underst_start::class.java)
        startActivity(intent2)
    }

    private fun recognizeFeelingsClick(v: View) {
        val intent2 = Intent(applicationContext, Act_al_rf_start::class.java)
        startActivity(intent2)
    }

    fun updateCompletionStatus() {
        // Does nothing while progress is null. It only ever makes checks visible and never hides
        // them, so a check shown in this instance stays shown.
        progress?.let { p ->
            if (p.createdTime != -1L) {
                // Show interest check
                findViewById<AppCompatImageView>(ViewIds.active_listening_myself_img_show_interest_done).visibility = View.VISIBLE
                val linearLayout = findViewById<LinearLayoutClickable>(ViewIds.active_listening_myself_layout_show_interest)
                CoachUtils.setDescription(
                    applicationContext,
                    linearLayout,
                    resources.getString(R.string.show_interest) + " " +
                            resources.getString(R.string.completed)
                )
            }
            if (p.updatedTime != -1L) {
                // Show understanding check
                findViewById<AppCompatImageView>(ViewIds.active_listening_myself_img_show_understanding_done).visibility = View.VISIBLE
                val linearLayout = findViewById<LinearLayoutClickable>(ViewIds.active_listening_myself_layout_show_understanding)
                CoachUtils.setDescription(
                    applicationContext,
                    linearLayout,
                    resources.getString(R.string.show_understanding) + " " +
                            resources.getString(R.string.completed)
                )
            }
            if (p.deletedTime != -1L) {
                // Recognize feelings check
                findViewById<AppCompatImageView>(ViewIds.active_listening_myself_img_recognize_feelings_done).visibility = View.VISIBLE
                val linearLayout = findViewById<LinearLayoutClickable>(ViewIds.active_listening_myself_layout_recognize_feelings)
                CoachUtils.setDescription(
                    applicationContext,
                    linearLayout,
                    resources.getString(R.string.recognize_feelings) + " " +
                            resources.getString(R.string.completed)
                )
            }
            // The summary and all tracking calls run only when all three skills have a time. Once
            // that holds, they run again on every resume.
            if (p.createdTime != -1L && p.updatedTime != -1L && p.deletedTime != -1L) {
                // Month/day/year pattern, formatted with the device's default locale and time
                // zone.
                val sdf = SimpleDateFormat("MM/dd/yyyy")
                // Keeps the largest of the three times. For example, created 100, updated 300 and
                // deleted 200 gives 300 after the first comparison, and 200 does not replace it.
                var date = p.createdTime
                if (date < p.updatedTime) {
                    date = p.updatedTime
                }
                if (date < p.deletedTime) {
                    date = p.deletedTime
                }
                // The "last completed" line stays hidden until all three skills are done, and this
                // is the only place that makes it visible.
                val lastCompletedText = findViewById<AppCompatTextView>(ViewIds.active_listening_myself_txt_last_completed)
                lastCompletedText.text = (getString(R.string.last_completed_on) + " " +
                        sdf.format(date))
                lastCompletedText.visibility = View.VISIBLE
                BadgeTracker.trackActiveListening(applicationContext, false)
                BadgeTracker.trackAddedToolContent(applicationContext, ToolIds.activeListening())

                // Goal check-ins are processed whenever all three skills are complete, whatever
                // day they were finished.
                CoachHelpers.processGoalCheckIns(getApplication(), applicationContext)

                // The tool check-in counts only if the latest completion falls on the same
                // calendar day as now. A finish on an earlier day updates only badges and goals.
                if (CoachUtils.isSameDayMillis(date, System.currentTimeMillis())) {
                    CoachHelpers.processToolCheckIns(getApplication(), applicationContext, ToolIds.activeListening())
                }
            }
        }
    }
}
