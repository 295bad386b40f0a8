/*
 * Shows one Learn entry passed in the launching intent: a header image read from assets, its text
 * turned into content blocks and laid into a layout, and a toolbar with a favorite toggle and an
 * optional Done button. onCreate reads the extras, sizes the header from the level card width and
 * screen size, and styles the toolbar. onClick flips the favorite row in UserDataDbHelper and
 * keeps the icon, spoken announcement and content description in step. Each call to finish records
 * badge progress for the entry and, when the screen was opened from a mission, sets RESULT_OK for
 * the caller.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_learn

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import com.bumptech.glide.Glide
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeTracker
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.CC.content.ContentRequest
import gov.va.mobilehealth.ncptsd.couplescoach.CC.content.ContentViews
import gov.va.mobilehealth.ncptsd.couplescoach.CC.content.MarkdownBlockBuilder
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Learn
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_learn : BaseBadgeActivity(), View.OnClickListener {
    /**
     * Assigned in onCreate after the extras check and before the favorite state is read; onClick
     * depends on it.
     */
    lateinit var helper: UserDataDbHelper
    /**
     * Readable from outside but set only here; it stays null when onCreate closes the screen for
     * missing extras.
     */
    var learn: Learn? = null
        private set
    /**
     * Decides both whether the Done button is shown and whether finish sets RESULT_OK.
     */
    private var fromMission: Boolean = false
    /**
     * Keyed by view id and filled lazily by findCachedView.
     */
    private val viewCache = mutableMapOf<Int, View?>()

    /**
     * Tracking runs only when a Learn was loaded, so the early exit in onCreate records nothing.
     * trackLearnProgress is called twice for the same id, once with true and once with false,
     * followed by the opened, by-level and "learn" completion trackers.
     */
    override fun finish() {
        if (learn != null) {
            BadgeTracker.trackLearnProgress(applicationContext, learn!!.id!!, true)
            BadgeTracker.trackLearnProgress(applicationContext, learn!!.id!!, false)
            BadgeTracker.trackLearnOpened(applicationContext)
            BadgeTracker.trackLearnReadByLevel(applicationContext, learn!!)
            BadgeTracker.trackThingCompleted(applicationContext, "learn", learn!!.id!!, false)
        }
        // Only mission launches report RESULT_OK; other launches leave the default result.
        if (fromMission) {
            setResult(Activity.RESULT_OK)
        }

        // setResult has to run before super.finish for the result to reach the caller.
        super.finish()
    }


    override fun onClick(v: View?) {
        // Both toolbar controls share this listener, so the clicked view is matched by id against
        // each cached view.
        if (v != null && v.id == (findCachedView(R.id.learn_toolbar_img_favorite) as ImageViewClickable).id) {
            // The favorite state lives in the database: no row means not favorited, so this branch
            // adds one, tagged with the user's level from preferences, or the default level when
            // none is stored.
            if (!helper.hasLearn(learn!!.id!!)) {
                helper.insertLearn(learn!!.id!!, CoachUtils.getPreferences(applicationContext)?.getInt(AppConstants.getLevelKey(), AppConstants.getDefaultLevel())!!)
                (findCachedView(R.id.learn_toolbar_img_favorite) as ImageViewClickable).setImageResource(R.drawable.icon_favorite_full)
                (findCachedView(R.id.learn_toolbar_img_favorite) as ImageViewClickable).announceForAccessibility(getString(R.string.tool_favorited))
                // Once favorited, the description offers the opposite action, so a screen reader
                // describes what the next tap will do.
                CoachUtils.setDescription(applicationContext, (findCachedView(R.id.learn_toolbar_img_favorite) as ImageViewClickable), getString(R.string.unfavorite_tool))
            } else {
                // Removing mirrors the add branch: border icon, unfavorite announcement, and a
                // description that offers favoriting again.
                helper.deleteLearn(learn!!.id!!)
                (findCachedView(R.id.learn_toolbar_img_favorite) as ImageViewClickable).setImageResource(R.drawable.icon_favorite_border)
                (findCachedView(R.id.learn_toolbar_img_favorite) as ImageViewClickable).announceForAccessibility(getString(R.string.tool_unfavorite))
                CoachUtils.setDescription(applicationContext, (findCachedView(R.id.learn_toolbar_img_favorite) as ImageViewClickable), getString(R.string.favorite_tool))
            }
            // Raised after both adding and removing.
            CoachHelpers.setLearnFavoritesChanged(application, true)
        }

        // Done closes through finish, so tracking and the mission result still run.
        if (v != null && v.id == (findCachedView(R.id.learn_toolbar_txt_done) as TextViewClickable).id) {
            finish()
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no extras there is no entry to show; finish runs with learn still null, and return
        // skips all setup.
        if (intent.extras == null) {
            finish()
            return
        }
        // The caller must put a Learn under "file"; "fromMission" defaults to false when absent.
        learn = intent.getSerializableExtra("file") as Learn
        fromMission = intent.getBooleanExtra("fromMission", false)

        setContentView(R.layout.act_learn)


        // The top spacer and the card are both made as tall as the level card is wide, e.g. a
        // width of 300 px gives a 300 px high card.
        val cardWidth = CoachHelpers.getLevelCardWidth(this)

        findCachedView(R.id.learn_top_space)!!.layoutParams.height = cardWidth
        (findCachedView(R.id.learn_card) as CardView).layoutParams.height = cardWidth

        (findCachedView(R.id.learn_toolbar_title) as AppCompatTextView).layoutParams.width = (CoachUtils.getRealScreenWidth(this) / 1.9).toInt()

        // The title width is the screen width / 1.9, truncated (1080 → 568), and the bottom spacer
        // is a third of the screen height by integer division (1920 → 640).
        findCachedView(R.id.learn_bottom_space)!!.layoutParams.height = CoachUtils.getRealScreenHeight(this) / 3

        helper = UserDataDbHelper(applicationContext)

        // The asset file name comes from formatting learn.img into the pattern given by
        // AppConstants; the loaded drawable is then handed to Glide.
        val imgName = String.format(AppConstants.learnImageFormat(), learn!!.img)
        val img = CoachUtils.loadDrawableFromAssets(applicationContext, imgName)
        Glide.with(applicationContext).load(img).into((findCachedView(R.id.learn_img) as ImageView))

        val learnTxt = learn!!.text


        // Missing or empty text skips parsing and leaves the content layout as inflated.
        if (learnTxt != null && learnTxt.isNotEmpty()) {

            // ContentRequest turns the text into blocks and hands them to onContent, which fills
            // learn_layout_content using normal text size, medium padding and black text.
            ContentRequest(learnTxt, object : MarkdownBlockBuilder.ContentListener {
                override fun onContent(blocks: ArrayList<Any>) {
                    ContentViews.populateLayout(this@Act_learn, getLayoutInflater(), (findCachedView(R.id.learn_layout_content) as LinearLayout),
                            blocks, R.dimen.txt_normal, R.dimen.padding_medium, android.R.color.black, learn!!, false)
                }
            }).load()

        }


        (findCachedView(R.id.learn_toolbar_img_favorite) as ImageViewClickable).setOnClickListener(this)
        (findCachedView(R.id.learn_toolbar_txt_done) as TextViewClickable).setOnClickListener(this)

        // Shown only for mission launches; otherwise the layout's own visibility stands.
        if (fromMission) {
            (findCachedView(R.id.learn_toolbar_txt_done) as TextViewClickable).visibility = View.VISIBLE
        }


        // The initial icon and description come from the database, using the same pairing that
        // onClick sets after a toggle.
        if (helper.hasLearn(learn!!.id!!)) {

            CoachUtils.setDescription(applicationContext, (findCachedView(R.id.learn_toolbar_img_favorite) as ImageViewClickable), getString(R.string.unfavorite_tool))

            (findCachedView(R.id.learn_toolbar_img_favorite) as ImageViewClickable).setImageResource(R.drawable.icon_favorite_full)
        } else {

            CoachUtils.setDescription(applicationContext, (findCachedView(R.id.learn_toolbar_img_favorite) as ImageViewClickable), getString(R.string.favorite_tool))

            (findCachedView(R.id.learn_toolbar_img_favorite) as ImageViewClickable).setImageResource(R.drawable.icon_favorite_border)
        }



        // The toolbar color and page background follow the user's level.
        LevelTheme.applyLevelToolbarColor(applicationContext, findCachedView(R.id.learn_toolbar) as Toolbar)
        LevelTheme.applyUserLevelBackground(applicationContext, findCachedView(R.id.learn_layout) as LinearLayout)
        val llp = (findCachedView(R.id.learn_toolbar) as Toolbar).layoutParams as LinearLayout.LayoutParams
        // A top margin equal to the status bar height places the toolbar below the status bar.
        llp.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)


        // nav_title must be non-null; it is used both as the heading title and as the text of the
        // custom toolbar title.
        CoachUtils2.setHeadingTitle(this, learn!!.nav_title!!)
        (findCachedView(R.id.learn_toolbar_title) as AppCompatTextView).text = learn!!.nav_title

        // The action bar title is hidden because the custom title view already shows nav_title,
        // and the back arrow is replaced with a white icon.
        setSupportActionBar(findCachedView(R.id.learn_toolbar) as Toolbar)

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowTitleEnabled(false)
        }
        if (supportActionBar != null) {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.icon_back_white)
        }


    }



    /**
     * Home closes through finish, then still falls through to super, whose result is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }

        }

        return super.onOptionsItemSelected(item)
    }

    // Looks a view up once and keeps it for later calls
    fun findCachedView(id: Int): View? {
        // getOrPut treats a stored null as absent, so an id with no matching view is looked up
        // again on every call.
        return viewCache.getOrPut(id) {
            findViewById<View?>(id)?.also { viewCache[id] = it }
        }
    }
}
