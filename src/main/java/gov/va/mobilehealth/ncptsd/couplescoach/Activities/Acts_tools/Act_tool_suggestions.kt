/*
 * Shows one randomly chosen entry at a time from a JSON array passed in the "suggestions" extra. A
 * refresh button draws another entry, and Done returns RESULT_OK. When the "layout" extra is true,
 * each entry is treated as content JSON and drawn by ContentRenderer into a container; otherwise
 * it is shown as plain text. onCreate parses jArr before the first showRandomSuggestion call, and
 * lastIndex carries across calls so a refresh never repeats the entry just shown.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.LinearLayoutClickable
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R
import org.json.JSONArray
import kotlin.random.Random

class Act_tool_suggestions : BaseBadgeActivity() {
    /**
     * -1 until the first suggestion is picked, then the index of the entry currently on screen.
     */
    private var lastIndex = -1
    /**
     * Parsed once in onCreate and read by every showRandomSuggestion call, so it must be set
     * before the first one.
     */
    lateinit var jArr: JSONArray
    /**
     * Chooses between rendering entries as content JSON (true) or as plain text (false, the
     * default when the extra is absent).
     */
    private var bIsLayout = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //if there is no data just finish this activity
        if (intent.extras == null) {
            finish()
            return
        }

        //get the suggestions from intent
        val suggestions = intent.getStringExtra("suggestions")
        bIsLayout = intent.getBooleanExtra("layout", false)

        setContentView(R.layout.act_tool_suggestions)
        // Each element is later read with getString, so in layout mode an entry is a JSON string
        // that ContentRenderer parses.
        jArr = JSONArray(suggestions)

        val myToolbar = findViewById<Toolbar>(ViewIds.tool_suggestions_toolbar)
        LevelTheme.applyLevelToolbarColor(applicationContext, myToolbar)

        val viewHolder = findViewById<LinearLayout>(ViewIds.love_quiz_suggestions_layout)
        LevelTheme.applyUserLevelBackground(applicationContext, viewHolder)

        val btnRefresh = findViewById<LinearLayoutClickable>(ViewIds.tool_suggestions_btn_refresh_suggestions)
        btnRefresh.setOnClickListener { v: View -> onRefreshClick(v) }
        LevelTheme.applyLevelButtonBackground(applicationContext, btnRefresh)

        val btnDone = findViewById<TextViewClickable>(ViewIds.tool_suggestions_btn_done)
        btnDone.setOnClickListener { v: View -> onDoneClick(v) }


        val etsLayout = findViewById<Toolbar>(ViewIds.tool_suggestions_toolbar).layoutParams as LinearLayout.LayoutParams
        etsLayout.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        // The first suggestion is shown only after the array is parsed and the buttons are wired.
        showRandomSuggestion()

        setSupportActionBar(this.findViewById(ViewIds.tool_suggestions_toolbar))

        // Show the Up button in the action bar.
        if (supportActionBar != null)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        if (supportActionBar != null)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        if (supportActionBar != null)
            supportActionBar!!.setDisplayShowTitleEnabled(false)
        if (supportActionBar != null)
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    private fun onRefreshClick(v: View) {
        showRandomSuggestion()
    }

    private fun onDoneClick(v: View) {
        // Done reports success to the activity that started this screen, while the Up arrow just
        // finishes without setting a result.
        setResult(Activity.RESULT_OK)
        finish()
    }

    fun showRandomSuggestion() {
        val r = Random
        val text: String
        // On the first call, any index from 0 to length minus 1 can be picked.
        if (lastIndex == -1) {
            lastIndex = r.nextInt(jArr.length())
            text = jArr.getString(lastIndex)
        } else {
            // pick an index different from the last one shown
            var idx = r.nextInt(jArr.length())
            // Redraws until the index differs. With 4 entries and lastIndex 2, a draw of 2 is
            // discarded and a draw of 0, 1 or 3 is accepted.
            while (idx == lastIndex) {
                idx = r.nextInt(jArr.length())
            }
            lastIndex = idx
            text = jArr.getString(lastIndex)
        }

        // Each branch hides the view the other mode uses, so only one of them is shown.
        if (bIsLayout) {
            //hide the textview
            findViewById<AppCompatTextView>(ViewIds.tool_suggestions_txt_suggestion).visibility = View.GONE

            //clear the layout
            val lyContent = findViewById<LinearLayout>(ViewIds.tool_suggestions_layout_content)
            // Clearing first makes the new suggestion replace the old one instead of being added
            // below it.
            lyContent.removeAllViews()
            ContentRenderer.renderContent(
                this,
                layoutInflater,
                lyContent,
                text,
                R.dimen.txt_normal,
                R.dimen.padding_large,
                android.R.color.black,
                false,
                false
            )
        }
        else
        {
            //hide the layout
            findViewById<LinearLayout>(ViewIds.tool_suggestions_layout_content).visibility = View.GONE
            //now set the textview.
            findViewById<AppCompatTextView>(ViewIds.tool_suggestions_txt_suggestion).text = text
        }

        //announce the suggestion
        findViewById<LinearLayoutClickable>(ViewIds.tool_suggestions_btn_refresh_suggestions).announceForAccessibility(text)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id: Int = item.itemId

        // The Up arrow closes the screen without a result, and the item is still passed on to the
        // superclass.
        if (id == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }
}
