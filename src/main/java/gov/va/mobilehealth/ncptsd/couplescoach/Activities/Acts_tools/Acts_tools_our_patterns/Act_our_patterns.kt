/*
 * Shows a couple's pattern result from the saved local record, with actions to read feedback,
 * share the result, retake the questionnaire, open info and toggle the tool as a favorite.
 * onCreate builds the screen and starts a fetch of the partner's answers only when the tutorial is
 * seen and the local result is already shared. onDataLoaded or onError later closes the progress
 * dialog. onResume reloads the saved result each time, redraws the title, and enables the share
 * and partner-feedback buttons from the shared flag and from answerPoints. Sharing goes through
 * ShareResultsDialog, and showSharedConfirmation or onShareFailure close that dialog afterwards.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_our_patterns

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import de.hdodenhof.circleimageview.CircleImageView
import app.res.ViewIds
import app.model.ZalviLixResult
import app.dialogs.PartnerResetDialog
import app.dialogs.ShareResultsDialog
import app.sync.tasks.ContentFetchTask
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.ReminderListener
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.SessionListener
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ProgressDialog2
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Range
import gov.va.mobilehealth.ncptsd.couplescoach.R
import java.util.Date
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class Act_our_patterns : BaseBadgeActivity(), ReminderListener, SessionListener {
    /**
     * Progress dialog opened in onCreate while partner answers are fetched; onDataLoaded and
     * onError both dismiss it.
     */
    lateinit var pd: ProgressDialog2
    lateinit var helperTools: ChangeRepository
    /**
     * Reloaded from ChangeRepository on every onResume; it is null when no result has been saved,
     * and the click handlers that use !! on it throw in that case.
     */
    private var patternResult: ZalviLixResult? = null
    /**
     * Kept after openShareDialog so the share callbacks can dismiss it and its progress dialog; it
     * is still null if share was never opened.
     */
    private var shareDialog: ShareResultsDialog? = null
    /**
     * Stays null until onDataLoaded gets non-empty data; onResume enables partner feedback only
     * when it is set.
     */
    private var answerPoints: ArrayList<Range>? = null
    lateinit var helper: UserDataDbHelper

    private fun openFeedback(view: View) {
        val intent = Intent(applicationContext, Act_our_patterns_feedback::class.java)
        // Both patterns are passed so the feedback screen can show them without reading storage
        // again.
        intent.putExtra("user_pattern", patternResult!!.userPattern)
        intent.putExtra("partner_pattern", patternResult!!.partnerPattern)
        intent.putExtra("forShowing", true)
        startActivity(intent)
    }

    private fun openPartnerFeedback(view: View) {
        val intent = Intent(applicationContext, Act_our_patterns_partner_feedback::class.java)
        // Can still be null here; the partner-feedback button is enabled only once answers have
        // loaded.
        intent.putExtra("q_points", answerPoints)
        startActivity(intent)
    }

    private fun openShareDialog(view: View) {
        shareDialog = ShareResultsDialog()
        // The payload is built when the dialog opens, so its date is the moment the user tapped
        // share.
        shareDialog!!.configure("ZalviLix", buildResultJson(), this)
        shareDialog!!.show(supportFragmentManager, "")
    }

    private fun openQuestionary(view: View) {
        startActivity(Intent(applicationContext, Act_our_patterns_questionary::class.java))
    }

    private fun openInfo(view: View) {
        val intent = Intent(applicationContext, Act_our_patterns_info::class.java)
        // "start" is set to false to open the info screen in its viewing mode, not as the first
        // step of a flow.
        intent.putExtra("start", false)
        startActivity(intent)
    }

    private fun toggleFavorite(view: View) {
        // The favorite state lives in the database row for this tool, so the check and the insert
        // or delete use the same id.
        if (!helper.hasTool(ToolIds.zalviLix())) {
            // Stores the user's current level from preferences, or the default level if none is
            // saved; the !! throws if the preferences object is null.
            helper.insertTool(ToolIds.zalviLix(), CoachUtils.getPreferences(applicationContext)?.getInt(AppConstants.getLevelKey(), AppConstants.getDefaultLevel())!!)
            findViewById<ImageViewClickable>(ViewIds.our_patterns_img_favorite).setImageResource(R.drawable.icon_favorite_full)
            findViewById<ImageViewClickable>(ViewIds.our_patterns_img_favorite).announceForAccessibility(getString(R.string.tool_favorited))
            // The description names the opposite action, so screen readers offer "unfavorite" once
            // the tool is favorited.
            CoachUtils.setDescription(applicationContext, findViewById<ImageViewClickable>(ViewIds.our_patterns_img_favorite), getString(R.string.unfavorite_tool))
        } else {
            helper.deleteTool(ToolIds.zalviLix())
            findViewById<ImageViewClickable>(ViewIds.our_patterns_img_favorite).setImageResource(R.drawable.icon_favorite_border)
            findViewById<ImageViewClickable>(ViewIds.our_patterns_img_favorite).announceForAccessibility(getString(R.string.tool_unfavorite))
            CoachUtils.setDescription(applicationContext, findViewById<ImageViewClickable>(ViewIds.our_patterns_img_favorite), getString(R.string.favorite_tool))
        }
        // The application-wide flag is set on both branches, so another screen's favorites list
        // can notice the change.
        CoachHelpers.setFavoritesChanged(application, true)
    }

    override fun showDialog() {
        PartnerResetDialog().show(supportFragmentManager, null)
    }

    override fun showSharedConfirmation() {
        val h = ChangeRepository(applicationContext)
        // Marks the saved result as shared by its id, so later onResume calls keep share disabled.
        h.setZalviLixShared(patternResult!!.id)
        findViewById<AppCompatButton>(ViewIds.our_patterns_btn_share).isEnabled = false
        // The dialog's own progress indicator is closed before the dialog itself.
        shareDialog!!.pD.dismiss()
        shareDialog!!.dismiss()
        CoachUtils.showOkDialog(this, getString(R.string.results_shared_with_partner))
    }

    fun buildResultJson(): String {
        // Milliseconds since CoachHelpers.getEpochStart(); for example, 90,500 ms becomes 90
        // seconds below, because toSeconds truncates.
        val l = Date().time - CoachHelpers.getEpochStart()
        val jData = JSONObject()
        // isMine is always true in the payload built here.
        jData.put("isMine", true)
        jData.put("partnerApproach", patternResult!!.partnerApproach)
        jData.put("userApproach", patternResult!!.userApproach)
        jData.put("partnerAvoidance", patternResult!!.partnerAvoidance)
        jData.put("userAvoidance", patternResult!!.userAvoidance)
        jData.put("date", TimeUnit.MILLISECONDS.toSeconds(l))
        // The stored answers are nested as a JSON object, not as a string.
        jData.put("answers", JSONObject(patternResult!!.answers))
        return jData.toString()
    }

    override fun onError(error: String) {
        CoachUtils.showOkDialog(this, error)
        // Closes the fetch progress dialog opened in onCreate.
        pd.dismiss()
    }

    fun updateResultIcons() {
        if (patternResult != null) {
            val title = java.lang.StringBuilder()
            val a = Act_our_patterns_feedback.PATTERN_USER_HIGH
            val b = Act_our_patterns_feedback.PATTERN_USER_LOW
            // Inclusive range check between PATTERN_USER_HIGH and PATTERN_USER_LOW; a value inside
            // it counts as approach, and otherwise PATTERN_TIE decides between mixed and
            // avoidance.
            if (a <= patternResult!!.userPattern && patternResult!!.userPattern <= b) {
                // Approach
                findViewById<CircleImageView>(ViewIds.our_patterns_img_result).setImageResource(R.drawable.our_patterns_approach)
                title.append(getString(R.string.approach))
            } else {
                // Mix/Avoid
                if (patternResult!!.userPattern == Act_our_patterns_feedback.PATTERN_TIE) {
                    findViewById<CircleImageView>(ViewIds.our_patterns_img_result).setImageResource(R.drawable.our_patterns_mixed_user_approach)
                    title.append(getString(R.string.mixed))
                } else {
                    findViewById<CircleImageView>(ViewIds.our_patterns_img_result).setImageResource(R.drawable.our_patterns_avoid)
                    title.append(getString(R.string.avoidance))
                }
            }
            // The title reads user/partner, for example "Approach/Avoidance" when the user is in
            // range and the partner is neither in range nor a tie.
            title.append("/")
            val b1 = Act_our_patterns_feedback.PATTERN_USER_HIGH
            val b2 = Act_our_patterns_feedback.PATTERN_USER_LOW
            if (b1 <= patternResult!!.partnerPattern && patternResult!!.partnerPattern <= b2) {
                // Approach
                findViewById<CircleImageView>(ViewIds.our_patterns_img_result).setImageResource(R.drawable.our_patterns_approach)
                title.append(getString(R.string.approach))
            } else {
                // Mix/Avoid
                if (patternResult!!.partnerPattern == Act_our_patterns_feedback.PATTERN_TIE) {
                    findViewById<CircleImageView>(ViewIds.our_patterns_img_result).setImageResource(R.drawable.our_patterns_mixed_partner_approach)
                    title.append(getString(R.string.mixed))
                } else {
                    findViewById<CircleImageView>(ViewIds.our_patterns_img_result).setImageResource(R.drawable.our_patterns_avoid)
                    title.append(getString(R.string.avoidance))
                }
            }
            // When patternResult is null this method changes nothing, so the title and image stay
            // as the layout set them.
            findViewById<AppCompatTextView>(ViewIds.our_patterns_txt_title).text = title
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_our_patterns)
        LevelTheme.applyLevelToolbarColor(applicationContext, findViewById<Toolbar>(ViewIds.our_patterns_toolbar))
        LevelTheme.applyUserLevelBackground(applicationContext, findViewById<LinearLayout>(ViewIds.our_patterns_layout))
        val params = findViewById<Toolbar>(ViewIds.our_patterns_toolbar).layoutParams as LinearLayout.LayoutParams
        // The toolbar is pushed down by the status bar height so it is not drawn under it.
        params.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        // The result image is a square one third of the real screen width; for example, 1080 px
        // gives 360 × 360.
        val imageSize = CoachUtils.getRealScreenWidth(this) / 3
        findViewById<CircleImageView>(ViewIds.our_patterns_img_result).layoutParams.width = imageSize
        findViewById<CircleImageView>(ViewIds.our_patterns_img_result).layoutParams.height = imageSize

        pd = ProgressDialog2(this)
        helper = UserDataDbHelper(applicationContext)
        helperTools = ChangeRepository(applicationContext)
        // Partner answers are fetched only after the tutorial is seen and a local result exists
        // and is already shared. The progress dialog is closed by onDataLoaded or onError.
        if (CoachHelpers.isTutorialSeen(applicationContext) && helperTools.getZalviLixResult() != null && helperTools.getZalviLixResult()!!.isShared) {
            ContentFetchTask(applicationContext, "ZalviLix", this).execute()
            pd.show()
        }

        findViewById<AppCompatButton>(ViewIds.our_patterns_btn_feedback).setOnClickListener { openFeedback(it) }
        findViewById<AppCompatButton>(ViewIds.our_patterns_btn_partner_feedback).setOnClickListener { openPartnerFeedback(it) }
        findViewById<AppCompatButton>(ViewIds.our_patterns_btn_share).setOnClickListener { openShareDialog(it) }
        findViewById<AppCompatButton>(ViewIds.our_patterns_btn_questionary).setOnClickListener { openQuestionary(it) }
        findViewById<ImageViewClickable>(ViewIds.our_patterns_img_info).setOnClickListener { openInfo(it) }
        findViewById<ImageViewClickable>(ViewIds.our_patterns_img_favorite).setOnClickListener { toggleFavorite(it) }

        // Sets the initial favorite icon and description to match the database, in the same way
        // toggleFavorite does.
        if (helper.hasTool(ToolIds.zalviLix())) {
            CoachUtils.setDescription(applicationContext, findViewById<ImageViewClickable>(ViewIds.our_patterns_img_favorite), getString(R.string.unfavorite_tool))
            findViewById<ImageViewClickable>(ViewIds.our_patterns_img_favorite).setImageResource(R.drawable.icon_favorite_full)
        } else {
            CoachUtils.setDescription(applicationContext, findViewById<ImageViewClickable>(ViewIds.our_patterns_img_favorite), getString(R.string.favorite_tool))
            findViewById<ImageViewClickable>(ViewIds.our_patterns_img_favorite).setImageResource(R.drawable.icon_favorite_border)
        }
        // Finishes an info screen still held in the info class, so pressing back from here does
        // not return to it.
        if (Act_our_patterns_info.getActivity() != null) {
            Act_our_patterns_info.getActivity()?.finish()
        }
        setSupportActionBar(findViewById<Toolbar>(ViewIds.our_patterns_toolbar))
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Home finishes the screen, and the item is still passed to super.
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Re-read on each resume so a retaken questionnaire or a new share shows up on return.
        patternResult = helperTools.getZalviLixResult()
        updateResultIcons()
        if (!CoachHelpers.isTutorialSeen(applicationContext)) {
            // Before the tutorial is seen, partner feedback is disabled and the share button is
            // left as the layout set it.
            findViewById<AppCompatButton>(ViewIds.our_patterns_btn_partner_feedback).isEnabled = false
        } else if (patternResult != null) {
            // Once the result is shared and the partner's answers are loaded, only share is
            // disabled; partner feedback keeps the state onDataLoaded gave it.
            if (patternResult!!.isShared && answerPoints != null) {
                findViewById<AppCompatButton>(ViewIds.our_patterns_btn_share).isEnabled = false
            } else {
                findViewById<AppCompatButton>(ViewIds.our_patterns_btn_share).isEnabled = !patternResult!!.isShared
                // If the fetch has not finished yet, this stays disabled until onDataLoaded
                // enables it.
                findViewById<AppCompatButton>(ViewIds.our_patterns_btn_partner_feedback).isEnabled = answerPoints != null
            }
        }
    }

    override fun onDataLoaded(data: String) {
        // An empty response disables partner feedback and leaves answerPoints null.
        findViewById<AppCompatButton>(ViewIds.our_patterns_btn_partner_feedback).isEnabled = data.isNotEmpty()
        if (data.isNotEmpty()) {
            val json = JSONObject(data)
            answerPoints = ArrayList()
            // Keys "0" to "7" of "answers" become Range(1..8, value); for example, {"0":3} gives
            // Range(1, 3). A missing key throws a JSONException before pd is dismissed.
            answerPoints!!.add(Range(1, json.getJSONObject("answers").getInt("0")))
            answerPoints!!.add(Range(2, json.getJSONObject("answers").getInt("1")))
            answerPoints!!.add(Range(3, json.getJSONObject("answers").getInt("2")))
            answerPoints!!.add(Range(4, json.getJSONObject("answers").getInt("3")))
            answerPoints!!.add(Range(5, json.getJSONObject("answers").getInt("4")))
            answerPoints!!.add(Range(6, json.getJSONObject("answers").getInt("5")))
            answerPoints!!.add(Range(7, json.getJSONObject("answers").getInt("6")))
            answerPoints!!.add(Range(8, json.getJSONObject("answers").getInt("7")))
        }
        pd.dismiss()
    }

    override fun onShareFailure(error: String) {
        // Only the progress indicator is closed, so the share dialog stays open after the error is
        // shown.
        shareDialog!!.pD.dismiss()
        CoachUtils.showOkDialog(this, error)
    }
}
