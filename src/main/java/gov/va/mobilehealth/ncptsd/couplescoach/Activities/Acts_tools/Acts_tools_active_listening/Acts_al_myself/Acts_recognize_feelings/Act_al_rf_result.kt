package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_active_listening.Acts_al_myself.Acts_recognize_feelings

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import app.dialogs.ActiveListeningDoneDialog
import app.model.Timestamps
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ToolDataStore
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R
import org.json.JSONArray
import org.json.JSONObject

/**
 * An activity that shows the result of the 'recognize feelings' active listening tool intended for yourself.
 *
 * Receives {
 *      String "result": JSON array of JSONObjects with the keys '"content"' and '"type"' to identify the
 *              content and type.
 *      boolean "atLeastOne": is the user able to name at least one feeling correctly?
 *      boolean "multiple": has the user named multiple feelings?
 *      boolean "feelings_in_multiple": are the feelings in multiple named?
 *      ArrayList<String> "feelings_correct": list of correctly named feelings.
 * }
 */
class Act_al_rf_result : BaseBadgeActivity() {
    /**
     * The input result JSON.
     */
    lateinit var resultJson: String

    /**
     * The list of feelings that the user named correctly.
     */
    lateinit var feelingsCorrect: ArrayList<String>

    /**
     * Does the user name at least one feeling correctly.
     */
    private var atLeastOne = true

    /**
     * Has the user named multiple feelings.
     */
    private var multiple = true

    /**
     * Are the feelings in multiple named.
     */
    private var feelingsInMultiple = true

    /**
     * Override onCreate
     * @param savedInstanceState The bundle passed to onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without extras the tool result can't be read, so the activity closes before any view is
        // set up. Extras that lack "result" or "feelings_correct" still throw at the !! reads
        // below.
        if (intent.extras == null) {
            finish()
            return
        }

        // Read the outcome of the tool.
        resultJson = intent.getStringExtra("result")!!
        feelingsCorrect = intent.getStringArrayListExtra("feelings_correct")!!
        // A missing flag defaults to true, so by default the correct-feelings list is inserted.
        atLeastOne = intent.getBooleanExtra("atLeastOne", true)
        multiple = intent.getBooleanExtra("multiple", true)
        feelingsInMultiple = intent.getBooleanExtra("feelings_in_multiple", true)

        // Setup views.
        setContentView(R.layout.act_active_listening_recognize_feelings_result)

        var toolbar = findViewById<Toolbar>(R.id.recognize_feelings_result_toolbar)
        // Apply the level colors to the toolbar, the background and the refresh button.
        LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)
        LevelTheme.applyUserLevelBackground(applicationContext, findViewById<LinearLayout>(R.id.recognize_feelings_result_layout))
        LevelTheme.applyLevelButtonBackground(applicationContext, findViewById<LinearLayout>(R.id.recognize_feelings_result_btn_refresh))

        // Set margin from top to avoid Action bar on top.
        var layoutParams = findViewById<Toolbar>(R.id.recognize_feelings_result_toolbar).layoutParams as LinearLayout.LayoutParams
        // Based on status bar height
        val statusBarHeight = CoachUtils.getStatusBarHeight(applicationContext)
        layoutParams.setMargins(0, statusBarHeight, 0, 0)

        // Update the display based on the constructed JSON.
        val jsonDisplay = buildResultJson()
        val inflater = layoutInflater
        val resultLayoutContent = findViewById<LinearLayout>(R.id.recognize_feelings_result_layout_content)
        ContentRenderer.renderContent(this, inflater, resultLayoutContent, jsonDisplay, R.dimen.txt_normal, R.dimen.padding_large, android.R.color.black, false)

        val refreshButton = findViewById<LinearLayout>(R.id.recognize_feelings_result_btn_refresh)
        refreshButton.setOnClickListener {
            // Return the refresh result code.
            setResult(Act_al_rf_hear.getNextCode())
            finish()
        }

        val continueButton = findViewById<TextViewClickable>(R.id.recognize_feelings_result_txt_continue)
        continueButton.setOnClickListener(View.OnClickListener {
            val curTimestamps = ToolDataStore.loadActiveListeningDates(applicationContext)
                    ?: Timestamps()
            // deletedTime is overwritten on every tap on continue and saved before the checks
            // below.
            curTimestamps.deletedTime = System.currentTimeMillis()

            CoachUtils.saveObjectToFile(applicationContext, curTimestamps, AppConstants.FILE_AL_DATES)
            // deletedTime was just set, so in practice only createdTime or updatedTime can still
            // be -1 here. In that case the activity finishes with RESULT_OK without reading the
            // done preference or showing the dialog.
            if (curTimestamps.createdTime == -1L || curTimestamps.updatedTime == -1L || curTimestamps.deletedTime == -1L) {
                setResult(Activity.RESULT_OK)
                finish()
                return@OnClickListener
            }

            if (CoachUtils.getBooleanPreference(applicationContext, AppConstants.activeListeningDoneKey(), false)) {
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                // The activity stays open while the dialog is shown; only the preference branch
                // finishes it here.
                val dialog = ActiveListeningDoneDialog()
                dialog.setPartner(false)
                dialog.show(supportFragmentManager, null)
            }
        })

        // Setup toolbar.
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    /**
     * Build the result JSON.
     * @return The result json.
     */
    fun buildResultJson(): String {
        // Start with the initial result JSON.
        val resultObjects = JSONArray(resultJson)
        // Build the new JSON.
        val jsonArray = JSONArray()
        // Keep the first element in front.
        jsonArray.put(resultObjects.get(0))

        // The first element of the result array always stays first; get(0) throws JSONException if
        // the array is empty. atLeastOne takes priority over the multiple checks. Both branches
        // insert the same list at index 1. For example, [A, B, C] with feelings ["x", "y"] becomes
        // [A, {"type":"list","content":["x","y"]}, B, C]. If neither branch runs, the output has
        // the same elements as the input.
        if (atLeastOne) {
            // Add the list of feelings correct onto the jsonArray.
            val feelingsCorrectArr = JSONArray()
            for (feeling in feelingsCorrect) {
                feelingsCorrectArr.put(feeling)
            }
            jsonArray.put(JSONObject().put("type", "list").put("content", feelingsCorrectArr))
        } else if (multiple && feelingsInMultiple) {
            // Add the list of feelings correct onto the jsonArray.
            val feelingsCorrectArr = JSONArray()
            for (feeling in feelingsCorrect) {
                feelingsCorrectArr.put(feeling)
            }
            jsonArray.put(JSONObject().put("type", "list").put("content", feelingsCorrectArr))
        }

        // Add the rest of the content.
        //  Indexing at 1 because the first element was already added.
        for (i in 1..resultObjects.length() - 1) {
            // With a one-element result this range is empty and nothing more is added.
            jsonArray.put(resultObjects.get(i))
        }
        // Return the json string.
        return jsonArray.toString()
    }

    /**
     * Override the onOptionsItemSelected method.
     * @param item The item selected.
     * @return Whether original onOptionsItemSelected should be called.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish() // Go previous activity.
        }
        // super still runs after finish(), so other items keep the default handling.
        return super.onOptionsItemSelected(item)
    }
}
