/*
 * Shows one randomly chosen suggestion at a time from a JSON array of strings passed in the
 * intent, with a button that draws another. onCreate parses the array before any view or click
 * handler that reads it is set up, and then shows the first pick. Without intent extras the
 * activity finishes at once and never sets its layout.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_our_patterns

import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.widget.LinearLayout
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.R
import org.json.JSONArray
import kotlin.random.Random

class Act_our_patterns_suggestions : BaseBadgeActivity() {
    /**
     * Parsed from the "c_ref" string extra in onCreate. It must be set before showNextSuggestion
     * runs.
     */
    lateinit var c_ref: JSONArray

    fun showNextSuggestion() {
        // The index is drawn uniformly from 0 until the array length, so the same suggestion can
        // come up twice in a row. With an empty array, Random.nextInt(0) throws
        // IllegalArgumentException, so the array needs at least one entry. For example, with 3
        // entries the index is 0, 1 or 2.
        val string: String = this.c_ref.getString(Random.nextInt(this.c_ref.length()))
        this.findViewById<AppCompatTextView>(R.id.our_pattern_suggestions_txt).setText(string)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no extras there is nothing to show, so the activity ends before parsing or
        // inflating anything.
        if (this.getIntent().getExtras() == null) {
            this.finish()
        } else {
            // Parsing comes before the button listener and the first showNextSuggestion call, both
            // of which read c_ref.
            this.c_ref = JSONArray(this.getIntent().getStringExtra("c_ref"))
            this.setContentView(R.layout.act_our_patterns_suggestions)
            val mTopToolbar: Toolbar = this.findViewById<Toolbar>(R.id.our_patterns_suggestions_toolbar)
            var appContext: Context = this.getApplicationContext()

            LevelTheme.applyLevelToolbarColor(appContext, mTopToolbar)
            val layout: LinearLayout = this.findViewById<LinearLayout>(R.id.our_patterns_suggestions_layout)
            appContext = this.getApplicationContext()

            LevelTheme.applyUserLevelBackground(appContext, layout)
            appContext = this.getApplicationContext()

            LevelTheme.applyLevelButtonStyle(
                appContext,
                this.findViewById<AppCompatButton>(R.id.our_pattern_suggestions_btn_more)
            )
            val params: LinearLayout.LayoutParams =
                mTopToolbar.getLayoutParams() as LinearLayout.LayoutParams
            params.setMargins(
                0,
                CoachUtils.getStatusBarHeight(this.getApplicationContext()),
                0,
                0
            )
            // Each press replaces the text with a fresh random pick; the button keeps no history
            // of earlier picks.
            this.findViewById<AppCompatButton>(R.id.our_pattern_suggestions_btn_more).setOnClickListener {
                showNextSuggestion()
            }
            this.setSupportActionBar(mTopToolbar)
            var actionBar: ActionBar? = this.supportActionBar
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(true)
            }

            actionBar = this.supportActionBar
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true)
            }

            actionBar = this.supportActionBar
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false)
            }

            val backActionBar: ActionBar? = this.supportActionBar
            if (backActionBar != null) {
                backActionBar.setHomeAsUpIndicator(R.drawable.icon_back_white)
            }

            // Fills the text view as soon as the screen opens.
            this.showNextSuggestion()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.getItemId() == android.R.id.home) {
            // Home closes the screen directly, since this activity has no fragment back stack to
            // step through.
            this.finish()
        }

        return super.onOptionsItemSelected(item)
    }
}
