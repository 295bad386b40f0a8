/*
 * Lets the user edit one piece of goal text in a text field and hands it back to the caller. The
 * starting text comes from the "content" intent extra. Tapping the done view sends the field's
 * current text back under the same "content" key with RESULT_OK. Leaving by the up arrow finishes
 * without setting a result, so the caller receives RESULT_CANCELED and keeps its old text.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_goals

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar

import app.res.ViewIds

import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.LinearLayoutClickable
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_edit_goal_txt : BaseBadgeActivity() {
    /**
     * Null when the "content" extra is absent; setText then shows an empty field.
     */
    private var initialText: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.extras == null) {
            finish()
        }

        initialText = intent.getStringExtra("content")

        setContentView(R.layout.act_edit_goal_txt)

        findViewById<TextViewClickable>(ViewIds.editGoalTxtDone).setOnClickListener {
            // Returns the field's text even when it is unchanged; an empty field yields an empty
            // string, not null.
            val intent = Intent()
            intent.putExtra("content", findViewById<AppCompatEditText>(ViewIds.editGoalTxtEdt).text.toString())
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        // Hides the soft keyboard whenever the field loses focus.
        findViewById<AppCompatEditText>(ViewIds.editGoalTxtEdt).onFocusChangeListener =
                View.OnFocusChangeListener { view: View, hasFocus: Boolean -> if (!hasFocus) CoachUtils.hideKeyboard(this, view)
                }
        findViewById<AppCompatEditText>(ViewIds.editGoalTxtEdt).setText(initialText)
        (findViewById<View>(ViewIds.editGoalTxtEdt) as AppCompatEditText).onFocusChangeListener =
                View.OnFocusChangeListener { view: View, hasFocus: Boolean -> if (!hasFocus) CoachUtils.hideKeyboard(this, view)
                }
        // Opens the keyboard at once so the user can type without tapping the field. The done IME
        // action and the plain text input class set below decide which keyboard and action key
        // appear.
        CoachUtils.showKeyboard(this)
        (findViewById<View>(ViewIds.editGoalTxtEdt) as AppCompatEditText).imeOptions = EditorInfo.IME_ACTION_DONE
        (findViewById<View>(ViewIds.editGoalTxtEdt) as AppCompatEditText).setRawInputType(InputType.TYPE_CLASS_TEXT)
        LevelTheme.applyLevelToolbarColor(this.applicationContext, findViewById(ViewIds.editGoalTxtToolbar))
        LevelTheme.applyUserLevelBackground(this.applicationContext, findViewById<LinearLayoutClickable>(ViewIds.editGoalTxtLayout))
        val rlp = findViewById<Toolbar>(ViewIds.editGoalTxtToolbar).layoutParams as LinearLayout.LayoutParams
        // Same status-bar offset as the goal screen; the toolbar's parent must be a LinearLayout
        // for this cast to succeed.
        rlp.setMargins(0, CoachUtils.getStatusBarHeight(this.applicationContext), 0, 0)

        setSupportActionBar(findViewById<Toolbar>(ViewIds.editGoalTxtToolbar))
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    /**
     * Finishing here without setResult drops the edit; the call still falls through to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Hides the keyboard before the screen pauses, so it does not stay open over the screen shown
     * next.
     */
    override fun onPause() {
        CoachUtils.hideSoftKeyboard(this, findViewById<AppCompatEditText>(ViewIds.editGoalTxtEdt))
        super.onPause()
    }
}
