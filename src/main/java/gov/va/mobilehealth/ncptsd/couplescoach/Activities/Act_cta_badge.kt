/*
 * Hosts one app section full-screen, chosen by the integer "section" intent extra, under a toolbar
 * tinted for the user's level. onCreate reads the extra into section and builds the layout and
 * theme. showSelectedSection then swaps the matching fragment into the container in a single
 * transaction. For the notes section, the fragment depends on the tutorial flag and on the partner
 * level stored in the profile. openChooseAvatar starts the avatar picker, and a successful result
 * makes onActivityResult post a local broadcast, one second later, that asks notes screens to
 * reload.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.res.ViewIds
import app.ui.fragments.LearnLevelsFragment
import app.ui.fragments.ProfessionalResourcesFragment
import app.fragments.tabs.HomeProgressFragment
import app.fragments.tabs.HomeToolsFragment
import app.fragments.tabs.LearnFragment
import app.fragments.tabs.LoveNotesNoPartnerFragment
import app.fragments.tabs.LoveNotesStartupFragment
import app.fragments.tabs.MessagesFragment
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_love_notes.Act_choose_avatar
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_cta_badge : BaseBadgeActivity()
{
    companion object

    /**
     * Section code read from the intent in onCreate. showSelectedSection switches on it, and any
     * code without its own branch, including the -1 default, gets the Tools screen.
     */
    private var section = 0

    /**
     * Tags the avatar-picker launch so that onActivityResult can recognise its result, so the
     * launch and the check must use the same value.
     */
    private val requestCode = 423

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // Without extras the activity closes before any layout is set, so showSelectedSection
        // never runs.
        if (getIntent().getExtras() == null)
        {
            finish()
            return
        }

        // An intent that has extras but no "section" entry yields -1, which falls to the else
        // branch.
        section = getIntent().getIntExtra("section", -1)
        setContentView(R.layout.act_cta_badge)

        LevelTheme.applyLevelToolbarColor(applicationContext, findViewById<Toolbar>(ViewIds.cta_badge_toolbar))

        LevelTheme.applyUserLevelBackground(applicationContext, findViewById<LinearLayout>(ViewIds.cta_badge_layout))

        // The cast assumes the toolbar sits in a LinearLayout. A top margin equal to the status
        // bar height keeps the toolbar from being drawn under the status bar.
        val toolbarParams = findViewById<Toolbar>(ViewIds.cta_badge_toolbar).layoutParams as LinearLayout.LayoutParams
        toolbarParams.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        // Runs before the toolbar becomes the action bar, since it only touches the title view and
        // the fragment container.
        showSelectedSection()

        setSupportActionBar(findViewById<Toolbar>(ViewIds.cta_badge_toolbar))
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        // The Up arrow closes this screen instead of navigating to a parent activity.
        if (item.itemId == android.R.id.home)
        {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Sends on the app-local bus only, so only receivers registered with LocalBroadcastManager for
     * this action hear it. parentA only supplies the context.
     */
    private fun sendReloadNotesBroadcast(parentA: Act_cta_badge)
    {
        // Ask the notes screens to reload
        val local = LocalBroadcastManager.getInstance(parentA.applicationContext)
        val completeIntent = Intent("gov.va.mobilehealth.ncptsd.couplescoach.ACTION_DO_RELOAD_NOTES")
        local.sendBroadcast(completeIntent)
    }

    /**
     * Each branch sets the visible title and the accessibility heading to the same string, then
     * queues one fragment replacement. Nothing changes on screen until the commit at the end.
     */
    fun showSelectedSection()
    {
        val t_1 = supportFragmentManager.beginTransaction()

        when (section)
        {
            0 ->
            {  // Learn section
                findViewById<AppCompatTextView>(ViewIds.cta_badge_title).setText(getString(R.string.learn))
                CoachUtils2.setHeadingTitle(this, getString(R.string.learn))
                t_1.replace(findViewById<FrameLayout>(ViewIds.cta_badge_container).id, LearnFragment())
            }
            1 ->
            { // Progress section
                findViewById<AppCompatTextView>(ViewIds.cta_badge_title).setText(getString(R.string.your_progress))
                CoachUtils2.setHeadingTitle(this, getString(R.string.your_progress))
                t_1.replace(findViewById<FrameLayout>(ViewIds.cta_badge_container).id, HomeProgressFragment())
            }
            2 ->
            {
                findViewById<AppCompatTextView>(ViewIds.cta_badge_title).setText(getString(R.string.notes))
                CoachUtils2.setHeadingTitle(this, getString(R.string.notes))
                // Before the tutorial is seen, the no-partner screen shows. After it, a partner
                // level of 0 gives the startup screen and any other level gives the messages list.
                if (CoachHelpers.isTutorialSeen(this))
                {
                    val profile = CoachHelpers.loadProfile(this)
                    // The !! throws if no profile can be loaded, so this path needs a saved
                    // profile once the tutorial is seen.
                    if (profile!!.partnerLevel == 0)
                    {
                        t_1.replace(findViewById<FrameLayout>(ViewIds.cta_badge_container).id, LoveNotesStartupFragment())
                    } else
                    {
                        t_1.replace(findViewById<FrameLayout>(ViewIds.cta_badge_container).id, MessagesFragment())
                    }

                } else
                {
                    t_1.replace(findViewById<FrameLayout>(ViewIds.cta_badge_container).id, LoveNotesNoPartnerFragment())
                }
            }
            // Codes 4 through 8 open LearnLevelsFragment with index section minus 3, so section 6
            // passes 3. All of them keep the Learn title.
            4 ->{
                findViewById<AppCompatTextView>(ViewIds.cta_badge_title).setText(getString(R.string.learn))
                CoachUtils2.setHeadingTitle(this, getString(R.string.learn))
                t_1.replace(findViewById<FrameLayout>(ViewIds.cta_badge_container).id, LearnLevelsFragment.newInstance(1))
            }
            5 ->{
                findViewById<AppCompatTextView>(ViewIds.cta_badge_title).setText(getString(R.string.learn))
                CoachUtils2.setHeadingTitle(this, getString(R.string.learn))
                t_1.replace(findViewById<FrameLayout>(ViewIds.cta_badge_container).id, LearnLevelsFragment.newInstance(2))
            }
            6 ->{
                findViewById<AppCompatTextView>(ViewIds.cta_badge_title).setText(getString(R.string.learn))
                CoachUtils2.setHeadingTitle(this, getString(R.string.learn))
                t_1.replace(findViewById<FrameLayout>(ViewIds.cta_badge_container).id, LearnLevelsFragment.newInstance(3))
            }
            7 ->{
                findViewById<AppCompatTextView>(ViewIds.cta_badge_title).setText(getString(R.string.learn))
                CoachUtils2.setHeadingTitle(this, getString(R.string.learn))
                t_1.replace(findViewById<FrameLayout>(ViewIds.cta_badge_container).id, LearnLevelsFragment.newInstance(4))
            }
            8 ->{
                findViewById<AppCompatTextView>(ViewIds.cta_badge_title).setText(getString(R.string.learn))
                CoachUtils2.setHeadingTitle(this, getString(R.string.learn))
                t_1.replace(findViewById<FrameLayout>(ViewIds.cta_badge_container).id, LearnLevelsFragment.newInstance(5))
            }
            // Opens the Tools screen with "curTab" set to 1 in its arguments, unlike the else
            // branch, which passes no arguments.
            10 ->{
                findViewById<AppCompatTextView>(ViewIds.cta_badge_title).setText(getString(R.string.tools))
                CoachUtils2.setHeadingTitle(this, getString(R.string.tools))
                val args=Bundle()
                val fragment = HomeToolsFragment()
                args.putInt("curTab", 1)
                fragment.arguments = args
                t_1.replace(findViewById<FrameLayout>(ViewIds.cta_badge_container).id, fragment)
            }
            11 ->
            {
                findViewById<AppCompatTextView>(ViewIds.cta_badge_title).setText(getString(R.string.find_a_professional))
                CoachUtils2.setHeadingTitle(this, getString(R.string.find_a_professional))
                t_1.replace(findViewById<FrameLayout>(ViewIds.cta_badge_container).id, ProfessionalResourcesFragment())
            }
            else ->
            {
                // Covers 3, 9, -1 and any other code not listed above.
                findViewById<AppCompatTextView>(ViewIds.cta_badge_title).setText(getString(R.string.tools))
                CoachUtils2.setHeadingTitle(this, getString(R.string.tools))
                t_1.replace(findViewById<FrameLayout>(ViewIds.cta_badge_container).id, HomeToolsFragment())
            }
        }

        // commit schedules the transaction instead of running it at once, so the new fragment
        // attaches after this method returns.
        t_1.commit()

    }

    /**
     * Puts the messages list in the container whatever the section is, without touching the title.
     */
    fun showDefaultFragment()
    {
        supportFragmentManager.beginTransaction().replace(findViewById<FrameLayout>(ViewIds.cta_badge_container).id, MessagesFragment()).commit()
    }

    /**
     * The picker's result arrives in onActivityResult under requestCode.
     */
    fun openChooseAvatar()
    {
        startActivityForResult(Intent(applicationContext, Act_choose_avatar::class.java), requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes are ignored, and only an OK result from the avatar picker triggers
        // the reload.
        if (this.requestCode == requestCode)
        {
            if (resultCode == RESULT_OK)
            {
                // The broadcast is posted 1000 ms later on the Handler of the thread running this
                // callback.
                Handler().postDelayed({ sendReloadNotesBroadcast(this@Act_cta_badge) }, 1000)
            }
        }
    }
}
