/*
 * Shows the content for when two love styles don't match, loaded from a JSON asset named after the
 * tool id with a "_no_match" suffix under the tool content path. The toolbar and background are
 * themed by the user's level. A button opens Act_love_quiz_examples, and the home arrow closes the
 * screen.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_love_quiz

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar

import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_love_quiz_love_styles_dont_match : BaseBadgeActivity() {

    /**
     * Starts the examples screen with no extras and no request code, so this screen stays
     * underneath and is not closed by anything the examples screen returns.
     */
    private fun openExamples(v: View) {
        this.startActivity(Intent(applicationContext, Act_love_quiz_examples::class.java))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_love_quiz_love_styles_dont_match)

        val toolbar : Toolbar = findViewById<Toolbar>(R.id.love_quiz_love_dont_match_toolbar)

        LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)

        //Screen Setup
        val linLayout : LinearLayout = findViewById<LinearLayout>(R.id.love_quiz_love_styles_dont_match_layout)

        LevelTheme.applyUserLevelBackground(applicationContext, linLayout)

        //Setting and getting layout params
        //Setting and getting the margins
        val toolbarParams: LinearLayout.LayoutParams = toolbar.layoutParams as LinearLayout.LayoutParams
        // Moves the toolbar down by the status bar height as a top margin.
        toolbarParams.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        val noMatchLayout: LinearLayout = this.findViewById<LinearLayout>(R.id.love_quiz_love_dont_match_container)

        //Getting Styles Don't Match JSON
        val noMatchJson: String = CoachUtils.readAssetText(applicationContext, "${AppConstants.toolContentPath()}${ToolIds.quateRa()}_no_match.json")!!

        // Renders the no-match asset text, read with !! just above, using the same text size,
        // padding and color as the other love quiz screens.
        ContentRenderer.renderContent(this, this.layoutInflater, noMatchLayout, noMatchJson, R.dimen.txt_normal, R.dimen.padding_large, android.R.color.black, false, false)


        // The examples button is always visible and wired; unlike the intro screen, it has no
        // extras that decide whether it shows.
        findViewById<AppCompatButton>(R.id.butQuateRaLoveStylesDontMatchExamples).setOnClickListener(::openExamples)

        // The toolbar becomes the action bar with a white back arrow and no title.
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home closes the screen, and the item is still passed to the superclass, whose result is
        // returned.
        if (item.itemId == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }
}
