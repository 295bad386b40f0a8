/*
 * Lets the user pick one answer to a love-notes quiz question and save that choice into the note's
 * JSON. onCreate reads the question, note id and note JSON from the intent, themes the views, and
 * gives the recycler an AnswerAdapter built from this activity and the question's answers.
 * Pressing save adds the chosen index and an answered flag to a fresh copy of the note JSON,
 * starts a RecordUpdateTask and shows a progress dialog. The listener callbacks then dismiss the
 * dialog, and on success also update the local database. Every view lookup goes through a shared
 * cache.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_love_notes

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeTracker
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LoveNotesDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ProgressDialog2
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.ContentListener
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.LoginListener
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import app.model.content.Question
import gov.va.mobilehealth.ncptsd.couplescoach.R
import app.res.ViewIds
import app.adapters.AnswerAdapter
import app.sync.tasks.ItemLookupTask
import app.sync.tasks.RecordUpdateTask
import org.json.JSONObject

class Act_question_select_answer : BaseBadgeActivity(), LoginListener, ContentListener {
    lateinit var question: Question
    lateinit var noteId: String
    lateinit var data: String
    lateinit var progressDialog: ProgressDialog2
    /**
     * Stays 0 until selectAnswer sets it, and is the value written as indexOfAnswer when save is
     * pressed.
     */
    private var selectedIndex = 0
    private var selectedAnswer : String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no extras there is no question to show, so the activity closes before any layout is
        // set, and the return keeps the lateinit fields from being read.
        if (intent.extras == null) {
            finish()
            return
        }

        // Callers must put question, id and data in the extras, because the cast and the !! calls
        // throw if a key is missing.
        question = intent.getSerializableExtra("question") as Question
        noteId = intent.getStringExtra("id")!!
        data = intent.getStringExtra("data")!!

        setContentView(R.layout.act_question_select_answers)


        val toolbar: Toolbar = findViewCached(ViewIds.question_answers_toolbar) as Toolbar
        LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)
        val llMain: LinearLayout = findViewCached(ViewIds.question_answers_layout) as LinearLayout
        LevelTheme.applyUserLevelBackground(applicationContext, llMain)
        val qText: AppCompatTextView = findViewCached(ViewIds.question_answers_txt) as AppCompatTextView
        LevelTheme.applyLevelViewColor(applicationContext, qText)

        // Moves the toolbar down by the status bar height. This relies on the toolbar's parent
        // being a LinearLayout, since the cast fails otherwise.
        val lp = toolbar.layoutParams as LinearLayout.LayoutParams
        lp.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        (findViewCached(ViewIds.question_answers_txt_cancel) as TextViewClickable).setOnClickListener { finish() }

        (findViewCached(ViewIds.question_answers_txt_save) as TextViewClickable).setOnClickListener {
            // The JSON is parsed again on each click, so data itself is never changed. For
            // example, {"x":1} with index 2 is sent as
            // {"x":1,"indexOfAnswer":2,"hasAnswered":true}.
            val json = JSONObject(data)
            json.put("indexOfAnswer", selectedIndex)
            json.put("hasAnswered", true)
            RecordUpdateTask(applicationContext, noteId, json.toString(), this).execute()
            // progressDialog is already set by this point, because click listeners only run after
            // onCreate has finished.
            progressDialog.show()
        }

        (findViewCached(ViewIds.question_answers_recycler) as RecyclerView).layoutManager = LinearLayoutManager(this)
        (findViewCached(ViewIds.question_answers_recycler) as RecyclerView).setHasFixedSize(true)

        progressDialog = ProgressDialog2(this)
        populateQuestion()

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    fun getSelectedAnswer(): String {
        return selectedAnswer
    }

    /**
     * Records the pick and turns the save button on at full opacity, so saving becomes possible
     * once an answer is chosen.
     */
    fun selectAnswer(index: Int, answer: String) {
        selectedIndex = index
        selectedAnswer = answer
        (findViewCached(ViewIds.question_answers_txt_save) as TextViewClickable).isEnabled = true
        (findViewCached(ViewIds.question_answers_txt_save) as TextViewClickable).alpha = 1f
    }

    fun populateQuestion() {
        (findViewCached(ViewIds.question_answers_txt) as AppCompatTextView).text = question.question
        val adapter = AnswerAdapter(this, question.answers)
        (findViewCached(ViewIds.question_answers_recycler) as RecyclerView).adapter = adapter
    }

    override fun onError(reason: String) {
        CoachUtils.showOkDialog(this, reason)
        progressDialog.dismiss()
    }

    override fun onFailure(reason: String) {
        CoachUtils.showOkDialog(this, reason)
        progressDialog.dismiss()
    }

    /**
     * Rebuilds the same JSON the save click sent, so the local database row matches the server
     * copy. It also counts a quiz for badges and marks love notes as changed, so other screens can
     * reload them.
     */
    override fun onAnswerSaved(id: String) {
        val json = JSONObject(data)
        json.put("indexOfAnswer", selectedIndex)
        json.put("hasAnswered", true)
        BadgeTracker.trackLoveNotesQuizzes(applicationContext)
        LoveNotesDbHelper(applicationContext)
            .updateNoteData(id, json.toString())
        CoachHelpers.setLoveNotesChanged(application, true)
        progressDialog.dismiss()
        finish()
    }

    /**
     * Deletes the note locally, then marks love notes as changed before closing, as the save path
     * does.
     */
    override fun onDeleted(id: String) {
        val dbHelper: LoveNotesDbHelper = LoveNotesDbHelper(applicationContext)
        dbHelper.deleteNote(id)
        CoachHelpers.setLoveNotesChanged(application, true)
        progressDialog.dismiss()
        finish()
    }

    fun showDeleteConfirm() {
        val msg: String = getString(R.string.really_delete_from_love_notes)
        // The task only starts after a yes, and the no button just closes the dialog.
        CoachUtils.createAlertDialog(this, msg)
            .setPositiveButton(R.string.yes) { _, _ ->
                ItemLookupTask(applicationContext, noteId, this).execute()
                progressDialog.show()
            }
            .setNegativeButton(R.string.no) { dialog, _ -> dialog.dismiss() }
            .create()
            .show()
    }

    // Views already looked up, keyed by id
    val viewCache: MutableMap<Int, View> = mutableMapOf()
    /**
     * Only non-null results are cached, so an id that is not in the layout is looked up again on
     * every call.
     */
    fun findViewCached(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById<View>(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

}
