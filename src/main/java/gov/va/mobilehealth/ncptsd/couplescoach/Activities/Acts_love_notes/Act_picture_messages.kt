/*
 * Lets the user swipe through picture messages, pick one and upload it as a record. onCreate
 * themes the screen and loads the choices from CoachContent. It then wires the close and send
 * controls and builds one PictureMessageFragment page per choice. selectMessage flags one choice
 * and enables the send control. sendMessage starts a RecordUploadTask with this activity as its
 * NetworkListener and shows a progress dialog, which onSendError dismisses or onSendSuccess ends
 * by finishing.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_love_notes

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachContent
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ProgressDialog2
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.NetworkListener
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import app.model.content.Choice
import gov.va.mobilehealth.ncptsd.couplescoach.R
import app.res.ViewIds
import app.adapters.FragmentListPagerAdapter
import app.dialogs.PartnerResetDialog
import app.ui.fragments.PictureMessageFragment
import app.sync.tasks.RecordUploadTask
import org.json.JSONObject

class Act_picture_messages : BaseBadgeActivity(), NetworkListener {
    /**
     * Loaded in onCreate before initViewPager runs, and pages are built in list order, so page
     * position i is element i; onPageSelected relies on that.
     */
    lateinit var picture_messages: ArrayList<Choice>
    /**
     * Created in onCreate; sendMessage shows it, and the NetworkListener callbacks end it.
     */
    lateinit var pd: ProgressDialog2
    lateinit var adapter: FragmentListPagerAdapter
    /**
     * Null until selectMessage has run; sendMessage reads it with !!.
     */
    private var selectedMessage: Choice? = null
    /**
     * Shows the error and dismisses the progress dialog, but leaves the activity open.
     */
    override fun onSendError(error: String) {
        CoachUtils.showOkDialog(this, error)
        pd.dismiss()
    }

    /**
     * Reports RESULT_OK to the starting activity and closes this one.
     */
    override fun onSendSuccess() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Choices are matched by message text, so any Choice with the same text counts. If two choices
     * share a text, both are flagged and selectedMessage ends as the later one in the list.
     */
    fun selectMessage(messageSelected: Choice) {
        for (message in picture_messages) {
            if (message.message == messageSelected.message) {
                message.isSelected = true
                selectedMessage = message
            } else {
                message.isSelected = false
            }
        }
        // Full alpha and the enabled flag make the send control usable once a choice exists, and
        // notifyDataSetChanged asks the pager to refresh after the flags change.
        val send = ViewIds.picture_messages_send
        (findViewById<View>(send) as TextViewClickable).alpha = 1f
        (findViewById<View>(send) as TextViewClickable).isEnabled = true
        adapter.notifyDataSetChanged()
    }

    fun sendMessage() {
        // The body carries the chosen id and the picture type, and the type is also passed to the
        // task on its own.
        val json = JSONObject()
        json.put("pictureId", selectedMessage!!.id)
        json.put("type", AppConstants.getPictureType())
        RecordUploadTask(
            applicationContext,
            AppConstants.getPictureType(),
            json.toString(),
            this
        ).execute()
        // Stays open until onSendError dismisses it or onSendSuccess finishes the activity.
        pd.show()
    }

    /**
     * Needs picture_messages to be loaded already. It assigns adapter, which selectMessage uses,
     * so it must run before any selection.
     */
    fun initViewPager() {
        val question_fragments: ArrayList<Fragment> = ArrayList()
        for (q in picture_messages) {
            question_fragments.add(PictureMessageFragment.newInstance(q))
        }
        val fm = supportFragmentManager
        adapter = FragmentListPagerAdapter(fm)
        adapter.replaceFragments(question_fragments)
        val pager = ViewIds.picture_messages_pager
        (findViewById<View>(pager) as ViewPager).adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_picture_messages)

        val toolbarId = ViewIds.picture_messages_toolbar
        LevelTheme.applyLevelToolbarColor(
            applicationContext,
            findViewById<View>(toolbarId) as Toolbar
        )
        LevelTheme.applyUserLevelBackground(
            applicationContext,
            findViewById<View>(ViewIds.picture_messages_layout) as LinearLayout
        )
        LevelTheme.applyLevelViewColor(
            applicationContext,
            findViewById<View>(ViewIds.picture_messages_txt) as AppCompatTextView
        )
        LevelTheme.applyLevelViewColor(
            applicationContext,
            findViewById<View>(ViewIds.picture_messages_txt2) as AppCompatTextView
        )

        // Push the toolbar below the status bar
        val layoutParams = findViewById<View>(toolbarId).layoutParams as LinearLayout.LayoutParams
        layoutParams.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)
        picture_messages = CoachContent.loadQuestions(applicationContext)
        (findViewById<View>(ViewIds.picture_messages_close) as AppCompatTextView).setOnClickListener { finish() }
        (findViewById<View>(ViewIds.picture_messages_send) as TextViewClickable).setOnClickListener { sendMessage() }
        // Side padding with clipToPadding off lets the neighbouring pages show at the edges. The
        // gap between pages is half the padding by integer division, e.g. 32 px padding gives a 16
        // px gap, and 33 px also gives 16.
        val pager_margin = resources.getDimensionPixelSize(R.dimen.padding_mmlarge)

        (findViewById<View>(ViewIds.picture_messages_pager) as ViewPager).clipToPadding = false
        (findViewById<View>(ViewIds.picture_messages_pager) as ViewPager).setPadding(
            pager_margin, 0,
            pager_margin, 0
        )
        (findViewById<View>(ViewIds.picture_messages_pager) as ViewPager).pageMargin = pager_margin / 2
        val pager = ViewIds.picture_messages_pager
        (findViewById<View>(pager) as ViewPager).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            // Has a screen reader speak the newly centred choice's text.
            override fun onPageSelected(position: Int) {
                (findViewById<View>(pager) as ViewPager).announceForAccessibility(
                    picture_messages[position].message
                )
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        // Created before the pager is built and before any send can start.
        pd = ProgressDialog2(this)
        initViewPager()
        setSupportActionBar(findViewById<View>(toolbarId) as Toolbar)
        // No up arrow, home icon or title; the close control is the way out.
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    /**
     * Shows a PartnerResetDialog for the info action that the base class defines.
     */
    override fun showInfoDialog() {
        val fragment =
            PartnerResetDialog()
        fragment.show(supportFragmentManager, null)
    }
}
