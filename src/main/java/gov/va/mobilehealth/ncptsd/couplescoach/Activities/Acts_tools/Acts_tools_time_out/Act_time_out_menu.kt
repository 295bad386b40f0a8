/*
 * Drives the Time-Out tool menu: onCreate themes the screen, pushes the toolbar below the status
 * bar, shows the favorite state stored in UserDataDbHelper and wires the overview, prep, do, info
 * and favorite controls to their handlers. Every onResume calls refreshState, which reloads the
 * saved preparation into prep, enables or greys out the do card to match, and shows the last
 * completion date read from preferences. openPrep and openDo read prep, so what they send depends
 * on the latest refreshState. All view lookups go through findViewCached, which memoizes
 * findViewById results in viewCache.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_time_out

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import app.res.ViewIds
import app.model.EscapePlan
import de.hdodenhof.circleimageview.CircleImageView
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ToolDataStore
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.R
import java.text.SimpleDateFormat

/**
 * Time-Out tool menu. Shows prep/do status, the last completion date
 * and the favorite toggle.
 */
class Act_time_out_menu : BaseBadgeActivity() {

    /** Database helper used to store the favorite tools. */
    lateinit var helper: UserDataDbHelper

    /** Saved Time-Out preparation, or null when none exists. */
    private var prep: EscapePlan? = null

    /**
     * Views keyed by resource id, filled only by findViewCached; a lookup that finds nothing is
     * not stored, so it is repeated on the next call.
     */
    val viewCache: MutableMap<Int, View> = mutableMapOf()

    private fun openOverview(menu: Act_time_out_menu, view: View) {
        val intent = Intent(menu.applicationContext, Act_time_out_overview::class.java)
        menu.startActivity(intent)
    }

    /**
     * Forwards the loaded preparation under the key prep so the prep screen can start from it;
     * when none is loaded the intent carries no extra.
     */
    private fun openPrep(menu: Act_time_out_menu, view: View) {
        val intent = Intent(menu.applicationContext, Act_time_out_prep::class.java)
        val plan = menu.prep
        if (plan != null) intent.putExtra("prep", plan)
        menu.startActivity(intent)
    }

    private fun openDo(menu: Act_time_out_menu, view: View) {
        // With no loaded preparation the click opens nothing; refreshState also disables and
        // covers the do card in that case.
        menu.prep?.let { p ->
            val intent = Intent(menu.applicationContext, Act_time_out_do::class.java)
            // The do screen receives the warning signs, code word and meeting place as three
            // separate extras rather than the whole plan.
            intent.putExtra("ws", p.warningSigns)
            intent.putExtra("code_word", p.codeWord)
            intent.putExtra("location", p.whereComeTogether)
            menu.startActivity(intent)
        }
    }

    private fun openStart(menu: Act_time_out_menu, view: View) {
        val intent = Intent(menu.applicationContext, Act_time_out_start::class.java)
        // The info icon opens the start screen with its start extra set to false.
        intent.putExtra("start", false)
        menu.startActivity(intent)
    }

    private fun toggleFavorite(menu: Act_time_out_menu, view: View) {
        // Whether the tool is already in the favorites table decides the branch, so each tap flips
        // the stored state and the icon together.
        if (!menu.helper.hasTool(ToolIds.timeOut())) {
            // The tool is stored together with the level returned by CoachHelpers.getLevel at the
            // moment of favoriting.
            menu.helper.insertTool(ToolIds.timeOut(), CoachHelpers.getLevel(menu.applicationContext))
            (menu.findViewCached(ViewIds.time_out_menu_img_fav) as AppCompatImageView).let { iv ->
                iv.setImageResource(R.drawable.icon_favorite_full)
                iv.announceForAccessibility(menu.getString(R.string.tool_favorited))
                // The description names the action the next tap would take, here removing the
                // favorite; the else branch sets the reverse.
                CoachUtils.setDescription(menu.applicationContext, iv, menu.getString(R.string.unfavorite_tool))
            }
        } else {
            menu.helper.deleteTool(ToolIds.timeOut())
            (menu.findViewCached(ViewIds.time_out_menu_img_fav) as AppCompatImageView).let { iv ->
                iv.setImageResource(R.drawable.icon_favorite_border)
                iv.announceForAccessibility(menu.getString(R.string.tool_unfavorite))
                CoachUtils.setDescription(menu.applicationContext, iv, menu.getString(R.string.favorite_tool))
            }
        }
        // Runs after either branch, so any toggle marks the application's favorites as changed.
        CoachHelpers.setFavoritesChanged(menu.application, true)
    }

