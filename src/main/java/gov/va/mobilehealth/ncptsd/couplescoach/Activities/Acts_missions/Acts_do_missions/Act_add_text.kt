/*
 * An editor screen for one piece of text that returns the edited text to the activity that started
 * it. Any "text" extra is loaded into the editor when the screen opens. Done sends the text back
 * with RESULT_OK. Cancel closes without calling setResult, so the caller gets Android's default
 * RESULT_CANCELED. The finish override hides the soft keyboard on every exit that goes through
 * finish.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Acts_do_missions

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_add_text : BaseBadgeActivity() {

    private fun onCancelClick(view: View) {
        finish()
    }

    private fun onSubmitClick(view: View) {
        val result = Intent()

        val data = findViewById<AppCompatEditText>(R.id.add_text_edt)
        // An empty editor returns an empty string, not null.
        result.putExtra("text", data.text.toString())

        setResult(Activity.RESULT_OK, result)
        finish()
    }

    /**
     * Done and Cancel both end here, so the keyboard is hidden before either one closes the
     * screen.
     */
    override fun finish() {
        val text = findViewById<AppCompatEditText>(R.id.add_text_edt)
        CoachUtils.hideSoftKeyboard(this, text)
        super.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_add_text)
        val toolbar = findViewById<Toolbar>(R.id.add_text_toolbar)
        LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)
        LevelTheme.applyLevelGroupColor(applicationContext, findViewById<LinearLayout>(R.id.add_text_layout))

        val toolbarParams = toolbar.layoutParams as LinearLayout.LayoutParams
        // Setting a top margin equal to the status bar height keeps the toolbar below it. The cast
        // requires the toolbar's parent to be a LinearLayout.
        toolbarParams.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        findViewById<TextViewClickable>(R.id.add_text_cancel).setOnClickListener { view -> onCancelClick(view) }

        findViewById<TextViewClickable>(R.id.add_text_done).setOnClickListener { view -> onSubmitClick(view) }

        // The editor is pre-filled only when the intent carries extras.
        if (intent.extras != null) {
            findViewById<AppCompatEditText>(R.id.add_text_edt).setText(intent.getStringExtra("text"))
        }

        CoachUtils.toggleKeyboard(applicationContext)

        // Set up the toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowTitleEnabled(false)
    }
}
