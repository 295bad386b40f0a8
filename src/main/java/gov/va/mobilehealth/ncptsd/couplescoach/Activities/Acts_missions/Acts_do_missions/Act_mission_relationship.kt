/*
 * Shows one mission's screen for a couple: it picks a detail fragment from the "type" field of the
 * mission's summary JSON and draws rows of check icons for the user's history and the partner's
 * extraHistory. The mission arrives as the serializable "mission" extra in onCreate. For tool and
 * add-other missions, onResume reloads it from MissionDatabase by step and redraws. Stopping goes
 * through onStopClicked, which either starts a StopMotivationTask or shows dialogs; the task
 * reports back through the TimerListener methods onError and onSuccess. Every close path passes
 * through the overridden finish, which records a relationship check-in.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Acts_do_missions

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import app.dialogs.StopMissionDialog
import app.mission.addmission.AddMissionFragment
import app.mission.addmission.MissionCounterFragment
import app.mission.addmission.MissionDoneFragment
import app.mission.addmission.MissionLearnFragment
import app.mission.addmission.MissionTextFragment
import app.mission.addmission.MissionTimeFragment
import app.mission.addmission.MissionToolFragment
import app.res.ViewIds
import app.sync.tasks.StopMotivationTask

import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Act_mission_history
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.TimerListener
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeNotifyActivity
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeTracker
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionDatabase
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionManager
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ProgressDialog2
import gov.va.mobilehealth.ncptsd.couplescoach.Data.UserProgress
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.LinearLayoutClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements TimerListener so StopMotivationTask can hand its result back to onError or onSuccess
 * on this activity.
 */
class Act_mission_relationship : BadgeNotifyActivity(), TimerListener {

    /**
     * Every render method reads this field, so it must be set before showTypeFragment or
     * renderChecks runs; onResume may replace it with a fresh database copy.
     */
    lateinit var mission: UserProgress
    /**
     * Created in onCreate after the first render; onResume depends on it, and it runs only after
     * onCreate.
     */
    lateinit var helper: MissionDatabase
    lateinit var pD: ProgressDialog2
    /**
     * Caches findViewById results by id; this is valid because setContentView runs once in
     * onCreate, before the first lookup.
     */
    private val viewCache = mutableMapOf<Int, View?>()

    private fun findCachedView(id: Int): View? = viewCache.getOrPut(id) { findViewById<View>(id) }
////////////////////////// init /////////////////////////////////

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Leaves before mission, pD and helper are set; finish still runs the check-in tracking in
        // the override.
        if(intent.extras == null) { finish(); return }
        // The extra must be a UserProgress stored under the key "mission", or this cast throws.
        mission = intent.getSerializableExtra("mission") as UserProgress

