/*
 * Lists the options checked on the previous screen and records that this step was completed.
 * onCreate reads the interests extra, renders intro content from an asset and adds one row per
 * interest through populateInterests. Done stores a timestamp record through CoachUtils. It then
 * either shows ActiveListeningDoneDialog or returns RESULT_OK, which also closes the previous
 * screen.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_active_listening.Acts_al_myself.Acts_show_interest

import android.app.Activity
import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import app.dialogs.ActiveListeningDoneDialog
import app.model.Timestamps

import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ToolDataStore
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_al_myself_show_interest_end : BaseBadgeActivity() {
    /**
     * Filled from the interests extra in onCreate before any view is built, and populateInterests
     * depends on it.
     */
    lateinit var interests: ArrayList<String>

    private fun onDoneClicked(v: View) {
        // Persist that this step is completed
        var dates: Timestamps?

        dates = ToolDataStore.loadActiveListeningDates(applicationContext)

        //region Initialize if needed
        if (dates == null) {
            // No saved record yet, so a fresh Timestamps is used; it is then stamped and written
            // to FILE_AL_DATES like a loaded one.
            dates = Timestamps()
        }

        // Stamped with the current time on each Done press, so a later save replaces the earlier
        // value.
        dates.createdTime = System.currentTimeMillis()

        CoachUtils.saveObjectToFile(applicationContext, dates, AppConstants.FILE_AL_DATES)

        // createdTime was just set, so this test turns on updatedTime and deletedTime both
        // differing from -1, the value that marks a field as unset.
        if (dates.createdTime != -1L &&
                dates.updatedTime != -1L &&
                dates.deletedTime != -1L) {
            // The dialog shows only while the done preference is still false; once it is true, or
            // any timestamp is unset, the screen returns RESULT_OK instead.
            if (!CoachUtils.getBooleanPreference(applicationContext, AppConstants.activeListeningDoneKey(), false)) {
                val alDoneDialog = ActiveListeningDoneDialog()
                alDoneDialog.setPartner(false)
                alDoneDialog.show(supportFragmentManager, null)
            } else {
                // RESULT_OK makes the previous screen finish as well.
                setResult(Activity.RESULT_OK)
                finish()
            }
        } else {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * Rows are inflated with a null parent, which drops the root layout params from the XML, so
     * each row gets the shared params: full width and a height that wraps its content.
     */
    fun populateInterests() {
        val displayHeight = LinearLayout.LayoutParams.MATCH_PARENT
        val displayWidth = LinearLayout.LayoutParams.WRAP_CONTENT

        val params = LinearLayout.LayoutParams(displayHeight, displayWidth)
        for (anInterest in interests) {
            val view = layoutInflater.inflate(R.layout.item_row_screen, null)
            val txtRow = view.findViewById<View>(R.id.item_row_screen_txt) as AppCompatTextView
            val txtRowRound = view.findViewById<View>(R.id.item_row_screen_txt_round) as AppCompatTextView

            // Both texts are sized in raw pixels taken from txt_normal, so the value is not scaled
            // a second time.
            txtRow.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.txt_normal).toFloat())
            txtRowRound.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.txt_normal).toFloat())
            txtRow.setTextColor(ContextCompat.getColor(applicationContext, R.color.black))
            txtRowRound.setTextColor(ContextCompat.getColor(applicationContext, R.color.black))
            // Interest text is passed through fromHtml, so markup in an option renders as
            // formatting.
            txtRow.setText(CoachUtils.fromHtml(anInterest))

            txtRow.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            txtRow.typeface = ResourcesCompat.getFont(this, R.font.font_regular)
            // Adds 4dp of extra line spacing converted to pixels, e.g. 8px at density 2, with the
            // multiplier left at 1.
            txtRow.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics), 1f)

            view.layoutParams = params

            findViewById<LinearLayout>(R.id.active_listening_myself_show_interest_end_layout_interests).addView(view)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without extras there is nothing to show, so the screen closes and the return skips the
        // setup below.
        if (intent.extras == null) {
            finish()
            return
        }

        // The !! throws if extras exist but hold no interests list.
        interests = intent.getStringArrayListExtra("interests")!!
        setContentView(R.layout.act_active_listening_myself_show_interest_end)

        LevelTheme.applyLevelToolbarColor(applicationContext, findViewById<Toolbar>(R.id.active_listening_myself_show_interest_end_toolbar))
        LevelTheme.applyUserLevelBackground(applicationContext, findViewById<LinearLayout>(R.id.active_listening_myself_show_interest_end_layout))

        (findViewById<Toolbar>(R.id.active_listening_myself_show_interest_end_toolbar).layoutParams as LinearLayout.LayoutParams)
                .setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        // The !! below throws if the asset text could not be read.
        val intro = CoachUtils.readAssetText(this,
                AppConstants.toolContentPath()
                        + ToolIds.activeListening()
                        + "_recognize_feelings_end.json")
        ContentRenderer.renderContent(this, layoutInflater,
                findViewById<View>(R.id.active_listening_myself_show_interest_end_layout_content) as LinearLayout, intro!!,
                R.dimen.txt_normal, R.dimen.padding_large,
                R.color.black, false)

        // Must follow setContentView because it adds rows to a layout found by id.
        populateInterests()

        findViewById<TextViewClickable>(R.id.active_listening_myself_show_interest_end_txt_next)
                .setOnClickListener { v -> onDoneClicked(v) }

        setSupportActionBar(findViewById(R.id.active_listening_myself_show_interest_end_toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Leaving by the up arrow sets no result, so the previous screen stays open and no
        // timestamp is saved.
        if (item.itemId == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }
}
