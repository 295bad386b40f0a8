/*
 * Shows the intro screen for one tool, chosen by the "id" intent extra, and lets the user mark the
 * tool as a favorite or go on to the refresher screen. onCreate reads the "title" and "id" extras
 * and sizes the image and card to the level card width. It also themes the toolbar, background and
 * button for the user's level, and renders the tool's JSON asset into the content area. The
 * favorite heart starts from whether helper finds the id, and onFavoriteClick toggles that stored
 * row. m_intToolID is set in onCreate and read by both click handlers, so they depend on onCreate
 * having run past its early return.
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
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_tool_content_refresher_intro : BaseBadgeActivity() {
    /**
     * Created in onCreate before the first favorite lookup; onCreate and onFavoriteClick both use
     * it to check, add or remove the stored favorite for m_intToolID.
     */
    lateinit var helper: UserDataDbHelper

    /**
     * Tool id from the "id" extra, or -1 if the extra is absent. It selects the image, the content
     * asset and the favorite row, and it is forwarded when the refresher opens.
     */
    private var m_intToolID: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //if there is no data just finish this activity
        if (intent.extras == null) {
            // Returning before setContentView means none of the view lookups below run when the
            // screen was started without extras.
            finish()
            return
        }

        //retrieve the data passed in the intent
        val passedText = intent.getStringExtra("title")
        m_intToolID = intent.getIntExtra("id", -1)

        setContentView(R.layout.act_tool_content_intro)

        // Set the image area and the card height to the level card width
        val iLevelSize = CoachHelpers.getLevelCardWidth(this)
        val _img = this.findViewById<ImageView>(ViewIds.tool_intro_img)
        // The drawable name is "t" followed by the id, so id 7 looks up the resource named "t7".
        val resourceId = CoachUtils.getDrawableResourceId(
            applicationContext,
            "t" + m_intToolID
        )
        _img.setImageResource(resourceId)
        // The image container and the card both get the level card width as their height.
        findViewById<View>(ViewIds.tool_intro_img_layout).layoutParams.height = iLevelSize
        findViewById<CardView>(ViewIds.tool_intro_card).layoutParams.height = iLevelSize

        // Title Text
        val txtTitle = this.findViewById<AppCompatTextView>(ViewIds.tool_intro_txt_title)
        // The title may use at most half the real screen width, so a 1080 px wide screen caps it
        // at 540 px.
        val iTxtMaxSize: Int = CoachUtils.getRealScreenWidth(this) / 2
        txtTitle.setMaxWidth(iTxtMaxSize)

        helper = UserDataDbHelper(applicationContext)

        val myToolbar = findViewById<Toolbar>(ViewIds.tool_intro_toolbar)
        LevelTheme.applyLevelToolbarColor(applicationContext, myToolbar)

        val lyContent = findViewById<LinearLayout>(ViewIds.tool_intro_layout)
        LevelTheme.applyUserLevelBackground(applicationContext, lyContent)

        val btnGetStarted = findViewById<AppCompatButton>(ViewIds.tool_intro_btn_get_started)
        LevelTheme.applyLevelButtonStyle(applicationContext, btnGetStarted)
        btnGetStarted.visibility = View.VISIBLE

        val etsLayout = findViewById<Toolbar>(ViewIds.tool_intro_toolbar).layoutParams as LinearLayout.LayoutParams
        // Pushes the toolbar down by the status bar height.
        etsLayout.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        txtTitle.setText(passedText)

        val imgFavorite = findViewById<ImageViewClickable>(ViewIds.tool_intro_img_fav)
        imgFavorite.setOnClickListener { v: View -> onFavoriteClick(v) }

        // The icon and its content description follow the stored state. The description names the
        // action a tap will take, so a tool already stored is described as "unfavorite".
        if (helper.hasTool(m_intToolID)) {
            CoachUtils.setDescription(applicationContext, imgFavorite, getString(R.string.unfavorite_tool))
            //if this tool is already in the database, show the full heart
            imgFavorite.setImageResource(R.drawable.icon_favorite_full)
        } else {
            CoachUtils.setDescription(applicationContext, imgFavorite, getString(R.string.favorite_tool))
            //if this tool is not in the database, show the heart border
            imgFavorite.setImageResource(R.drawable.icon_favorite_border)
        }

        btnGetStarted.setOnClickListener { v: View -> onGetStartedClick(v) }


        // The asset path is toolContentPath() followed by the id and ".json", so id 7 reads the
        // file "7.json" under that path.
        val json =
            CoachUtils.readAssetText(
                this,
                AppConstants.toolContentPath() + "" + m_intToolID + ".json"
            )
        val layoutContainer = findViewById<LinearLayout>(ViewIds.tool_intro_layout_content)
        // The parsed content is added to layoutContainer with normal text size, large padding and
        // black text; json must be non-null here.
        ContentRenderer.renderContent(
            this,
            layoutInflater,
            layoutContainer,
            json!!,
            R.dimen.txt_normal,
            R.dimen.padding_large,
            R.color.black,
            false,
            false
        )
        // The title extra must be non-null here, as for json above.
        CoachUtils2.setHeadingTitle(this, passedText!!)

        // The toolbar becomes the action bar only after it has been themed. The flags below show a
        // white back arrow and hide the default title, because txtTitle already shows it.
        setSupportActionBar(this.findViewById(ViewIds.tool_intro_toolbar))

        // Show the Up button in the action bar.
        if (supportActionBar != null)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        if (supportActionBar != null)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        if (supportActionBar != null)
            supportActionBar!!.setDisplayShowTitleEnabled(false)
        if (supportActionBar != null)
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    private fun onGetStartedClick(v: View) {
        //Open the refresher tool
        val intent = Intent(
            this,
            Act_tool_content_refresher::class.java
        )
        // The same id is passed on so the refresher opens this tool. finish then takes the intro
        // out of the back stack.
        intent.putExtra("id", m_intToolID)
        startActivity(intent)
        finish()
    }

    private fun onFavoriteClick(v: View) {
        // The view is looked up again on each click instead of kept in a field.
        val imgFavorite = findViewById<ImageViewClickable>(ViewIds.tool_intro_img_fav)
        // The database is checked on every click rather than a cached flag, so the toggle follows
        // what is actually stored.
        if (!helper.hasTool(m_intToolID)) { //tool IS NOT FAVORITED
            //add this tool to the database as a favorite
            helper.insertTool(m_intToolID, CoachHelpers.getLevel(applicationContext))
            //change the icon to show the tool is favorited
            imgFavorite.setImageResource(R.drawable.icon_favorite_full)
            imgFavorite.announceForAccessibility(getString(R.string.tool_favorited))
            CoachUtils.setDescription(applicationContext, imgFavorite, getString(R.string.unfavorite_tool))

        } else { //tool IS favorited
            //delete favorite... this tool from the database
            helper.deleteTool(m_intToolID)
            //change the icon to show that the tool is unfavorited
            imgFavorite.setImageResource(R.drawable.icon_favorite_border)
            imgFavorite.announceForAccessibility(getString(R.string.tool_unfavorite))
            CoachUtils.setDescription(applicationContext, imgFavorite, getString(R.string.favorite_tool))
        }

        val application = this.application
        // Runs after both insert and delete, so any toggle records on the application that the
        // favorites changed.
        CoachHelpers.setFavoritesChanged(application, true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id: Int = item.itemId

        // The Up arrow closes the screen, and the item is still passed on to the superclass.
        if (id == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }
}
