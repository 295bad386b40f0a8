/*
 * Shows one saved problem-solving plan, received as a Serializable "plan" extra, and lets the user
 * modify or delete it. onCreate reads the plan first, then inflates the layout and attaches
 * listeners. It themes the toolbar and background, then fills the text fields through bindPlan.
 * Modify reopens the flow screen with the same plan. Delete shows a confirmation dialog whose Yes
 * button removes the plan by its number through ChangeRepository and closes the screen.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_problem_solving

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import app.res.ViewIds
import app.model.SafetyProblem
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

class Act_problem_solving_edit : BaseBadgeActivity() {


    /**
     * Set from the intent in onCreate before bindPlan or any click handler reads it.
     */
    lateinit var problemSolvingPlan: SafetyProblem


    /**
     * Passes the current plan so the flow screen starts from its saved contents.
     */
    private val openEdit = { _: View ->
        val intent = Intent(applicationContext, Act_problem_solving_flow::class.java)
        intent.putExtra("plan", problemSolvingPlan)
        startActivity(intent)
    }

    /**
     * Yes is routed to deletePlan; Cancel only dismisses the dialog and leaves the plan untouched.
     */
    private val confirmDelete = { _: View ->
        val msg = getString(R.string.do_you_want_to_delete_this_plan)
        CoachUtils.createAlertDialog(this, msg)
                .setPositiveButton(R.string.yes, this::deletePlan)
                .setNegativeButton(R.string.cancel, this::cancelDelete)
                .create()
                .show()
    }

    /**
     * Referenced as the dialog's positive-button listener, which is why it takes the unused
     * which-button argument. It deletes by the plan's number, then dismisses the dialog and closes
     * this screen.
     */
    private fun deletePlan(dialog: DialogInterface, i: Int) {
        val db = ChangeRepository(applicationContext)
        db.deleteProblemSolvingPlan(problemSolvingPlan.number)
        dialog.dismiss()
        finish()
    }

    private fun cancelDelete(dialog: DialogInterface, i: Int) {
        dialog.dismiss()
    }

    /**
     * The dates line joins the created and updated times with " - ", both as date only. A plan
     * created and updated on the same day therefore prints the same date twice. The decided line
     * gives that date, then " at ", then the short locale time.
     */
    fun bindPlan() {
        findViewById<AppCompatTextView>(ViewIds.problem_solving_edit_problem).text = problemSolvingPlan.problem
        findViewById<AppCompatTextView>(ViewIds.problem_solving_edit_solution).text = problemSolvingPlan.solutionDecided

        // The field order is fixed to month/day/two-digit year whatever the locale. Only the time
        // part follows the device's locale format.
        val dateFormat = SimpleDateFormat("MM/dd/yy", Locale.getDefault())
        val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
        val createdText = StringBuilder()
                .append(dateFormat.format(problemSolvingPlan.createdTime))
                .append(" - ")
                .append(dateFormat.format(problemSolvingPlan.updatedTime))
        val plannedText = StringBuilder(dateFormat.format(problemSolvingPlan.decidedTime))
                .append(" at ")
                .append(timeFormat.format(problemSolvingPlan.decidedTime))
        findViewById<AppCompatTextView>(ViewIds.problem_solving_edit_dates).text = createdText
        findViewById<AppCompatTextView>(ViewIds.problem_solving_edit_decided_time).text = plannedText
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Closing before setContentView means the lateinit plan is never read when there are no
        // extras.
        if (intent.extras == null) {
            finish()
            return
        }
        val obj = intent.getSerializableExtra("plan")
        problemSolvingPlan = obj as SafetyProblem
        setContentView(R.layout.act_problem_solving_edit)
        findViewById<TextViewClickable>(ViewIds.problem_solving_edit_modify).setOnClickListener(openEdit)
        findViewById<AppCompatButton>(ViewIds.problem_solving_edit_delete).setOnClickListener(confirmDelete)

        LevelTheme.applyLevelToolbarColor(applicationContext, (findViewById<Toolbar>(ViewIds.problem_solving_edit_toolbar)))
        LevelTheme.applyUserLevelBackground(applicationContext, findViewById<LinearLayout>(ViewIds.problem_solving_edit_layout))
        val params = findViewById<Toolbar>(ViewIds.problem_solving_edit_toolbar).layoutParams as LinearLayout.LayoutParams
        params.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        bindPlan()
        setSupportActionBar(findViewById(ViewIds.problem_solving_edit_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow closes the screen, and super still handles the event and supplies the
        // return value.
        if (item.itemId == android.R.id.home) {
            this.finish()
        }
        return super.onOptionsItemSelected(item)
    }

}
