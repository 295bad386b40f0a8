/*
 * Edits the three parts of an I-message in text fields and saves them through ChangeRepository,
 * either as a new thought or as an update to the one received. onCreate picks the mode from the
 * "imessage" extra: when editing, it fills the fields and shows delete. A shared TextWatcher keeps
 * the save button in step with the fields. Saving a new message also records badge progress, and
 * every save runs the tool and goal check-ins before closing. Back, the close icon and delete each
 * go through a yes/no dialog, and views are looked up through a small cache keyed by id.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_i_messages

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar

import app.model.Thought

import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeTracker
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

/**
 * Writes a new I-message ("When my loved one … I feel … because …"), or edits the one passed in
 * the "imessage" extra, which can also be deleted here.
 */
class Act_new_i_message : BaseBadgeActivity() {
    /**
     * Null for a new message. It is set only from the "imessage" extra, and then saveItem updates
     * it and delete is offered.
     */
    private var thought: Thought? = null

    /**
     * Yes deletes the message and closes the screen; no only closes the dialog.
     */
    private fun confirmDelete(activity: Act_new_i_message, v: View) {
        val msg = activity.getString(R.string.really_delete_item)
        CoachUtils.createAlertDialog(activity, msg)
            .setPositiveButton(R.string.yes) { d, i -> deleteItem(activity, d, i) }
            .setNegativeButton(R.string.no) { d, i -> d.dismiss() }
            .create().show()
    }

    private fun deleteItem(activity: Act_new_i_message, d: DialogInterface, i: Int) {
        // The delete button is only shown in edit mode, so thought is set here.
        ChangeRepository(activity.applicationContext).deleteThought(activity.thought!!.number)
        d.dismiss()
        activity.finish()
    }

    private fun textOf(id: Int): String {
        // Because of trim, a field of only spaces reads as empty, both for enabling save and for
        // what is stored. The cast expects id to name an AppCompatEditText.
        return (findCachedView(id) as AppCompatEditText).text.toString().trim()
    }

    /**
     * Save is enabled only when all three parts hold text; spaces alone do not count.
     */
    fun updateSaveButtonState() {
        // Example: "he is late", "hurt" and "   " leave save disabled, because the third part
        // trims to empty; && stops at the first empty part.
        val complete = textOf(R.id.new_i_message_affect).isNotEmpty() &&
                textOf(R.id.new_i_message_feel).isNotEmpty() &&
                textOf(R.id.new_i_message_because).isNotEmpty()
        (findCachedView(R.id.new_i_message_save) as TextViewClickable).isEnabled = complete
        (findCachedView(R.id.new_i_message_save) as TextViewClickable).alpha = if (complete) 1.0f else 0.4f
    }

    /**
     * An edited message is updated in place and keeps its number. Otherwise a new one is added.
     */
    fun saveItem() {
        val affect = textOf(R.id.new_i_message_affect)
        val feel = textOf(R.id.new_i_message_feel)
        val because = textOf(R.id.new_i_message_because)
        val repository = ChangeRepository(applicationContext)
        // The edit branch changes the Thought received from the extra and passes it back whole, so
        // its number decides which row is updated.
        if (thought != null) {
            thought!!.affect = affect
            thought!!.feel = feel
            thought!!.because = because
            repository.updateThought(thought!!)
        } else {
            // Only a new message counts toward the added-content badge; edits do not.
            repository.addThought(affect, feel, because)
            BadgeTracker.trackAddedToolContent(applicationContext, ToolIds.iMessages())
        }
        // The check-ins run for both adds and edits, before finish.
        CoachHelpers.processToolCheckIns(application, applicationContext, ToolIds.iMessages())
        CoachHelpers.processGoalCheckIns(application, applicationContext)
        finish()
    }

    fun confirmExit() {
        val msg = getString(R.string.lose_unsaved_really_exit)
        CoachUtils.createAlertDialog(this, msg)
            .setPositiveButton(R.string.yes) { d, i ->
                finish()
                d.dismiss()
            }
            .setNegativeButton(R.string.no) { d, i -> d.dismiss() }
            .create().show()
    }

    /**
     * Back and the toolbar close button both ask before leaving, even when nothing was typed.
     */
    override fun onBackPressed() {
        confirmExit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_new_i_message)

