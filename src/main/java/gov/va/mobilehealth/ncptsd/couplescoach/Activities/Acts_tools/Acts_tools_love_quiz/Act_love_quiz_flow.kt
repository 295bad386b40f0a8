/*
 * Runs the love quiz as a chain of fragments in one container and keeps the heading in step with
 * them. The first QuateRaQuestionFragment (index 0, empty list) is added without a back-stack
 * entry, and later fragments come through showFragment, which names each back-stack entry with its
 * title. A back-stack listener reads that name into the heading. When the stack is empty, the
 * heading falls back to "item 1 of" the question count. When the next button is enabled, a tap
 * sends a local broadcast with AppConstants.broadcastAction(). Up asks for confirmation before
 * finishing. The "fromNone" intent extra is exposed through getFromNone.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_love_quiz

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.quatera.ui.QuateRaQuestionFragment
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_love_quiz_flow : BaseBadgeActivity() {

        /**
         * Stays false unless the launching intent has extras that carry a true "fromNone".
         */
        private var fromNone = false

        // Shows and announces the title of the fragment now on top of the back stack
        private fun updateTitle(flow: Act_love_quiz_flow) {
        // A count of 0 means only the initial question remains; it has no back-stack entry to name
        // it, so the title is rebuilt the same way onCreate builds it.
        val backStack = flow.supportFragmentManager.backStackEntryCount
        if (backStack == 0) {
            val mainTitle = flow.getString(R.string.item) + " 1 " + flow.getString(R.string.of) + " " + AppConstants.getQuestionCount()
            CoachUtils2.setHeadingTitle(flow, mainTitle)
            flow.findViewById<TextViewClickable>(ViewIds.love_quiz_title)!!.text = mainTitle

            val decorView = flow.window.decorView
            // The window-state event makes accessibility services announce the new heading.
            decorView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)

        } else {

            val entry = flow.supportFragmentManager.getBackStackEntryAt(backStack - 1)
            val name = entry.name
            // Entries pushed by showFragment carry their title as name; a null name leaves the
            // previous heading in place.
            if (name != null) {
                CoachUtils2.setHeadingTitle(flow, name)
                flow.findViewById<TextViewClickable>(ViewIds.love_quiz_title)!!.text = name

                val decorView = flow.window.decorView
                decorView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
            }
        }
    }

        private fun sendToolBroadcast(flow: Act_love_quiz_flow, view: View) {
        // The broadcast carries only the action, with no extras.
        val intent = Intent(AppConstants.broadcastAction())
        val localBroadcastManager = LocalBroadcastManager.getInstance(flow.applicationContext)
        localBroadcastManager.sendBroadcast(intent)
    }

        private fun finishAfterConfirm(flow: Act_love_quiz_flow, di: DialogInterface, i: Int) {
        di.dismiss()
        flow.finish()
    }

        private fun dismissDialog(di: DialogInterface, i: Int) {
        di.dismiss()
    }

    fun showFragment(fragment: Fragment, title: String) {
        // Because title is both the fragment tag and the back-stack name, updateTitle can show it
        // when this fragment reaches the top; the pop animations play when back pops it.
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.enter,
                R.anim.exit,
                R.anim.pop_enter,
                R.anim.pop_exit
            )
            .replace(findViewById<FrameLayout>(ViewIds.love_quiz_flow_container)!!.id, fragment, title)
            .addToBackStack(title)
            .commit()
    }

    fun getFromNone(): Boolean {
        return fromNone
    }

    /**
     * In both states the content description is reset to the button text; disabling also removes
     * the listener, so no broadcast can be sent.
     */
    fun setNextButtonEnabled(isEnabled: Boolean) {
        val btn = findViewById<TextViewClickable>(ViewIds.love_quiz_next)!!
        if (isEnabled) {
            btn.contentDescription = btn.text.toString()
            btn.alpha = 1.0f
            btn.isEnabled = true
            btn.setOnClickListener { view -> sendToolBroadcast(this, view) }
        } else {
            btn.contentDescription = btn.text.toString()
            btn.alpha = 0.4f
            btn.isEnabled = false
            btn.setOnClickListener(null)
        }
    }


    /**
     * Yes dismisses the dialog and finishes the activity; No only dismisses it.
     */
    fun confirmCancel() {
        val sure = getString(R.string.sure_cancel_tool)

        val alertDialog = CoachUtils.createAlertDialog(this, sure)
            .setPositiveButton(R.string.yes_im_sure) { di, i -> finishAfterConfirm(this, di, i) }
            .setNegativeButton(R.string.no_not) { di, i -> dismissDialog(di, i) }
            .create()

        alertDialog.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_love_quiz_flow)

        if (intent.extras != null) {
            fromNone = intent.getBooleanExtra("fromNone", false)
        }

        val helper = LevelTheme
        helper.applyLevelToolbarColor(applicationContext, findViewById<Toolbar>(ViewIds.love_quiz_flow_toolbar)!!)
        helper.applyUserLevelBackground(applicationContext, findViewById<LinearLayout>(ViewIds.love_quiz_flow_layout)!!)

        // Push the toolbar below the status bar
        val params = findViewById<Toolbar>(ViewIds.love_quiz_flow_toolbar)!!.layoutParams as LinearLayout.LayoutParams
        params.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        // The listener fires on back-stack changes only, so the initial add below does not trigger
        // it and onCreate sets that first title itself.
        supportFragmentManager.addOnBackStackChangedListener { updateTitle(this) }

        setSupportActionBar(findViewById<Toolbar>(ViewIds.love_quiz_flow_toolbar)!!)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)
        actionBar?.setDisplayShowTitleEnabled(false)
        actionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)

        val mainTitle = getString(R.string.item) + " 1 " + getString(R.string.of) + " " + AppConstants.getQuestionCount()
        findViewById<TextViewClickable>(ViewIds.love_quiz_title)!!.text = mainTitle

        // After recreation the fragment manager restores its fragments, so adding the first
        // question again would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(
                    findViewById<FrameLayout>(ViewIds.love_quiz_flow_container)!!.id,
                    QuateRaQuestionFragment.newInstance(0, ArrayList())
                )
                .commitAllowingStateLoss()
        }

        CoachUtils2.setHeadingTitle(this, mainTitle)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up asks for confirmation instead of finishing at once; super still runs afterwards.
            confirmCancel()
        }

        return super.onOptionsItemSelected(item)
    }
}
