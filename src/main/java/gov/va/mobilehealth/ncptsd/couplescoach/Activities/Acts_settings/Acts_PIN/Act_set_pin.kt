/*
 * Lets the user turn a four-character PIN on or off. The mode comes from the boolean extra "add",
 * which counts as true when absent. Every edit of the field reaches onTextChanged, which acts once
 * four characters are present. In add mode, storeNewPin keeps the first entry in memory, and
 * verifyPin saves the second entry to preferences if it matches the first. In remove mode,
 * verifyPin compares the entry with the stored PIN and deletes it on a match. The firstStage and
 * inputEnabled flags carry the state between these callbacks.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_settings.Acts_PIN

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme

class Act_set_pin : BaseBadgeActivity(), TextWatcher {

    /**
     * Holds the first entry in add mode until the confirmation entry is compared with it; it stays
     * null in remove mode.
     */
    private var firstPin: String? = null
    /**
     * True only while the first entry in add mode is awaited. onCreate clears it in remove mode
     * and storeNewPin clears it after the first entry, so all later entries go to verifyPin.
     */
    private var firstStage = true
    private var addMode = false
    /**
     * Cleared just before the code empties the field itself, and set back to true by
     * afterTextChanged after every edit.
     */
    private var inputEnabled = true

    override fun onCreate(inState: Bundle?) {
        super.onCreate(inState)
        val b = intent.extras
        if (b == null) finish()

        addMode = intent.getBooleanExtra("add", true)

        setContentView(R.layout.act_set_pin)

        findViewById<AppCompatEditText>(ViewIds.set_pin_edt).addTextChangedListener(this)

        findViewById<AppCompatEditText>(ViewIds.set_pin_edt).setOnClickListener {
            //Cursor to end  when clicked
            findViewById<AppCompatEditText>(ViewIds.set_pin_edt).setSelection(findViewById<AppCompatEditText>(ViewIds.set_pin_edt).text!!.length)
        }

        LevelTheme.applyLevelToolbarColor(applicationContext, findViewById(ViewIds.set_pin_toolbar))

        LevelTheme.applyUserLevelBackground(applicationContext, findViewById(ViewIds.set_pin_layout))

        setSupportActionBar(findViewById<Toolbar>(ViewIds.set_pin_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)

        if (addMode) {
            CoachUtils2.setHeadingTitle(this, getString(R.string.turn_pin_on))
            findViewById<AppCompatTextView>(ViewIds.set_pin_title).setText(R.string.turn_pin_on)
        } else {
            CoachUtils2.setHeadingTitle(this, getString(R.string.turn_pin_off))
            findViewById<AppCompatTextView>(ViewIds.set_pin_title).setText(R.string.turn_pin_off)

        }

        // Pushes the toolbar down by the status bar height; the cast requires the toolbar's parent
        // to be a LinearLayout.
        val statusParam = findViewById<Toolbar>(ViewIds.set_pin_toolbar).layoutParams as LinearLayout.LayoutParams

        statusParam.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        if (addMode)
            findViewById<AppCompatTextView>(ViewIds.set_pin_message).setText(R.string.enter_4_digit_pin)
        else {
            findViewById<AppCompatTextView>(ViewIds.set_pin_message).setText(R.string.enter_your_pin)
            // Remove mode has no confirm step, so the first four-character entry goes straight to
            // verifyPin.
            firstStage = false
        }

        // Rejects a whole insertion if any of its characters is whitespace: returning "" drops it
        // and returning null keeps the source as typed. For example, pasting "12 3" inserts
        // nothing, while "123" is kept.
        val filter = InputFilter { source, start, end, _, _, _ ->
            //Blocks introduction of whitespace characters
            for (i in start until end) {
                if (Character.isWhitespace(source[i])) {
                    return@InputFilter ""
                }
            }
            null
        }

        // With LengthFilter(4) the text never exceeds four characters, so the length check in
        // onTextChanged fires at exactly four.
        findViewById<AppCompatEditText>(ViewIds.set_pin_edt).filters = arrayOf(filter, InputFilter.LengthFilter(4))

        findViewById<AppCompatEditText>(ViewIds.set_pin_edt).requestFocus()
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

    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
        // Runs the current stage when the fourth character arrives; emptying the field gives
        // length 0, so that change does not trigger a stage.
        if (charSequence.length >= 4) {
            if (inputEnabled) {
                if (firstStage) {
                    storeNewPin()
                } else {
                    verifyPin()
                }
            }
        }
    }

    override fun afterTextChanged(editable: Editable) {
        inputEnabled = true
    }

    /**
     * Handles the second entry in add mode, or the only entry in remove mode. On success it writes
     * or removes the preference synchronously with commit, then closes with RESULT_OK after 250
     * ms. On failure it shows and announces an error and empties the field, keeping firstPin so
     * only the confirmation is retyped. A null stored PIN never equals the entered text, so in
     * remove mode with nothing saved every attempt fails.
     */
    fun verifyPin() {
        val epdPin: Editable? = findViewById<AppCompatEditText>(ViewIds.set_pin_edt).text
        val strPin = epdPin.toString()

        if (addMode) {
            //If the second pin input matches the first
            if (strPin == firstPin) {
                Toast.makeText(this, R.string.pin_turned_on, Toast.LENGTH_LONG).show()
                //Save it and finish the activity.
                val sp = CoachUtils.getPreferencesEditor(applicationContext)!!

                sp.putString(AppConstants.getPinKey(), firstPin).commit()

                // Result, finish and keyboard hiding run 250 ms later on the current thread's
                // looper, while the toast is already showing.
                Handler().postDelayed({
                    setResult(Activity.RESULT_OK)
                    finish()
                    CoachUtils.hideSoftKeyboard(this, findViewById<AppCompatEditText>(ViewIds.set_pin_edt))
                }, 250)

            } else {
                //The pins don't match, display an error message on the screen.
                findViewById<AppCompatTextView>(ViewIds.set_pin_message).setText(R.string.pins_no_match)
                findViewById<AppCompatTextView>(ViewIds.set_pin_message).announceForAccessibility(getString(R.string.pins_no_match))
                inputEnabled = false
                // firstStage stays false, so the next four characters are again compared with
                // firstPin.
                findViewById<AppCompatEditText>(ViewIds.set_pin_edt).setText("")
            }
        } else {
            //If the pin input matches the stored pin
            if (strPin == CoachUtils.getPreferences(applicationContext)!!.getString(AppConstants.getPinKey(), null)) {
                Toast.makeText(this, R.string.pin_turned_off, Toast.LENGTH_LONG).show()
                //Remove it and finish the activity.
                val sp = CoachUtils.getPreferencesEditor(applicationContext)!!

                // Removing the key is what turns the PIN off; commit writes it before the screen
                // closes.
                sp.remove(AppConstants.getPinKey()).commit()

                Handler().postDelayed({
                    setResult(Activity.RESULT_OK)
                    finish()
                    CoachUtils.hideSoftKeyboard(this, findViewById<AppCompatEditText>(ViewIds.set_pin_edt))
                }, 250)

            } else {
                //The pin doesn't match, display an error message on the screen.
                findViewById<AppCompatTextView>(ViewIds.set_pin_message).setText(R.string.incorrect_pin)
                findViewById<AppCompatTextView>(ViewIds.set_pin_message).announceForAccessibility(getString(R.string.incorrect_pin))
                inputEnabled = false
                findViewById<AppCompatEditText>(ViewIds.set_pin_edt).setText("")
            }
        }

    }

    /**
     * Called on the first four-character entry in add mode. It keeps that entry in firstPin,
     * empties the field, switches to the confirm stage and prompts for the PIN again. Example:
     * typing 1234 stores "1234" here, and typing 1234 again then matches in verifyPin.
     */
    fun storeNewPin() {
        firstPin = findViewById<AppCompatEditText>(ViewIds.set_pin_edt).text.toString()
        // The flag is cleared around setText("") and restored at the end, so the nested text
        // change cannot run a stage.
        inputEnabled = false
        findViewById<AppCompatEditText>(ViewIds.set_pin_edt).setText("")
        firstStage = false
        findViewById<AppCompatTextView>(ViewIds.set_pin_message).setText(R.string.confirm_pin)
        findViewById<AppCompatTextView>(ViewIds.set_pin_message).announceForAccessibility(getString(R.string.confirm_pin))
        findViewById<AppCompatEditText>(ViewIds.set_pin_edt).selectAll()
        inputEnabled = true
    }
}
