/*
 * Shows the start screen of the channel-checking questionnaire in one of two modes chosen by the
 * boolean "same_channel" extra. The mode picks the image, the title and which JSON asset
 * ContentRenderer turns into views in the content layout. The start button opens
 * Act_chck_questionary with the same flag and closes this screen. Views are looked up through
 * findViewCached, which keeps them in viewCache.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_channel_checking

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView

import app.res.ViewIds

import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_chck_questionary_start : BaseBadgeActivity() {
    /**
     * Maps layout ids to views already found; findViewCached fills it, and entries stay for the
     * life of the activity.
     */
    private val viewCache = mutableMapOf<Int, View>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no extras at all the screen closes before any layout is inflated; if extras exist
        // but lack "same_channel", the default false selects fine-tune mode.
        if (intent.extras == null) {
            finish()
            return
        }
        val sameChannel = intent.getBooleanExtra("same_channel", false)
        setContentView(R.layout.act_chck_quesionary_start)

        LevelTheme.applyLevelToolbarColor(
            applicationContext,
            findViewCached<Toolbar>(ViewIds.chck_questionary_start_toolbar)!!
        )
        LevelTheme.applyUserLevelBackground(
            applicationContext,
            findViewCached<RelativeLayout>(ViewIds.chck_questionary_start_layout)!!
        )
        (findViewCached<Toolbar>(ViewIds.chck_questionary_start_toolbar)!!.layoutParams as LinearLayout.LayoutParams).setMargins(
            0,
            CoachUtils.getStatusBarHeight(applicationContext),
            0,
            0
        )

        // Sizes come from the screen height: if it were 1920 px and padding_mlarge 48 px, the top
        // spacer would be 1872 px and the card 1920 px.
        val maxBottomHeight = CoachUtils.getScreenHeight(this)
        findViewCached<View>(ViewIds.chck_questionary_start_top_space)!!.layoutParams.height =
            maxBottomHeight - resources.getDimensionPixelSize(R.dimen.padding_mlarge)
        findViewCached<CardView>(ViewIds.chck_questionary_start_card)!!.layoutParams.height = maxBottomHeight
        // The background uses getRealScreenHeight instead of getScreenHeight and takes half of it,
        // so 1920 gives 960.
        findViewCached<View>(ViewIds.chck_questionary_start_bg)!!.layoutParams.height =
            CoachUtils.getRealScreenHeight(this) / 2

        // Both branches assign content; the asset path is toolContentPath plus the channelChecking
        // id plus "_same.json" or "_fine_tune.json".
        val content: String?
        if (sameChannel) {
            findViewCached<ImageView>(ViewIds.chck_questionary_start_img)!!.setImageResource(R.drawable.t3)
            content = CoachUtils.readAssetText(
                applicationContext,
                AppConstants.toolContentPath() + ToolIds.channelChecking() + "_same.json"
            )
        } else {
            findViewCached<ImageView>(ViewIds.chck_questionary_start_img)!!.setImageResource(R.drawable.icon_fine_tune_channels)
            content = CoachUtils.readAssetText(
                applicationContext,
                AppConstants.toolContentPath() + ToolIds.channelChecking() + "_fine_tune.json"
            )
        }

        // content!! throws if readAssetText returned null for the chosen asset.
        ContentRenderer.renderContent(
            this,
            layoutInflater,
            findViewCached<LinearLayout>(ViewIds.chck_questionary_start_layout_content)!!,
            content!!,
            R.dimen.txt_normal,
            R.dimen.padding_large,
            android.R.color.black,
            false
        )

        if (sameChannel) {
            findViewCached<AppCompatTextView>(ViewIds.chck_questionary_start_txt_title)!!.setText(R.string.same_channel)
        } else {
            findViewCached<AppCompatTextView>(ViewIds.chck_questionary_start_txt_title)!!.setText(R.string.fine_tuning)
        }

        // The flag is passed on so the questionnaire runs in the same mode; finish() takes this
        // screen off the back stack, so Back from the questionnaire does not return here.
        findViewCached<AppCompatButton>(ViewIds.chck_questionary_start_btn_start)!!.setOnClickListener {
            val i = Intent(applicationContext, Act_chck_questionary::class.java)
            i.putExtra("same_channel", sameChannel)
            startActivity(i)
            finish()
        }

        // The toolbar becomes the action bar with an up arrow, whose clicks arrive as
        // android.R.id.home in onOptionsItemSelected.
        setSupportActionBar(findViewCached<Toolbar>(ViewIds.chck_questionary_start_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The screen finishes on home, but the result returned is still whatever super gives.
        if (item.itemId == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    // findViewById() with null-safe caching
    public fun <T : View> findViewCached(id: Int): T? {
        // If findViewById returns null, the non-local return leaves before getOrPut stores
        // anything, so later calls try the lookup again; the cast to T is unchecked, so a wrong
        // type fails where the caller uses the view.
        return (viewCache.getOrPut(id) { findViewById(id) ?: return null }) as T
    }
}
