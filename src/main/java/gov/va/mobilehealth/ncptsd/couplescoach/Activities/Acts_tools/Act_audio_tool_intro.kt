/*
 * Shows the introduction screen for one tool lesson, which arrives as the "content" extra of the
 * launching Intent, themed by the user's level. onCreate lays out the header image, title and
 * description. It then wires the start button, which chooses the video or audio player by the
 * lesson's position, and the favorite icon, which adds or removes a row in UserDataDbHelper keyed
 * by that same position. The icon's image and spoken description are set from the database at
 * creation and rewritten on every toggle. Each toggle also raises a favorites-changed flag on the
 * application.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools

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
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Lesson
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_audio_tool_intro : BaseBadgeActivity() {

    /**
     * Lesson received from the Intent; its position names the header drawable, keys the favorites
     * rows and picks the player, and the whole object is forwarded to the player screen.
     */
    lateinit var content: Lesson
    /**
     * Assigned in onCreate before either click listener is attached, so both handlers can use it.
     */
    lateinit var helper: UserDataDbHelper

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no extras there is no lesson to show, so the screen closes before any layout is
        // inflated; the return keeps onCreate from reading the uninitialized content.
        if (getIntent().getExtras() == null) {
            finish()
            return
        }

        content = getIntent().getSerializableExtra("content") as Lesson

        setContentView(R.layout.act_tool_content_intro)

        val toolbar = findViewById<Toolbar>(ViewIds.toolIntroToolbar)
        LevelTheme.applyLevelToolbarColor(getApplicationContext(), toolbar)

        val introLayout = findViewById<LinearLayout>(ViewIds.toolIntroLayout)
        LevelTheme.applyUserLevelBackground(getApplicationContext(), introLayout)

        // The cast requires the toolbar's parent to be a LinearLayout; the top margin equals the
        // status bar height so the toolbar sits below the status bar area.
        val toolbarParams = (findViewById<Toolbar>(ViewIds.toolIntroToolbar).getLayoutParams()) as LinearLayout.LayoutParams

        toolbarParams.setMargins(
                0, CoachUtils.getStatusBarHeight(getApplicationContext()), 0, 0
        )

        // Used below as the height of both the header and the card, so the card is as tall as a
        // level card is wide.
        val cardSize: Int = CoachHelpers.getLevelCardWidth(this)

        val toolIntroImage = findViewById<ImageView>(ViewIds.toolIntroImage)
        // The drawable is looked up by name built from the position, e.g. position 7 resolves the
        // resource named "t7".
        toolIntroImage.setImageResource(CoachUtils.getDrawableResourceId(
                getApplicationContext(), "t" + content.position
        ))

        (findViewById<View>(ViewIds.toolIntroHeader).getLayoutParams()).height = cardSize
        (findViewById<CardView>(ViewIds.toolIntroCard).getLayoutParams()).height = cardSize

        findViewById<ImageViewClickable>(ViewIds.toolIntroImgFav).setVisibility(View.VISIBLE)
        findViewById<AppCompatButton>(ViewIds.toolIntroStartButton).setVisibility(View.VISIBLE)

        val textContainer = findViewById<LinearLayout>(ViewIds.toolIntroLayoutContent)

        // Renders the lesson description into the text container with normal text size, large
        // padding and black text.
        ContentRenderer.renderContent(
                this,
                getLayoutInflater(),
                textContainer,
                content.description,
                R.dimen.txt_normal,
                R.dimen.padding_large,
                android.R.color.black,
                false
        )

        helper = UserDataDbHelper(getApplicationContext())

        val favButton = findViewById<ImageViewClickable>(ViewIds.toolIntroImgFav)
        favButton.setVisibility(View.VISIBLE)

        val startButton = findViewById<AppCompatButton>(ViewIds.toolIntroStartButton)
        startButton.setVisibility(View.VISIBLE)

        startButton.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(v: View) {
                // Both bounds are inclusive: with a range of 3 to 5, positions 3, 4 and 5 open the
                // video player and position 6 opens the audio player.
                val minVideo: Int = ToolIds.getVideoToolMin()
                val maxVideo: Int = ToolIds.getVideoToolMax()
                val position: Int = content.position

                // Tools inside the video range open the video player, all others the audio player
                if (minVideo <= position && position <= maxVideo) {
                    val videoIntent = Intent(getApplicationContext(), Act_video_tool::class.java)
                    videoIntent.putExtra("content", content)
                    startActivity(videoIntent)
                } else {
                    val intent = Intent(getApplicationContext(), Act_audio_tool::class.java)
                    intent.putExtra("content", content)
                    startActivity(intent)
                }
            }
        })

        val favIcon = findViewById<ImageViewClickable>(ViewIds.toolIntroImgFav)
        // Initial icon state comes from the database: a stored tool shows the full icon and offers
        // "unfavorite", otherwise the border icon offers "favorite".
        if (helper.hasTool(content.position)) {
            CoachUtils.setDescription(getApplicationContext(), favIcon, getString(R.string.unfavorite_tool))
            favIcon.setImageResource(R.drawable.icon_favorite_full)
        } else {
            CoachUtils.setDescription(getApplicationContext(), favIcon, getString(R.string.favorite_tool))
            favIcon.setImageResource(R.drawable.icon_favorite_border)
        }

        findViewById<AppCompatTextView>(ViewIds.toolIntroTitle).setText(content.title)

        favIcon.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(v: View) {
                // Reads the stored state on every tap instead of keeping a local flag, so each tap
                // flips whatever the database currently holds; an insert also records the user's
                // current level with the position.
                if (!helper.hasTool(content.position)) {
                    helper.insertTool(content.position, CoachHelpers.getLevel(getApplicationContext()))
                    favIcon.setImageResource(R.drawable.icon_favorite_full)
                    favIcon.announceForAccessibility(getString(R.string.tool_favorited))
                    CoachUtils.setDescription(getApplicationContext(), favIcon, getString(R.string.unfavorite_tool))
                } else {
                    helper.deleteTool(content.position)
                    favIcon.setImageResource(R.drawable.icon_favorite_border)
                    favIcon.announceForAccessibility(getString(R.string.tool_unfavorite))
                    CoachUtils.setDescription(getApplicationContext(), favIcon, getString(R.string.favorite_tool))
                }

                // Set after both branches, so adding and removing a favorite are each reported as
                // a change.
                CoachHelpers.setFavoritesChanged(getApplication(), true)
            }
        })

        CoachUtils2.setHeadingTitle(this, content.title)

        // The title is hidden in the action bar because the layout's own title view shows it; the
        // up arrow uses a white back icon.
        setSupportActionBar(findViewById(ViewIds.toolIntroToolbar))
        if (getSupportActionBar() != null) {
            getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)
            getSupportActionBar()!!.setDisplayShowHomeEnabled(true)
            getSupportActionBar()!!.setDisplayShowTitleEnabled(false)
            getSupportActionBar()!!.setHomeAsUpIndicator(R.drawable.icon_back_white)
        }
    }

    /**
     * Up closes this screen; the item is still passed to the superclass and its result returned.
     */
    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
