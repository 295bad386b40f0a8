/*
 * Shows the detail screen for one mission. The screen gets a UserProgress from the "mission" extra
 * and picks a fragment from the "type" field of the mission's summary JSON. It draws a row of
 * check circles from the mission's history against its goal count and lets the user open the
 * history or stop the mission. The mission field is the shared state: onCreate reads it from the
 * intent, and onResume replaces it with a fresh database copy for tool, start-tool and add types
 * before redrawing. The helper must be created in onCreate before onResume uses it.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Acts_do_missions

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import app.mission.addmission.AddMissionFragment
import app.mission.addmission.MissionCounterFragment
import app.mission.addmission.MissionDoneFragment
import app.mission.addmission.MissionLearnFragment
import app.mission.addmission.MissionStartToolFragment
import app.mission.addmission.MissionTextFragment
import app.mission.addmission.MissionTimeFragment
import app.mission.addmission.MissionToolFragment
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Act_mission_history
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeNotifyActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionDatabase
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionManager
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.LinearLayoutClickable
import gov.va.mobilehealth.ncptsd.couplescoach.Data.UserProgress
import gov.va.mobilehealth.ncptsd.couplescoach.R
import org.json.JSONArray
import org.json.JSONObject

class Act_mission_personal : BadgeNotifyActivity() {

    /**
     * Starts as the copy passed in the intent. onResume swaps it for the database copy, so history
     * and the checks reflect the latest saved state.
     */
    lateinit var mission: UserProgress
    /**
     * Assigned near the end of onCreate and read only in onResume.
     */
    lateinit var helper: MissionDatabase


    // Formatted for speaking.
    fun buildCheckSummary(): String {

        // Both fields are JSON array strings, and each array entry counts as one check.
        val answers = JSONArray(mission.history)
        val partnerAnswers = JSONArray(mission.extraHistory)

        // Personal checks
        var builder = StringBuilder("" + answers.length())
        // With 3 history entries and a goal of 5, this builds "3 <checks> <out_of>5". No space is
        // appended between the out_of text and the goal number.
        builder.append(" ")
        builder.append(getString(R.string.checks))
        builder.append(" ")
        builder.append(getString(R.string.out_of))
        builder.append(mission.goalCount.toString())

        // Partner progress is spoken only for non-recurring missions.
        if (!mission.isRecurring) {
            // Add partner checks
            builder.append("\n")
            builder.append("" + partnerAnswers.length())
            builder.append(" ")
            builder.append(getString(R.string.partner_checks))
            builder.append(" ")
            builder.append(getString(R.string.out_of))
            builder.append(mission.goalCount.toString())
        }

        return builder.toString()
    }

    fun renderChecks() {
        // Clearing the container first means repeated calls from onResume replace the row instead
        // of stacking new rows.
        findViewById<LinearLayout>(R.id.checks_container).removeAllViews()

        // Each circle is a square one fifteenth of the real screen width. For example, 1080 px
        // gives 72 px circles.
        val dimension = CoachUtils.getRealScreenWidth(this) / 15

        val answers = JSONArray(mission.history)
        var padding = resources.getDimensionPixelSize(R.dimen.padding_x_small)

        val group_params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val params = LinearLayout.LayoutParams(dimension, dimension)
        // last_params gets no end margin, so the final circle leaves no trailing gap.
        val last_params = LinearLayout.LayoutParams(dimension, dimension)
        val number_params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.setMarginEnd(resources.getDimensionPixelSize(R.dimen.padding_small))
        number_params.setMarginStart(resources.getDimensionPixelSize(R.dimen.padding_small))
        params.gravity = Gravity.CENTER_VERTICAL
        last_params.gravity = Gravity.CENTER_VERTICAL
        number_params.gravity = Gravity.CENTER_VERTICAL

        val group = LinearLayout(applicationContext)
        group.orientation = LinearLayout.HORIZONTAL
        group.layoutParams = group_params

        var total_shown = 0
        // A null goalCount throws here, and a goal of 0 gives an empty row.
        val total = mission.goalCount!!
        // The first answers.length() circles are filled and the rest are grey. For a goal of 5
        // with 3 answers, that gives 3 filled circles and 2 grey ones.
        for (index in 0 until total) {
            val checkmark = ImageView(applicationContext)
            checkmark.setPadding(padding, padding, padding, padding)
            checkmark.isFocusable = false
            // The circles are hidden from screen readers. The spoken count comes from the history
            // button's content description instead.
            checkmark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)

            if (index == mission.goalCount!! - 1) {
                checkmark.layoutParams = last_params
            } else {
                checkmark.layoutParams = params
            }

            if (total_shown < answers.length()) {

                checkmark.setBackgroundResource(LevelTheme.getRoundDrawableForLevel(mission.order!!))

                checkmark.setImageResource(R.drawable.mini_check_icn_white)

                total_shown++
            } else {
                checkmark.setBackgroundResource(R.drawable.round_unchecked)
                checkmark.setImageResource(R.drawable.mini_check_icn_grey)
            }

            group.addView(checkmark)
        }

        // This is true only when there are more answers than the goal, because the loop stops at
        // the goal. For a goal of 5 with 7 answers, the title shows "(2)" and a "+" follows the
        // circles. Otherwise the title is left unchanged.
        if (total_shown < answers.length()) {
            val challengeView = AppCompatTextView(this)
            challengeView.setPadding(padding, padding, padding, padding)
            challengeView.setTextColor(ContextCompat.getColor(this, R.color.black))
            challengeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.txt_xnormal).toFloat())
            challengeView.typeface = ResourcesCompat.getFont(this, R.font.font_regular)

            val delta = answers.length() - mission.goalCount!!
            findViewById<AppCompatTextView>(R.id.check_ins_title).text = "${getString(R.string.check_ins)} ($delta)"

            challengeView.text = "+"

            group.addView(challengeView)
        }

        // Mission history
        findViewById<LinearLayoutClickable>(R.id.mission_history_btn).contentDescription = buildCheckSummary()
        findViewById<LinearLayout>(R.id.checks_container).addView(group)
    }

    fun showMissionFragment() {
        // getString throws if the summary has no "type" key.
        val sum = JSONObject(mission.summary)
        val type = sum.getString("type")

        val frags = supportFragmentManager
        val fragTrans = frags.beginTransaction()
        // The three add types share AddMissionFragment. Any type not matched here falls through to
        // MissionTextFragment.
        if (type == AppConstants.getTypeDone()) { // Done
            fragTrans.replace(findViewById<FrameLayout>(R.id.dupFragmentContainer).id, MissionDoneFragment.Companion.create(mission))
        } else if (type == AppConstants.getTypeLearn()) { // Learn
            fragTrans.replace(findViewById<FrameLayout>(R.id.dupFragmentContainer).id, MissionLearnFragment.Companion.create(mission))
        } else if (type == AppConstants.getTypeTool()) { // Tool
            fragTrans.replace(findViewById<FrameLayout>(R.id.dupFragmentContainer).id, MissionToolFragment.Companion.newInstance(mission))
        } else if (type == AppConstants.getTypeStartTool()) { // Start tools
            fragTrans.replace(findViewById<FrameLayout>(R.id.dupFragmentContainer).id, MissionStartToolFragment.Companion.newInstance(mission))
        } else if (type == AppConstants.getTypeAddPeople()) { // Add people
            fragTrans.replace(findViewById<FrameLayout>(R.id.dupFragmentContainer).id, AddMissionFragment.Companion.create(mission))
        } else if (type == AppConstants.getTypeAddActivities()) { // Add activities
            fragTrans.replace(findViewById<FrameLayout>(R.id.dupFragmentContainer).id, AddMissionFragment.Companion.create(mission))
        } else if (type == AppConstants.getTypeAddChannels()) { // Add channels
            fragTrans.replace(findViewById<FrameLayout>(R.id.dupFragmentContainer).id, AddMissionFragment.Companion.create(mission))
        } else if (type == AppConstants.getTypeTimer()) { // Timer
            fragTrans.replace(findViewById<FrameLayout>(R.id.dupFragmentContainer).id, MissionTimeFragment.Companion.newInstance(mission))
        } else if (type == AppConstants.getTypeCounter()) { // Counter
            fragTrans.replace(findViewById<FrameLayout>(R.id.dupFragmentContainer).id, MissionCounterFragment.Companion.newInstance(mission))
        } else { // Text fragment.
            fragTrans.replace(findViewById<FrameLayout>(R.id.dupFragmentContainer).id, MissionTextFragment.Companion.newInstance(mission))
        }

        // replace swaps out whatever fragment a previous call placed in the container, so this
        // method can run again from onResume.
        fragTrans.commit()
    }

    fun confirmStopMission() {



        // Optional and finished missions stop at once, with no confirmation.
        if (mission.isOptional) {

            val helper = MissionDatabase(applicationContext)
            helper.stopMission(applicationContext, mission)

            // Every stop path sets the missions-changed flag before leaving the screen.
            CoachHelpers.setMissionsChanged(application, true)

            // Return to list
            finish()
        } else if (mission.isFinished) {
            val helper = MissionDatabase(applicationContext)
            helper.stopMission(applicationContext, mission)

            CoachHelpers.setMissionsChanged(application, true)

            // Return to list
            finish()
        } else {

            // Unfinished required missions get a confirmation dialog. The message changes when the
            // mission is enabled.
            var msg = getString(R.string.are_sure_stop_mission)

            if (mission.isEnabled) {
                msg = getString(R.string.are_sure_stop_mission_required)
            }

            CoachUtils.createAlertDialog(this, msg)
                    .setTitle(R.string.stop_this_mission)
                    .setPositiveButton(R.string.stop_mission) { di: DialogInterface, i: Int -> onStopConfirmed(di, i) }
                    .setNegativeButton(R.string.cancel) { di: DialogInterface, i: Int -> onStopCancelled(di, i) }
                    .create()
                    .show()
        }
    }

    private fun onStopConfirmed(di: DialogInterface, i: Int) {

        val helper = MissionDatabase(applicationContext)
        helper.stopMission(applicationContext, mission)

        CoachHelpers.setMissionsChanged(application, true)

        di.dismiss()

        // The stage is computed after the stop, so it includes this change. At stage three the
        // completion prompt is shown and the screen stays open; any other stage closes the screen.
        if (MissionManager.computeStage(applicationContext) == MissionManager.getStageThree()) {
            MissionManager.showCompletionPrompt(this, false)
        } else {
            finish()
        }
    }

    private fun onStopCancelled(di: DialogInterface, i: Int) {
        di.dismiss()
    }

    private fun onHistoryClick(view: View) {
        val history = Intent(this, Act_mission_history::class.java)
        // Passes the current mission, which may be the copy reloaded in onResume.
        history.putExtra("mission", mission)
        startActivity(history)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without extras there is no mission to show, so the screen closes before any layout is
        // set.
        if (intent.extras == null) {
            finish()
            return
        }

        // Callers must put a UserProgress under "mission".
        mission = intent.getSerializableExtra("mission") as UserProgress

        setContentView(R.layout.act_mission_personal)
        val toolbar = findViewById<Toolbar>(R.id.mission_personal_toolbar)
        LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)
        LevelTheme.applyLevelGroupColor(applicationContext, findViewById<LinearLayout>(R.id.mission_personal_layout))

        val lopm = toolbar.layoutParams as LinearLayout.LayoutParams
        lopm.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        // Scale the mission container to a third of the screen height.
        findViewById<View>(R.id.missionContainer).layoutParams.height = CoachUtils.getRealScreenHeight(this) / 3

        findViewById<LinearLayoutClickable>(R.id.mission_history_btn).setOnClickListener { view -> onHistoryClick(view) }

        // Tool missions are drawn only in onResume, after they are reloaded. Add and start-tool
        // types are drawn here and drawn again in onResume.
        if (CoachHelpers.getMissionType(mission) != AppConstants.getTypeTool()) {
            showMissionFragment()
            renderChecks()
        }

        helper = MissionDatabase(this)

        // Set up the toolbar
        setSupportActionBar(toolbar)
        // The up arrow is shown here. onOptionsItemSelected handles it by calling finish.
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }


    override fun onResume() {

        super.onResume()

        // Reload the mission from the database.
        val type = CoachHelpers.getMissionType(mission)
        // These five types can change outside this screen, so they are redrawn from the database
        // copy every time the screen resumes.
        if (type == AppConstants.getTypeTool() || type == AppConstants.getTypeAddPeople() || type == AppConstants.getTypeAddActivities() || type == AppConstants.getTypeAddChannels() || type == AppConstants.getTypeStartTool()) {
            // step must be non-null, because it is the key used to look up the saved mission.
            mission = helper.getMissionByNumber(mission.step!!)
            showMissionFragment()
            renderChecks()
        }
    }
}
