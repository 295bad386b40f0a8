/*
 * Offers four ways to share a love note, and each button opens its own screen for a result under
 * one shared request code. onCreate themes the screen by the user's level, wires the buttons, and
 * installs the toolbar as the action bar with a back arrow. When any child screen returns
 * RESULT_OK, onActivityResult flags the love notes as changed and closes this screen as well. A
 * child that returns any other result leaves this screen open. Act_stickers, for one, sets
 * RESULT_OK only after its upload succeeds.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_love_notes

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme

class Act_share_something : BaseBadgeActivity() {
    /**
     * All four child screens share this one value, so a returned result cannot tell which child
     * sent it, and every OK result is handled the same way.
     */
    private val requestCode = 21
    private fun openSentiments(view: View?) {
        val sub_sentiments = Intent(applicationContext, Act_sentiments::class.java)
        // Launched for a result so that a successful send can be seen later in onActivityResult.
        startActivityForResult(sub_sentiments, requestCode) // requestcode for sending result
    }

    private fun openStickers(view: View?) {
        val stickers = Intent(applicationContext, Act_stickers::class.java)
        startActivityForResult(stickers, requestCode) // requestcode for sending result
    }

    private fun openPictureMessages(view: View?) {
        val messages = Intent(applicationContext, Act_picture_messages::class.java)
        startActivityForResult(messages, requestCode) // requestcode for sending result
    }

    private fun openQuestions(view: View?) {
        val questions = Intent(applicationContext, Act_questions::class.java)
        startActivityForResult(questions, requestCode) // requestcode for sending result
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //if result received with particular request code and result is RESULT_OK
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            // The changed flag is set through the application object, not through this activity,
            // before the screen closes.
            CoachHelpers.setLoveNotesChanged(application, true)
            // Closes this chooser too, so after a successful send the user goes back past it to
            // the screen that opened it.
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.act_share_something)

        //---------------------------------- set colors -----------------------------------\\
        val toolbar = findViewById<View>(R.id.share_something_toolbar) as Toolbar
        // The toolbar, background, header and the four buttons below all take their colors from
        // the user's current level through LevelTheme.
        LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)
        val parent = findViewById<View>(R.id.share_something_layout) as LinearLayout
        LevelTheme.applyUserLevelBackground(applicationContext, parent)
        val header = findViewById<View>(R.id.share_something_txt) as AppCompatTextView
        LevelTheme.applyLevelViewColor(applicationContext, header)

        // button background colors
        val btnSentiment = findViewById<View>(R.id.share_something_btn_sentiment) as AppCompatButton
        LevelTheme.applyLevelButtonStyle(applicationContext, btnSentiment)
        val btnStickers = findViewById<View>(R.id.share_something_btn_emoji) as AppCompatButton
        LevelTheme.applyLevelButtonStyle(applicationContext, btnStickers)
        val btnPictures = findViewById<View>(R.id.share_something_btn_picture) as AppCompatButton
        LevelTheme.applyLevelButtonStyle(applicationContext, btnPictures)
        val btnQuestions = findViewById<View>(R.id.share_something_btn_question) as AppCompatButton
        LevelTheme.applyLevelButtonStyle(applicationContext, btnQuestions)

        //above header
        val params = toolbar.layoutParams as LinearLayout.LayoutParams
        // Changes the toolbar's layout params in place, pushing it down by the status bar height.
        params.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)
        //-------------------------------- end set colors---------------------------------------\\

        // On Click Actions
        val sentimentsButton = findViewById<View>(R.id.share_something_btn_sentiment) as AppCompatButton
        // The listeners go on the same button views themed above, looked up again by id, and each
        // one opens one child screen.
        sentimentsButton.setOnClickListener { v: View -> openSentiments(v) }
        val stickersButton = findViewById<View>(R.id.share_something_btn_emoji) as AppCompatButton
        stickersButton.setOnClickListener { v: View -> openStickers(v) }
        val picMessagesButton = findViewById<View>(R.id.share_something_btn_picture) as AppCompatButton
        picMessagesButton.setOnClickListener { v: View -> openPictureMessages(v) }
        val questionsButton = findViewById<View>(R.id.share_something_btn_question) as AppCompatButton
        questionsButton.setOnClickListener { v: View -> openQuestions(v) }

        //set custom toolbar as appbar
        setSupportActionBar(toolbar)
        // Read after setSupportActionBar so it refers to the toolbar; the safe calls below do
        // nothing if it is null.
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowTitleEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(false)
        // Shows a white back arrow in place of the home icon, and tapping it arrives in
        // onOptionsItemSelected as android.R.id.home.
        actionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The back arrow closes the screen without setting a result, and the item is still passed
        // to the superclass, whose answer is returned.
        if (id == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
