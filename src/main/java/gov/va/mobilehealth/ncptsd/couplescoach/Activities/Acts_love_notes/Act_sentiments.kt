/*
 * Shows the sentiment categories in a three-column grid and, when Next is tapped, opens
 * Act_sub_sentiments for the first category marked expanded. SentimentAdapter receives this
 * activity and the same list, so the flags it sets decide which category is passed on.
 * enableNextButton is public and is not called in this file. A RESULT_OK from the sub-screen is
 * passed back to this screen's caller, and this screen then closes.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_love_notes

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.SentimentAdapter
import app.model.content.Category
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachContent
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_sentiments : BaseBadgeActivity() {

    /**
     * Identifies the Act_sub_sentiments launch in onActivityResult.
     */
    private val requestCode = 324
    /**
     * Assigned from CoachContent in onCreate before setupRecycler, which hands it to the adapter.
     */
    lateinit var sentiments: ArrayList<Category>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_sentiments)

        // setup toolbar
        val toolbar: Toolbar = findViewById(R.id.sentiments_toolbar)

        // Apply level toolbar tint
        LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)

        // Set level background
        val layContainer: LinearLayout = findViewById(R.id.sentiments_layout)
        LevelTheme.applyUserLevelBackground(applicationContext, layContainer)

        // Apply level text color
        val toolbarText: AppCompatTextView = findViewById<AppCompatTextView>(R.id.sentiments_txt)
        LevelTheme.applyLevelViewColor(applicationContext,toolbarText)
        (findViewById(R.id.sentiments_toolbar) as Toolbar).layoutParams.apply {
            (this as LinearLayout.LayoutParams).setMargins(
                0,
                CoachUtils.getStatusBarHeight(applicationContext),
                0,
                0
            )
        }

        // Lays the items out in three columns; setHasFixedSize tells the RecyclerView that adapter
        // changes do not change its own size.
        findViewById<RecyclerView>(R.id.sentiments_recycler).layoutManager =
            GridLayoutManager(applicationContext, 3)
        findViewById<RecyclerView>(R.id.sentiments_recycler).setHasFixedSize(true)

        // Must be loaded before setupRecycler and before handleNextClick loops over it.
        sentiments = CoachContent.loadSentiments(applicationContext)

        // setup back button
        val back: TextViewClickable = findViewById(R.id.sentiments_txt_back)
        back.setOnClickListener { handleBackClick(it) }

        // setup next button
        val next: TextViewClickable = findViewById(R.id.sentiments_txt_next)
        next.setOnClickListener { handleNextClick(it) }

        setupRecycler()

        // Set support action bar
        setSupportActionBar(findViewById(R.id.sentiments_toolbar))
        val actionBar: ActionBar? = supportActionBar
        actionBar?.setDisplayShowHomeEnabled(false)
        actionBar?.setDisplayShowTitleEnabled(false)
        actionBar?.setDisplayHomeAsUpEnabled(false)
    }

    private fun handleBackClick(view: View) {
        finish()
    }

    /**
     * Only the first category with isExpanded set is sent as the "sentiment" extra; if none is
     * expanded, the tap does nothing.
     */
    private fun handleNextClick(view: View) {
        for (sentiment in sentiments) {
            if (sentiment.isExpanded) {
                val intent = Intent(applicationContext, Act_sub_sentiments::class.java)
                intent.putExtra("sentiment", sentiment)
                startActivityForResult(intent, requestCode)
                break
            }
        }
    }

    /**
     * Gives the Next button its spoken label, full opacity and click handling.
     */
    fun enableNextButton() {
        findViewById<TextViewClickable>(R.id.sentiments_txt_next).contentDescription =
                getString(R.string.next)
        findViewById<TextViewClickable>(R.id.sentiments_txt_next).alpha = 1f
        findViewById<TextViewClickable>(R.id.sentiments_txt_next).isEnabled = true
    }

    fun setupRecycler() {
        val adapter = SentimentAdapter(this, sentiments)
        findViewById<RecyclerView>(R.id.sentiments_recycler).adapter = adapter
    }

    /**
     * Only an OK result from this screen's own request is passed back, so cancelling the
     * sub-screen leaves the user on the grid.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

}
