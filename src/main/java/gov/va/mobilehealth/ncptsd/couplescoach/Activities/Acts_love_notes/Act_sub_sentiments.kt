/*
 * Lists the sub-items of one sentiment category passed in by intent and uploads the user's choice
 * as a record. onCreate reads the category, titles the screen with its father name and hands its
 * subs to SubSentimentAdapter. The message field and updateSendButton are public, so other code
 * can set the text that goes out and enable send; this class itself never writes message. Sending
 * puts the lowercased category name and the current message into JSON, runs a RecordUploadTask
 * with this activity as its NetworkListener, and shows a progress dialog. Success returns
 * RESULT_OK, while an error shows a dialog.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_love_notes

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.SubSentimentAdapter
import app.dialogs.PartnerResetDialog
import app.model.content.Category as LNSentiment
import app.sync.tasks.RecordUploadTask
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.NetworkListener
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ProgressDialog2
import org.json.JSONObject
import java.util.Locale

class Act_sub_sentiments : BaseBadgeActivity(), NetworkListener {
    /**
     * Set from the intent in onCreate; father gives the heading and subs fill the list.
     */
    lateinit var sentiment: LNSentiment
    lateinit var pd: ProgressDialog2
    /**
     * Starts empty, and sendSentiment sends whatever value it holds at the moment of the click.
     */
    var message: String = ""
    private fun onCloseClick(view: View?) {
        finish()
    }

    //----------------------------------- implementation of interface NetworkListener ---------------------------------------\\
    override fun onSendSuccess() {
        setResult(RESULT_OK)
        finish()
    }

    override fun onSendError(error: String) {
        // Keeps the screen open with the progress dialog hidden, so the user can send again.
        CoachUtils.showOkDialog(this, error)
        pd.dismiss()
    }

    //---------------------------------- code fragment to save user answer -----------------------------------\\
    private fun onSendClick(view: View?) {
        sendSentiment()
    }

    fun sendSentiment() {
        val recordValue = JSONObject()
        recordValue.put("type", AppConstants.sentimentType)
        val s = sentiment.father.lowercase(Locale.getDefault())
        recordValue.put("sentiment", s)
        recordValue.put("message", message)
        // The type constant is used both as the task's record type and inside the JSON.
        val task = RecordUploadTask(
            applicationContext, AppConstants.sentimentType,
            recordValue.toString(), this
        )
        task.execute()
        // Dismissed only by onSendError; on success the activity finishes instead.
        pd.show()
    }

    //----------------------------- enables the send button --------------------------------\\
    fun updateSendButton() {
        // Looked up by id on each call, then given the send label for accessibility and made fully
        // opaque and clickable.
        var sendButton = this.findViewById<View>(R.id.sub_sentiments_txt_send) as TextViewClickable
        sendButton.contentDescription = getString(R.string.send)
        sendButton.alpha = 1.0f
        sendButton.isEnabled = true
    }

    fun loadSubSentiments() {
        // Needs sentiment to be set first, which is why onCreate calls this only after reading the
        // intent.
        val adapter = SubSentimentAdapter(this, sentiment.subs)
        val listView = this.findViewById<View>(R.id.sub_sentiments_recycler) as RecyclerView
        listView.adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without extras there is no category to show, so the screen closes before any layout is
        // inflated. The return keeps the rest of onCreate from reading the unset lateinit fields.
        if (intent.extras == null) {
            finish()
            return
        }
        // The extra named sentiment must hold a Category for this cast to succeed.
        sentiment = intent.getSerializableExtra("sentiment") as LNSentiment
        setContentView(R.layout.act_sub_sentiments)

        val toolbar = findViewById<View>(R.id.sub_sentiments_toolbar) as Toolbar
        LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)
        val parentLayout = findViewById<View>(R.id.sub_sentiments_layout) as LinearLayout
        LevelTheme.applyUserLevelBackground(applicationContext, parentLayout)
        val heading = findViewById<View>(R.id.sub_sentiments_txt) as AppCompatTextView
        LevelTheme.applyLevelViewColor(applicationContext, heading)
        //below toolbar
        val params2 = toolbar.layoutParams as LinearLayout.LayoutParams
        // Pushes the toolbar down by the status bar height, the same as on the other love-note
        // screens.
        params2.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)
        findViewById<RecyclerView>(R.id.sub_sentiments_recycler).setLayoutManager(
            LinearLayoutManager(
                applicationContext
            )
        )
        findViewById<RecyclerView>(R.id.sub_sentiments_recycler).setHasFixedSize(true)

        // display default msg
        heading.text = StringBuilder().append(getString(R.string.choose_an_item_for)).append(" ").append(sentiment.father)

        // cancel or send on click actions
        val cancel_btn = findViewById<View>(R.id.sub_sentiments_txt_cancel) as TextViewClickable
        // Cancel closes without setting a result, so the caller receives RESULT_CANCELED.
        cancel_btn.setOnClickListener { v -> onCloseClick(v) }
        val send_btn = findViewById<View>(R.id.sub_sentiments_txt_send) as TextViewClickable
        send_btn.setOnClickListener { v -> onSendClick(v) }
        loadSubSentiments()
        // Created after the list is bound, but before any send can call pd.show.
        pd = ProgressDialog2(this)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(false)
        actionBar?.setDisplayShowTitleEnabled(false)
        actionBar?.setDisplayShowHomeEnabled(false)
    }

    override fun showInfoDialog() {
        // Shows PartnerResetDialog with no fragment tag.
        PartnerResetDialog().show(supportFragmentManager, null)
    }
}
