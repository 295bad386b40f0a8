/*
 * Shows the saved I-message list for this tool and lets the user favorite the tool or start a new
 * message. onCreate sizes the header, themes the toolbar, renders the tool's JSON asset into a
 * content layout, and wires the add button and the favorite toggle, but it does not load any
 * messages. Loading happens in updateThoughtsView, which onResume calls. The list and intro panels
 * are therefore rebuilt on first display and again each time the user returns from
 * Act_new_i_message. The favorite state is kept in UserDataDbHelper, which is read once to set the
 * icon and written on each tap.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_i_messages

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.res.ViewIds
import app.adapters.IMessagesAdapter
import app.model.Thought
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_i_messages : BaseBadgeActivity() {
    /**
     * Refilled from a new ChangeRepository on each updateThoughtsView call, so it is set only
     * after the first onResume.
     */
    lateinit var i_messages: ArrayList<Thought>
    /**
     * Assigned in onCreate before the favorite listener is attached, so taps can rely on it.
     */
    lateinit var helper: UserDataDbHelper


    /**
     * Switches the screen between two states based on whether any thoughts are stored. With at
     * least one, the saved label and list show, the intro and info panels hide, and the button
     * reads as adding a new message. With none, the reverse happens and the button reads as
     * getting started. The content description is set together with the text so screen readers
     * announce the same label.
     */
    fun updateThoughtsView() {
        val repository = ChangeRepository(applicationContext)
        i_messages = repository.thoughts
        if (i_messages.isNotEmpty()) {
            findViewById<AppCompatTextView>(ViewIds.i_messages_txt_saved).visibility = View.VISIBLE
            findViewById<AppCompatButton>(ViewIds.i_messages_btn).setText(R.string.add_a_new_message)
            findViewById<AppCompatButton>(ViewIds.i_messages_btn).contentDescription =
                getString(R.string.add_a_new_message)
            findViewById<LinearLayout>(ViewIds.i_messages_layout_intro).visibility = View.GONE
            findViewById<LinearLayout>(ViewIds.i_messages_layout_info).visibility = View.GONE
            // A new IMessagesAdapter is built on each call, so messages added elsewhere appear
            // without notifying the old adapter.
            findViewById<RecyclerView>(ViewIds.i_messages_recycler).apply {
                visibility = View.VISIBLE
                adapter = IMessagesAdapter(this@Act_i_messages, i_messages)
            }

        } else {
            findViewById<AppCompatTextView>(ViewIds.i_messages_txt_saved).visibility = View.GONE
            findViewById<AppCompatButton>(ViewIds.i_messages_btn).setText(R.string.get_started)
            findViewById<AppCompatButton>(ViewIds.i_messages_btn).contentDescription =
                getString(R.string.get_started)
            findViewById<LinearLayout>(ViewIds.i_messages_layout_intro).visibility = View.VISIBLE
            findViewById<LinearLayout>(ViewIds.i_messages_layout_info).visibility = View.VISIBLE
            findViewById<RecyclerView>(ViewIds.i_messages_recycler).visibility = View.GONE

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_i_messages)

        // The top view and the card both take this width as their height, so a returned 300 gives
        // both a height of 300 before the first layout pass.
        val width = CoachHelpers.getLevelCardWidth(this)
        findViewById<ImageView>(ViewIds.i_messages_img).setImageResource(R.drawable.t19)
        findViewById<View>(ViewIds.i_messages_view_top).layoutParams.height = width
        findViewById<CardView>(ViewIds.i_messages_card).layoutParams.height = width

        val toolbar = findViewById<Toolbar>(ViewIds.i_messages_toolbar)
        LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)
        val ll_main = findViewById<LinearLayout>(ViewIds.i_messages_layout)
        LevelTheme.applyUserLevelBackground(applicationContext, ll_main)
        val params = toolbar.layoutParams as LinearLayout.LayoutParams
        params.setMargins(
            0,
            CoachUtils.getStatusBarHeight(applicationContext),
            0,
            0
        )

        findViewById<RecyclerView>(ViewIds.i_messages_recycler).apply {
            layoutManager = LinearLayoutManager(this@Act_i_messages)
            setHasFixedSize(true)
        }


        // Reads the asset at prefix + tool id + ".json"; the !! below throws a
        // NullPointerException if this returns null, so the asset must be present.
        val prefix = AppConstants.toolContentPath()
        val path =
            CoachUtils.readAssetText(
                this, prefix + ToolIds.iMessages() + ".json"
            )
        val llText = findViewById<LinearLayout>(ViewIds.i_messages_layout_content)
        ContentRenderer.renderContent(
            this,
            layoutInflater,
            llText,
            path!!,
            R.dimen.txt_normal,
            R.dimen.padding_large,
            R.color.black,
            false
        )

        findViewById<AppCompatButton>(ViewIds.i_messages_btn).apply {
            setOnClickListener {
                val intent = Intent(applicationContext, Act_new_i_message::class.java)
                startActivity(intent)
            }
        }

        helper = UserDataDbHelper(applicationContext)
        val img_fav = findViewById<ImageViewClickable>(ViewIds.i_messages_img_fav).apply {
            setOnClickListener {
                // Each tap flips the stored state. A tool that is absent is inserted with the
                // current level, and the icon, announcement and description switch to the
                // unfavorite form. A tool that is present is deleted, and all three switch back.
                if (!helper.hasTool(ToolIds.iMessages())) {
                    helper.insertTool(ToolIds.iMessages(), CoachHelpers.getLevel(applicationContext))
                    setImageResource(R.drawable.icon_favorite_full)
                    announceForAccessibility(getString(R.string.tool_favorited))
                    CoachUtils.setDescription(
                        applicationContext,
                        this,
                        getString(R.string.unfavorite_tool)
                    )
                } else {
                    helper.deleteTool(ToolIds.iMessages())
                    setImageResource(R.drawable.icon_favorite_border)
                    announceForAccessibility(getString(R.string.tool_unfavorite))
                    CoachUtils.setDescription(
                        applicationContext,
                        this,
                        getString(R.string.favorite_tool)
                    )
                }
                // Marks favorites as changed on the application after either branch, whether the
                // tool was added or removed.
                CoachHelpers.setFavoritesChanged(application, true)
            }
        }
        // The initial icon and description follow the stored state, matching what the toggle would
        // show after its last tap.
        if (helper.hasTool(ToolIds.iMessages())) {
            CoachUtils.setDescription(applicationContext, img_fav, getString(R.string.unfavorite_tool))
            img_fav.setImageResource(R.drawable.icon_favorite_full)
        } else {
            CoachUtils.setDescription(applicationContext, img_fav, getString(R.string.favorite_tool))
            img_fav.setImageResource(R.drawable.icon_favorite_border)
        }
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow closes this screen, and the call still returns the superclass
            // result.
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }


    override fun onResume() {
        // Refreshing here rather than in onCreate means a message saved in Act_new_i_message shows
        // up when this screen resumes.
        updateThoughtsView()
        super.onResume()

    }


}
