/*
 * Hub screen for the channel-checking tool. Three rows open the know-the-channels screen and two
 * variants of the questionnaire, and there are separate info and favorite buttons. Each onResume
 * reloads the stored event timestamps from ToolDataStore into progress, and updateStatus turns
 * them into check marks, last-completed dates and spoken descriptions. The favorite button adds or
 * removes this tool in UserDataDbHelper and flags the change app-wide. onCreate must create helper
 * before the listeners can fire and before the initial favorite state is read from it.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_channel_checking

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import app.res.ViewIds
import app.model.EventTimes
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ToolDataStore
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.LinearLayoutClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit

class Act_channel_checking : BaseBadgeActivity() {

    /**
     * Views cached by id after the first findViewById. A null result is not kept as a hit and is
     * looked up again.
     */
    private val views = mutableMapOf<Int, View?>()

    private fun getViewById(id: Int): View? {
        return views.getOrPut(id) { findViewById(id) }
    }

    lateinit var helper: UserDataDbHelper
    /**
     * Stored timestamps for this tool, where a field equal to -1 means that event has not been
     * recorded. The field stays null until the first onResume.
     */
    private var progress: EventTimes? = null
    /**
     * Taken from the launching intent's addCustom extra. It only decides whether the add-custom
     * icon starts out visible.
     */
    private var addCustom = false

    private fun onKnowChannelsClick(v: View) {
        val intent = Intent(applicationContext, Act_channel_checking_know_channels::class.java)
        startActivity(intent)
    }

    /**
     * Both questionnaire rows open the same activity and differ only in the same_channel extra:
     * true here, false for fine-tuning.
     */
    private fun onSameChannelClick(v: View) {
        val intent = Intent(applicationContext, Act_chck_questionary_start::class.java)
        intent.putExtra("same_channel", true)
        startActivity(intent)
    }

    private fun onFineTuneClick(v: View) {
        val intent = Intent(applicationContext, Act_chck_questionary_start::class.java)
        intent.putExtra("same_channel", false)
        startActivity(intent)
    }

    /**
     * Opens the info screen with the start extra set to false.
     */
    private fun onInfoClick(v: View) {
        val intent = Intent(applicationContext, Act_channel_checking_info::class.java)
        intent.putExtra("start", false)
        startActivity(intent)
    }

    /**
     * The toggle depends on whether the tool is already stored. If it is not, the tool is inserted
     * tagged with the user's current level from preferences, falling back to the default level,
     * and the filled icon is shown. Otherwise the tool is deleted and the outline icon is shown.
     * The image, spoken announcement and content description change together, so the description
     * always names the action the next tap will take.
     */
    private fun onFavoriteClick(v: View) {
        if (!helper.hasTool(ToolIds.channelChecking())) {
            helper.insertTool(ToolIds.channelChecking(), CoachUtils.getPreferences(applicationContext)!!.getInt(
                    AppConstants.getLevelKey(), AppConstants.getDefaultLevel()))

            (getViewById(ViewIds.favoriteButton) as ImageViewClickable).setImageResource(R.drawable.icon_favorite_full)
            (getViewById(ViewIds.favoriteButton) as ImageViewClickable).announceForAccessibility(getString(R.string.tool_favorited))
            CoachUtils.setDescription(applicationContext, getViewById(ViewIds.favoriteButton) as ImageViewClickable, getString(R.string.unfavorite_tool))
        } else {
            helper.deleteTool(ToolIds.channelChecking())

            (getViewById(ViewIds.favoriteButton) as ImageViewClickable).setImageResource(R.drawable.icon_favorite_border)
            (getViewById(ViewIds.favoriteButton) as ImageViewClickable).announceForAccessibility(getString(R.string.tool_unfavorite))
            CoachUtils.setDescription(applicationContext, getViewById(ViewIds.favoriteButton) as ImageViewClickable, getString(R.string.favorite_tool))
        }

        // Raised after either branch, whether the tool was added or removed.
        CoachHelpers.setFavoritesChanged(application, true)
    }

    /**
     * Turns the timestamps in progress into the state of the three rows. Know-the-channels shows
     * as done only when the start, end and seen times are all set, and that also hides the
     * add-custom icon. The other two rows go by the age of their timestamp: under 7 whole days
     * shows the check mark, while 7 days or more hides it and shows the last-completed date
     * instead.
     */
    fun updateStatus() {
        // Format for the visible last-completed text. The spoken description uses
        // CoachUtils.formatDate instead.
        val sd = SimpleDateFormat("MM/dd/yy")
        if (progress?.timeStart != -1L && progress?.timeEnd != -1L && progress?.timeSeen != -1L) {
            (getViewById(ViewIds.knowChannelsCheck) as AppCompatImageView).visibility = View.VISIBLE
            (getViewById(ViewIds.addCustomIcon) as AppCompatImageView).visibility = View.GONE

            CoachUtils.setDescription(applicationContext, getViewById(ViewIds.knowChannelsLayout) as LinearLayoutClickable,
                    getString(R.string.know_the_channels) + " " + getString(R.string.completed))

        }
        if (progress?.timeAdded != -1L) {
            val now = System.currentTimeMillis()
            val daysDiff = now - progress?.timeAdded!!
            // toDays truncates. An entry from 6 days 23 hours ago counts as 6 and keeps the check
            // mark, while one from 8 days ago counts as 8 and shows the date line in MM/dd/yy
            // form.
            if (TimeUnit.MILLISECONDS.toDays(daysDiff) >= 7) {
                (getViewById(ViewIds.sameChannelCheck) as AppCompatImageView).visibility = View.GONE

                (getViewById(ViewIds.sameChannelDate) as AppCompatTextView).visibility = View.VISIBLE

                CoachUtils.setDescription(applicationContext, getViewById(ViewIds.sameChannelLayout) as LinearLayoutClickable,
                        getString(R.string.get_on_same_channel) + " " + getString(R.string.completed) + " " +
                        getString(R.string.on) + " " + CoachUtils.formatDate(progress!!.timeAdded))
                (getViewById(ViewIds.sameChannelDate) as AppCompatTextView).setText(getString(R.string.last_completed_on) + " " + sd.format(progress!!.timeAdded))
            } else {
                (getViewById(ViewIds.sameChannelCheck) as AppCompatImageView).visibility = View.VISIBLE

                (getViewById(ViewIds.sameChannelDate) as AppCompatTextView).visibility = View.GONE

                CoachUtils.setDescription(applicationContext, getViewById(ViewIds.sameChannelLayout) as LinearLayoutClickable,
                        getString(R.string.get_on_same_channel) + " " + getString(R.string.completed))
            }
        }
        // Applies the same seven-day rule as the same-channel row, using the fine-tune timestamp.
        if (progress?.timeUpdated != -1L) {
            val now = System.currentTimeMillis()
            val daysDiff = now - progress?.timeUpdated!!
            if (TimeUnit.MILLISECONDS.toDays(daysDiff) >= 7) {

                (getViewById(ViewIds.fineTuneCheck) as AppCompatImageView).visibility = View.GONE

                (getViewById(ViewIds.fineTuneDate) as AppCompatTextView).visibility = View.VISIBLE

                CoachUtils.setDescription(applicationContext, getViewById(ViewIds.fineTuneLayout) as LinearLayoutClickable,
                        getString(R.string.fine_tune_channels) + " " + getString(R.string.completed) + " " +
                        getString(R.string.on) + " " + CoachUtils.formatDate(progress!!.timeUpdated))
                (getViewById(ViewIds.fineTuneDate) as AppCompatTextView).setText(getString(R.string.last_completed_on) + " " + sd.format(progress!!.timeUpdated))
            } else {
                (getViewById(ViewIds.fineTuneCheck) as AppCompatImageView).visibility = View.VISIBLE

                (getViewById(ViewIds.fineTuneDate) as AppCompatTextView).visibility = View.GONE

                CoachUtils.setDescription(applicationContext, getViewById(ViewIds.fineTuneLayout) as LinearLayoutClickable,
                        getString(R.string.fine_tune_channels) + " " + getString(R.string.completed))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_channel_checking)

        // Without extras, addCustom keeps its default of false.
        if (intent.extras != null) {
            addCustom = intent.getBooleanExtra("addCustom", false)
        }

        LevelTheme.applyLevelToolbarColor(applicationContext, getViewById(ViewIds.channelToolbar) as Toolbar)

        // themed background
        LevelTheme.applyUserLevelBackground(applicationContext, getViewById(ViewIds.channelLayout) as LinearLayout)

        // Toolbar top margin
        val toolbar = getViewById(ViewIds.channelToolbar) as Toolbar
        val layoutParams = toolbar.layoutParams as LinearLayout.LayoutParams
        layoutParams.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        // Created before the listeners are attached and before hasTool is queried below, because
        // helper is lateinit.
        helper = UserDataDbHelper(applicationContext)

        /****setup on click listeners. ****/
        (getViewById(ViewIds.knowChannelsLayout) as LinearLayoutClickable).setOnClickListener { v -> onKnowChannelsClick(v) }
        (getViewById(ViewIds.sameChannelLayout) as LinearLayoutClickable).setOnClickListener { v -> onSameChannelClick(v) }
        (getViewById(ViewIds.fineTuneLayout) as LinearLayoutClickable).setOnClickListener { v -> onFineTuneClick(v) }
        (getViewById(ViewIds.infoButton) as ImageViewClickable).setOnClickListener { v -> onInfoClick(v) }
        (getViewById(ViewIds.favoriteButton) as ImageViewClickable).setOnClickListener { v -> onFavoriteClick(v) }

        // The initial favorite icon and description match what is stored, so the first tap on the
        // favorite button takes the matching branch.
        if (helper.hasTool(ToolIds.channelChecking())) {
            CoachUtils.setDescription(applicationContext, getViewById(ViewIds.favoriteButton) as ImageViewClickable, getString(R.string.unfavorite_tool))
            (getViewById(ViewIds.favoriteButton) as ImageViewClickable).setImageResource(R.drawable.icon_favorite_full)
        } else {
            CoachUtils.setDescription(applicationContext, getViewById(ViewIds.favoriteButton) as ImageViewClickable, getString(R.string.favorite_tool))
            (getViewById(ViewIds.favoriteButton) as ImageViewClickable).setImageResource(R.drawable.icon_favorite_border)
        }

        // Sets only the starting visibility. updateStatus later hides the icon once
        // know-the-channels is complete.
        if (addCustom) {
            (getViewById(ViewIds.addCustomIcon) as AppCompatImageView).visibility = View.VISIBLE
        } else {
            (getViewById(ViewIds.addCustomIcon) as AppCompatImageView).visibility = View.GONE
        }

        setSupportActionBar(getViewById(ViewIds.channelToolbar) as Toolbar?)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The up arrow closes this screen, and super still runs afterwards.
                finish()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Reloads on every resume, so any timestamps stored while another screen was in front appear
     * as soon as the user returns here.
     */
    override fun onResume() {
        super.onResume()
        progress = ToolDataStore.loadChannelCheckingDates(applicationContext)
        updateStatus()
    }
}
