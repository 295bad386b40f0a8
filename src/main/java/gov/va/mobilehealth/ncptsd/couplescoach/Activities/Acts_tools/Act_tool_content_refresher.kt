/*
 * Shows one randomly chosen entry from a JSON asset that the "id" intent extra selects, and lets
 * the user draw another entry with the refresh button. onCreate reads the id, styles the layout
 * and calls loadContent. loadContent parses the asset into textsToShow and then branches on the
 * id, which matches one of five tool ids. Each branch sets the title and image height, then hands
 * the first pick to a show* method. Each show* method clears and renders the text, rebinds the
 * refresh button to call itself again with a new pick, and shows or hides the message, calendar
 * and action buttons from the entry's optional fields. pickRandomIndex keeps lastPicked as shared
 * state so that two draws in a row always differ.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ToolDataStore
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Random
import org.json.JSONArray
import org.json.JSONException

/**
 * Activity for the content-refresher tools; every exit goes through the overridden finish, so goal
 * check-ins run whenever the screen closes.
 */
class Act_tool_content_refresher : BaseBadgeActivity() {

    /**
     * Parsed asset for the current tool. Fighting-fair entries are plain strings; every other
     * tool's entries are objects with a required "text" key and optional keys.
     */
    lateinit var textsToShow: JSONArray
    /**
     * Stays -1 when the "id" extra is absent; no branch in loadContent matches -1, so the screen
     * keeps its layout with no content rendered.
     */
    private var contentId = -1
    /**
     * Set in onCreate just before loadContent; as a lateinit property, reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var random: Random
    /**
     * Index of the previous pick, shared by the first load and every refresh. Because it starts at
     * 0, the very first draw can never return index 0.
     */
    private var lastPicked = 0

    /**
     * Draws an index in [0, length) and redraws until it differs from lastPicked. For example,
     * with length 4 and lastPicked 2, a draw of 2 is rejected and a draw of 0 is accepted, so
     * lastPicked becomes 0 and 0 is returned.
     */
    fun pickRandomIndex(jContent: JSONArray): Int {
        var newIndex = random.nextInt(jContent.length())
        while (lastPicked == newIndex) {
            newIndex = random.nextInt(jContent.length())
        }
        // Storing the pick is what makes the next call avoid it, both here and in the refresh
        // listeners.
        lastPicked = newIndex

        return lastPicked
    }


    /**
     * Runs goal check-ins before the activity closes. The back text, the toolbar home item and the
     * early exit in onCreate all reach this.
     */
    override fun finish() {
        val app = application
        val applicationContext = applicationContext
        CoachHelpers.processGoalCheckIns(app, applicationContext)
        super.finish()
    }

