/*
 * Lets the user pick the simple feelings they recognize for one question card and scores the picks
 * against the card's expected feelings. onCreate requires extras, reads the "feeling" card, loads
 * the selectable feelings from ToolDataStore into a two-column grid and sets the Next button
 * state. Next calls launchResultScreen, which counts matches, picks one of the card's three
 * responses and starts Act_al_rf_result for a result. onActivityResult passes an OK or "next" code
 * back to its own caller and finishes, so the chain of screens closes together.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_active_listening.Acts_al_myself.Acts_recognize_feelings

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.SubEmotionAdapter
import app.model.CheckItem
import app.model.QuestionCard
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ToolDataStore

class Act_al_rf_choose : BaseBadgeActivity() {

    /**
     * Tags the result screen launch, so onActivityResult ignores results from other requests.
     */
    private val requestCode = 8332

    /**
     * The card passed in as the "feeling" extra. It holds the expected feelings and the three
     * response texts.
     */
    lateinit var feeling: QuestionCard
    /**
     * Loaded in onCreate and handed to the adapter. Scoring reads the isChecked flags on these
     * items.
     */
    lateinit var simpleFeelings: ArrayList<CheckItem>

    private fun onChooseClicked(view: View) {
        launchResultScreen()
    }

    /**
     * Stops at the first checked item. With none checked, Next is greyed out and disabled, so an
     * empty selection is never scored.
     */
    fun updateConfirmButton() {
        var atLeastOne = false
        for (c in simpleFeelings) {
            if (c.isChecked) {
                atLeastOne = true
                break
            }
        }

        if (atLeastOne) {
            findViewById<TextViewClickable>(ViewIds.recognize_feelings_choose_txt_next).setTextColor(Color.WHITE)
            findViewById<TextViewClickable>(ViewIds.recognize_feelings_choose_txt_next).isEnabled = true
        } else {
            findViewById<TextViewClickable>(ViewIds.recognize_feelings_choose_txt_next).setTextColor(Color.DKGRAY)
            findViewById<TextViewClickable>(ViewIds.recognize_feelings_choose_txt_next).isEnabled = false
        }
    }

    fun launchResultScreen() {
        var userFeelings = ArrayList<String>()
        var correctFeelings = ArrayList<String>()

        for (c in simpleFeelings) {
            if (c.isChecked) {
                // text!! throws for a checked item that has no text.
                userFeelings.add(c.text!!)
            }
        }

        // Each expected feeling counts once when any selected text equals it exactly. Example:
        // expected [sad, angry] with selected [angry, happy] gives a count of 1 and
        // correctFeelings [angry].
        var correctFeelingCount = 0

        for (s in feeling.feelings) {
            for (ss in userFeelings) {
                if (s == ss) {
                    correctFeelingCount++
                    correctFeelings.add(ss)
                    break
                }
            }
        }

        var intent = Intent(applicationContext, Act_al_rf_result::class.java)

        // Zero matches sends noResp. One match sends atLeast1Resp with atLeastOne true. Two or
        // more send multipleResp with multiple true and atLeastOne false.
        if (correctFeelingCount == 0) {
            intent.putExtra("result", feeling.noResp)
            intent.putExtra("atLeastOne", false)
            intent.putExtra("multiple", false)
        } else if (correctFeelingCount == 1) {
            intent.putExtra("result", feeling.atLeast1Resp)
            intent.putExtra("atLeastOne", true)
            intent.putExtra("multiple", false)
        } else {
            intent.putExtra("result", feeling.multipleResp)
            intent.putExtra("atLeastOne", false)
            intent.putExtra("multiple", true)
        }

        // The card's isRequired value travels under the "feelings_in_multiple" key, and the
        // matched names go as an ArrayList extra.
        intent.putExtra("feelings_in_multiple", feeling.isRequired)
        intent.putExtra("feelings_correct", correctFeelings)

        startActivityForResult(intent, requestCode)
    }

    fun populateFeelingList() {
        val adapter = SubEmotionAdapter(this, simpleFeelings)
        findViewById<RecyclerView>(ViewIds.recognize_feelings_choose_recyclerview).setAdapter(adapter)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Other result codes, such as a plain Back from the result screen, leave this screen open
        // so the user can choose again.
        if ((requestCode == this.requestCode)) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK)
                finish()
            } else if (resultCode == Act_al_rf_hear.getNextCode()) {
                setResult(Act_al_rf_hear.getNextCode())
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without extras the screen closes before inflating its layout. The cast below throws if
        // "feeling" is missing or is not a QuestionCard.
        if (intent.extras == null) {
            finish()
            return
        }

        feeling = intent.getSerializableExtra("feeling") as QuestionCard

        setContentView(R.layout.act_active_listening_recognize_feelings_choose)
        LevelTheme.applyLevelToolbarColor(applicationContext, findViewById(ViewIds.recognize_feelings_choose_toolbar))
        LevelTheme.applyUserLevelBackground(applicationContext, findViewById(ViewIds.recognize_feelings_choose_layout))
        LevelTheme.applyLevelViewColor(applicationContext, findViewById(ViewIds.recognize_feelings_choose_txt_top))

        // set toolbar margin to account for the status bar
        val params = findViewById<Toolbar>(ViewIds.recognize_feelings_choose_toolbar).layoutParams as LinearLayout.LayoutParams
        params.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        findViewById<TextViewClickable>(ViewIds.recognize_feelings_choose_txt_next).setOnClickListener { onChooseClicked(it) }

        findViewById<RecyclerView>(ViewIds.recognize_feelings_choose_recyclerview).setLayoutManager(
            GridLayoutManager(
                applicationContext,
                2
            )
        )
        findViewById<RecyclerView>(ViewIds.recognize_feelings_choose_recyclerview).setHasFixedSize(true)

        // Must run before populateFeelingList and updateConfirmButton, which both read this
        // lateinit list.
        simpleFeelings = ToolDataStore.loadSimpleFeelings(applicationContext)

        populateFeelingList()
        updateConfirmButton()

        setSupportActionBar(findViewById(ViewIds.recognize_feelings_choose_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow finishes without setting a result, so the caller receives the default
        // cancelled result.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
