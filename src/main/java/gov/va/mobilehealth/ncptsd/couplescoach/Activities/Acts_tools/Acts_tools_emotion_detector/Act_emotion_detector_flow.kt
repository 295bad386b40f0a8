/*
 * Runs a multi-step emotion-rating flow by swapping fragments into one container, with the toolbar
 * heading and the Next button following the top of the fragment back stack. onCreate reads the
 * optional "fromNone", "emotion" and "startPart" extras and commits the first fragment without
 * adding it to the back stack. addFragment pushes later steps, and its title doubles as the
 * back-stack entry name that onBackStackChanged reads back as the heading. Next never advances
 * anything by itself: while enabled it only sends a local broadcast. The up button asks for
 * confirmation before finishing.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_emotion_detector

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.emotion.detector.subemotion.EmotionIntensityFragment
import app.emotion.detector.subemotion.PickEmotionFragment
import app.emotion.detector.subemotion.PickSubemotionsFragment
import app.emotion.detector.subemotion.TagsFragment
import app.model.Rating
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_emotion_detector_flow : BaseBadgeActivity() {
    /**
     * Set only from the "fromNone" extra in onCreate and false when that extra is absent; other
     * classes can read it but not write it.
     */
    var fromNone = false
        private set
    /**
     * The Rating passed in as a Serializable "emotion" extra; it stays null when absent, and then
     * start parts 1 to 3 add no fragment.
     */
    private var emotion: Rating? = null

    /**
     * At height 0 only the root fragment shows, because onCreate commits it without
     * addToBackStack, so the heading resets to the pick-your-emotion text and Next hides.
     * Otherwise the top entry's name, which addFragment sets to the title, becomes the heading.
     * For example, after one addFragment(f, "Intensity") the height is 1 and entry 0, named
     * "Intensity", is read.
     */
    private fun onBackStackChanged() {
        val stackHeight = supportFragmentManager.backStackEntryCount
        if (stackHeight == 0) {
            findViewById<TextViewClickable>(ViewIds.emotion_detector_flow_next).visibility = View.GONE
            findViewById<AppCompatTextView>(ViewIds.emotion_detector_flow_title).setText(R.string.pick_your_emotion)
            CoachUtils2.setHeadingTitle(this, this.getString(R.string.pick_your_emotion))
            // A window-state-changed event makes screen readers announce the new heading.
            window.decorView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        } else {
            val entry = supportFragmentManager.getBackStackEntryAt(stackHeight - 1)
            val title = entry.name
            // An entry added without a name leaves the heading unchanged, but Next is still shown.
            if (title != null) {
                CoachUtils2.setHeadingTitle(this, title)
                findViewById<AppCompatTextView>(ViewIds.emotion_detector_flow_title).text = title
                window.decorView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
            }
            findViewById<TextViewClickable>(ViewIds.emotion_detector_flow_next).visibility = View.VISIBLE
        }
    }

    /**
     * The Next button does nothing itself. It only sends AppConstants.broadcastAction() locally,
     * with no extras, so receivers get just the action.
     */
    private fun onBroadcastButtonClicked(v: View) {
        val intent = Intent(AppConstants.broadcastAction())
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    /**
     * The fragment is tagged and pushed under the same title that onBackStackChanged later shows;
     * pressing back pops it, restores the previous fragment and fires that listener. The four
     * animations cover both the push and the pop.
     */
    fun addFragment(f: Fragment, title: String) {
        supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
            .replace(ViewIds.emotion_detector_flow_container, f, title)
            .addToBackStack(title)
            .commit()
    }

    // Enables or disables next button, enabled/disabled buttons have different styling
    fun setNextButtonEnabled(enabled: Boolean) {
        // The click listener exists only while enabled and is removed otherwise, so clicks
        // broadcast only in the enabled state; alpha 0.4 dims the disabled look.
        if (enabled) {
            val button = findViewById<TextViewClickable>(ViewIds.emotion_detector_flow_next)
            // The content description copies the current label in both branches, so accessibility
            // services read the visible text.
            button.contentDescription = button.text.toString()
            button.alpha = 1.0f
            button.isEnabled = true
            button.setOnClickListener { v -> onBroadcastButtonClicked(v) }
        } else {
            val button = findViewById<TextViewClickable>(ViewIds.emotion_detector_flow_next)
            button.contentDescription = button.text.toString()
            button.alpha = 0.4f
            button.isEnabled = false
            button.setOnClickListener(null)
        }
    }

    // Sets the text of the next button
    fun setNextButtonText(resource: Int) {
        val button = findViewById<TextViewClickable>(ViewIds.emotion_detector_flow_next)
        button.setText(resource)
        // The description is kept in step with the new label, matching what setNextButtonEnabled
        // copies.
        button.contentDescription = this.getString(resource)
    }

    /**
     * Yes finishes the activity and drops the whole flow; No only dismisses the dialog and leaves
     * the current step in place.
     */
    fun showCancelConfirmation() {
        val alert = CoachUtils.createAlertDialog(this, this.getString(R.string.sure_cancel_assessment))
        alert
            .setPositiveButton(R.string.yes_im_sure) { di, which -> onCancelConfirmed(di, which) }
            .setNegativeButton(R.string.no_not) { di, which -> onCancelDismissed(di, which) }
            .create()
            .show()
    }

    private fun onCancelConfirmed(di: DialogInterface, which: Int) {
        di.dismiss()
        finish()
    }

    private fun onCancelDismissed(di: DialogInterface, which: Int) {
        di.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If activity has extras then set values for emotion and part
        var startPart = 0
        // Each extra has a default, so with no extras the flow starts at part 0 with no emotion
        // and fromNone false.
        if (intent.extras != null) {
            fromNone = intent.getBooleanExtra("fromNone", false)
            if (intent.extras!!.containsKey("emotion")) {
                emotion = intent.getSerializableExtra("emotion") as Rating?
            }
            startPart = intent.getIntExtra("startPart", 0)
        }
        setContentView(R.layout.act_emotion_detector_flow)
        val toolbar = findViewById<Toolbar>(ViewIds.emotion_detector_flow_toolbar)
        LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)
        val background = findViewById<LinearLayout>(ViewIds.emotion_detector_flow_layout)
        LevelTheme.applyUserLevelBackground(applicationContext, background)
        val linearLayoutParams = toolbar.layoutParams as LinearLayout.LayoutParams
        linearLayoutParams.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)
        // This listener fires only on back-stack changes, and the first commit below adds no
        // entry, so the heading is set directly a few lines later.
        supportFragmentManager.addOnBackStackChangedListener { onBackStackChanged() }
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
        findViewById<AppCompatTextView>(ViewIds.emotion_detector_flow_title).setText(R.string.pick_your_emotion)
        CoachUtils2.setHeadingTitle(this, this.getString(R.string.pick_your_emotion))
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // startPart picks the entry step: 0 the emotion picker (preselected by number, or -1 when
        // there is no emotion), 1 sub-emotions, 2 intensity and 3 tags, each step needing more
        // fields of emotion. Next is hidden only in case 0. Any other value, or a null emotion in
        // cases 1 to 3, leaves the container empty.
        when (startPart) {
            0 -> if (emotion != null) {
                findViewById<TextViewClickable>(ViewIds.emotion_detector_flow_next).visibility = View.GONE
                fragmentTransaction.replace(
                    ViewIds.emotion_detector_flow_container,
                    PickEmotionFragment.newInstance(emotion!!.number)
                )
            } else {
                findViewById<TextViewClickable>(ViewIds.emotion_detector_flow_next).visibility = View.GONE
                fragmentTransaction.replace(ViewIds.emotion_detector_flow_container, PickEmotionFragment.newInstance(-1))
            }

            1 -> if (emotion != null) {
                fragmentTransaction.replace(
                    ViewIds.emotion_detector_flow_container,
                    PickSubemotionsFragment.newInstance(emotion!!.number, emotion!!.primary)
                )
            }

            // number, primary, isActive and secondary must all be non-null here, or the !! throws.
            2 -> if (emotion != null) {
                fragmentTransaction.replace(
                    ViewIds.emotion_detector_flow_container,
                    EmotionIntensityFragment.newInstance(
                        emotion?.number!!,
                        emotion?.primary!!, emotion?.isActive!!, emotion?.secondary!!
                    )
                )
            }

            // On top of the step-2 fields, level must also be non-null.
            3 -> if (emotion != null) {
                fragmentTransaction.replace(
                    ViewIds.emotion_detector_flow_container,
                    TagsFragment.newInstance(
                        emotion?.number!!,
                        emotion?.primary!!,
                        emotion?.isActive!!,
                        emotion?.secondary!!,
                        emotion?.level!!
                    )
                )
            }

        }
        // The fragment is committed only on first creation, because on recreation the fragment
        // manager restores its own fragments and a second commit would add a duplicate.
        if (savedInstanceState == null) fragmentTransaction.commitAllowingStateLoss()
    }

    /**
     * Up asks for confirmation instead of leaving at once, and super still runs for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            showCancelConfirmation()
        }
        return super.onOptionsItemSelected(item)
    }
}
