/*
 * Shows the PIN settings menu, with one row that toggles the PIN and one that changes it. Both
 * rows are driven by CoachHelpers.hasSavedProfile. refreshPinMenu relabels the toggle and enables
 * or greys the change row, and it runs on every resume. onClick launches Act_set_pin with an "add"
 * flag, or Act_change_pin, based on that same check made at click time.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_settings.Acts_PIN

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_pin_menu : BaseBadgeActivity(), View.OnClickListener {

    // Looks up a view by its id
    private fun findViewByName(id: Int): View? {
        return findViewById(id)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_pin_menu)

        // Colors the toolbar and background for the user's level, then offsets the toolbar by the
        // status bar height. The layout-params cast assumes a LinearLayout parent.
        val tb = findViewByName(R.id.pin_menu_toolbar) as Toolbar
        LevelTheme.applyLevelToolbarColor(applicationContext, tb)

        val rootView = findViewByName(R.id.pin_menu_layout) as LinearLayout
        LevelTheme.applyUserLevelBackground(applicationContext, rootView)

        // Apply status bar height to toolbar
        val toolbar = findViewByName(R.id.pin_menu_toolbar) as Toolbar
        val params = toolbar.layoutParams as LinearLayout.LayoutParams
        val statusBarHeight = CoachUtils.getStatusBarHeight(applicationContext)
        params.setMargins(0, statusBarHeight, 0, 0)

        val pinStatusTV = findViewByName(R.id.pin_menu_txt_turn_on_off) as AppCompatTextView
        pinStatusTV.setOnClickListener(this)
        setSupportActionBar(toolbar)
        val ab = supportActionBar
        ab?.setHomeButtonEnabled(true)
        ab?.setDisplayHomeAsUpEnabled(true)
        ab?.setDisplayShowTitleEnabled(false)
        ab?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    /**
     * Refreshing here means that returning from Act_set_pin or Act_change_pin shows the current
     * PIN state.
     */
    override fun onResume() {
        super.onResume()
        refreshPinMenu()
    }

    /**
     * With a saved profile the toggle reads "turn off" and the change row is black and clickable.
     * Without one, the change row loses its listener, turns grey and gets an accessibility
     * description with the disabled text appended.
     */
    fun refreshPinMenu() {
        if (CoachHelpers.hasSavedProfile(applicationContext)) {
            val pinStatusTV = findViewByName(R.id.pin_menu_txt_turn_on_off) as AppCompatTextView
            pinStatusTV.setText(R.string.turn_pin_off)
            CoachUtils.setDescription(this, pinStatusTV, getString(R.string.turn_pin_off))
            val changePinTV = findViewByName(R.id.pin_menu_txt_change) as AppCompatTextView
            changePinTV.setOnClickListener(this)
            changePinTV.setTextColor(ContextCompat.getColor(this, android.R.color.black))
            CoachUtils.setDescription(this, changePinTV, getString(R.string.change_pin))
        } else {
            val pinStatusTV = findViewByName(R.id.pin_menu_txt_turn_on_off) as AppCompatTextView
            pinStatusTV.setText(R.string.turn_pin_on)
            CoachUtils.setDescription(this, pinStatusTV, getString(R.string.turn_pin_on))
            val changePinTV = findViewByName(R.id.pin_menu_txt_change) as AppCompatTextView
            changePinTV.setTextColor(ContextCompat.getColor(this, android.R.color.darker_gray))
            changePinTV.setOnClickListener(null)
            CoachUtils.setDescription(this, changePinTV, "${getString(R.string.change_pin)} ${getString(R.string.disabled)}")
        }
    }

    /**
     * Both rows share this listener and are told apart by view id. The toggle sends "add" true
     * when there is no saved profile and false when there is. The change row checks
     * hasSavedProfile again before launching.
     */
    override fun onClick(v: View) {
        if (v.id == (findViewByName(R.id.pin_menu_txt_turn_on_off) as AppCompatTextView).id) {
            val setPin = Intent(this, Act_set_pin::class.java)
            if (CoachHelpers.hasSavedProfile(this)) {
                setPin.putExtra("add", false)
            } else {
                setPin.putExtra("add", true)
            }

            startActivity(setPin)
        }

        if (v.id == (findViewByName(R.id.pin_menu_txt_change) as AppCompatTextView).id) {
            if (CoachHelpers.hasSavedProfile(this)) {
                val changePin = Intent(this, Act_change_pin::class.java)
                startActivity(changePin)
            }
        }
    }

    /**
     * The toolbar's up arrow closes the menu. Other items go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
