/*
 * Builds or edits a plan over a sequence of fragments, and keeps the entered lists and strings in
 * public fields that savePlan bundles into a BrareRio. The first step, ContactsIntroFragment2, is
 * placed without a back-stack entry, and later steps are pushed by showFragment, whose tag also
 * serves as the heading title. A back-stack listener updates isOnFirstStep, the next button label
 * and the title after each push or pop. When the intent carries extras, the fields are preloaded
 * from the plan stored under "plan".
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_my_safety_plan

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeTracker
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import app.model.Contact
import app.model.BrareRio
import app.model.Suggestion
import gov.va.mobilehealth.ncptsd.couplescoach.R
import app.res.ViewIds
import app.brarerio.fragments.ContactsIntroFragment2
import app.brarerio.fragments.EndBrareRioFragment

/** Handles the user creating or editing a safety plan. */
class Act_my_safety_plan_creation : BaseBadgeActivity() {
    private var isEditingExistingPlan: Boolean = false
    /**
     * Starts true because the unpushed ContactsIntroFragment2 is shown first.
     */
    private var isOnFirstStep: Boolean = true

    /**
     * Only this class can replace the list, but other code can still add to it or remove from it.
     */
    var warningSigns: ArrayList<Contact> = ArrayList()
        private set
    var internalCopingStrategies: ArrayList<Suggestion> = ArrayList()
    var socialSupports: ArrayList<Suggestion> = ArrayList()
    var professionalContacts: ArrayList<Suggestion> = ArrayList()
    var meansSafety: ArrayList<Suggestion> = ArrayList()
    var reasonsForLiving: String = ""
    var emergencyNotes: String = ""

    /** Gets the next button. */
    val nextButton: AppCompatTextView
        get() = this.findViewById<View>(ViewIds.my_safety_plan_creation_txt_next) as TextViewClickable

    /** Displays the specified fragment under the given tag. */
    fun showFragment(frag: Fragment, tag: String) {
        // Back-stack entries have no name. The tag is kept on the fragment, and the listener shows
        // it as the title.
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.enter,
                R.anim.exit,
                R.anim.pop_enter,
                R.anim.pop_exit
            )
            .replace(this.findViewById<FrameLayout>(ViewIds.my_safety_plan_creation_container).id, frag, tag)
            .addToBackStack(null)
            .commit()
    }

    /** Asks the user whether to exit and lose unsaved changes. */
    fun showExitDialog() {
        val message = getString(R.string.lose_unsaved_really_exit)

        CoachUtils.createAlertDialog(this, message)
            .setPositiveButton(R.string.yes, { dialog, _ ->
                dialog.dismiss()
                finish()
            })
            .setNegativeButton(R.string.cancel, { dialog, _ -> dialog.dismiss() })
            .create()
            .show()
    }

    override fun onBackPressed() {
        // On the first step Back asks before exiting, and on any later step it pops one step.
        if (isOnFirstStep) {
            showExitDialog()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.act_my_safety_plan_creation)

        // Add listener
        supportFragmentManager.addOnBackStackChangedListener {
            // An index of -1 means only the unpushed first fragment remains.
            val index = supportFragmentManager.backStackEntryCount - 1
            if (index >= 0) {
                // Takes the first fragment the manager lists as the current step.
                val fragment = supportFragmentManager.fragments.get(0)
                if (fragment != null) {
                    if (fragment.javaClass == ContactsIntroFragment2::class.java) {
                        isOnFirstStep = true
                        nextButton.setText(R.string.next)
                    } else if (fragment.javaClass == EndBrareRioFragment::class.java) {
                        // The last step, EndBrareRioFragment, labels the button "done", and every
                        // other step labels it "next".
                        nextButton.setText(R.string.done)
                        isOnFirstStep = false
                    } else {
                        nextButton.setText(R.string.next)
                        isOnFirstStep = false
                    }

                    // A fragment without a tag keeps the previous title.
                    val title = fragment.tag
                    if (title != null) {
                        CoachUtils2.setHeadingTitle(this, title)
                        findViewById<AppCompatTextView>(ViewIds.my_safety_plan_creation_txt_title).text = title
                    }
                }
            } else {
                // Popping back to the first step resets the flag but leaves the button label and
                // the title as they were.
                isOnFirstStep = true
            }

            // Send accessibility event
            this.window.decorView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        }

        // Set listener
        nextButton.setOnClickListener { sendBroadcast(Intent(AppConstants.broadcastAction())) }

        // The transaction is always built but committed only on a fresh start, because the
        // fragment manager restores fragments after recreation.
        val frag = ContactsIntroFragment2()
        val mgr = supportFragmentManager
        val trans = mgr.beginTransaction()
        trans.replace(this.findViewById<FrameLayout>(ViewIds.my_safety_plan_creation_container).id, frag)
        if (savedInstanceState == null) trans.commitAllowingStateLoss()

        // Set color
        val toolbar: Toolbar = this.findViewById(ViewIds.my_safety_plan_creation_toolbar)
        LevelTheme.applyLevelToolbarColor(this.applicationContext, toolbar)

        val layout: LinearLayout = this.findViewById(ViewIds.my_safety_plan_creation_layout)
        LevelTheme.applyUserLevelBackground(this.applicationContext, layout)

        // Set up action bar
        setSupportActionBar(this.findViewById(ViewIds.my_safety_plan_creation_toolbar))
        val ab = supportActionBar
        ab?.setDisplayShowTitleEnabled(false)
        ab?.setDisplayHomeAsUpEnabled(true)
        ab?.setDisplayShowHomeEnabled(true)

        // Set the title
        var title = getString(R.string.who_to_contact)
        // Sets the initial heading to match the first step, since the listener only runs on
        // back-stack changes.
        CoachUtils2.setHeadingTitle(this, title)
        findViewById<AppCompatTextView>(ViewIds.my_safety_plan_creation_txt_title).setText(R.string.who_to_contact)

        // Load an existing plan, if one was passed in
        if (intent.extras != null) {
            // Any extras at all are taken to mean a BrareRio is stored under "plan".
            val plan = intent.getSerializableExtra("plan") as BrareRio
            // Every field is replaced by the matching value from the stored plan, pairing
            // contacts, packList, paperList, childrenList, petList, whereHome and whereOutside in
            // that order.
            warningSigns = plan.contacts
            internalCopingStrategies = plan.packList
            socialSupports = plan.paperList
            professionalContacts = plan.childrenList
            meansSafety = plan.petList
            reasonsForLiving = plan.whereHome
            emergencyNotes = plan.whereOutside

            // This plan is being edited
            isEditingExistingPlan = true
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up asks before exiting on the first step, and otherwise pops one step just as Back
            // does.
            if (isOnFirstStep) {
                showExitDialog()
            } else {
                super.onBackPressed()
            }

            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    // Saves the plan the user entered, records the badge and closes the screen
    fun savePlan() {
        // Goal check-ins and the badge are recorded before the plan is saved.
        CoachHelpers.processGoalCheckIns(application, applicationContext)
        BadgeTracker.trackAddedToolContent(applicationContext, ToolIds.myBrareRio())

        // Save the plan
        val plan = BrareRio(
            warningSigns,
            internalCopingStrategies,
            socialSupports,
            professionalContacts,
            meansSafety,
            reasonsForLiving,
            emergencyNotes
        )
        // Writes the plan under the name "splan" through CoachUtils.
        CoachUtils.saveObjectToFile(
            applicationContext,
            plan,
            "splan"
        )

        // Closes the flow once the plan is saved, with no confirmation dialog.
        finish()
    }
}
