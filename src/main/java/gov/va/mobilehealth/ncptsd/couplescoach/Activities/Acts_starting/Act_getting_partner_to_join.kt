/*
 * Shows one randomly chosen tip about getting a partner to join. onCreate parses the suggestions
 * asset once into a JSON array, then shows a tip at once and another on each tap of the "more
 * tips" button. Each tip object must carry "title" and "content" strings; these fill two text
 * views and are announced for accessibility. The toolbar's up arrow closes the screen.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_starting

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar

import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.LinearLayoutClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

import java.util.LinkedHashMap

import kotlin.random.Random

import org.json.JSONArray

class Act_getting_partner_to_join : BaseBadgeActivity() {

    /**
     * Null until onCreate parses the asset, so showRandomSuggestion must not run before that step.
     */
    private var suggestions: JSONArray? = null

    // Views already looked up, by id
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    fun showRandomSuggestion() {
        // nextInt(n) picks from 0 to n-1; with 5 tips the index is 0 to 4. The array needs at
        // least one entry, and the same tip can come up twice in a row.
        val randomIndex = Random.nextInt(suggestions!!.length())
        val randomSuggestion = suggestions!!.getJSONObject(randomIndex)

        findViewCached<AppCompatTextView>(ViewIds.getting_partners_join_txt_title).text = randomSuggestion.getString("title")
        findViewCached<AppCompatTextView>(ViewIds.getting_partners_join_txt_content).text = randomSuggestion.getString("content")

        // Title and content are spoken together, separated by a newline, from the button the user
        // just tapped.
        findViewCached<LinearLayoutClickable>(ViewIds.getting_partners_join_btn_more_tips).announceForAccessibility("${randomSuggestion.getString("title")}\n${randomSuggestion.getString("content")}")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_getting_partner_to_join)

        val json = CoachUtils.readAssetText(applicationContext, "connect_partner_suggestions.json")
        suggestions = JSONArray(json)

        // Set before the first showRandomSuggestion so the button and text views are already
        // cached when tips change.
        findViewCached<LinearLayoutClickable>(ViewIds.getting_partners_join_btn_more_tips).setOnClickListener {
            showRandomSuggestion()
        }
        LevelTheme.applyLevelButtonBackground(applicationContext, findViewCached<LinearLayoutClickable>(
            ViewIds.getting_partners_join_btn_more_tips
        ))

        (findViewCached<Toolbar>(ViewIds.getting_partners_join_toolbar).layoutParams as LinearLayout.LayoutParams).setMargins(0, CoachUtils.getStatusBarHeight(applicationContext),0,0)

        showRandomSuggestion()

        setSupportActionBar(findViewCached<Toolbar>(ViewIds.getting_partners_join_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    /**
     * The up arrow maps to android.R.id.home; finishing returns to the previous screen, and the
     * item still passes to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Resolves each id once with findViewById after setContentView and serves later calls from
     * viewCache; a null result is not stored.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : View> findViewCached(id: Int): T {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view as T
    }
}
