/*
 * Shows one saved emotion entry, a Rating passed in the launching intent, and lets the user reopen
 * it in the flow activity, either from the start or at part 1, 2 or 3, or delete it. onCreate
 * reads the entry, applies level theming and the status-bar margin, writes the date and wires the
 * buttons. bindContent then fills in the emotion, the rating label, the secondary emotions, the
 * tags and the feedback text. All four flow launches share one request code, and a RESULT_OK
 * coming back closes this screen. A confirmed delete or the toolbar home item also closes it.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_emotion_detector

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable
import app.model.Rating
import gov.va.mobilehealth.ncptsd.couplescoach.R
import java.text.SimpleDateFormat
import org.json.JSONArray

class Act_emotion_detector_detail : BaseBadgeActivity() {
    /**
     * Set only in onCreate from the "emotion" extra; bindContent and every click handler read it,
     * so they must not run before that assignment.
     */
    lateinit var emotion: Rating
    /**
     * Shared by all four flow launches and matched again in onActivityResult, so a change must
     * keep both sides equal.
     */
    private val requestCode = 233

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only the presence of a bundle is checked here; the cast below still needs the "emotion"
        // extra to hold a Rating.
        if (intent.extras == null) {
            finish()
            return
        }

        emotion = intent.getSerializableExtra("emotion") as Rating
        setContentView(R.layout.act_emotion_detector_detail)

        LevelTheme.applyLevelToolbarColor(this.applicationContext,findViewById(R.id.emotion_detector_detail_toolbar)  )
        LevelTheme.applyUserLevelBackground(this.applicationContext,findViewById(R.id.emotion_detector_detail_layout)  )
        LevelTheme.applyLevelGroupColor(this.applicationContext,findViewById(R.id.emotion_detector_detail_layout_time)  )
       
        // top margin of the status bar's height on the toolbar
        val params = (findViewById(R.id.emotion_detector_detail_toolbar) as Toolbar).layoutParams as LinearLayout.LayoutParams
        // Pushes the toolbar down by the status bar height, so the themed toolbar sits below the
        // status bar instead of under it.
        params.setMargins(0, CoachUtils.getStatusBarHeight(this@Act_emotion_detector_detail.applicationContext), 0, 0)

        // Both formats use the device's default locale; in an English locale a time of 14:05
        // renders as "02:05 PM", and the R.string.at text joins it to the date.
        val dateFormat = SimpleDateFormat("MM/dd/yyyy")
        val timeFormat = SimpleDateFormat("hh:mm aa")
        val dateTime = StringBuilder(dateFormat.format(emotion.timestamp))
            .append(" ")
            .append(getString(R.string.at))
            .append(" ")
            .append(timeFormat.format(emotion.timestamp))
        findViewById<AppCompatTextView>(R.id.tv_act_emotion_detector_detail_date)
            .text = dateTime

        // The settings icon opens the flow with no startPart extra, unlike the three part buttons.
        findViewById<ImageViewClickable>(R.id.iv_act_emotion_detector_detail_settings)
            .setOnClickListener { openFlow(this, it) }

        findViewById<ImageViewClickable>(R.id.btn_act_emotion_detector_detail_part1)
            .setOnClickListener { openFlowAtPart1(this, it) }

        findViewById<ImageViewClickable>(R.id.btn_act_emotion_detector_detail_part2)
            .setOnClickListener { openFlowAtPart2(this, it) }

        findViewById<ImageViewClickable>(R.id.btn_act_emotion_detector_detail_part3)
            .setOnClickListener { openFlowAtPart3(this, it) }

        findViewById<AppCompatButton>(R.id.btn_act_emotion_detector_detail_remove_notification)
            .setOnClickListener { confirmRemove(this, it) }

        bindContent()

        setSupportActionBar(findViewById(R.id.emotion_detector_detail_toolbar))
        supportActionBar?.let { actionBar ->
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
            actionBar.setDisplayShowTitleEnabled(false)
            actionBar.setHomeAsUpIndicator(R.drawable.icon_back_white)
        }
    }

    /**
     * Reads primary, level, secondary and tags from the entry. Secondary views are appended rather
     * than replaced, so calling this twice shows every secondary emotion twice.
     */
    fun bindContent() {
        emotion.apply {
            findViewById<AppCompatTextView>(R.id.tv_act_emotion_detector_detail_emotion)
                .text = primary

            // The stored level is turned into a string resource id by getSuccessLabel, and only
            // that label is shown, not the number.
            val label = getString(getSuccessLabel(level))
            findViewById<AppCompatTextView>(R.id.tv_act_emotion_detector_detail_rating)
                .text = label

            // secondary must be a JSON array string whose items are read with getString; a
            // malformed value makes the JSONArray constructor throw JSONException. Each item
            // becomes one text view, added in array order.
            val arr = JSONArray(secondary)
            for (i in 0 until arr.length()) {
                val text = arr.getString(i)
                AppCompatTextView(this@Act_emotion_detector_detail).also { view ->
                    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.txt_normal).toFloat())
                    view.setTextColor(ContextCompat.getColor(applicationContext, R.color.black))
                    view.typeface = ResourcesCompat.getFont(applicationContext, R.font.font_regular)
                    view.text = text
                    findViewById<LinearLayout>(R.id.ll_act_emotion_detector_detail_secondary_emotions)
                        .addView(view)
                }
            }

            findViewById<AppCompatTextView>(R.id.tv_act_emotion_detector_detail_tags)
                .text = tags

            // The match is exact and case-sensitive. Only these four values get the caring/safe
            // feedback asset, and any other primary, including another spelling, gets the general
            // one.
            if (primary == "Happiness" || primary == "Powerful" || primary == "Safe" || primary == "Caring or Love") {
                // The !! makes a null result from readAssetText throw here instead of rendering
                // empty feedback.
                ContentRenderer.renderContent(this@Act_emotion_detector_detail,
                    layoutInflater,
                    findViewById(R.id.emotion_detector_layout_feedback),
                    CoachUtils.readAssetText(this@Act_emotion_detector_detail.applicationContext, "text_emotion_detector_feedback_caring_safe.json")!!,
                    R.dimen.txt_normal, R.dimen.padding_mlarge, android.R.color.black, false)
            } else {
                ContentRenderer.renderContent(this@Act_emotion_detector_detail,
                    layoutInflater,
                    findViewById(R.id.emotion_detector_layout_feedback),
                    CoachUtils.readAssetText(this@Act_emotion_detector_detail.applicationContext, "text_emotion_detector_feedback.json")!!,
                    R.dimen.txt_normal, R.dimen.padding_mlarge, android.R.color.black, false)
            }
        }

    }

    // open the flow from its start
    private fun openFlow(context: Act_emotion_detector_detail, view: View) {
        (Intent(context.applicationContext, Act_emotion_detector_flow::class.java)).let { intent ->
            intent.putExtra("emotion", emotion)
            context.startActivityForResult(intent, context.requestCode)
        }
    }

    // open the flow at part 1
    private fun openFlowAtPart1(context: Act_emotion_detector_detail, view: View) {
        (Intent(context.applicationContext, Act_emotion_detector_flow::class.java)).also { intent ->
            intent.putExtra("emotion", emotion)
            // Parts 1 to 3 are sent as the "startPart" int extra alongside the same entry the
            // settings icon sends.
            intent.putExtra("startPart", 1)
            context.startActivityForResult(intent, context.requestCode)
        }
    }

    // open the flow at part 2
    private fun openFlowAtPart2(context: Act_emotion_detector_detail, view: View) {
        (Intent(context.applicationContext, Act_emotion_detector_flow::class.java)).also { intent ->
            intent.putExtra("emotion", emotion)
            intent.putExtra("startPart", 2)
            context.startActivityForResult(intent, context.requestCode)
        }
    }

    // open the flow at part 3
    private fun openFlowAtPart3(context: Act_emotion_detector_detail, view: View) {
        (Intent(context.applicationContext, Act_emotion_detector_flow::class.java)).also { intent ->
            intent.putExtra("emotion", emotion)
            intent.putExtra("startPart", 3)
            context.startActivityForResult(intent, context.requestCode)
        }
    }

    /**
     * Maps a level to a label in bands of ten. For example, 45 falls in 40..49 and gives
     * some_success, and 72 gives very_succesful. Any value outside 0..99, including negatives,
     * reaches else and gives completely_successful.
     */
    fun getSuccessLabel(value: Int): Int = when (value) {
        in 0..9 -> R.string.completely_unsuccessful
        in 10..19 -> R.string.tiny_success
        in 20..29 -> R.string.a_little_success
        in 30..39, in 40..49 -> R.string.some_success
        in 50..59, in 60..69 -> R.string.successful
        in 70..79 -> R.string.very_succesful
        in 80..89, in 90..99 -> R.string.highly_succesful
        else -> R.string.completely_successful
    }

    // Remove Emotion Dialog
    private fun confirmRemove(context: Act_emotion_detector_detail, view: View) {
        val message = getString(R.string.really_remove_emotion)
        // Yes deletes the entry by its number, dismisses the dialog and closes the screen. No only
        // dismisses, so the entry stays shown.
        CoachUtils.createAlertDialog(context, message)
            .setPositiveButton(R.string.yes) { dialog, _ ->
                ChangeRepository(context).deleteEmotion(emotion.number)
                dialog?.dismiss()
                // Closing after the delete keeps the user from seeing or reopening an entry that
                // has just been removed.
                context.finish()
            }.setNegativeButton(R.string.no) { dialog, _ ->
                dialog?.dismiss() }
            .create()
            .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A flow return with any other result code, such as a cancel, leaves this screen open with
        // the content it already shows.
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home arrow finishes the activity but still falls through to super, so the value
        // returned is whatever super gives.
        if (item.itemId == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }
}
