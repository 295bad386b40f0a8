/*
 * Lists the user's saved rewards and lets them add a reward, open an info screen or toggle this
 * tool as a favorite. onCreate sets up the theme, the toolbar, the recycler's layout and the click
 * listeners, and reads the favorite state from UserDataDbHelper. onResume then calls loadRewards,
 * so the list is rebuilt every time the screen returns to the foreground, for instance after
 * adding a reward. When no rewards exist, the screen hands off to the info screen and closes
 * itself. Views are reached through a per-activity id cache that stores only successful lookups.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_rewarding_good_behavior

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.RewardsAdapter
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R
import app.res.ViewIds

class Act_rewarding_good_behavior : BaseBadgeActivity() {
    /**
     * Created in onCreate before the favorite listener or the initial favorite check uses it.
     */
    lateinit var helper: UserDataDbHelper

    /**
     * Per-instance map from view id to view, filled lazily by cache() and never cleared.
     */
    private val viewCache = mutableMapOf<Int, View>()
    // Looks up the view with this id once and caches it
    private fun Int.cache(): View? {
        return viewCache[this] ?: findViewById<View>(this)?.also { viewCache.put(this, it) }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow finishes the screen; every item, including home, is then still passed to
        // the superclass.
        when(item.itemId){
            android.R.id.home -> {
                finish()
            }
            else -> {}
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Reads rewards from a fresh ChangeRepository each call and builds a new adapter, so data
     * changed on other screens appears on resume.
     */
    fun loadRewards(){
        val repository = ChangeRepository(applicationContext)

        val rewards = repository.getRewards()
        // An empty list opens the info screen with "start" true and finishes this one, so the user
        // never sees an empty list here.
        if (rewards.isEmpty()){
            val i = Intent(this, Act_rewarding_good_behavior_info::class.java)
            i.putExtra("start", true)
            startActivity(i)

            finish()
        } else {
            (ViewIds.rewardsRecycler.cache() as RecyclerView).adapter = RewardsAdapter(this, rewards)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_rewarding_good_behavior)

        LevelTheme.applyLevelToolbarColor(
            applicationContext, ViewIds.rewardingToolbar.cache() as Toolbar
        )

        LevelTheme.applyUserLevelBackground(
            applicationContext, ViewIds.rewardingLayout.cache() as LinearLayout
        )

        val params = (ViewIds.rewardingToolbar.cache() as Toolbar).layoutParams as LinearLayout.LayoutParams
        params.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        helper = UserDataDbHelper(applicationContext)

        (ViewIds.rewardsRecycler.cache() as RecyclerView).setHasFixedSize(true)
        (ViewIds.rewardsRecycler.cache() as RecyclerView).layoutManager = LinearLayoutManager(applicationContext)

        (ViewIds.infoImage.cache() as ImageViewClickable).setOnClickListener {
            val i = Intent(applicationContext, Act_rewarding_good_behavior_info::class.java)
            // Passes "start" false, unlike the empty-list path in loadRewards, which passes true.
            i.putExtra("start", false)
            startActivity(i)
        }

        (ViewIds.favoriteImage.cache() as ImageViewClickable).setOnClickListener {
            // The stored tool row decides the direction: without a row it inserts one at the
            // current level, with one it deletes it. Each branch updates the icon, announces the
            // change and sets the description to the opposite action.
            if (!helper.hasTool(ToolIds.rewardingGoodBehavior())){
                helper.insertTool(ToolIds.rewardingGoodBehavior(), CoachHelpers.getLevel(applicationContext))

                (ViewIds.favoriteImage.cache() as ImageViewClickable).setImageResource(R.drawable.icon_favorite_full)

                (ViewIds.favoriteImage.cache() as ImageViewClickable).announceForAccessibility(getString(R.string.tool_favorited))
                CoachUtils.setDescription(
                    applicationContext, ViewIds.favoriteImage.cache() as ImageViewClickable, getString(
                        R.string.unfavorite_tool
                    )
                )
            } else {
                helper.deleteTool(ToolIds.rewardingGoodBehavior())

                (ViewIds.favoriteImage.cache() as ImageViewClickable).setImageResource(R.drawable.icon_favorite_border)

                (ViewIds.favoriteImage.cache() as ImageViewClickable).announceForAccessibility(getString(R.string.tool_unfavorite))
                CoachUtils.setDescription(
                    applicationContext, ViewIds.favoriteImage.cache() as ImageViewClickable, getString(
                        R.string.favorite_tool
                    )
                )
            }
            // Set in both branches, so any toggle marks favorites as changed, even if the user
            // toggles back.
            CoachHelpers.setFavoritesChanged(application, true)
        }

        (ViewIds.addRewardButton.cache() as AppCompatButton).setOnClickListener {
            val i = Intent(applicationContext, Act_rewarding_good_behavior_add_reward::class.java)
            i.putExtra("fromNone", false)
            startActivity(i)
        }

        // Puts the initial icon and description in line with the stored favorite state, matching
        // what the listener sets after a toggle.
        if (helper.hasTool(ToolIds.rewardingGoodBehavior())){
            CoachUtils.setDescription(
                applicationContext, ViewIds.favoriteImage.cache() as ImageViewClickable, getString(
                    R.string.unfavorite_tool
                )
            )
            (ViewIds.favoriteImage.cache() as ImageViewClickable).setImageResource(R.drawable.icon_favorite_full)
        } else {
            CoachUtils.setDescription(
                applicationContext, ViewIds.favoriteImage.cache() as ImageViewClickable,
                getString(R.string.favorite_tool))
            (ViewIds.favoriteImage.cache() as ImageViewClickable).setImageResource(R.drawable.icon_favorite_border)
        }

        // The same toolbar that got the status-bar margin becomes the action bar, with up enabled
        // and handled in onOptionsItemSelected.
        setSupportActionBar(ViewIds.rewardingToolbar.cache() as Toolbar)

        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate has set up the recycler, and again on every return to this screen.
        loadRewards()
    }
}