    /**
     * Must run after setContentView, since every branch looks up views. It also needs random to be
     * set and contentId to be read from the intent.
     */
    fun loadContent() {
        try {
            // The asset name is CONTENT_PATH followed by the id and ".json", so id 12 reads
            // CONTENT_PATH + "12.json"; the empty-string concatenation adds nothing.
            textsToShow = JSONArray(
                CoachUtils.readAssetText(
                    this,
                    AppConstants.CONTENT_PATH + "" + this.contentId + ".json"
                )
            )
            // Positive communication: the image height is a ninth of the real screen width, so a
            // 1080 px wide screen gives 120 px.
            if (this.contentId == ToolIds.positiveCommunication()) {
                (findViewById<View>(R.id.content_refresher_txt_title) as AppCompatTextView).setText(R.string.positive_communication)
                CoachUtils2.setHeadingTitle(this, getString(R.string.positive_communication))
                (findViewById<View>(R.id.content_refresher_img)).getLayoutParams().height =
                    CoachUtils.getRealScreenWidth(this) / 9
                // Each entry is an object; a missing "text" key throws JSONException, which the
                // catch at the end handles.
                val oContent = textsToShow.getJSONObject(pickRandomIndex(textsToShow))
                // Optional keys are read only when hasNonNullJsonValue allows it; otherwise null
                // is passed, and the show method treats null as "hide this button".
                val message = if (CoachUtils.hasNonNullJsonValue(
                        oContent,
                        "message"
                    )
                ) oContent.getString("message") else null
                showPositiveCommunication(
                    textsToShow, oContent.getString("text"), message,
                    if (CoachUtils.hasNonNullJsonValue(
                            oContent,
                            "calendar"
                        )
                    ) oContent.getString("calendar") else null
                )
                // Action and share are hidden here; showPositiveCommunication also hides action
                // and decides whether message and calendar are shown.
                findViewById<FloatingActionButton>(R.id.bottom_tool_btn_action).hide()
                findViewById<FloatingActionButton>(R.id.bottom_tool_btn_share).hide()
            } else if (this.contentId == ToolIds.fightingFair()) {
                (findViewById<View>(R.id.content_refresher_txt_title) as AppCompatTextView).setText(R.string.fighting_fair)
                CoachUtils2.setHeadingTitle(this, getString(R.string.fighting_fair))
                // Fighting-fair entries are bare strings, so the pick is read with getString on
                // the array itself rather than through an object.
                showFightingFair(textsToShow, textsToShow.getString(pickRandomIndex(textsToShow)))
                // Only the refresh button stays visible for this tool. Its image is a third of the
                // screen width, so 1080 px gives 360 px.
                findViewById<FloatingActionButton>(R.id.bottom_tool_btn_message).hide()
                findViewById<FloatingActionButton>(R.id.bottom_tool_btn_calendar).hide()
                findViewById<FloatingActionButton>(R.id.bottom_tool_btn_action).hide()
                findViewById<FloatingActionButton>(R.id.bottom_tool_btn_share).hide()
                (findViewById<View>(R.id.content_refresher_img)).getLayoutParams().height =
                    CoachUtils.getRealScreenWidth(this) / 3
            } else if (this.contentId == ToolIds.dailyRituals()) {
                // This is the only branch that records a tool check-in, and it does so each time
                // the screen opens with this id.
                CoachHelpers.processToolCheckIns(
                    application,
                    applicationContext,
                    ToolIds.dailyRituals()
                )
                (findViewById<View>(R.id.content_refresher_txt_title) as AppCompatTextView).setText(R.string.daily_rituals)
                // The daily-ritual image is half the screen width, so 1080 px gives 540 px.
                CoachUtils2.setHeadingTitle(this, getString(R.string.daily_rituals))
                (findViewById<View>(R.id.content_refresher_img)).getLayoutParams().height =
                    CoachUtils.getRealScreenWidth(this) / 2
                // Here "image" is required as well as "text"; it names a drawable that
                // showDailyRitual resolves with getDrawableResourceId.
                val oContent = textsToShow.getJSONObject(pickRandomIndex(textsToShow))
                val message = if (CoachUtils.hasNonNullJsonValue(
                        oContent,
                        "message"
                    )
                ) oContent.getString("message") else null
                // The calendar, action and share buttons are hidden after this call;
                // showDailyRitual only handles the message button.
                showDailyRitual(textsToShow, oContent.getString("text"), message, oContent.getString("image"))
                findViewById<FloatingActionButton>(R.id.bottom_tool_btn_calendar).hide()
                findViewById<FloatingActionButton>(R.id.bottom_tool_btn_action).hide()
                findViewById<FloatingActionButton>(R.id.bottom_tool_btn_share).hide()
            } else if (this.contentId == ToolIds.whatKnowAboutPtsd()) {
                // Calendar is hidden before rendering, while share and message are hidden after
                // showWhatToKnow returns, so the message button stays hidden even though
                // showWhatToKnow never touches it.
                findViewById<FloatingActionButton>(R.id.bottom_tool_btn_calendar).hide()
                (findViewById<View>(R.id.content_refresher_txt_title) as AppCompatTextView).setText(R.string.what_to_know_about_ptsd)
                CoachUtils2.setHeadingTitle(this, getString(R.string.what_to_know_about_ptsd))
                // The image height here is a fifth of the screen width, so 1080 px gives 216 px.
                val oContent = textsToShow.getJSONObject(pickRandomIndex(textsToShow))
                (findViewById<View>(R.id.content_refresher_img)).getLayoutParams().height =
                    CoachUtils.getRealScreenWidth(this) / 5
                // Link, action and action text are all optional; showWhatToKnow shows the action
                // button only for a non-empty link.
                val link = if (CoachUtils.hasNonNullJsonValue(
                        oContent,
                        "link"
                    )
                ) oContent.getString("link") else null
                val actionText = if (CoachUtils.hasNonNullJsonValue(
                        oContent,
                        "action_text"
                    )
                ) oContent.getString("action_text") else null
                val action = if (CoachUtils.hasNonNullJsonValue(
                        oContent,
                        "action"
                    )
                ) oContent.getString("action") else null
                showWhatToKnow(
                    textsToShow,
                    oContent.getString("text"),
                    link,
                    action,
                    actionText
                )
                // Share and message stay hidden for this tool on every refresh, because the
                // refresh path only changes the action button.
                findViewById<FloatingActionButton>(R.id.bottom_tool_btn_share).hide()
                findViewById<FloatingActionButton>(R.id.bottom_tool_btn_message).hide()
            } else if (this.contentId == ToolIds.reconnecting()) {
                (findViewById<View>(R.id.content_refresher_txt_title) as AppCompatTextView).setText(R.string.reconnecting)
                CoachUtils2.setHeadingTitle(this, getString(R.string.reconnecting))
                // Reconnecting reads four optional keys; the image is a fifth of the screen width,
                // as in the previous branch.
                val oContent = textsToShow.getJSONObject(pickRandomIndex(textsToShow))
                val message = if (CoachUtils.hasNonNullJsonValue(
                        oContent,
                        "message"
                    )
                ) oContent.getString("message") else null
                val calendar = if (CoachUtils.hasNonNullJsonValue(
                        oContent,
                        "calendar"
                    )
                ) oContent.getString("calendar") else null
                val link = if (CoachUtils.hasNonNullJsonValue(
                        oContent,
                        "link"
                    )
                ) oContent.getString("link") else null
                val actionText = if (CoachUtils.hasNonNullJsonValue(
                        oContent,
                        "action_text"
                    )
                ) oContent.getString("action_text") else null
                (findViewById<View>(R.id.content_refresher_img)).getLayoutParams().height =
                    CoachUtils.getRealScreenWidth(this) / 5
                // The "action" key is not read for this tool, so its action button always opens
                // the link as a URI.
                showReconnecting(
                    textsToShow,
                    oContent.getString("text"),
                    message,
                    calendar,
                    link,
                    actionText
                )
                // Only share is hidden here; showReconnecting manages the message, action and
                // calendar buttons itself.
                findViewById<FloatingActionButton>(R.id.bottom_tool_btn_share).hide()
            }
        } catch (e: JSONException) {
            // A JSONException stops the branch where it was thrown. Title, image and button
            // changes made before that point stay in place.
            e.printStackTrace()
        }
    }

