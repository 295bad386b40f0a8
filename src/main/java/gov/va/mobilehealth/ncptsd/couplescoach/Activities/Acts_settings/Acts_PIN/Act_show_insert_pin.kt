/*
 * Gates entry to the app behind the PIN stored in preferences. Each edit of the field reaches
 * onTextChanged, and once four characters are present, verifyPin compares them with the saved PIN.
 * A match forwards to the license agreement on first launch, or to the home screen otherwise,
 * passing on the "paired" and "sendMissions" extras read in onCreate, and then closes this screen.
 * A mismatch only shows and announces an error.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_settings.Acts_PIN

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.MenuItem
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_home
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_starting.Act_license_agreement
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme

class Act_show_insert_pin : BaseBadgeActivity(), TextWatcher {

    private var inputEnabled = true
    /**
     * Read from the launching intent and forwarded after a correct PIN; it stays false when the
     * intent has no extras.
     */
    private var paired = false
    private var sendMissions = false

    override fun onCreate(inState: Bundle?) {
        super.onCreate(inState)

        if (intent.extras!=null) {
            paired = intent.getBooleanExtra("paired", false)
            sendMissions = intent.getBooleanExtra("sendMissions", false)

        }

        setContentView(R.layout.act_show_insert_pin)

        LevelTheme.applyLevelToolbarColor(applicationContext, findViewById<Toolbar>(ViewIds.show_insert_pin_toolbar))
        LevelTheme.applyUserLevelBackground(applicationContext, findViewById(ViewIds.show_insert_pin_layout))
        findViewById<AppCompatEditText>(ViewIds.show_insert_pin_edt).addTextChangedListener(this)

        findViewById<AppCompatEditText>(ViewIds.show_insert_pin_edt).setOnClickListener {
            //Cursor to end  when clicked
            findViewById<AppCompatEditText>(ViewIds.show_insert_pin_edt).setSelection(findViewById<AppCompatEditText>(ViewIds.show_insert_pin_edt).text!!.length)
        }

        val statusParam = findViewById<Toolbar>(ViewIds.show_insert_pin_toolbar).layoutParams as LinearLayout.LayoutParams

        statusParam.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        setSupportActionBar(findViewById<Toolbar>(ViewIds.show_insert_pin_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)

        CoachUtils2.setHeadingTitle(this, getString(R.string.enter_your_pin))

        // Drops any insertion that contains whitespace, so pasting "12 3" adds nothing and only
        // non-whitespace characters can make up the four.
        val filter = InputFilter { source, start, end, _, _, _ ->
            //Blocks introduction of whitespace characters
            for (i in start until end) {
                if (Character.isWhitespace(source[i])) {
                    return@InputFilter ""
                }
            }
            null
        }

        // The length cap keeps the text at four characters at most, so the check below fires at
        // exactly four.
        findViewById<AppCompatEditText>(ViewIds.show_insert_pin_edt).filters = arrayOf(filter, InputFilter.LengthFilter(4))

        findViewById<AppCompatTextView>(ViewIds.show_insert_pin_message).setText(R.string.enter_your_pin)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

    }

    /**
     * Checks the PIN as soon as the fourth character is entered.
     */
    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
        if (charSequence.length >= 4) {
            if (inputEnabled) {
                verifyPin()
            }
        }
    }

    override fun afterTextChanged(editable: Editable) {
        inputEnabled = true
    }

    /**
     * A null stored PIN never equals the entered text, so with no saved PIN every attempt takes
     * the error branch.
     */
    fun verifyPin() {
        val strPin = findViewById<AppCompatEditText>(ViewIds.show_insert_pin_edt).text.toString()
        //If the pin input matches
        if (strPin == CoachUtils.getPreferences(applicationContext)!!.getString(AppConstants.getPinKey(), null)) {
            // Sets RESULT_OK for the caller before either branch finishes this screen.
            setResult(Activity.RESULT_OK)
            if (CoachUtils.isFirstTimeLaunch(applicationContext)) {

                val at = Intent(applicationContext, Act_license_agreement::class.java)

                // Only the paired flag goes to the license agreement; sendMissions is not passed
                // on this path.
                at.putExtra("paired", paired)
                startActivity(at)
                finish()
            } else {

                val homeIndent = Intent(applicationContext, Act_home::class.java)

                // All extras of the incoming intent are copied first, then paired and sendMissions
                // are put again with the values read in onCreate.
                if (intent.extras != null) {

                    val bundle = intent.extras
                    homeIndent.putExtras(bundle!!)
                }

                homeIndent.putExtra("paired", paired)
                homeIndent.putExtra("sendMissions", sendMissions)
                startActivity(homeIndent)
                finish()
            }

            // Runs after finish() has been requested; finish does not end this method, so the
            // keyboard is still hidden.
            CoachUtils.hideSoftKeyboard(this, findViewById<AppCompatEditText>(ViewIds.show_insert_pin_edt))
        } else {
            //The pin input doesn't match, display an error message.
            findViewById<AppCompatTextView>(ViewIds.show_insert_pin_message).setText(R.string.incorrect_pin)
            // The field is not emptied here, so the four wrong characters stay, and LengthFilter
            // blocks further typing until some are deleted.
            findViewById<AppCompatTextView>(ViewIds.show_insert_pin_message).announceForAccessibility(getString(R.string.incorrect_pin))
        }
    }
}
