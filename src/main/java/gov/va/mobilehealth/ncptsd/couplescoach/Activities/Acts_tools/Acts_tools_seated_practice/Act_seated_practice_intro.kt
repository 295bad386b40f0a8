/*
 * Shows the intro screen for the seated practice tool and lets the user mark the tool as a
 * favorite or unmark it. The toolbar and background take the user's level theme, and the practice
 * content itself comes from a SeatedPracticeFragment placed in the layout container. The favorite
 * state lives in the user-data database: the icon, the content description and the spoken
 * announcement are set from hasTool on open and changed on every tap. A static reference to the
 * running instance is set at the end of onCreate and cleared in onDestroy, and getActivity exposes
 * it.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_seated_practice

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.Fragments.SeatedPractice.SeatedPracticeFragment
import gov.va.mobilehealth.ncptsd.couplescoach.R

// Intro screen of the seated practice tool, with a toggle to favorite the tool.
class Act_seated_practice_intro : BaseBadgeActivity() {
    companion object {
        // Running instance, cleared again in onDestroy.
        @SuppressLint("StaticFieldLeak")
        private var activity: Activity? = null

        /**
         * Returns null before any instance finishes onCreate and after onDestroy has run, so
         * callers must null-check.
         */
        fun getActivity(): Activity? {
            return activity
        }
    }

    /**
     * Assigned in onCreate before the favorite listener and the initial icon check use it, so
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var helper: UserDataDbHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_seated_practice_intro)

        val toolbar = findViewById<Toolbar>(R.id.seated_practice_intro_toolbar)
        LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)
        val rootView = findViewById<LinearLayout>(R.id.seated_practice_intro_layout)
        LevelTheme.applyUserLevelBackground(applicationContext, rootView)
        // The cast assumes the toolbar's parent is a LinearLayout; a different parent throws
        // ClassCastException here. The top margin equals the status bar height, which keeps the
        // toolbar clear of the status bar.
        val layoutParams = toolbar.layoutParams as LinearLayout.LayoutParams
        layoutParams.setMargins(
            0,
            CoachUtils.getStatusBarHeight(getApplicationContext()),
            0,
            0
        )
        helper = UserDataDbHelper(getApplicationContext())
        findViewById<ImageViewClickable>(R.id.seated_practice_img_fav).setOnClickListener(View.OnClickListener {
            // The branch depends on whether the database holds the tool, not on the icon shown, so
            // the two cannot drift apart.
            if (!helper.hasTool(ToolIds.seatedPractice())) {
                // The favorite row is stored with the user's current level from
                // CoachHelpers.getLevel.
                helper.insertTool(ToolIds.seatedPractice(), CoachHelpers.getLevel(getApplicationContext()))
                findViewById<ImageViewClickable>(R.id.seated_practice_img_fav).setImageResource(R.drawable.icon_favorite_full)
                findViewById<ImageViewClickable>(R.id.seated_practice_img_fav).announceForAccessibility(
                    getString(R.string.tool_favorited)
                )
                // The description names what the next tap will do, so after favoriting it reads as
                // the unfavorite action.
                CoachUtils.setDescription(
                    getApplicationContext(),
                    findViewById<ImageViewClickable>(R.id.seated_practice_img_fav),
                    getString(R.string.unfavorite_tool)
                )
            } else {
                helper.deleteTool(ToolIds.seatedPractice())
                findViewById<ImageViewClickable>(R.id.seated_practice_img_fav).setImageResource(R.drawable.icon_favorite_border)
                findViewById<ImageViewClickable>(R.id.seated_practice_img_fav).announceForAccessibility(
                    getString(R.string.tool_unfavorite)
                )
                CoachUtils.setDescription(
                    getApplicationContext(),
                    findViewById<ImageViewClickable>(R.id.seated_practice_img_fav),
                    getString(R.string.favorite_tool)
                )
            }
            // This flag is set on every tap, even when two taps leave the favorite state where it
            // started.
            CoachHelpers.setFavoritesChanged(getApplication(), true)
        })
        // The first icon and description come from the database, so reopening the screen reflects
        // earlier toggles.
        if (helper.hasTool(ToolIds.seatedPractice())) {
            findViewById<ImageViewClickable>(R.id.seated_practice_img_fav).setImageResource(R.drawable.icon_favorite_full)
            CoachUtils.setDescription(
                getApplicationContext(),
                findViewById<ImageViewClickable>(R.id.seated_practice_img_fav),
                getString(R.string.unfavorite_tool)
            )
        } else {
            findViewById<ImageViewClickable>(R.id.seated_practice_img_fav).setImageResource(R.drawable.icon_favorite_border)
            CoachUtils.setDescription(
                getApplicationContext(),
                findViewById<ImageViewClickable>(R.id.seated_practice_img_fav),
                getString(R.string.favorite_tool)
            )
        }

        val transaction = getSupportFragmentManager().beginTransaction()
        transaction.replace(R.id.seated_practice_intro_container, SeatedPracticeFragment())
        // commitAllowingStateLoss does not throw if the activity state was already saved. In that
        // case the fragment change may be lost on restore.
        transaction.commitAllowingStateLoss()

        setSupportActionBar(toolbar)
        if (getSupportActionBar() != null) {
            getSupportActionBar()!!.setDisplayShowTitleEnabled(false)
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar()!!.setDisplayShowHomeEnabled(true)
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar()!!.setHomeAsUpIndicator(R.drawable.icon_back_white)
        }
        // This is set last, so getActivity still returns null while onCreate is running.
        activity = this
    }

    override fun onDestroy() {
        activity = null
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar back arrow closes the screen.
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    } // end onOptionsItemSelected method
}
