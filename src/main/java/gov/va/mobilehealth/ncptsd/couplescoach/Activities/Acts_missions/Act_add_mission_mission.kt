package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import app.res.ViewIds
import app.dialogs.AddedMissionDialog
import app.dialogs.AvailableOnLevelDialog
import app.dialogs.RejectMissionDialog
import app.dialogs.ShareAppDialog
import app.dialogs.StopMissionDialog
import app.sync.tasks.MessageByIdTask
import app.sync.tasks.MissionUploadTask
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Acts_do_missions.Act_mission_personal
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Acts_do_missions.Act_mission_relationship
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeNotifyActivity
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeTracker
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LearnsHolder
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionDatabase
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ProgressDialog2
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.AnswerListener
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.ResultListener
import gov.va.mobilehealth.ncptsd.couplescoach.CC.content.ContentRequest
import gov.va.mobilehealth.ncptsd.couplescoach.CC.content.ContentViews
import gov.va.mobilehealth.ncptsd.couplescoach.CC.content.MarkdownBlockBuilder
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Learn
import gov.va.mobilehealth.ncptsd.couplescoach.Data.UserProgress
import gov.va.mobilehealth.ncptsd.couplescoach.R
import org.json.JSONObject

/**
 * Shows one mission's details and lets the user add, start, accept, reject or stop it, depending
 * on the intent extras and the mission's linked/complete state.
 */
class Act_add_mission_mission : BadgeNotifyActivity() {
    lateinit var mission: UserProgress

    lateinit var pD: ProgressDialog2
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Get the details passed to the activity and exit if there are none
        val extras = getIntent().extras ?: run {
            // Without extras there is no mission to show, so the screen closes before any layout
            // is inflated.
            finish()
            return
        }
        // A missing or non-Mission "mission" extra makes this cast throw, so every caller must
        // pass one.
        mission = extras.getSerializable("mission") as UserProgress
        val doMission = extras.getBoolean("do_mission", false)
        val hideButton = extras.getBoolean("hide_button", false)
        setContentView(R.layout.act_add_mission_mission)

        // The same value sizes both the spacer and the card, so the two always stay the same
        // height.
        val cardHeight = CoachHelpers.getLevelCardWidth(this)

        findViewById<View>(ViewIds.add_mission_mission_card_space).layoutParams.height = cardHeight
        findViewById<CardView>(ViewIds.add_mission_mission_card).layoutParams.height = cardHeight