        // One watcher serves all three fields, because the save state depends on all of them
        // together.
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateSaveButtonState()
            }

            override fun afterTextChanged(s: Editable) {}
        }
        (findCachedView(R.id.new_i_message_affect) as AppCompatEditText).setHint(R.string.when_my_loved_one)
        (findCachedView(R.id.new_i_message_feel) as AppCompatEditText).setHint(R.string.i_feel_np)
        (findCachedView(R.id.new_i_message_because) as AppCompatEditText).setHint(R.string.because_np)
        (findCachedView(R.id.new_i_message_affect) as AppCompatEditText).addTextChangedListener(watcher)
        (findCachedView(R.id.new_i_message_feel) as AppCompatEditText).addTextChangedListener(watcher)
        (findCachedView(R.id.new_i_message_because) as AppCompatEditText).addTextChangedListener(watcher)

        (findCachedView(R.id.new_i_message_save) as TextViewClickable).setText(R.string.save)
        (findCachedView(R.id.new_i_message_save) as TextViewClickable).setOnClickListener { saveItem() }
        (findCachedView(R.id.new_i_message_delete) as AppCompatButton).setText(R.string.delete)
        (findCachedView(R.id.new_i_message_delete) as AppCompatButton).setOnClickListener { v -> confirmDelete(this, v) }

        LevelTheme.applyLevelToolbarColor(applicationContext, (findCachedView(R.id.new_i_message_toolbar) as Toolbar))
        LevelTheme.applyUserLevelBackground(applicationContext, (findCachedView(R.id.new_i_message_layout) as LinearLayout))
        // The top margin keeps the toolbar below the status bar; its parent must be a
        // LinearLayout.
        ((findCachedView(R.id.new_i_message_toolbar) as Toolbar).layoutParams as LinearLayout.LayoutParams)
            .setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)
        // With the toolbar as action bar, its close icon reaches onOptionsItemSelected as
        // android.R.id.home.
        setSupportActionBar(findCachedView(R.id.new_i_message_toolbar) as Toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)
        actionBar?.setDisplayShowTitleEnabled(false)
        // The close icon replaces the back arrow, so screen readers are given close as its
        // description.
        actionBar?.setHomeActionContentDescription(R.string.close)
        actionBar?.setHomeAsUpIndicator(R.drawable.icon_close_white)

        // The list passes the tapped message under "imessage"; a new message has no extras.
        if (intent.extras != null && intent.hasExtra("imessage")) {
            // The cast expects a Thought. Filling the fields below also fires the watcher; the
            // call at the end of onCreate covers a new message, where no text is set.
            thought = intent.getSerializableExtra("imessage") as Thought
            (findCachedView(R.id.new_i_message_affect) as AppCompatEditText).setText(thought!!.affect)
            (findCachedView(R.id.new_i_message_feel) as AppCompatEditText).setText(thought!!.feel)
            (findCachedView(R.id.new_i_message_because) as AppCompatEditText).setText(thought!!.because)
            (findCachedView(R.id.new_i_message_delete) as AppCompatButton).visibility = View.VISIBLE
            (findCachedView(R.id.new_i_message_heading) as AppCompatTextView).text = getString(R.string.edit_item)
            CoachUtils2.setHeadingTitle(this, getString(R.string.edit_item))
        } else {
            (findCachedView(R.id.new_i_message_delete) as AppCompatButton).visibility = View.GONE
            (findCachedView(R.id.new_i_message_heading) as AppCompatTextView).text = getString(R.string.new_i_message)
            CoachUtils2.setHeadingTitle(this, getString(R.string.new_i_message))
        }
        // Runs once after setup, so a new message opens with save disabled and dimmed.
        updateSaveButtonState()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The close icon asks the same question as back.
            confirmExit()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Views are cached by id once found. A lookup that returns null is not cached.
     */
    val viewCache = mutableMapOf<Int, View>()
    /**
     * Example: the first lookup of new_i_message_save calls findViewById and stores the view, and
     * later lookups return the stored view. The result is nullable, and callers cast it with as.
     */
    fun findCachedView(id: Int): View? {
        return viewCache[id] ?: findViewById<View>(id)?.also { viewCache[id] = it }
    }
}
