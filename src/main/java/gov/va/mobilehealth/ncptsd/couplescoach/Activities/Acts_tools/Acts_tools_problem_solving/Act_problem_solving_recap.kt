/*
 * Shows a saved problem-solving plan read-only and lets the user share it as an exported file
 * attachment. onCreate takes the plan from the launching intent, inflates the layout, themes the
 * toolbar and background, wires the back and send controls, then fills the text fields through
 * bindPlanDetails. Sending first checks storage permission: if it is granted, sharePlan runs at
 * once; otherwise the permission result comes back through onRequestPermissionsResult, which runs
 * sharePlan or shows a dialog. Every view is reached through the per-activity viewCache.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_problem_solving

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CsvExporter
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import app.model.SafetyProblem
import gov.va.mobilehealth.ncptsd.couplescoach.R
import app.res.ViewIds
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

class Act_problem_solving_recap : BaseBadgeActivity() {
    /**
     * Set only in onCreate from the "plan" extra; bindPlanDetails and sharePlan read it, so
     * neither may run before that assignment.
     */
    lateinit var problemSolvingPlan: SafetyProblem
    /**
     * Passed with the permission request and compared in onRequestPermissionsResult, so results of
     * other requests are ignored.
     */
    private val requestCode = 1098


    /**
     * Maps a view id to its looked-up view for this activity instance; entries are never removed.
     */
    private val viewCache = mutableMapOf<Int, View>()


    // Looks up the view with this id once and caches it
    private fun Int.cache(): View? {
        // Only non-null lookups are stored, so a miss before setContentView is retried on the next
        // call rather than cached.
        return viewCache[this] ?: findViewById<View>(this)?.also { viewCache.put(this, it) }
    }


    fun sharePlan(){
        val files = java.util.ArrayList<Uri>()

        // The export result is nullable; on null the list stays empty and the chooser still opens
        // with no attachment.
        val uri = CsvExporter.exportPlan(this@Act_problem_solving_recap, problemSolvingPlan)
        if (uri != null) {
            files.add(uri)
        }

        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)

        // The email MIME type narrows the chooser to apps that handle email-style content.
        intent.type = "message/rfc822"
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files)
        intent.putExtra(Intent.EXTRA_SUBJECT, "Problem Solving Plan")

        startActivity(Intent.createChooser(intent, getString(R.string.send_user_data_via_email)))
    }

    /**
     * Fills the five text fields from problemSolvingPlan; must run after setContentView, because
     * the casts need the views to exist.
     */
    fun bindPlanDetails(){
        (ViewIds.problemText.cache() as AppCompatTextView).text = problemSolvingPlan.problem
        (ViewIds.solutionDecidedText.cache() as AppCompatTextView).text = problemSolvingPlan.solutionDecided
        (ViewIds.solutionsText.cache() as AppCompatTextView).text = problemSolvingPlan.solutions

        // The pattern gives two-digit month, day and year, e.g. a plan created and last updated on
        // the same day shows the same text on both sides of " - ".
        val df = SimpleDateFormat("MM/dd/yy", Locale.getDefault())
        val tsf = DateFormat.getTimeInstance(DateFormat.SHORT)

        var datesString = df.format(problemSolvingPlan.createdTime)
        datesString += " - "
        datesString += df.format(problemSolvingPlan.updatedTime)

        // decidedTime is formatted twice: as the date, then as a short locale-dependent time,
        // joined by " at ".
        var decidedString = df.format(problemSolvingPlan.decidedTime)
        decidedString += " at "
        decidedString += tsf.format(problemSolvingPlan.decidedTime)

        (ViewIds.dateRangeText.cache() as AppCompatTextView).text = datesString
        (ViewIds.decidedText.cache() as AppCompatTextView).text = decidedString
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without extras there is no plan to show, so the activity closes before inflating any
        // layout.
        if (intent.extras == null){
            finish()
            return
        }

        problemSolvingPlan = intent.getSerializableExtra("plan") as SafetyProblem

        setContentView(R.layout.act_problem_solving_recap)

        (ViewIds.backText.cache() as TextViewClickable).setOnClickListener {
            finish()
        }

        (ViewIds.sendButton.cache() as AppCompatButton).setOnClickListener {
            // Only write permission is checked; if it is missing, both read and write permissions
            // are requested, and the share waits for the callback.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                CoachUtils.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode)
            } else {
                sharePlan()
            }
        }

        LevelTheme.applyLevelToolbarColor(
            applicationContext, ViewIds.problemSolvingToolbar.cache() as Toolbar
        )

        LevelTheme.applyUserLevelBackground(
            applicationContext, ViewIds.problemSolvingLayout.cache() as LinearLayout
        )

        val params = (ViewIds.problemSolvingToolbar.cache() as Toolbar).layoutParams as LinearLayout.LayoutParams
        // A top margin equal to the status bar height moves the toolbar below the status bar.
        params.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        bindPlanDetails()

        // Home/up and title are turned off, so leaving the screen goes through the back text's
        // listener rather than the action bar.
        setSupportActionBar(ViewIds.actionBarToolbar.cache() as Toolbar?)

        supportActionBar?.setHomeButtonEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == this.requestCode){
            // An empty result array, as when the request is interrupted, falls through to the
            // explanation dialog.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sharePlan()
            } else {
                CoachUtils.showOkDialog(this, getString(R.string.need_permission_read_storage_to_use_function))
            }
        }
    }
}
