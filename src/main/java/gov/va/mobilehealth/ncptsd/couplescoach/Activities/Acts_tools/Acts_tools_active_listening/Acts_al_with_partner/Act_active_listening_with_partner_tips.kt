/*
 * Shows one randomly chosen active-listening tip at a time and swaps in a different one each time
 * the content area is tapped. onCreate loads a JSON array of tip strings from the app's content
 * assets. showNextTip then picks an index other than the current one, clears the content
 * container, announces the tip's plain text for accessibility and renders it into the container
 * through ContentRenderer. Views are looked up once and kept in a map, so every later access goes
 * through getViewById.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_active_listening.Acts_al_with_partner

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.LinearLayoutClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R
import org.json.JSONArray
import java.util.Random

class Act_active_listening_with_partner_tips : BaseBadgeActivity() {

    /**
     * Cache of looked-up views keyed by id. A lookup that returns null is put back as null, so
     * getOrPut searches for that id again on the next call.
     */
    private val views = mutableMapOf<Int, View?>()

    private fun getViewById(id: Int): View? {
        return views.getOrPut(id) { findViewById(id) }
    }

    /**
     * Assigned in onCreate before the first showNextTip call, which draws indexes from it.
     */
    lateinit var random: Random
    /**
     * Filled in onCreate from the tips asset. Each element is read with getString, so every entry
     * must be a string.
     */
    lateinit var textsToShow: JSONArray
    /**
     * Index of the tip on screen. Because it starts at 0, the first pick in onCreate is never
     * index 0.
     */
    private var cur_index = 0

    private fun onContentClicked(v: View) {
        showNextTip(true)
    }

    /**
     * Rolls nextInt again until the result differs from cur_index. For example, with four tips and
     * cur_index 2, a roll of 2 is rejected and rolled again, while a roll of 3 is kept.
     */
    fun showNextTip(announce: Boolean) {
        // Pick a tip different from the one currently shown
        var rand = random.nextInt(textsToShow.length())
        while (cur_index == rand) {
            rand = random.nextInt(textsToShow.length())
        }
        cur_index = rand
        // Clear existing content
        val contentId = ViewIds.activeListeningContent
        (getViewById(contentId) as LinearLayout).removeAllViews()
        // Accessibility announce
        (getViewById(contentId) as LinearLayout).announceForAccessibility(
            ContentRenderer.toPlainText(textsToShow.getString(cur_index))
        )
        // Inflate content
        val inflater: LayoutInflater = layoutInflater
        ContentRenderer.renderContent(
            this,
            inflater,
            getViewById(contentId) as LinearLayout,
            textsToShow.getString(cur_index),
            R.dimen.txt_normal,
            R.dimen.padding_large,
            R.color.black,
            false
        )
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_active_listening_with_partner_tips)

        LevelTheme.applyLevelToolbarColor(applicationContext, getViewById(ViewIds.activeListeningToolbar) as Toolbar)

        // themed background
        LevelTheme.applyUserLevelBackground(applicationContext, getViewById(ViewIds.activeListeningLayout) as LinearLayout)

        // Toolbar top margin
        val toolbar = getViewById(ViewIds.activeListeningToolbar) as Toolbar
        // The cast assumes the toolbar's parent is a LinearLayout. The top margin equal to the
        // status bar height moves the toolbar below the status bar.
        val layoutParams = toolbar.layoutParams as LinearLayout.LayoutParams
        layoutParams.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)
        // Setup on click listeners

        (getViewById(ViewIds.activeListeningClickable) as LinearLayoutClickable).setOnClickListener {
            onContentClicked(getViewById(ViewIds.activeListeningClickable) as LinearLayoutClickable)
        }

        random = Random()

        // The asset name is the content path, then the active-listening tool id, then the
        // partner-tips suffix.
        val tips: String = CoachUtils.readAssetText(this, AppConstants.CONTENT_PATH + ToolIds.activeListening() + "_partner_tips.json")!!
        textsToShow = JSONArray(tips)
        // Runs only after random and textsToShow are assigned, because showNextTip reads both
        // lateinit fields.
        showNextTip(false)

        setSupportActionBar(getViewById(ViewIds.activeListeningToolbar) as Toolbar?)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The up arrow closes this screen, and the call still falls through to super.
                finish()
            }
        }

        return super.onOptionsItemSelected(item)
    }

}
