/*
 * Lets the user create, edit or delete a saved negative-communication step: they pick a
 * communication type from a popup menu and type the change they want to make. The chosen type is
 * held in `communication`, and it drives three things: the detail content rendered under the
 * picker, the help text, and whether Save is enabled. When the launching intent carries extras,
 * the screen opens in edit mode. In that mode it reads a CommunicationStep from the
 * "communication" extra and fills the views from it through `loadItem`. Saving or deleting goes
 * through ChangeRepository, and every exit path asks for confirmation first.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_negative_communication

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.widget.PopupMenu

import app.model.CommunicationStep

import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_jText
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeTracker
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.LinearLayoutClickable
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

import org.json.JSONException
import org.json.JSONObject

class Act_new_negative_communication : BaseBadgeActivity(){
    /**
     * Display text of the selected communication type, compared against string resources to pick
     * content; null until the user chooses from the menu or an existing step is loaded.
     */
    private var communication: String? = null
    /**
     * The step being edited; stays null for a new item, which is how `saveItem` decides between
     * update and add.
     */
    private var negativeCommunication: CommunicationStep? = null

    /**
     * Reads the help asset, narrows it to the entry for the current type via `getContentFor`, and
     * opens it in Act_jText; any failure, including a null asset text hitting `!!`, is only
     * printed.
     */
    private fun openHelp(activity: Act_new_negative_communication, v: View) {
        try {
            val wholeContent = CoachUtils.readAssetText(activity.applicationContext, AppConstants.negativeCommunicationHelpFile())
            val intent = Intent(activity.applicationContext, Act_jText::class.java)
            intent.putExtra("title", activity.getString(R.string.make_a_change_help))
            intent.putExtra("content", activity.getContentFor(wholeContent!!))
            activity.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shown from the delete button, which is made visible only in edit mode, so
     * `negativeCommunication` is set whenever this dialog can appear.
     */
    private fun confirmDelete(activity: Act_new_negative_communication, v: View) {
        val msg = activity.getString(R.string.really_delete_change)
        CoachUtils.createAlertDialog(activity, msg)
            .setPositiveButton(R.string.yes) { d, i -> deleteItem(activity, d, i) }
            .setNegativeButton(R.string.no) { d, i -> dismissDialog(d, i) }
            .create().show()
    }

    /**
     * Deletes by the stored step's number, then closes the dialog and the screen without saving
     * any pending edits.
     */
    private fun deleteItem(activity: Act_new_negative_communication, d: DialogInterface, i: Int) {
        val helper = ChangeRepository(activity.applicationContext)
        val c = activity.negativeCommunication
        helper.deleteNegativeCommunication(c!!.number)
        d.dismiss()
        activity.finish()
    }

    private fun dismissDialog(d: DialogInterface, i: Int) {
        d.dismiss()
    }

    private fun onSaveClick(activity: Act_new_negative_communication, v: View) {
        activity.saveItem()
    }

    private fun onMenuClick(activity: Act_new_negative_communication, v: View) {
        activity.showPopupMenu()
    }

    /**
     * Finishes the activity on confirmation, discarding unsaved input; the dialog is dismissed
     * afterwards.
     */
    private fun exitAfterConfirm(activity: Act_new_negative_communication, d: DialogInterface, i: Int) {
        activity.finish()
        d.dismiss()
    }

    private fun dismissExitDialog(d: DialogInterface, i: Int) {
        d.dismiss()
    }

    /**
     * Save is enabled only when a type is chosen and the change text is non-empty; e.g. type
     * chosen but text "" gives disabled with alpha 0.4. This precondition is what lets `saveItem`
     * use `communication!!`.
     */
    fun updateSaveButtonState() {
        val changeText = ((findCachedView(R.id.new_nc_change) as AppCompatEditText).text.toString())
        if ( communication != null && changeText.isNotEmpty() ) {
            (findCachedView(R.id.new_nc_save) as TextViewClickable).isEnabled = true
            (findCachedView(R.id.new_nc_save) as TextViewClickable).alpha = 1.0f
        } else {
            (findCachedView(R.id.new_nc_save) as TextViewClickable).isEnabled = false
            (findCachedView(R.id.new_nc_save) as TextViewClickable).alpha = 0.4f
        }
    }

    fun getCommunication(): String? {
        return communication
    }

    fun setCommunication(communication: String?) {
        this.communication = communication
    }

    /**
     * The help asset is a JSON object keyed by type text; returns the string under the current
     * type, or "[]" when no type is set or the lookup throws JSONException (bad JSON or missing
     * key).
     */
    fun getContentFor(wholeContent: String): String {
        try {
            communication?.let {
                val json = JSONObject(wholeContent)
                return json.getString(it)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return "[]"
    }

    /**
     * Clears and rebuilds the detail area for the current type; each time the type changes it runs
     * again, so old content never stacks.
     */
    fun populateDetails() {
        val holder = (findCachedView(R.id.new_change_layout_thing_you) as LinearLayout)
        holder.removeAllViews()
        try {
            var content: String? = null
            // Four types map to their own asset file; "something else", or any other text, matches
            // no branch, so content stays null.
            communication?.let {
                if (it.equals(getString(R.string.criticizing_my_loved_one))) {
                    content = CoachUtils.readAssetText(applicationContext, AppConstants.criticizingContentFile())
                } else if (it.equals(getString(R.string.defending_myself))) {
                    content = CoachUtils.readAssetText(applicationContext, AppConstants.defendingContentFile())

                } else if (it.equals(getString(R.string.no_treat_respect))) {
                    content = CoachUtils.readAssetText(applicationContext, AppConstants.noRespectContentFile())

                } else if (it.equals(getString(R.string.avoiding_my_loved_one))) {
                    content = CoachUtils.readAssetText(applicationContext, AppConstants.avoidingContentFile())
                }
            }
            // With content, the area is shown and rendered; with none, it is hidden, so "something
            // else" shows no details.
            content?.let {
                holder.visibility = View.VISIBLE
                ContentRenderer.renderContent(this, layoutInflater, holder, it, R.dimen.txt_normal, R.dimen.padding_large, R.color.black, false)
            } ?: run {
                holder.visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Called only from the Save button, whose enabled state guarantees a chosen type and non-empty
     * text.
     */
    fun saveItem() {
        val activity = this
        // Tool check-ins are processed before the write; goal check-ins and badge tracking follow
        // it, then the screen closes.
        CoachHelpers.processToolCheckIns(activity.application, activity.applicationContext, ToolIds.negativeCommunication())
        val change: String = ((activity.findCachedView(R.id.new_nc_change) as AppCompatEditText).text.toString())
        val helper = ChangeRepository(applicationContext)
        // Edit mode mutates and updates the loaded step in place; otherwise a new record is added
        // from the type and text.
        if (activity.negativeCommunication != null) {
            activity.negativeCommunication!!.change = change
            activity.negativeCommunication!!.communication = activity.communication!!
            helper.updateNegativeCommunication(activity.negativeCommunication!!)
        } else {
            helper.addNegativeCommunication(activity.communication!!, change)
        }
        CoachHelpers.processGoalCheckIns(activity.application, activity.applicationContext)
        BadgeTracker.trackAddedToolContent(applicationContext, ToolIds.negativeCommunication())
        finish()
    }

    /**
     * Requires `negativeCommunication` to be set; copies its type into `communication` before
     * populating the views, because `populateDetails` and `updateSaveButtonState` read that field.
     */
    fun loadItem() {
        communication = negativeCommunication!!.communication
        (findCachedView(R.id.new_nc_title_text) as AppCompatTextView).text = negativeCommunication!!.communication
        (findCachedView(R.id.new_nc_change) as AppCompatEditText).setText(negativeCommunication!!.change)
        (findCachedView(R.id.new_nc_menu) as AppCompatImageView).isEnabled = true
        (findCachedView(R.id.new_nc_menu) as AppCompatImageView).alpha = 1.0f
        // The help icon is hidden for "something else", matching the menu handler.
        if (communication == getString(R.string.something_else)){
            (findCachedView(R.id.new_nc_menu) as AppCompatImageView).visibility = View.GONE
        }
        (findCachedView(R.id.new_nc_top_holder) as LinearLayout).visibility = View.VISIBLE
        populateDetails()
        updateSaveButtonState()
    }

    /**
     * Anchors the type menu to the communication row; each selection refreshes title, details,
     * Save state, help icon and accessibility text.
     */
    fun showPopupMenu() {
        val activity = this
        val popupMenu = PopupMenu(this, findCachedView(R.id.new_change_layout_communication) as LinearLayoutClickable)
        popupMenu.menuInflater.inflate(R.menu.menu_negative_communication, popupMenu.menu)
        popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                // An unmatched item id changes no type, but the refresh below still runs with the
                // previous value.
                when (item.itemId) {
                    R.id.nc_avoid -> {
                        activity.setCommunication(activity.getString(R.string.avoiding_my_loved_one))
                        (activity.findCachedView(R.id.new_nc_menu) as AppCompatImageView).visibility = View.VISIBLE
                    }
                    R.id.nc_criticizing -> {
                        activity.setCommunication(activity.getString(R.string.criticizing_my_loved_one))
                        (activity.findCachedView(R.id.new_nc_menu) as AppCompatImageView).visibility = View.VISIBLE
                    }
                    R.id.nc_defending -> {
                        activity.setCommunication(activity.getString(R.string.defending_myself))
                        (activity.findCachedView(R.id.new_nc_menu) as AppCompatImageView).visibility = View.VISIBLE
                    }
                    R.id.nc_else -> {
                        activity.setCommunication(activity.getString(R.string.something_else))
                        (activity.findCachedView(R.id.new_nc_menu) as AppCompatImageView).visibility = View.GONE
                    }
                    R.id.nc_no_respect -> {
                        activity.setCommunication(activity.getString(R.string.no_treat_respect))
                        (activity.findCachedView(R.id.new_nc_menu) as AppCompatImageView).visibility = View.VISIBLE
                    }
                    else -> {
                    }
                }
                (activity.findCachedView(R.id.new_nc_title_text) as AppCompatTextView).text = activity.getCommunication()
                activity.populateDetails()
                activity.updateSaveButtonState()
                (activity.findCachedView(R.id.new_nc_menu) as AppCompatImageView).isEnabled = true
                (activity.findCachedView(R.id.new_nc_menu) as AppCompatImageView).alpha = 1.0f
                (activity.findCachedView(R.id.new_nc_top_holder) as LinearLayout).visibility = View.VISIBLE
                val v = (activity.findCachedView(R.id.new_change_layout_communication) as LinearLayoutClickable)
                v.contentDescription = activity.getCommunication()
                // Tells screen-reader users that the chosen type is followed by newly shown
                // content.
                v.announceForAccessibility(activity.getCommunication() + " " + activity.getString(R.string.new_content_below))
                val handler = Handler()
                // Moves accessibility focus back to the row 400 ms later, after the popup has
                // closed.
                handler.postDelayed({ focusMenuHolder(activity) }, 400)
                return true
            }

            private fun focusMenuHolder(activity: Act_new_negative_communication) {
                val v = (activity.findCachedView(R.id.new_change_layout_communication) as LinearLayoutClickable)
                CoachUtils2.scheduleAnnounceAndFocus(v)
            }
        })
        popupMenu.show()
    }

    fun confirmExit() {
        val msg = getString(R.string.lose_unsaved_really_exit)
        CoachUtils.createAlertDialog(this, msg)
            .setPositiveButton(R.string.yes) { d, i -> exitAfterConfirm(this, d, i) }
            .setNegativeButton(R.string.no) { d, i -> dismissExitDialog(d, i) }
            .create().show()
    }

    /**
     * Back always asks before leaving, as the toolbar close button does.
     */
    override fun onBackPressed() {
        confirmExit()
    }

    /**
     * Listeners are attached before `loadItem` runs. Its `setText` therefore fires the
     * TextWatcher, which recomputes Save state.
     */
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_new_negative_communication)

        (findCachedView(R.id.new_nc_change) as AppCompatEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Re-evaluated on every keystroke, so clearing the text disables Save immediately.
                updateSaveButtonState()
            }

            override fun afterTextChanged(s: Editable) {}
        })
        (findCachedView(R.id.new_nc_menu) as AppCompatImageView).setOnClickListener { v -> openHelp(this, v) }
        (findCachedView(R.id.new_nc_delete) as AppCompatButton).setOnClickListener { v -> confirmDelete(this, v) }
        (findCachedView(R.id.new_nc_save) as TextViewClickable).isEnabled = false
        (findCachedView(R.id.new_nc_save) as TextViewClickable).setOnClickListener(View.OnClickListener { v -> onSaveClick(this, v) })
        (findCachedView(R.id.new_change_layout_communication) as LinearLayoutClickable).setOnClickListener(View.OnClickListener { v -> onMenuClick(this, v) })
        (findCachedView(R.id.new_nc_menu) as AppCompatImageView).isEnabled = false
        (findCachedView(R.id.new_nc_menu) as AppCompatImageView).alpha = 0.5f
        LevelTheme.applyLevelToolbarColor(applicationContext, (findCachedView(R.id.new_change_toolbar) as Toolbar))

        LevelTheme.applyUserLevelBackground(applicationContext, (findCachedView(R.id.new_change_layout) as LinearLayout))
        setSupportActionBar(findCachedView(R.id.new_change_toolbar) as Toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)
        actionBar?.setDisplayShowTitleEnabled(false)
        actionBar?.setHomeActionContentDescription(R.string.close)
        actionBar?.setHomeAsUpIndicator(R.drawable.icon_close_white)

        // Any extras are taken to mean edit mode; the "communication" extra is cast straight to
        // CommunicationStep.
        if (intent.extras != null) {
            negativeCommunication = intent.getSerializableExtra("communication") as CommunicationStep
            (findCachedView(R.id.new_nc_delete) as AppCompatButton).visibility = View.VISIBLE
            (findCachedView(R.id.new_nc_menu) as AppCompatImageView).isEnabled = true
            // Also set inside `loadItem`; set here first, before the heading and title are
            // changed.
            communication = negativeCommunication!!.communication
            val title = getString(R.string.edit_item)
            CoachUtils2.setHeadingTitle(this, title)
            (findCachedView(R.id.new_nc_to_regulate_heading) as AppCompatTextView).text = getString(R.string.edit_item)
            loadItem()
        }
        // For a new item this leaves Save disabled, because no type is chosen yet.
        updateSaveButtonState()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The home button shows the close icon set above and routes through the same exit
        // confirmation as Back.
        if (id == android.R.id.home) {
            confirmExit() // Handle the home button click
            return true
        }
        return super.onOptionsItemSelected(item)
    }
    /**
     * Memoizes views by id; only non-null lookups are stored, so a missing id is searched again on
     * every call.
     */
    val viewCache = mutableMapOf<Int, View>()
    fun findCachedView(id: Int): View? {
        return viewCache[id] ?: findViewById<View>(id)?.also { viewCache[id] = it }
    }
}
