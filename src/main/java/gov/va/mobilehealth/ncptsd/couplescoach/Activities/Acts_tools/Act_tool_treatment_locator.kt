/*
 * Collects a ZIP code through five one-character fields and opens one of three locator web
 * searches for it. It also toggles this tool as a stored favorite. Focus listeners record the
 * active field in focusedField. The shared TextWatcher reads that value to advance focus after a
 * digit is typed, or to restore the "_" placeholder and step back when a field is cleared, and
 * then refreshes the search buttons. onClick joins the five field texts into the ZIP and builds a
 * URL from AppConstants for whichever button was pressed.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_tool_treatment_locator : BaseBadgeActivity(), View.OnClickListener, TextWatcher {
  lateinit var helper: UserDataDbHelper
  private val t_locator_edt_1 by lazy { findViewById<AppCompatEditText>(R.id.t_locator_edt_1) }
  private val t_locator_edt_2 by lazy { findViewById<AppCompatEditText>(R.id.t_locator_edt_2) }
  private val t_locator_edt_3 by lazy { findViewById<AppCompatEditText>(R.id.t_locator_edt_3) }
  private val t_locator_edt_4 by lazy { findViewById<AppCompatEditText>(R.id.t_locator_edt_4) }
  private val t_locator_edt_5 by lazy { findViewById<AppCompatEditText>(R.id.t_locator_edt_5) }
  private val t_locator_btn_search by lazy { findViewById<AppCompatButton>(R.id.t_locator_btn_search) }
  private val t_locator_btn_search_alt by lazy { findViewById<AppCompatButton>(R.id.t_locator_btn_search_alt) }
  private val t_locator_btn_community_health_providers by lazy { findViewById<AppCompatButton>(R.id.t_locator_btn_community_health_providers) }
  private val treatment_locator_toolbar by lazy { findViewById<Toolbar>(R.id.treatment_locator_toolbar) }
  private val treatment_locator_layout by lazy { findViewById<LinearLayout>(R.id.treatment_locator_layout) }
  private val t_locator_img_fav by lazy { findViewById<ImageViewClickable>(R.id.t_locator_img_fav) }
  /**
   * 1-based index of the digit field whose focus listener ran last; it starts at 1 and is written
   * only by the focus listeners set in onCreate, so the watcher treats this field as the one being
   * edited.
   */
  private var focusedField = 1
  /**
   * While true, a non-empty change advances focus. It is cleared just before the placeholder is
   * written, so the nested change caused by setText("_") does not jump forward, and
   * afterTextChanged sets it back to true.
   */
  private var suppressTextWatch = true

  // An emptied digit field gets the "_" placeholder back and focus moves to another field.
  override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    // s is not checked for null beyond the assertion; a typed digit, or the placeholder echo while
    // suppressTextWatch is false, lands in this branch.
    if (s!!.isNotEmpty()) {
      if (suppressTextWatch) moveFocus(true)
    } else {
      when (focusedField) {
        // setText runs this method again synchronously with "_"; with the flag false, that inner
        // pass only refreshes the buttons, and its afterTextChanged resets the flag.
        1 -> { suppressTextWatch = false; t_locator_edt_1.setText("_") }
        2 -> { suppressTextWatch = false; t_locator_edt_2.setText("_") }
        3 -> { suppressTextWatch = false; t_locator_edt_3.setText("_") }
        4 -> { suppressTextWatch = false; t_locator_edt_4.setText("_") }
        5 -> { suppressTextWatch = false; t_locator_edt_5.setText("_") }
      }
      // Focus steps back one field; from field 1 it stays on field 1.
      moveFocus(false)
      suppressTextWatch = true
    }
    // Runs on every change, including the inner placeholder pass, so the button state always
    // matches the current field texts.
    updateButtonStates()
  }

  override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

  /**
   * Re-arms forward movement after each change, including the nested placeholder write.
   */
  override fun afterTextChanged(s: Editable?) { suppressTextWatch = true }

  /**
   * Steps focus one field forward or back from focusedField. Moving forward from field 5 leaves
   * the digits for the community providers button, announces it and hides the keyboard.
   */
  fun moveFocus(
    forward: Boolean,
  ) {
    when (focusedField) {
      1 -> if (forward) t_locator_edt_2.requestFocus() else t_locator_edt_1.requestFocus()
      2 -> if (forward) t_locator_edt_3.requestFocus() else t_locator_edt_1.requestFocus()
      3 -> if (forward) t_locator_edt_4.requestFocus() else t_locator_edt_2.requestFocus()
      4 -> if (forward) t_locator_edt_5.requestFocus() else t_locator_edt_3.requestFocus()
      5 -> {
        if (forward) {
          CoachUtils2.scheduleAnnounceAndFocus(t_locator_btn_community_health_providers)
          t_locator_btn_community_health_providers.requestFocus()
          CoachUtils.hideSoftKeyboard(this, t_locator_edt_5)
        } else t_locator_edt_4.requestFocus()
      }
    }
  }

  // The search buttons are enabled only when no digit field holds the "_" placeholder.
  fun updateButtonStates() {
    val digit1 = t_locator_edt_1.text.toString()
    val digit2 = t_locator_edt_2.text.toString()
    val digit3 = t_locator_edt_3.text.toString()
    val digit4 = t_locator_edt_4.text.toString()
    val digit5 = t_locator_edt_5.text.toString()
    // Only the two search buttons are toggled here; the community providers button is not part of
    // this check.
    val allValid = digit1 != "_" && digit2 != "_" && digit3 != "_" && digit4 != "_" && digit5 != "_"

    t_locator_btn_search.isEnabled = allValid
    t_locator_btn_search_alt.isEnabled = allValid

    val activeColor = Color.WHITE
    // Grey text marks the disabled state, white the enabled one.
    val disabledColor = ContextCompat.getColor(applicationContext, R.color.grey)

    t_locator_btn_search.setTextColor(if (allValid) activeColor else disabledColor)
    t_locator_btn_search_alt.setTextColor(if (allValid) activeColor else disabledColor)
  }

  /**
   * Goal check-ins are processed before the activity closes, so the toolbar home button, which
   * calls finish, goes through them as well.
   */
  override fun finish() {
    CoachHelpers.processGoalCheckIns(application, applicationContext)
    super.finish()
  }

  override fun onClick(v: View?) {
    // Fields are joined in order, so digits 2,0,0,0,1 give "20001"; a field still holding "_"
    // contributes that character as is.
    val zip = StringBuilder().apply {
      append("${t_locator_edt_1.text}")
      append("${t_locator_edt_2.text}")
      append("${t_locator_edt_3.text}")
      append("${t_locator_edt_4.text}")
      append("${t_locator_edt_5.text}")
    }.toString()

    // The plain search appends the ZIP to the end of the base URL, while the other two buttons
    // substitute it into a format string.
    if (v != null && v.id == t_locator_btn_search.id) {
      val intent = Intent(Intent.ACTION_VIEW)
      intent.data = Uri.parse(
        AppConstants.locatorSearchUrl() + zip
      )
      startActivity(intent)
    }
    if (v != null && v.id == t_locator_btn_community_health_providers.id) {
      val intent = Intent(Intent.ACTION_VIEW)
      val url = String.format(AppConstants.locatorFormatUrl(), zip)
      intent.data = Uri.parse(url)
      startActivity(intent)
    }
    if (v != null && v.id == t_locator_btn_search_alt.id) {
      val intent = Intent(Intent.ACTION_VIEW)
      val url = String.format(
        AppConstants.locatorFormatUrlAlt(),
        zip
      )
      intent.data = Uri.parse(url)
      startActivity(intent)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.act_tool_treatment_locator)
    LevelTheme.applyLevelToolbarColor(applicationContext, treatment_locator_toolbar)
    LevelTheme.applyUserLevelBackground(applicationContext, treatment_locator_layout)

    // Pushes the toolbar below the status bar by its height; the cast assumes the toolbar's parent
    // is a LinearLayout.
    val rl: LinearLayout.LayoutParams = treatment_locator_toolbar.layoutParams as LinearLayout.LayoutParams
    rl.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

    t_locator_btn_search.setOnClickListener(this)
    t_locator_btn_community_health_providers.setOnClickListener(this)
    t_locator_btn_search_alt.setOnClickListener(this)

    // The hasFocus argument is ignored, so these run on both gaining and losing focus. Selecting
    // all lets the next keystroke replace the existing digit or placeholder in one change.
    t_locator_edt_1.setOnFocusChangeListener { _, _ -> t_locator_edt_1.selectAll(); focusedField = 1 }
    t_locator_edt_2.setOnFocusChangeListener { _, _ -> t_locator_edt_2.selectAll(); focusedField = 2 }
    t_locator_edt_3.setOnFocusChangeListener { _, _ -> t_locator_edt_3.selectAll(); focusedField = 3 }
    t_locator_edt_4.setOnFocusChangeListener { _, _ -> t_locator_edt_4.selectAll(); focusedField = 4 }
    t_locator_edt_5.setOnFocusChangeListener { _, _ -> t_locator_edt_5.selectAll(); focusedField = 5 }

    // One watcher serves all five fields, which is why it relies on focusedField rather than on
    // the edited view.
    t_locator_edt_1.addTextChangedListener(this)
    t_locator_edt_2.addTextChangedListener(this)
    t_locator_edt_3.addTextChangedListener(this)
    t_locator_edt_4.addTextChangedListener(this)
    t_locator_edt_5.addTextChangedListener(this)

    helper = UserDataDbHelper(applicationContext)

    // Inserts the tool with the current user level if it is absent, otherwise deletes it. It then
    // swaps the icon, the spoken announcement and the content description to match, and sets the
    // application's favorites-changed flag.
    t_locator_img_fav.setOnClickListener {
      if (!helper.hasTool(ToolIds.treatmentLocator())) {
        helper.insertTool(ToolIds.treatmentLocator(), CoachHelpers.getLevel(applicationContext))
        t_locator_img_fav.setImageResource(R.drawable.icon_favorite_full)
        t_locator_img_fav.announceForAccessibility(getString(R.string.tool_favorited))
        CoachUtils.setDescription(applicationContext, t_locator_img_fav, getString(R.string.unfavorite_tool))
      } else {
        helper.deleteTool(ToolIds.treatmentLocator())
        t_locator_img_fav.setImageResource(R.drawable.icon_favorite_border)
        t_locator_img_fav.announceForAccessibility(getString(R.string.tool_unfavorite))
        CoachUtils.setDescription(applicationContext, t_locator_img_fav, getString(R.string.favorite_tool))
      }
      CoachHelpers.setFavoritesChanged(application, true)
    }

    // The initial icon and description come from the stored favorite state, so they match what a
    // later click will toggle.
    if (helper.hasTool(ToolIds.treatmentLocator())) {
      CoachUtils.setDescription(applicationContext, t_locator_img_fav, getString(R.string.unfavorite_tool))
      t_locator_img_fav.setImageResource(R.drawable.icon_favorite_full)
    } else {
      CoachUtils.setDescription(applicationContext, t_locator_img_fav, getString(R.string.favorite_tool))
      t_locator_img_fav.setImageResource(R.drawable.icon_favorite_border)
    }

    setSupportActionBar(treatment_locator_toolbar)
    supportActionBar?.setHomeButtonEnabled(true)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setDisplayShowTitleEnabled(false)
    supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    // The home arrow closes the activity through finish, yet the item is still passed to super and
    // that result is returned.
    if (item.itemId == android.R.id.home) finish()
    return super.onOptionsItemSelected(item)
  }
}
