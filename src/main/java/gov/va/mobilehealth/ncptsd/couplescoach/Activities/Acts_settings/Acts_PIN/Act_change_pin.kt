/*
 * Walks the user through changing the stored PIN in three steps that share one four-character
 * field: check the old PIN, capture a new one, then confirm it. onTextChanged is the only entry
 * point. When the field reaches four characters it sends the text to a step chosen by
 * settingNewPin and confirmingPin. Each step method clears the field and updates the heading to
 * move forward or retry. The PIN is written to preferences only when the confirmation matches, and
 * then the activity finishes.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_settings.Acts_PIN

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar

import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_change_pin : BaseBadgeActivity(), TextWatcher {
    /**
     * True while the next four characters are the new PIN. It is set once the old PIN matches and
     * cleared when startNewPinEntry runs.
     */
    private var settingNewPin = false
    /**
     * True while the next four characters must repeat newPin. It stays true after a mismatch, so
     * only the confirmation is retried.
     */
    private var confirmingPin = false
    private var newPin: String? = null
    /**
     * Gate read by onTextChanged. Step methods set it false before clearing the field, and
     * afterTextChanged sets it back to true after every edit, including those clears.
     */
    private var inputEnabled = true

    // Looks up a view by its id
    private fun findViewByName(id: Int): View? {
        return findViewById(id)
    }


    /**
     * Clears the field so the next four characters are compared with newPin in verifyConfirmPin
     * instead of being captured again.
     */
    fun startNewPinEntry() {
        inputEnabled = false
        val pinEt = findViewByName(R.id.set_pin_edt) as AppCompatEditText
        pinEt.setText("")
        confirmingPin = true
        settingNewPin = false
        val pinHeading = findViewByName(R.id.set_pin_txt_message) as AppCompatTextView
        pinHeading.setText(R.string.confirm_new_pin)
        pinHeading.announceForAccessibility(getString(R.string.confirm_new_pin))
        inputEnabled = true
    }

    /**
     * Compares the typed text with the string stored under the PIN key. A missing stored value
     * (null) never equals the typed text. On a mismatch no flag changes, so the next four
     * characters are checked against the stored PIN again.
     */
    fun verifyOldPin() {
        val pinEt = findViewByName(R.id.set_pin_edt) as AppCompatEditText
        val enteredPin = pinEt.text.toString()
        val pref = CoachUtils.getPreferences(applicationContext)!!
        val currentPin = pref.getString(AppConstants.getPinKey(), null)

        if (enteredPin == currentPin) {
            showSetNewPin()
        } else {
            val pinHeading = findViewByName(R.id.set_pin_txt_message) as AppCompatTextView
            pinHeading.setText(R.string.incorrect_pin)
            pinHeading.announceForAccessibility(getString(R.string.incorrect_pin))
            inputEnabled = false
            pinEt.setText("")
        }
    }

    /**
     * On a mismatch newPin and confirmingPin are kept, so the user repeats the same new PIN rather
     * than choosing a fresh one.
     */
    fun verifyConfirmPin() {
        val pinEt = findViewByName(R.id.set_pin_edt) as AppCompatEditText
        val confirmedPin = pinEt.text.toString()

        if (confirmedPin == newPin) {
            // Save the new PIN permanently and exit
            savePin()
        } else {
            val pinHeading = findViewByName(R.id.set_pin_txt_message) as AppCompatTextView
            pinHeading.setText(R.string.incorrect_pin)
            pinHeading.announceForAccessibility(getString(R.string.incorrect_pin))
            inputEnabled = false
            pinEt.setText("")
        }
    }

    fun showSetNewPin() {
        // Clearing the field fires onTextChanged with length 0, which is below four, so no step
        // runs. afterTextChanged then re-enables input.
        inputEnabled = false
        val pinEt = findViewByName(R.id.set_pin_edt) as AppCompatEditText
        pinEt.setText("")
        settingNewPin = true
        val pinHeading = findViewByName(R.id.set_pin_txt_message) as AppCompatTextView
        pinHeading.setText(R.string.set_your_new_pin)
        pinHeading.announceForAccessibility(getString(R.string.set_your_new_pin))
        inputEnabled = true
    }

    /**
     * Runs from onTextChanged at the fourth character. It keeps that text as newPin before
     * startNewPinEntry empties the field.
     */
    fun saveNewPinAndConfirm() {
        val pinEt = findViewByName(R.id.set_pin_edt) as AppCompatEditText
        newPin = pinEt.text.toString()
        startNewPinEntry()
    }

    /**
     * Stores the field text, which equalled newPin in verifyConfirmPin. commit writes
     * synchronously before finish. RESULT_OK reports the change to a caller that started this
     * screen for a result.
     */
    fun savePin() {
        Toast.makeText(this, R.string.pin_changed, Toast.LENGTH_LONG).show()
        val pinEt = findViewByName(R.id.set_pin_edt) as AppCompatEditText
        val typedPin = pinEt.text.toString()
        val pref = CoachUtils.getPreferencesEditor(applicationContext)!!
        pref.putString(AppConstants.getPinKey(), typedPin).commit()
        setResult(RESULT_OK)
        finish()
        CoachUtils.hideSoftKeyboard(this, pinEt)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_set_pin)

        val pinEt = findViewByName(R.id.set_pin_edt) as AppCompatEditText
        pinEt.addTextChangedListener(this)
        pinEt.setOnClickListener { 
            moveCursorToEnd(it)
        }
        // Apply status bar height to toolbar
        val toolbar = findViewByName(R.id.set_pin_toolbar) as Toolbar
        // Pushes the toolbar below the status bar. The cast assumes its parent is a LinearLayout.
        val params = toolbar.layoutParams as LinearLayout.LayoutParams
        val statusBarHeight = CoachUtils.getStatusBarHeight(applicationContext)
        params.setMargins(0, statusBarHeight, 0, 0)

        val tb = findViewByName(R.id.set_pin_toolbar) as Toolbar
        LevelTheme.applyLevelToolbarColor(applicationContext, tb)

        val rootView = findViewByName(R.id.set_pin_layout) as LinearLayout
        LevelTheme.applyUserLevelBackground(applicationContext, rootView)
        setSupportActionBar(toolbar)
        val ab = supportActionBar
        ab?.setHomeButtonEnabled(true)
        ab?.setDisplayHomeAsUpEnabled(true)
        ab?.setDisplayShowTitleEnabled(false)
        ab?.setHomeAsUpIndicator(R.drawable.icon_back_white)

        val titlename = getString(R.string.change_pin)
        CoachUtils2.setHeadingTitle(this@Act_change_pin, titlename)
        val pinHeading = findViewByName(R.id.set_pin_txt_title) as AppCompatTextView
		pinHeading.setText(R.string.change_pin)

        // The first filter drops an entire inserted chunk if any character in it is whitespace, so
        // pasting "1 2" inserts nothing; returning null keeps the input unchanged. LengthFilter(4)
        // caps the text, so the ">= 4" test in onTextChanged fires at exactly four characters.
        pinEt.filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
            for (i in start until end) {
                if (Character.isWhitespace(source[i])) {
                    return@InputFilter ""
                }
            }
            null
        }, InputFilter.LengthFilter(4))

        val pinHeadingText = findViewByName(R.id.set_pin_txt_message) as AppCompatTextView
        pinHeadingText.setText(R.string.enter_your_pin)
    }

    /**
     * A tap puts the cursor after the last character, so new digits append.
     */
    private fun moveCursorToEnd(view: View) {
        val pinEt = view as AppCompatEditText
        pinEt.setSelection(pinEt.text!!.length)
    }

	
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

    /**
     * The order of the checks matters: settingNewPin wins, then confirmingPin, and with neither
     * set the text is checked as the old PIN.
     */
    override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
        if (charSequence.length >= 4) {
            if (inputEnabled) {
                if (settingNewPin) {
                    saveNewPinAndConfirm()
                } else if (confirmingPin) {
                    verifyConfirmPin()
                } else {
                    verifyOldPin()
                }
            }
        }
    }

    /**
     * Runs after every edit, including programmatic clears, so input is re-enabled once a clear
     * completes.
     */
    override fun afterTextChanged(editable: Editable) {
        inputEnabled = true
    }
}