        // Set the toolbar to the same level color
        var toolbar: Toolbar = findViewById(ViewIds.add_mission_mission_toolbar)
        LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)

        // Set at the top page level color
        val topSection: LinearLayout = findViewById(ViewIds.add_mission_mission_layout)
        LevelTheme.applyUserLevelBackground(applicationContext, topSection)

        LevelTheme.applyLevelButtonStyle(applicationContext, findViewById<AppCompatButton>(ViewIds.add_mission_mission_btn_tips_for_success))
        LevelTheme.applyLevelButtonStyle(applicationContext, findViewById<AppCompatButton>(ViewIds.add_mission_mission_btn_add_mission))
        LevelTheme.applyLevelButtonStyle(applicationContext, findViewById<AppCompatButton>(ViewIds.add_mission_mission_btn_accept))
        LevelTheme.applyLevelButtonStyle(applicationContext, findViewById<AppCompatButton>(ViewIds.add_mission_mission_btn_not_ready))
        LevelTheme.applyLevelButtonStyle(applicationContext, findViewById<AppCompatButton>(ViewIds.add_mission_mission_btn_stop_relationship_mission))

        // Add the status bar height to the toolbar margin
        val params = findViewById<Toolbar>(ViewIds.add_mission_mission_toolbar).layoutParams as LinearLayout.LayoutParams
        params.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        val missionImage = findViewById<View>(ViewIds.add_mission_mission_image)
        val missionParams = missionImage.layoutParams
        // The image takes a third of the full screen height, e.g. 2400 px gives 800 px.
        missionParams.height = CoachUtils.getRealScreenHeight(this) / 3

        // Apply the mission to the window
        populateViews()

        // Set button handler
        findViewById<AppCompatButton>(ViewIds.add_mission_mission_btn_add_mission).setOnClickListener {
            // The doMission value captured here decides whether a click starts the existing
            // mission or adds it as new.
            handleAddMissionClick(doMission, this, it)
        }
        findViewById<AppCompatButton>(ViewIds.add_mission_mission_btn_accept).setOnClickListener { handleAcceptClick(this, it) }
        findViewById<AppCompatButton>(ViewIds.add_mission_mission_btn_not_ready).setOnClickListener {
            handleNotReadyClick(this, it)
        }
        findViewById<AppCompatButton>(ViewIds.add_mission_mission_btn_tips_for_success).setOnClickListener {
            handleTipsClick(this, it)
        }
        findViewById<AppCompatButton>(ViewIds.add_mission_mission_btn_stop_relationship_mission).setOnClickListener { handleStopClick(this, it) }
        if (doMission)
        {
            findViewById<AppCompatButton>(ViewIds.add_mission_mission_btn_add_mission).setText(R.string.go_to_mission)
            findViewById<AppCompatButton>(ViewIds.add_mission_mission_btn_add_mission).contentDescription = getString(R.string.go_to_mission).toString()
        }

        // Check to see if the mission was linked and complete for the partner
        if (mission.isLinked && mission.isComplete)
        {
            findViewById<AppCompatButton>(ViewIds.add_mission_mission_btn_stop_relationship_mission).visibility = View.VISIBLE
            findViewById<AppCompatButton>(ViewIds.add_mission_mission_btn_add_mission).setText(R.string.waiting_for_partner_review)
            findViewById<AppCompatButton>(ViewIds.add_mission_mission_btn_add_mission).contentDescription = getString(R.string.waiting_for_partner_review).toString()

            findViewById<AppCompatButton>(ViewIds.add_mission_mission_btn_add_mission).setTextColor(ContextCompat.getColor(applicationContext, R.color.black_light))
            findViewById<AppCompatButton>(ViewIds.add_mission_mission_btn_add_mission).setEnabled(false)
            findViewById<AppCompatButton>(ViewIds.add_mission_mission_btn_add_mission).visibility = View.VISIBLE
            findViewById<LinearLayout>(ViewIds.add_mission_mission_layout_accept).visibility = View.GONE
        }
        else if (mission.isLinked)
        {
            findViewById<AppCompatButton>(ViewIds.add_mission_mission_btn_add_mission).visibility = View.GONE
            findViewById<LinearLayout>(ViewIds.add_mission_mission_layout_accept).visibility = View.VISIBLE
        }
        else
        {
            findViewById<AppCompatButton>(ViewIds.add_mission_mission_btn_add_mission).visibility = View.VISIBLE
            findViewById<LinearLayout>(ViewIds.add_mission_mission_layout_accept).visibility = View.GONE
        }

        // This is applied last so it overrides the visibility set by the state branches above.
        if (hideButton)
        {
            findViewById<AppCompatButton>(ViewIds.add_mission_mission_btn_add_mission).visibility = View.GONE
        }
        // The click handlers use pD. It is created here, before onCreate returns and any click can
        // be delivered.
        pD = ProgressDialog2(this)
        setSupportActionBar(findViewById(ViewIds.add_mission_mission_toolbar))
        val _actionbar = getSupportActionBar()
        if (_actionbar != null) {
            _actionbar.setDisplayHomeAsUpEnabled(true)
            _actionbar.setDisplayShowTitleEnabled(true)
            _actionbar.setDisplayShowHomeEnabled(false)
            _actionbar.setHomeAsUpIndicator(R.drawable.icon_back_white)
        }
    }

    private fun handleAddMissionClick(
        doMission: Boolean,
        activity: Act_add_mission_mission,
        view: View
    ) {
        if (doMission) {
            doExistingMission(activity)
        } else {
            addNewMission(activity)
        }
    }

    /**
     * Level-gated like addNewMission. order must be non-null or the !! throws. On success it opens
     * a tutorial or the mission screen, then closes this one.
     */
    private fun doExistingMission(activity: Act_add_mission_mission) {
        // First check if they are at the correct level to add this mission
        val lvl = CoachHelpers.getLevel(activity.applicationContext)

        // Otherwise, check if the level dialog is enabled
        if (lvl < activity.mission.order!!) {
            // See if the level dialog should be displayed
            val showDialog: Boolean = CoachUtils.getBooleanPreference(
                activity.applicationContext,
                AppConstants.levelDialogKey, true
            )
            if (showDialog) {
                val levelMessage = AvailableOnLevelDialog()
                levelMessage.setLevel(activity.mission.order!!)
                levelMessage.show(activity.getSupportFragmentManager(), null)
            }
        } else {
            // Check to see if this is a recurring mission or linked mission
            if (activity.mission.isRecurring) {

                // Check to see if the recurring tutorial has been seen
                val prefs = CoachUtils.getPreferences(activity.applicationContext)
                // When this flag is true or unset, the tutorial opens instead of the mission.
                if (prefs!!.getBoolean(AppConstants.tutorialSeenKey, true)) {
                    // Show the tutorial
                    startTutorialFmission(activity)
                } else {
                    // Just do mission
                    startPersonalMission(activity)
                }
                // The screen finishes in both branches, so Back from the next screen skips this
                // one.
                activity.finish()
            } else { // Check to see if the linked tutorial has been seen
                val prefs = CoachUtils.getPreferences(activity.applicationContext)
                if (prefs!!.getBoolean(AppConstants.relationshipTutorialKey, true)) {
                    // Show the tutorial
                    startTutorialRelationshipFMission(activity)
                } else {
                    // Just do mission
                    startRelationshipMission(activity)
                }
                activity.finish()
            }
        }
    }

    private fun startRelationshipMission(activity: Act_add_mission_mission) {
        val doMission = Intent(
            activity,
            Act_mission_relationship::class.java
        )
        doMission.putExtra("mission", activity.mission)
        activity.startActivity(doMission)
    }

    private fun startPersonalMission(activity: Act_add_mission_mission) {
        val doMission = Intent(
            activity,
            Act_mission_personal::class.java
        )
        doMission.putExtra("mission", activity.mission)
        activity.startActivity(doMission)
    }

    private fun startTutorialRelationshipFMission(activity: Act_add_mission_mission) {
        val doMission = Intent(
            activity,
            Act_tutorial_fmission_relationship::class.java
        )
        doMission.putExtra("mission", activity.mission)
        activity.startActivity(doMission)
    }

    private fun startTutorialFmission(activity: Act_add_mission_mission) {
        val doMission = Intent(
            activity,
            Act_tutorial_fmission::class.java
        )
        doMission.putExtra("mission", activity.mission)
        activity.startActivity(doMission)
    }

    /**
     * Non-recurring missions need the tutorial seen and a successful server upload before being
     * restarted locally. Recurring missions are restarted locally with no upload and the screen
     * closes at once.
     */
    private fun addNewMission(activity: Act_add_mission_mission) {
        // First check if they are at the correct level to add this mission
        val lvl = CoachHelpers.getLevel(activity.applicationContext)

        // Otherwise, check if the level dialog is enabled
        if (lvl < activity.mission.order!!) {
            // See if the level dialog should be displayed
            val showDialog: Boolean = CoachUtils.getBooleanPreference(
                activity.applicationContext,
                AppConstants.levelDialogKey, true
            )
            if (showDialog) {
                val levelMessage = AvailableOnLevelDialog()
                levelMessage.setLevel(activity.mission.order!!)
                levelMessage.show(activity.getSupportFragmentManager(), null)
            }
        } else {
            val tracker = MissionDatabase(
                activity.applicationContext
            )

            // Check to see if this is a recurring mission or linked mission
            if (!activity.mission.isRecurring) {
                if (CoachHelpers.isTutorialSeen(activity.applicationContext)) {
                    // The upload task takes a list, so the single mission is wrapped in one.
                    val progress = ArrayList<UserProgress>()
                    progress.add(activity.mission)

                    // Post the progress to the server
                    val missionUploadTask =
                        MissionUploadTask(
                            activity.applicationContext, progress, true,
                            object : AnswerListener {
                                override fun onError(message: String) {
                                    // The guard skips UI work when the callback arrives after the
                                    // screen started closing; the dialog is then left as is.
                                    if (!activity.isFinishing) {
                                        CoachUtils.showOkDialog(activity, message)
                                        activity.pD.dismiss()
                                    }
                                }

                                override fun onSuccess(id: String) {
                                    if (!activity.isFinishing) {
                                        activity.pD.dismiss()

                                        var subscribeToBroadcast = true
                                        // The broadcast subscription is turned off only for an
                                        // enabled mission at the user's current level. For
                                        // example, level 3 with order 3 gives false, while order 2
                                        // gives true.
                                        if (activity.mission.isEnabled && activity.mission.order != null &&
                                            activity.mission.order ==
                                            CoachHelpers.getLevel(activity.applicationContext)
                                        ) {
                                            subscribeToBroadcast = false
                                        }

                                        // Daily check-ins are processed before the restart, the
                                        // same order the recurring branch uses.
                                        CoachHelpers.processCheckInsDaily(
                                            activity.getApplication(),
                                            activity.applicationContext)
                                        activity.mission.let {
                                            tracker.restartMission(
                                                activity.applicationContext,
                                                activity.mission,
                                                subscribeToBroadcast)
                                            activity.setResult(Activity.RESULT_OK)
                                            // RESULT_OK is set but the screen stays open so the
                                            // success dialog can show.
                                            activity.showMissionSuccessDialog(id)
                                        }
                                    }
                                }
                            }
                        )
                    missionUploadTask.execute()

                    // The progress dialog is dismissed by either callback, unless the screen is
                    // finishing.
                    activity.pD.show()
                } else {
                    // Without the tutorial seen, a non-recurring mission is not uploaded; the
                    // share dialog shows instead.
                    val shareDialog = ShareAppDialog()
                    shareDialog.show(activity.getSupportFragmentManager(), null)
                }
            } else { // Go Back
                // The recurring path records the "mission added" badge, which the upload path does
                // not do here.
                BadgeTracker.trackOptionalMissionAdded(activity.applicationContext)
                CoachHelpers.processCheckInsDaily(
                    activity.getApplication(),
                    activity.applicationContext)
                tracker.restartMission(activity.applicationContext, activity.mission, false)
                activity.setResult(Activity.RESULT_OK)
                activity.finish()
            }
        }
    }

    private fun handleAcceptClick(activity: Act_add_mission_mission, view: View) {
        // mission.tag must be JSON with a numeric "id", otherwise this throws inside the click
        // handler.
        val tag = JSONObject(activity.mission.tag)
        val task = MessageByIdTask(
            activity.getApplicationContext(),
            tag.getLong("id"),
            object : ResultListener {
                override fun onError(message: String) {
                    if (!activity.isFinishing) {
                        CoachUtils.showOkDialog(activity, message)
                        activity.pD.dismiss()
                    }
                }

                // Accepting restarts the mission locally with no broadcast subscription, records a
                // completion badge and closes without setting a result.
                override fun onSuccess() {
                    if (!activity.isFinishing) {
                        val tracker = MissionDatabase(activity.applicationContext)
                        tracker.restartMission(activity.applicationContext, activity.mission, false)

                        BadgeTracker.trackOptionalMissionAccepted(activity.applicationContext)

                        activity.pD.dismiss()
                        activity.finish()
                    }
                }
            }
        )
        task.execute()

        activity.pD.show()
    }

    private fun handleNotReadyClick(activity: Act_add_mission_mission, view: View) {
        activity.showNotReadyDialog()
    }

    private fun handleTipsClick(activity: Act_add_mission_mission, view: View) {
        val tips = Intent(
            activity, Act_tips_for_success::class.java
        )
        tips.putExtra("mission", activity.mission)
        activity.startActivity(tips)
    }

    private fun handleStopClick(activity: Act_add_mission_mission, view: View) {
        activity.showStopMissionDialog()
    }

    /**
     * Renders the first learn with this id whose text is non-empty. A match with empty text is
     * skipped and the search continues. A match with null text throws.
     */
    fun showLearnText(learnId: String) {
        if (LearnsHolder.instance?.learns != null) {
            val learns: ArrayList<Learn>? = LearnsHolder.instance?.learns
            if (learns != null) {
                for (learn in learns) {
                    if (learn.id == learnId) {
                        if (learn.text!!.count() > 0) {

                            ContentRequest(learn.text!!, object :
                                MarkdownBlockBuilder.ContentListener {
                                override fun onContent(data: ArrayList<Any>) {
                                    // An empty parse result leaves the description container
                                    // untouched.
                                    if (data.isNotEmpty()) {
                                        val markdownText: MutableList<Any> = mutableListOf()
                                        markdownText.add(data[0])
                                        val layoutInflater = this@Act_add_mission_mission.layoutInflater
                                        val container = findViewById<LinearLayout>(ViewIds.add_mission_mission_content_description)
                                        ContentViews.populateLayout(
                                            this@Act_add_mission_mission, layoutInflater, container, data,
                                            R.dimen.txt_normal,
                                            R.dimen.padding_mlarge,
                                            android.R.color.black, learn,
                                            false
                                        )
                                    }
                                }
                            }).load()
                            break
                        }
                    }
                }
            }
        }
    }

    fun showMissionSuccessDialog(missionId: String) {
        val successDialog = AddedMissionDialog()
        successDialog.setMissionId(missionId)
        successDialog.show(getSupportFragmentManager(), null)
    }

    fun showNotReadyDialog() {
        val notReadyDialog = RejectMissionDialog()
        notReadyDialog.updateMission(mission)
        notReadyDialog.show(getSupportFragmentManager(), null)
    }

    fun showStopMissionDialog() {
        val stopDialog = StopMissionDialog()
        stopDialog.setMissionData(mission, true)
        stopDialog.show(supportFragmentManager, null)
    }

    fun populateViews() {
        // mission.summary must be JSON with a "type" string, or this throws before any view is
        // filled.
        val checkIn = JSONObject(mission.summary)
        val type = checkIn.getString("type")

        // Always display the title
        val title = findViewById<AppCompatTextView>(ViewIds.add_mission_mission_title)
        title.text = mission.title

        // Show the first line of text as the subtitle
        if (mission.subtitle != null && mission.subtitle!!.length != 0) {
            val layoutInflater = getLayoutInflater()
            val container = findViewById<LinearLayout>(ViewIds.add_mission_mission_content_description)
            ContentRenderer.renderContent(this@Act_add_mission_mission, layoutInflater, container, mission.subtitle!!,
                R.dimen.txt_normal, R.dimen.padding_mlarge, R.color.black, false
            )
        } else if (type == AppConstants.getTypeLearn()) {
            // Attempt to find the learn object and display it
            val learnId = checkIn.getString("learn")
            showLearnText(learnId)
        } else {
            // Hide subtitle view
            findViewById<LinearLayout>(ViewIds.add_mission_mission_content_description).visibility =
                View.GONE
        }

        // Display the suggested number of repetitions
        if (mission.step == null || mission.step != 12) {
            val count = StringBuilder(mission.goalCount.toString()).append(" ")
            if (mission.goalCount == null || mission.goalCount != 1) {
                count.append(getString(R.string.times_over))
            } else {
                count.append(getString(R.string.time_over))
            }
            count.append(" ").append(mission.goalCount.toString()).append(" ")
            if (mission.goalCount == null || mission.goalCount != 1) {
                count.append(getString(R.string.days_s))
            } else {
                count.append(getString(R.string.day_s))
            }
            val repeatTextView = findViewById<AppCompatTextView>(ViewIds.add_mission_mission_repeat)
            repeatTextView.text = count
        } else {
            val repeatTextView =
                findViewById<AppCompatTextView>(ViewIds.add_mission_mission_repeat)
            repeatTextView.text = getString(R.string.one_time_per_day)
        }


        // The icon is resolved by resource name at runtime, so iconName must match a drawable.
        val iconId: Int = CoachUtils.getDrawableResourceId(applicationContext, mission.iconName)
        val icon = findViewById<ImageView>(ViewIds.add_mission_mission_icon)
        icon.setImageResource(iconId)

        // Hide this icon for recurring missions
        if (mission.isRecurring) {
            findViewById<ImageView>(ViewIds.add_mission_mission_linked_icon).visibility = View.GONE
        } else {
            findViewById<ImageView>(ViewIds.add_mission_mission_linked_icon).visibility = View.VISIBLE
        }

        // Check to see if the mission has been enabled.  If it has, show the checkmark
        if (mission.isEnabled) {
            findViewById<ImageView>(ViewIds.add_mission_mission_check_icon)
                .setVisibility(View.VISIBLE)
        } else {
            findViewById<ImageView>(ViewIds.add_mission_mission_check_icon).visibility = View.GONE
        }

        // Hide the expand details if there isn't any text in the details block
        if (mission.detail != null && mission.detail!!.length != 0) {
            val layoutInflater = getLayoutInflater()
            val container = findViewById<LinearLayout>(ViewIds.add_mission_mission_layout_why_matters_content)
            ContentRenderer.renderContent(this@Act_add_mission_mission, layoutInflater, container, mission.detail!!,
                R.dimen.txt_normal, R.dimen.padding_mlarge, R.color.black, false
            )

        } else {
            // Hide the detail
            findViewById<LinearLayout>(ViewIds.add_mission_mission_layout_why_matters).visibility =
                View.GONE
        }

        // Hide the tips button if no code is entered
        if (mission.code != null && mission.code!!.length == 0) {
            findViewById<AppCompatButton>(ViewIds.add_mission_mission_btn_tips_for_success).visibility = View.GONE
        } else if (mission.code == null) {
            findViewById<AppCompatButton>(ViewIds.add_mission_mission_btn_tips_for_success).visibility =
                View.GONE
        }

        // Display the correct details based on type
        if (type == AppConstants.getTypeAddPeople() ||
            type == AppConstants.getTypeAddActivities() ||
            type == AppConstants.getTypeAddChannels()
        ) {
            // Hide by default
            findViewById<LinearLayout>(ViewIds.add_mission_mission_layout_hint).visibility = View.GONE
            // Attempt to pull the hint from the mission
            if (CoachUtils.hasNonNullJsonValue(checkIn, "hint")) {
                val hintText = findViewById<AppCompatTextView>(ViewIds.add_mission_mission_hint)
                hintText.text = checkIn.getString("hint")
                findViewById<LinearLayout>(ViewIds.add_mission_mission_layout_hint).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(ViewIds.add_mission_mission_layout_hint).visibility = View.GONE
            }
        } else {
            findViewById<LinearLayout>(ViewIds.add_mission_mission_layout_hint).visibility =
                View.GONE
        }

        // Show the optional icon if the mission is optional
        if (mission.isOptional) {
            findViewById<ImageView>(ViewIds.add_mission_mission_optional_icon).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(ViewIds.add_mission_mission_optional_icon).visibility = View.GONE
        }
        val level: Int = CoachHelpers.getLevel(applicationContext)
        // A locked mission gets an "available on level N" label and a greyed look, e.g. level 2
        // with order 4 shows "<available_on_level> 4". The button stays enabled, so clicks still
        // reach the handlers, which repeat the level check.
        if (level < mission.order!!) {

            // Rewrite an appropriate string
            val availableOnLevelBuilder = StringBuilder(getString(R.string.available_on_level))
                .append(" ").append(mission.order.toString())
            findViewById<AppCompatButton>(ViewIds.add_mission_mission_btn_add_mission).text = availableOnLevelBuilder

            // Adjust the button to be disabled
            findViewById<AppCompatButton>(ViewIds.add_mission_mission_btn_add_mission).setTextColor(
                ContextCompat.getColor(applicationContext, R.color.black_light)
            )
            findViewById<AppCompatButton>(ViewIds.add_mission_mission_btn_add_mission)
                .setBackgroundResource(R.drawable.button_border_dark_grey_disabled)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow just finishes this screen rather than navigating to a declared parent.
            android.R.id.home -> {
                this.finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