        setContentView(R.layout.act_mission_relationship)
        LevelTheme.applyLevelToolbarColor(applicationContext, findCachedView(ViewIds.mission_relationship_toolbar) as Toolbar)
        LevelTheme.applyUserLevelBackground(applicationContext, findCachedView(ViewIds.mission_relationship_layout) as LinearLayout)
        (findCachedView(ViewIds.mission_relationship_toolbar) as Toolbar).layoutParams.apply {
            val params = this as LinearLayout.LayoutParams
            // Pushes the toolbar down by the status bar height so it sits below the status bar.
            params.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)
        }
        // The header takes a third of the real screen height, e.g. 1920 px gives 640 px.
        findCachedView(ViewIds.header_view)!!.layoutParams.height = CoachUtils.getRealScreenHeight(this)/3;

        (findCachedView(ViewIds.checks_button) as LinearLayoutClickable).setOnClickListener { openMissionHistory(it) }
        // Tool missions are drawn only in onResume, after reloading from the database; add-other
        // missions are drawn here and again in onResume.
        if(CoachHelpers.getMissionType(mission) != AppConstants.getTypeTool()) {
            showTypeFragment()
            renderChecks(false)
            // Own row first, then partner row; each call also refreshes the checks button's
            // content description.
            renderChecks(true)
        }

        pD = ProgressDialog2(this)
        helper = MissionDatabase(this)

        setSupportActionBar(findCachedView(ViewIds.mission_relationship_toolbar) as Toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setDisplayShowTitleEnabled(false)
            setHomeAsUpIndicator(R.drawable.icon_back_white)
        }
    }

    protected override fun onResume() {
        super.onResume()
        if(CoachHelpers.getMissionType(mission) == AppConstants.getTypeTool() || CoachHelpers.getMissionType(mission) == AppConstants.getTypeAddOther()) {
            // Reloads by step number so changes made on other screens show; step must not be null.
            mission = helper.getMissionByNumber(mission.step!!)
            showTypeFragment()
            renderChecks(false)
            renderChecks(true)
        }
    }
    /**
     * Home, onSuccess and the no-extras case all close through here, so each records a check-in
     * with false.
     */
    override fun finish() {
        BadgeTracker.trackRelationshipCheckIn(applicationContext, false)
        super.finish()
    }

    ////////////////////////// events /////////////////////////////////
    override fun onOptionsItemSelected(item: MenuItem):Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * The branches are checked in order: optional, then finished, then required at the user's
     * current level, then all others. Only the first two stop the mission directly.
     */
    fun onStopClicked() {
        if(mission.isOptional) {
            // The server id is read from the tag JSON's "id" field; the progress dialog stays up
            // until onError or onSuccess dismisses it.
            val id = JSONObject(mission.tag).getLong("id")
            StopMotivationTask(this, id, "", this).execute()
            pD.show()
        }
        else if(mission.isFinished) {
            val id = JSONObject(mission.tag).getLong("id")
            StopMotivationTask(this, id, "", this).execute()
            pD.show()
        }
        else if(mission.isEnabled && mission.order == CoachHelpers.getLevel(applicationContext)) {
            CoachUtils.createAlertDialog(this, getString(R.string.are_sure_stop_mission_required))
                    .setTitle(R.string.stop_mission)
                    .setPositiveButton(R.string.yes,DialogInterface.OnClickListener(fun(di: DialogInterface, i: Int) {
                        CoachUtils.showOkDialog(this, getString(R.string.you_can_remove_once_partner_completed))
                    }))
                    .setNegativeButton(R.string.no,DialogInterface.OnClickListener(fun(di: DialogInterface, i: Int) {
                        di.dismiss()
                    })).create().show()
        }
        else {
            val history = JSONArray(mission.history)
            // The check uses equality only: with goalCount 5, exactly 5 own checks block the stop,
            // while 4 or 6 go on to the confirmation.
            if (history.length() == mission.goalCount) {
                CoachUtils.showOkDialog(this, getString(R.string.you_can_remove_once_partner_completed))
                return
            }

            val alert = CoachUtils.createAlertDialog(this, getString(R.string.are_sure_stop_mission))
                    .setTitle(R.string.stop_mission)
                    .setPositiveButton(R.string.yes,DialogInterface.OnClickListener(fun(di: DialogInterface, i: Int) {
                        // The mission is handed to StopMissionDialog, so stopping from this branch
                        // is done there and not by StopMotivationTask.
                        val dialog = StopMissionDialog()
                        dialog.setMissionData(mission, true)
                        dialog.show(supportFragmentManager, null)

                        di.dismiss()
                    }))
                    .setNegativeButton(R.string.no,DialogInterface.OnClickListener(fun(di: DialogInterface, i: Int) {
                        di.dismiss()
                    })).create()
            alert.show()
        }
    }

    override fun onError(error: String) {
        // Showing a dialog on a closing activity is skipped, and the progress dialog is then left
        // as it is.
        if (isFinishing) return
        CoachUtils.showOkDialog(this, error)
        pD.dismiss()
    }

    override fun onSuccess() {
        // A local MissionDatabase is used instead of the helper field; the stop is saved and the
        // change flag set before the isFinishing check.
        val helper = MissionDatabase(this)
        helper.stopMission(this, mission)
        CoachHelpers.setMissionsChanged(application, true)
        // The mission is stopped here too even when the screen has started closing.
        if (isFinishing) return

        pD.dismiss()
        // Reaching stage three shows the completion prompt instead of closing; otherwise the
        // screen finishes.
        if (MissionManager.computeStage(applicationContext) == MissionManager.getStageThree()) {
            MissionManager.showCompletionPrompt(this, false)
        } else {
            finish()
        }
    }

    ////////////////////////// Logic /////////////////////////////////
    fun buildContentDescription(): String {
        val history = JSONArray(mission.history)
        val extra_history = JSONArray(mission.extraHistory)

        val sb = StringBuilder(history.length().toString())
        sb.append(" ")
        sb.append(getString(R.string.checks))
        sb.append(" ")
        sb.append(getString(R.string.out_of))
        sb.append(mission.goalCount.toString())

        if (!mission.isRecurring) {
            sb.append("\n")
            sb.append(extra_history.length().toString())
            sb.append(" ")
            sb.append(getString(R.string.partner_checks))
            sb.append(" ")
            sb.append(getString(R.string.out_of))
            sb.append(mission.goalCount.toString())
        }
        return sb.toString()
    }

    private fun openMissionHistory(v: View) {
        val intent = Intent(this, Act_mission_history::class.java)
        intent.putExtra("mission", mission)
        startActivity(intent)
    }

    /**
     * Rebuilds one row of goalCount icons for the user or the partner. The first min(history
     * length, goalCount) icons are filled with the level colour and the rest stay grey. If the
     * history has more entries than goalCount, a "+" is appended and the row label shows the
     * surplus. Example: goal 4 with 6 entries gives 4 filled icons, "+", and the label "You (2)".
     */
    fun renderChecks(partner: Boolean) {
        // clear container for re-render
        var myHistory: JSONArray
        if(partner) {
            (findCachedView(ViewIds.partner_checks_layout) as LinearLayout).removeAllViews()
            myHistory = JSONArray(mission.extraHistory)
        }
        else {
            (findCachedView(ViewIds.your_checks_layout) as LinearLayout).removeAllViews()
            myHistory = JSONArray(mission.history)
        }
        var myLevel = 0
        // determine parameters for layout params
        val screenWidth = CoachUtils.getRealScreenWidth(this)
        // Square icons one fifteenth of the screen width, e.g. 1080 px gives 72 px.
        val iconWidth: Int = screenWidth / 15 // number of images can display in one row
        val padding = resources.getDimensionPixelSize(R.dimen.padding_x_small)
        val rootParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        val imgParams = LinearLayout.LayoutParams(iconWidth, iconWidth)
        // Same size but with no end margin; it is used only for the last icon so the row does not
        // end in a gap.
        val imgParams2 = LinearLayout.LayoutParams(iconWidth, iconWidth)
        val tvParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        // build layout params
        imgParams.marginEnd = resources.getDimensionPixelSize(R.dimen.padding_small)
        tvParams.marginStart = resources.getDimensionPixelSize(R.dimen.padding_small)
        imgParams.gravity = Gravity.CENTER_VERTICAL
        imgParams2.gravity = Gravity.CENTER_VERTICAL
        tvParams.gravity = Gravity.CENTER_VERTICAL

        // create container
        val container = LinearLayout(applicationContext)
        if(partner) {
            // Right-to-left layout mirrors the partner row, so its filled icons start from the
            // right edge.
            container.layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
        // create image items
        container.orientation = LinearLayout.HORIZONTAL
        container.layoutParams = rootParams


        // A goalCount of 0 gives a row with no icons; a null goalCount throws here.
        for(i in 0 until mission.goalCount!!) {
            val b = ImageView(applicationContext)
            b.setPadding(padding, padding, padding, padding)
            b.isFocusable = false
            b.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO

            if (i == mission.goalCount!! - 1)
                b.layoutParams = imgParams2
            else
                b.layoutParams = imgParams

            // myLevel counts filled icons and stops at the history length.
            if(myLevel < myHistory.length()) {
                b.setBackgroundResource(LevelTheme.getRoundDrawableForLevel(mission.order!!))
                b.setImageResource(R.drawable.mini_check_icn_white)
                myLevel++
            }
            else {
                b.setBackgroundResource(R.drawable.round_unchecked)
                b.setImageResource(R.drawable.mini_check_icn_grey)
            }
            container.addView(b)
        }
        // Still true after the loop only when the history holds more entries than goalCount.
        if(myLevel < myHistory.length()) { // add last TextView to container
            var count = AppCompatTextView(this)
            count.setPadding(padding, padding, padding, padding)
            count.setTextColor(ContextCompat.getColor(this@Act_mission_relationship, R.color.black))
            count.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.txt_xnormal).toFloat())
            count.typeface = ResourcesCompat.getFont(this@Act_mission_relationship, R.font.font_regular)

            // Surplus entries, e.g. 7 entries with goal 5 gives 2; the labels are only rewritten
            // when this case occurs.
            val extraCount = myHistory.length() - (mission.goalCount!!)

            if(partner) {
                (findCachedView(ViewIds.partner_checks_label) as AppCompatTextView).text = "(${extraCount}) ${getString(R.string.partner)}"
            }
            else {
                (findCachedView(ViewIds.your_checks_label) as AppCompatTextView).text = "${getString(R.string.you)} (${extraCount})"
            }

            count.text = "+"
            container.addView(count)
        }
        (findCachedView(ViewIds.checks_button) as LinearLayoutClickable).contentDescription = buildContentDescription()
        if(partner) {
            (findCachedView(ViewIds.partner_checks_layout) as LinearLayout).addView(container)
        }
        else {
            (findCachedView(ViewIds.your_checks_layout) as LinearLayout).addView(container)
        }
    }

    /**
     * Chooses the fragment from the summary JSON's "type". Add and add-other both use
     * AddMissionFragment, and any unmatched type falls back to MissionTextFragment. Using replace
     * lets onResume swap out the fragment added earlier. A summary without "type" makes getString
     * throw a JSONException.
     */
    fun showTypeFragment() {
        val jsonObject = JSONObject(mission.summary)
        val type = jsonObject.getString("type")
        val transaction = supportFragmentManager.beginTransaction()
        if (type == AppConstants.getTypeDone()) {
            transaction.replace((findCachedView(ViewIds.mission_fragment_container) as FrameLayout).id, MissionDoneFragment.create(mission))
        } else if (type == AppConstants.getTypeLearn()) {
            transaction.replace((findCachedView(ViewIds.mission_fragment_container) as FrameLayout).id, MissionLearnFragment.create(mission))
        } else if (type == AppConstants.getTypeTool()) {
            transaction.replace((findCachedView(ViewIds.mission_fragment_container) as FrameLayout).id, MissionToolFragment.newInstance(mission))
        } else if (type == AppConstants.getTypeAdd()) {
            transaction.replace((findCachedView(ViewIds.mission_fragment_container) as FrameLayout).id, AddMissionFragment.create(mission))
        } else if (type == AppConstants.getTypeTimer()) {
            transaction.replace((findCachedView(ViewIds.mission_fragment_container) as FrameLayout).id, MissionTimeFragment.newInstance(mission))
        } else if (type == AppConstants.getTypeCounter()) {
            transaction.replace((findCachedView(ViewIds.mission_fragment_container) as FrameLayout).id, MissionCounterFragment.newInstance(mission))
        } else if (type == AppConstants.getTypeAddOther()) {
            transaction.replace((findCachedView(ViewIds.mission_fragment_container) as FrameLayout).id, AddMissionFragment.create(mission))
        } else {
            transaction.replace((findCachedView(ViewIds.mission_fragment_container) as FrameLayout).id, MissionTextFragment.newInstance(mission))
        }
        // The transaction is only committed here, after exactly one branch has queued its replace.
        transaction.commit()
    }
}