    //region daily_ritual

    private fun showDailyRitual(
        jContent: JSONArray,
        text: String,
        message: String?,
        img: String
    ) {
        // Clearing first makes each refresh replace the previous text instead of adding to it.
        findViewById<LinearLayout>(R.id.content_refresher_layout_content).removeAllViews()
        (findViewById<View>(R.id.content_refresher_img) as ImageView).setImageResource(
            CoachUtils.getDrawableResourceId(
                this,
                img
            )
        )
        // Daily ritual and fighting fair render with txt_xnormal and android.R.color.black; the
        // other three tools use txt_normal and the app's R.color.black.
        ContentRenderer.renderContent(
            this,
            layoutInflater,
            findViewById(R.id.content_refresher_layout_content),
            text,
            R.dimen.txt_xnormal,
            R.dimen.padding_large,
            android.R.color.black,
            false
        )

        // setOnClickListener replaces the earlier listener, so each recursive call leaves exactly
        // one refresh handler, bound to the same jContent array.
        findViewById<FloatingActionButton>(R.id.bottom_tool_btn_refresh)
            .setOnClickListener {
                try {
                    // The refresh path repeats the same key reads as loadContent, so a new entry
                    // with a missing "text" or "image" is logged and leaves the current content
                    // unchanged.
                    val oContent = jContent.getJSONObject(pickRandomIndex(jContent))
                    var message: String? =
                        null
                    // This local message shadows the parameter; the recursive call passes it on to
                    // decide the message button for the new entry.
                    if (CoachUtils.hasNonNullJsonValue(oContent, "message")) message =
                        oContent.getString("message")
                    showDailyRitual(
                        jContent,
                        oContent.getString("text"),
                        message,
                        oContent.getString("image")
                    )
                    // Announces the change for screen readers: the content_changed string, a
                    // newline, then the entry's text with markup removed by toPlainText.
                    findViewById<View>(R.id.content_refresher_layout_content)
                        .announceForAccessibility(getString(R.string.content_changed) + "\n" + ContentRenderer.toPlainText(
                            oContent.getString("text")
                        ))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

        // Hiding first means an entry without a message does not keep the button from the previous
        // entry visible.
        findViewById<FloatingActionButton>(R.id.bottom_tool_btn_message).hide()
        if (message != null) {
            findViewById<FloatingActionButton>(R.id.bottom_tool_btn_message).show()
            findViewById<FloatingActionButton>(R.id.bottom_tool_btn_message)
                .setOnClickListener {
                    // Shares the message as plain text through the system chooser, titled with the
                    // share string.
                    val m = Intent(Intent.ACTION_SEND)
                    m.setType("text/plain")
                    m.putExtra(Intent.EXTRA_TEXT, message)
                    startActivity(Intent.createChooser(m, getString(R.string.share)))
                }
        }
    }

    //endregion
    //region fighting_fair

    private fun showFightingFair(
        jContent: JSONArray,
        text: String
    ) {
        // Fighting fair has no optional fields, so only the text is cleared and re-rendered.
        findViewById<LinearLayout>(R.id.content_refresher_layout_content).removeAllViews()
        ContentRenderer.renderContent(
            this,
            layoutInflater,
            findViewById(R.id.content_refresher_layout_content),
            text,
            R.dimen.txt_xnormal,
            R.dimen.padding_large,
            android.R.color.black,
            false
        )

        // Rebound on every render, like the other tools; the new text is a string taken straight
        // from the array.
        findViewById<FloatingActionButton>(R.id.bottom_tool_btn_refresh).setOnClickListener {
            try {
                val newText: String =
                    jContent.getString(pickRandomIndex(jContent))
                showFightingFair(jContent, newText)

                // Announced after rendering, so the spoken text matches what is now on screen.
                findViewById<View>(R.id.content_refresher_layout_content)
                    .announceForAccessibility(getString(R.string.content_changed) + "\n" + ContentRenderer.toPlainText(newText))

            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    //endregion
    //region positive_communication

    private fun showPositiveCommunication(
        jContent: JSONArray,
        text: String,
        message: String?,
        calendar: String?
    ) {
        // Positive communication uses txt_normal, a smaller size than the daily-ritual and
        // fighting-fair views.
        findViewById<LinearLayout>(R.id.content_refresher_layout_content).removeAllViews()
        ContentRenderer.renderContent(
            this,
            layoutInflater,
            findViewById(R.id.content_refresher_layout_content),
            text,
            R.dimen.txt_normal,
            R.dimen.padding_large,
            R.color.black,
            false
        )

        // Each refresh reads message and calendar again, because those buttons depend on the
        // entry.
        findViewById<FloatingActionButton>(R.id.bottom_tool_btn_refresh)
            .setOnClickListener {
                try {
                    val oContent = jContent.getJSONObject(pickRandomIndex(jContent))
                    val message =
                        if (CoachUtils.hasNonNullJsonValue(oContent, "message")) oContent.getString(
                            "message"
                        ) else null
                    val calendar =
                        if (CoachUtils.hasNonNullJsonValue(oContent, "calendar")) oContent.getString(
                            "calendar"
                        ) else null

                    showPositiveCommunication(
                        jContent,
                        oContent.getString("text"),
                        message,
                        calendar
                    )

                    findViewById<View>(R.id.content_refresher_layout_content)
                        .announceForAccessibility(getString(R.string.content_changed) + "\n" + ContentRenderer.toPlainText(
                            oContent.getString("text")
                        ))


                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        // All three buttons are reset to hidden; only the ones whose value is non-null are shown
        // again below.
        findViewById<FloatingActionButton>(R.id.bottom_tool_btn_action)
            .hide()
        findViewById<FloatingActionButton>(R.id.bottom_tool_btn_message)
            .hide()
        findViewById<FloatingActionButton>(R.id.bottom_tool_btn_calendar)
            .hide()

        // The listener captures this call's message, so it always shares the entry now on screen.
        if (message != null) {
            findViewById<FloatingActionButton>(R.id.bottom_tool_btn_message)
                .show()
            findViewById<FloatingActionButton>(R.id.bottom_tool_btn_message)
                .setOnClickListener {
                    val m = Intent(Intent.ACTION_SEND)
                    m.setType("text/plain")
                    m.putExtra(Intent.EXTRA_TEXT, message)
                    startActivity(Intent.createChooser(m, getString(R.string.share)))
                }
        }
        if (calendar != null) {
            findViewById<FloatingActionButton>(R.id.bottom_tool_btn_calendar).show()
            findViewById<FloatingActionButton>(R.id.bottom_tool_btn_calendar)
                .setOnClickListener {
                    // ACTION_EDIT with the event item MIME type opens a calendar event editor with
                    // the title prefilled from the entry.
                    val i = Intent(Intent.ACTION_EDIT)
                    i.setType("vnd.android.cursor.item/event")
                    i.putExtra("title", calendar)
                    startActivity(i)
                }
        }
    }

    //endregion
    //region reconnecting

    private fun showReconnecting(
        jContent: JSONArray,
        text: String,
        message: String?,
        calendar: String?,
        link: String?,
        actionText: String?
    ) {
        // Reconnecting supports message, calendar and link buttons together; each is reset and
        // then shown only when its value is present.
        findViewById<LinearLayout>(R.id.content_refresher_layout_content).removeAllViews()

        ContentRenderer.renderContent(
            this,
            layoutInflater,
            findViewById(R.id.content_refresher_layout_content),
            text,
            R.dimen.txt_normal,
            R.dimen.padding_large,
            R.color.black,
            false
        )

        // Rebound on each render so that the next refresh passes all four optional fields of the
        // new entry.
        findViewById<FloatingActionButton>(R.id.bottom_tool_btn_refresh)
            .setOnClickListener {
                    try {
                        val oContent = jContent.getJSONObject(pickRandomIndex(jContent))
                        val message = if (CoachUtils.hasNonNullJsonValue(oContent, "message"))
                                            oContent.getString("message") else null
                        val calendar =  if (CoachUtils.hasNonNullJsonValue(oContent, "calendar"))
                                                    oContent.getString("calendar") else null
                        val link = if (CoachUtils.hasNonNullJsonValue(oContent, "link"))
                                                    oContent.getString("link") else null
                        val actionText = if (CoachUtils.hasNonNullJsonValue(oContent, "action_text"))
                                                    oContent.getString("action_text") else null

                        showReconnecting(
                            jContent, oContent.getString("text"), message, calendar, link,
                            actionText
                        )

                        findViewById<View>(R.id.content_refresher_layout_content).announceForAccessibility(getString(R.string.content_changed) + "\n" + ContentRenderer.toPlainText(oContent.getString("text")))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

        // Hidden before the null checks below, so a refresh to an entry with fewer fields removes
        // the extra buttons.
        findViewById<FloatingActionButton>(R.id.bottom_tool_btn_message).hide()
        findViewById<FloatingActionButton>(R.id.bottom_tool_btn_action).hide()
        findViewById<FloatingActionButton>(R.id.bottom_tool_btn_calendar).hide()

        if (message != null) {
            findViewById<FloatingActionButton>(R.id.bottom_tool_btn_message).show()
            findViewById<FloatingActionButton>(R.id.bottom_tool_btn_message)
                .setOnClickListener {
                    val m = Intent(Intent.ACTION_SEND)
                    m.setType("text/plain")
                    m.putExtra(Intent.EXTRA_TEXT, message)
                    startActivity(Intent.createChooser(m, getString(R.string.share)))
                }
        }
        // The calendar button adds a recurrence extra alongside the title in the event editor
        // intent.
        if (calendar != null) {
            findViewById<FloatingActionButton>(R.id.bottom_tool_btn_calendar).show()
            findViewById<FloatingActionButton>(R.id.bottom_tool_btn_calendar)
                .setOnClickListener {
                    // the date values below are not used by the event intent
                    SimpleDateFormat("yyyymmdd")
                    Calendar.getInstance().add(Calendar.WEEK_OF_YEAR, 1)
                    val i = Intent(Intent.ACTION_EDIT)
                    i.setType("vnd.android.cursor.item/event")
                    i.putExtra("rrule", "FREQ=DAILY;UNTIL")
                    i.putExtra("title", calendar)
                    startActivity(i)
                }

        }
        // Only null is checked here, so an empty link still shows the action button.
        if (link != null) {
            findViewById<FloatingActionButton>(R.id.bottom_tool_btn_action).show()
            // The action text becomes the button's spoken label; it is null when the entry has no
            // "action_text".
            findViewById<FloatingActionButton>(R.id.bottom_tool_btn_action).contentDescription=actionText
            findViewById<FloatingActionButton>(R.id.bottom_tool_btn_action)
                .setOnClickListener {
                    // Opens the link with ACTION_VIEW, letting the system choose the app that
                    // handles the URI.
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = Uri.parse(link)
                    startActivity(i)
                }
        }
    }

    //endregion
    //region what_to_know

    private fun showWhatToKnow(
        jContent: JSONArray,
        text: String,
        link: String?,
        action: String?,
        actionText: String?
    ) {
        // Only the action button is managed here; calendar, share and message are set by
        // loadContent and are not touched on refresh.
        findViewById<LinearLayout>(R.id.content_refresher_layout_content).removeAllViews()
        ContentRenderer.renderContent(
            this,
            layoutInflater,
            findViewById(R.id.content_refresher_layout_content),
            text,
            R.dimen.txt_normal,
            R.dimen.padding_large,
            R.color.black,
            false
        )

        // The refresh reads link, action and action text again so that the action button follows
        // the new entry.
        findViewById<FloatingActionButton>(R.id.bottom_tool_btn_refresh)
            .setOnClickListener {
                try {
                    val oContent = jContent.getJSONObject(pickRandomIndex(jContent))
                    val link =
                        if (CoachUtils.hasNonNullJsonValue(oContent, "link")) oContent.getString(
                            "link"
                        ) else null
                    val action =
                        if (CoachUtils.hasNonNullJsonValue(oContent, "action")) oContent.getString(
                            "action"
                        ) else null
                    val actionText =
                        if (CoachUtils.hasNonNullJsonValue(oContent, "action_text")) oContent.getString(
                            "action_text"
                        ) else null
                    showWhatToKnow(
                        jContent,
                        oContent.getString("text"),
                        link,
                        action,
                        actionText
                    )
                    findViewById<View>(R.id.content_refresher_layout_content)
                        .announceForAccessibility(getString(R.string.content_changed) + "\n" + ContentRenderer.toPlainText(
                            oContent.getString("text")
                        ))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

        // Reset before the check below, so entries without a link never keep an old action handler
        // reachable.
        findViewById<FloatingActionButton>(R.id.bottom_tool_btn_action)
            .hide()

        // Unlike showReconnecting, an empty link string also keeps the button hidden.
        if (link != null && link.isNotEmpty()) {
            findViewById<FloatingActionButton>(R.id.bottom_tool_btn_action)
                .show()
            findViewById<FloatingActionButton>(R.id.bottom_tool_btn_action)
                .contentDescription = actionText

            findViewById<FloatingActionButton>(R.id.bottom_tool_btn_action)
                .setOnClickListener {
                    // When the action contains "tool", the link holds a tool id that
                    // ToolDataStore.launchTool opens; toInt throws NumberFormatException unless it
                    // is a decimal integer. Any other action opens the link as a URI.
                    if (action!!.contains("tool")) {
                        ToolDataStore.launchTool(this, link.toInt())
                    } else {
                        val i = Intent(Intent.ACTION_VIEW)
                        i.data = Uri.parse(link)
                        startActivity(i)
                    }
                }
        }
    }

    //endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without extras there is no id, so the activity closes at once; the overridden finish
        // still runs goal check-ins.
        if (intent.extras == null) {
            finish()
            return
        }
        // The extra is read before setContentView; loadContent depends on this value to pick its
        // branch.
        contentId = intent.getIntExtra("id", -1)

        // Every findViewById below needs this layout to be inflated first.
        setContentView(R.layout.act_tool_content_refresher)
        LevelTheme.applyLevelToolbarColor(applicationContext, findViewById(R.id.content_refresher_toolbar))
        LevelTheme.applyUserLevelBackground(applicationContext, findViewById(R.id.content_refresher_layout))
        // The cast requires the toolbar's parent to be a LinearLayout; the top margin equal to the
        // status bar height moves the toolbar below it.
        val rlp = findViewById<Toolbar>(R.id.content_refresher_toolbar).layoutParams as LinearLayout.LayoutParams
        rlp.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)
        // Tints all five optional buttons with the user's level colour, including ones that
        // loadContent may hide afterwards.
        LevelTheme.applyLevelFabTint(applicationContext, findViewById(R.id.bottom_tool_btn_refresh))
        LevelTheme.applyLevelFabTint(applicationContext, findViewById(R.id.bottom_tool_btn_action))
        LevelTheme.applyLevelFabTint(applicationContext, findViewById(R.id.bottom_tool_btn_share))
        LevelTheme.applyLevelFabTint(applicationContext, findViewById(R.id.bottom_tool_btn_calendar))
        LevelTheme.applyLevelFabTint(applicationContext, findViewById(R.id.bottom_tool_btn_message))
        // The text back control finishes the activity in the same way as the toolbar home item.
        findViewById<TextViewClickable>(R.id.content_refresher_txt_back)
            .setOnClickListener { finish() }

        // Created here, before loadContent, because pickRandomIndex reads the lateinit random on
        // the first pick.
        random = Random()

        loadContent()

        // The toolbar becomes the action bar after the content loads; its title is hidden because
        // the title text view already shows the tool name.
        val toolbar: androidx.appcompat.widget.Toolbar = findViewById(R.id.content_refresher_toolbar)
        setSupportActionBar(toolbar)
        val ab = supportActionBar
        ab?.setDisplayHomeAsUpEnabled(true)

        ab?.setHomeButtonEnabled(true)
        ab?.setDisplayShowTitleEnabled(false)
        ab?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home finishes the activity, but super still runs, so the result comes from the
        // superclass either way.
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }
}