    /**
     * Reloads the saved preparation and updates the prep card, the do card and the last completion date.
     */
    fun refreshState() {
        // Reloaded on every call so a preparation saved in the prep screen shows here when
        // onResume runs on return.
        prep = ToolDataStore.loadTimeOutPrep(applicationContext)

        if (prep != null) {
            // With a preparation, the prep card is described as completed and checked, and the do
            // card turns white, loses its cover and grayscale, and becomes enabled.
            CoachUtils.setDescription(applicationContext, findViewCached(ViewIds.time_out_menu_layout_prep) as LinearLayout, getString(R.string.time_out_prep) + " " + getString(R.string.completed))
            (findViewCached(ViewIds.time_out_menu_img_check_prep) as AppCompatImageView).visibility = View.VISIBLE
            (findViewCached(ViewIds.time_out_menu_card_do) as CardView).setCardBackgroundColor(Color.WHITE)
            findViewCached(ViewIds.time_out_menu_cover_do)!!.visibility = View.GONE
            LevelTheme.clearGrayscale(findViewCached(ViewIds.time_out_menu_img_do) as CircleImageView)
            CoachUtils.setDescription(applicationContext, findViewCached(ViewIds.time_out_menu_layout_do) as LinearLayout, getString(R.string.do_time_out_now))
            (findViewCached(ViewIds.time_out_menu_layout_do) as LinearLayout).isEnabled = true
        } else {
            // Without a preparation the same views take the opposite state: no check, gray do card
            // with cover and grayscale image, disabled description and disabled layout.
            CoachUtils.setDescription(applicationContext, findViewCached(ViewIds.time_out_menu_layout_prep) as LinearLayout, getString(R.string.time_out_prep))
            (findViewCached(ViewIds.time_out_menu_img_check_prep) as AppCompatImageView).visibility = View.GONE
            (findViewCached(ViewIds.time_out_menu_card_do) as CardView).setCardBackgroundColor(Color.GRAY)
            CoachUtils.setDisabledDescription(applicationContext, findViewCached(ViewIds.time_out_menu_layout_do) as LinearLayout, getString(R.string.do_time_out_now))
            findViewCached(ViewIds.time_out_menu_cover_do)!!.visibility = View.VISIBLE
            LevelTheme.applyGrayscale(findViewCached(ViewIds.time_out_menu_img_do) as CircleImageView)
            (findViewCached(ViewIds.time_out_menu_layout_do) as LinearLayout).isEnabled = false
        }

        // Last completion date, if the tool was ever completed
        val prefs = CoachUtils.getPreferences(applicationContext)!!
        // -1 is returned when TIME_OUT_KEY has never been stored; then the whole block is skipped
        // and the check and date text keep whatever visibility they already have.
        val lastMs = prefs.getLong(AppConstants.TIME_OUT_KEY, -1L)
        if (lastMs != -1L) {
            // The pattern gives a two-digit month and day and a four-digit year, formatted in the
            // device's default locale and time zone.
            val sdf = SimpleDateFormat("MM/dd/yyyy")
            (findViewCached(ViewIds.time_out_menu_img_check_do) as AppCompatImageView).visibility = View.VISIBLE
            (findViewCached(ViewIds.time_out_menu_txt_last_completed) as AppCompatTextView).visibility = View.VISIBLE
            (findViewCached(ViewIds.time_out_menu_txt_last_completed) as AppCompatTextView).text = getString(R.string.last_completed_on) + " " + sdf.format(lastMs)
            // The spoken description formats the same time with CoachUtils.formatDate rather than
            // sdf, so it can read differently from the visible text.
            CoachUtils.setDescription(applicationContext, findViewCached(ViewIds.time_out_menu_layout_do) as LinearLayout, getString(R.string.do_time_out_now) + "\n" + getString(R.string.last_completed_on) + " " + CoachUtils.formatDate(lastMs))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must come before any findViewCached call; before the layout is set findViewById returns
        // null and the casts below would throw.
        setContentView(R.layout.act_time_out_menu)

        LevelTheme.applyLevelToolbarColor(applicationContext, findViewCached(ViewIds.time_out_menu_toolbar) as Toolbar)
        LevelTheme.applyUserLevelBackground(applicationContext, findViewCached(ViewIds.time_out_menu_layout) as LinearLayout)

        val systemBarParams = (findViewCached(ViewIds.time_out_menu_toolbar) as Toolbar).layoutParams
        // The cast assumes the toolbar sits in a LinearLayout; its top margin is set to the status
        // bar height so the toolbar is drawn below the status bar.
        val systemBarLayoutParams = systemBarParams as LinearLayout.LayoutParams
        val sbh = CoachUtils.getStatusBarHeight(applicationContext)
        systemBarLayoutParams.setMargins(0, sbh, 0, 0)

        // Database helper
        helper = UserDataDbHelper(applicationContext)

        if (helper.hasTool(ToolIds.timeOut())) {
            (findViewCached(ViewIds.time_out_menu_img_fav) as AppCompatImageView).setImageResource(R.drawable.icon_favorite_full)
        } else {
            (findViewCached(ViewIds.time_out_menu_img_fav) as AppCompatImageView).setImageResource(R.drawable.icon_favorite_border)
        }

        // Click listeners
        (findViewCached(ViewIds.time_out_menu_layout_overview) as LinearLayout).setOnClickListener { v -> openOverview(this, v) }
        (findViewCached(ViewIds.time_out_menu_layout_prep) as LinearLayout).setOnClickListener { v -> openPrep(this, v) }
        (findViewCached(ViewIds.time_out_menu_layout_do) as LinearLayout).setOnClickListener { v -> openDo(this, v) }
        (findViewCached(ViewIds.time_out_menu_img_info) as AppCompatImageView).setOnClickListener { v -> openStart(this, v) }

        // Repeats the icon choice from above and adds the matching description, worded as the
        // action a tap would perform.
        if (helper.hasTool(ToolIds.timeOut())) {
            CoachUtils.setDescription(applicationContext, findViewCached(ViewIds.time_out_menu_img_fav) as AppCompatImageView, getString(R.string.unfavorite_tool))
            (findViewCached(ViewIds.time_out_menu_img_fav) as AppCompatImageView).setImageResource(R.drawable.icon_favorite_full)
        } else {
            CoachUtils.setDescription(applicationContext, findViewCached(ViewIds.time_out_menu_img_fav) as AppCompatImageView, getString(R.string.favorite_tool))
            (findViewCached(ViewIds.time_out_menu_img_fav) as AppCompatImageView).setImageResource(R.drawable.icon_favorite_border)
        }

        (findViewCached(ViewIds.time_out_menu_img_fav) as AppCompatImageView).setOnClickListener { v -> toggleFavorite(this, v) }

        // Match the do card's height to the prep card once the prep card is laid out
        (findViewCached(ViewIds.time_out_menu_card_prep) as CardView).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            // Copies the prep card's height to the do card on the first layout pass, then removes
            // the listener so it runs only once.
            override fun onGlobalLayout() {
                (findViewCached(ViewIds.time_out_menu_card_do) as CardView).layoutParams.height = (findViewCached(ViewIds.time_out_menu_card_prep) as CardView).height
                (findViewCached(ViewIds.time_out_menu_card_prep) as CardView).viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        // Must run before supportActionBar is read; the null checks below skip the setup if no
        // action bar is set.
        setSupportActionBar(findViewCached(ViewIds.time_out_menu_toolbar) as Toolbar)

        val ab = supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
        }
        val ab2 = supportActionBar
        if (ab2 != null) {
            ab2.setDisplayShowTitleEnabled(true)
        }
        val ab3 = supportActionBar
        if (ab3 != null) {
            ab3.setHomeButtonEnabled(false)
        }
        val ab4 = supportActionBar
        if (ab4 != null) {
            ab4.setHomeAsUpIndicator(R.drawable.icon_back_white)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate and on each return to this screen, so the cards reflect the stored
        // preparation and completion time.
        refreshState()
    }

    fun findViewCached(id: Int): View? {
        // Returns the cached view if present, otherwise looks it up and caches it; an id missing
        // from the layout returns null, which makes the non-null casts at the call sites throw.
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

}
