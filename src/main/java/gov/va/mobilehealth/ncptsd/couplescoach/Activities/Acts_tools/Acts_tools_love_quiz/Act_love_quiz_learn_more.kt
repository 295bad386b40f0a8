/*
 * Shows a "learn more" page whose title, body content and suggestions text all come from the
 * launching intent's extras, and closes at once when there are none. The body content is rendered
 * through ContentRenderer, and the title fills both the header text and the heading. The
 * suggestions button is wired to open Act_tool_suggestions for a result and is then hidden. An OK
 * result from that screen finishes this one as well.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_love_quiz

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar

import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Act_tool_suggestions
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_love_quiz_learn_more : BaseBadgeActivity() {
    /**
     * Matched in onActivityResult to recognise the result from the suggestions screen.
     */
    private val requestCode: Int = 234


    /**
     * The suggestions text is forwarded unchanged as an extra and may be null. The View parameter
     * is unused.
     */
    private fun launchSuggestions(suggestions: String?, v: View) {
        val intent = Intent(this, Act_tool_suggestions::class.java)
        intent.putExtra("suggestions", suggestions)
        startActivityForResult(intent, this.requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from the suggestions screen closes this page. Backing out of it keeps
        // the page open.
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK)
            finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val extras: Bundle? = intent.extras

        // Returns before setContentView, so with no extras the activity finishes without building
        // any views.
        if (extras == null) {
            finish()
            return
        }

        // Extras being present does not guarantee these keys. Content and title are dereferenced
        // with !! further down, so both are expected to be set.
        val title: String? = intent.getStringExtra("title")
        val content: String? = intent.getStringExtra("content")
        val suggestions: String? = intent.getStringExtra("suggestions")

        setContentView(R.layout.act_love_quiz_learn_more)

        //Screen Setup
        val toolbar : Toolbar = findViewById(R.id.love_quiz_learn_more_toolbar)

        LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)

        //Screen Setup
        val linLayout : LinearLayout = findViewById(R.id.love_quiz_learn_more_layout)

        LevelTheme.applyUserLevelBackground(applicationContext, linLayout)

        //Screen Setup
        val but: AppCompatButton = findViewById(R.id.love_quiz_learn_more_btn_suggestions)

        // Only this screen styles its button by the user's level; the toolbar and background are
        // themed the same way as in the other love quiz screens.
        LevelTheme.applyLevelButtonStyle(applicationContext, but)

        //Setting and getting layout params
        //Setting and getting the margins
        val toolbarParams: LinearLayout.LayoutParams = toolbar.layoutParams as LinearLayout.LayoutParams
        // Moves the toolbar down by the status bar height as a top margin.
        toolbarParams.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        findViewById<AppCompatTextView>(R.id.txtQuateRaLearnMoreHeader).text = title


        val linContentLayout: LinearLayout = findViewById<LinearLayout>(R.id.love_quiz_learn_more_container)

        // The content extra is rendered with normal text size, large padding and black text, the
        // same settings the intro screen uses.
        ContentRenderer.renderContent(this, layoutInflater, linContentLayout, content!!, R.dimen.txt_normal, R.dimen.padding_large, android.R.color.black, false, false)

        // The lambda captures the suggestions value read in onCreate, so a tap forwards the extra
        // as it was at launch.
        findViewById<AppCompatButton>(R.id.love_quiz_learn_more_btn_suggestions).setOnClickListener {view -> launchSuggestions(suggestions, view)}

        // Hidden right after the listener is set, so the listener only matters if the button is
        // made visible again.
        findViewById<AppCompatButton>(R.id.love_quiz_learn_more_btn_suggestions).visibility = View.GONE

        // Uses the same title extra as the header text above, forced non-null.
        CoachUtils2.setHeadingTitle(this, title!!)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home closes the page, and the item is still handed to the superclass for its return
        // value.
        if (item.itemId == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }
}
