/*
 * Shows a checklist of show-interest options and passes the checked ones on to the end screen.
 * onCreate sets up the layout and the Next button. loadInterests then renders the intro content,
 * builds the option list from a JSON asset and hands it to AlInterestAdapter. updateNextButton
 * enables Next only while at least one option is checked. Next sends the checked texts as a string
 * list extra, and when the end screen returns RESULT_OK this screen finishes too, so both close
 * together.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_active_listening.Acts_al_myself.Acts_show_interest

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.adapters.AlInterestAdapter
import app.model.Option

import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

import org.json.JSONObject

class Act_al_myself_show_interest_1 : BaseBadgeActivity() {
    /**
     * Request code matched in onActivityResult to pick out the end screen's result from any
     * others.
     */
    private val activityRequestCode = 244

    /**
     * Set only in loadInterests, and reading it earlier throws because it is lateinit; each Option
     * holds its text and whether it is checked.
     */
    lateinit var interests: ArrayList<Option>

    private fun onNextClicked(v: View) {
        // Keeps the checked options in list order, e.g. A unchecked with B and C checked gives the
        // texts B and C.
        val keepAdvanced = interests.filter { anInterest -> anInterest.isChecked }
                .map { anInterest -> anInterest.text }

        val intent = Intent(applicationContext, Act_al_myself_show_interest_end::class.java)
        // Wrapped in an ArrayList so the extra is a string list that the end screen reads back
        // with getStringArrayListExtra under the same key.
        intent.putExtra("interests", ArrayList(keepAdvanced))
        startActivityForResult(intent, activityRequestCode)
    }

    /**
     * Next is white, enabled and described as active once any option is checked; otherwise it is
     * dark gray, disabled and described as disabled, which is also the result for an empty list.
     */
    fun updateNextButton() {
        var selectionMade = false
        for (anInterest in interests) {
            if (anInterest.isChecked) {
                findViewById<TextViewClickable>(R.id.active_listening_myself_show_interest_1_txt_next)
                        .setTextColor(Color.WHITE)
                findViewById<TextViewClickable>(R.id.active_listening_myself_show_interest_1_txt_next)
                        .isEnabled = true

                CoachUtils.setDescription(applicationContext,
                        findViewById<View>(R.id.active_listening_myself_show_interest_1_txt_next) as TextViewClickable,
                        getString(R.string.next))

                selectionMade = true
                // One checked option is enough, so the scan stops at the first one found.
                break
            }
        }

        if (!selectionMade) {
            findViewById<TextViewClickable>(R.id.active_listening_myself_show_interest_1_txt_next)
                    .setTextColor(Color.DKGRAY)
            findViewById<TextViewClickable>(R.id.active_listening_myself_show_interest_1_txt_next)
                    .isEnabled = false

            CoachUtils.setDisabledDescription(applicationContext,
                    findViewById<View>(R.id.active_listening_myself_show_interest_1_txt_next) as TextViewClickable,
                    getString(R.string.next))
        }
    }

    fun loadInterests() {
        // Intro text comes from the tool content path, and the !! below throws if the asset could
        // not be read.
        var m_strTitle = CoachUtils.readAssetText(this,
                AppConstants.toolContentPath()
                        + ToolIds.activeListening()
                        + "_recognize_feelings.json")
        ContentRenderer.renderContent(this,
                layoutInflater,
                findViewById<View>(R.id.active_listening_myself_show_interest_1_layout_content) as LinearLayout,
                m_strTitle!!,
                R.dimen.txt_normal,
                R.dimen.padding_large,
                R.color.black,
                false)

        m_strTitle = CoachUtils.readAssetText(applicationContext,
                AppConstants.CONTENT_PATH
                        + ToolIds.activeListening() + ".json")
        val recognizeJsonObject = JSONObject(m_strTitle)
        // The asset must hold a JSON object whose show_interest key is an array of strings, and a
        // missing key throws JSONException; every option starts unchecked.
        val interestArray = recognizeJsonObject.getJSONArray("show_interest")

        this.interests = ArrayList()
        for (anInterest in 0 until interestArray.length()) {
            interests.add(Option(interestArray.getString(anInterest), false))
        }

        // Runs after the list is built, so Next starts disabled because nothing is checked yet.
        updateNextButton()

        findViewById<RecyclerView>(R.id.active_listening_myself_show_interest_1_recycler)
                .adapter = AlInterestAdapter(this, interests)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only an OK result from the end screen closes this screen, so backing out of the end
        // screen leaves this one open.
        if (requestCode == activityRequestCode && resultCode == Activity.RESULT_OK) {
            finish()
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_active_listening_myself_show_interest_1)

        LevelTheme.applyLevelToolbarColor(applicationContext, findViewById<Toolbar>(R.id.active_listening_myself_show_interest_1_toolbar))
        LevelTheme.applyUserLevelBackground(applicationContext, findViewById<LinearLayout>(R.id.active_listening_myself_show_interest_1_layout))

        // Pushes the toolbar down by the status bar height; the cast holds only while the
        // toolbar's parent is a LinearLayout.
        val llp = findViewById<Toolbar>(R.id.active_listening_myself_show_interest_1_toolbar).layoutParams as LinearLayout.LayoutParams
        llp.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        findViewById<RecyclerView>(R.id.active_listening_myself_show_interest_1_recycler)
                .setHasFixedSize(false)
        findViewById<RecyclerView>(R.id.active_listening_myself_show_interest_1_recycler)
                .layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.active_listening_myself_show_interest_1_recycler)
                .isNestedScrollingEnabled = false

        findViewById<TextViewClickable>(R.id.active_listening_myself_show_interest_1_txt_next)
                .setOnClickListener { v -> onNextClicked(v) }

        // Must come after setContentView because it looks up views by id and calls
        // updateNextButton.
        loadInterests()

        setSupportActionBar(findViewById(R.id.active_listening_myself_show_interest_1_toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow closes the screen without setting a result.
        if (item.itemId == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }
}
