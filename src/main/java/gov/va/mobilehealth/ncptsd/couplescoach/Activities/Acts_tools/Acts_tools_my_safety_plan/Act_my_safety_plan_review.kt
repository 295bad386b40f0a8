/*
 * Shows the saved safety plan read from ToolDataStore: contacts with photos, the selected entries
 * of four checklists, and the home and outside places. onResume reloads the plan each time the
 * screen appears and calls refreshViews. refreshViews empties every container and rebuilds it, so
 * edits made in the creation screen show on return without duplicated rows. Buttons open the phone
 * dialer or the creation screen with the current plan attached, and tapping a contact opens its
 * entry in the contacts app.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_my_safety_plan

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar

import com.bumptech.glide.Glide

import de.hdodenhof.circleimageview.CircleImageView

import app.model.BrareRio
import app.model.Suggestion
import app.model.Contact

import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ToolDataStore
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_my_safety_plan_review : BaseBadgeActivity() {
    /**
     * Set in onResume, not onCreate; refreshViews and every click handler run after that, so the
     * field is assigned by the time they read it.
     */
    lateinit var plan : BrareRio

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; the user still presses call, so
     * no call permission is needed.
     */
    private fun onCallEmergencyClick(view: View) {
        val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "911", null))
        startActivity(intent)
    }

    /**
     * Sends the plan loaded by the latest onResume, so the creation screen receives what is
     * currently shown here.
     */
    private fun onEditPlanClick(view: View) {
        val intent = Intent(applicationContext, Act_my_safety_plan_creation::class.java)
        // Passed under the "plan" key. BrareRio must be Serializable or Parcelable for this
        // putExtra overload to compile.
        intent.putExtra("plan", plan)
        startActivity(intent)
    }

    private fun onContactClick(contact: Contact, view: View) {
        val intent = Intent(Intent.ACTION_VIEW)
        val uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contact.id)
        intent.setDataAndType(uri,ContactsContract.Contacts.CONTENT_TYPE)
        intent.data = uri
        startActivity(intent)
    }


    /**
     * Appends one row per contact without clearing the container first, so it relies on
     * refreshViews having removed earlier rows. One params object, full width with a large bottom
     * margin, is shared by every row.
     */
    fun showContacts() {
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)

        params.bottomMargin = resources.getDimensionPixelSize(R.dimen.padding_large)

        // Never entered with an empty list, because refreshViews checks isEmpty before calling
        // this.
        for(i in 0 until plan.contacts.size) {
            val contact = plan.contacts[i]

            // get view objs
            val itemView = layoutInflater.inflate(R.layout.item_contact_w_img, null)
            // Rows are inflated with no parent, so the XML root's layout params are dropped; that
            // is why params are assigned just before addView.
            val contactLayout = itemView.findViewById<LinearLayout>(R.id.item_contact_layout)
            val txtName = itemView.findViewById<AppCompatTextView>(R.id.item_contact_txt_name)
            val imgContact = itemView.findViewById<CircleImageView>(R.id.item_contact_img)

            // set contact background button based on level
           LevelTheme.applyLevelButtonBackground(applicationContext, contactLayout)
            // The photo is a square one eighth of the real screen width, e.g. a 1080 px wide
            // screen gives 135 by 135 px.
            val size = CoachUtils.getRealScreenWidth(this) / 8
            imgContact.layoutParams.width = size
            imgContact.layoutParams.height = size

            // set name
            txtName.text = contact.name

            // set onClick listener
            contactLayout.setOnClickListener({ onContactClick(contact, it) })

            // load img if not null
            if(contact.relationship != null) {
                // The contact's relationship field is parsed as the image URI here; when it is
                // null, the layout's own image stays in place.
                Glide.with(applicationContext).load(Uri.parse(contact.relationship)).into(imgContact)

            }

            // add view to layout
            itemView.layoutParams = params
            // This is the same container that refreshViews cleared and made visible before calling
            // this method.
            findViewById<LinearLayout>(R.id.my_safety_plan_review_layout_contacts).addView(itemView)
        }

    }

    /**
     * Adds a text row only for suggestions whose isSelected is true, with a 2 px bottom margin
     * from the shared params. refreshViews judges emptiness by list size, so a non-empty list with
     * nothing selected leaves its container visible but empty and its empty label hidden.
     */
    fun addItemRows(rootLayout: LinearLayout, list: ArrayList<Suggestion>) {
        val  params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        params.setMargins(0, 0, 0, 2)

        list.forEach { itemObj ->
            // add if is true
            if(itemObj.isSelected) {
                // inflate view and add to root
                val itemView = layoutInflater.inflate(R.layout.item_splan_obj, null)

                // set text
                itemView.findViewById<AppCompatTextView>(R.id.item_splan_obj_txt).text = itemObj.title

                // add to layout
                itemView.layoutParams = params
                rootLayout.addView(itemView)
            }
        }

    }

    /**
     * Clears all five containers before filling them, so running on every onResume rebuilds the
     * rows rather than appending more. Each section then shows either its rows or its empty label,
     * depending on whether its list is empty.
     */
    fun refreshViews() {
        val itemContacts = findViewById<LinearLayout>(R.id.my_safety_plan_review_layout_contacts)
        itemContacts.removeAllViews()

        val itemPacking = findViewById<LinearLayout>(R.id.my_safety_plan_review_layout_basic_items)
        itemPacking.removeAllViews()

        val itemPapers = findViewById<LinearLayout>(R.id.my_safety_plan_review_layout_papers)
        itemPapers.removeAllViews()

        val itemChildren = findViewById<LinearLayout>(R.id.my_safety_plan_review_layout_children_items)
        itemChildren.removeAllViews()

        val itemPets = findViewById<LinearLayout>(R.id.my_safety_plan_review_layout_pet_items)
        itemPets.removeAllViews()

        // show empty list label or add list
        if(plan.contacts.isEmpty()) {
            // The container is hidden and its label shown, so only one of the pair is visible; the
            // four checklist sections below use the same pattern.
            itemContacts.visibility = View.GONE
            findViewById<AppCompatTextView>(R.id.my_safety_plan_review_txt_empty_contacts).visibility = View.VISIBLE
        } else {
            findViewById<AppCompatTextView>(R.id.my_safety_plan_review_txt_empty_contacts).visibility = View.GONE
            itemContacts.visibility = View.VISIBLE
            showContacts()
        }

        // show empty list label or add list
        if(plan.packList.isEmpty()) {
            itemPacking.visibility = View.GONE
            findViewById<AppCompatTextView>(R.id.my_safety_plan_review_txt_empty_basic).visibility = View.VISIBLE
        } else {
            findViewById<AppCompatTextView>(R.id.my_safety_plan_review_txt_empty_basic).visibility = View.GONE
            itemPacking.visibility = View.VISIBLE
            addItemRows(itemPacking, plan.packList)
        }

        // show empty list label or add list
        if(plan.paperList.isEmpty()) {
            itemPapers.visibility = View.GONE
            findViewById<AppCompatTextView>(R.id.my_safety_plan_review_txt_empty_papers).visibility = View.VISIBLE
        } else {
            findViewById<AppCompatTextView>(R.id.my_safety_plan_review_txt_empty_papers).visibility = View.GONE
            itemPapers.visibility = View.VISIBLE
            addItemRows(itemPapers, plan.paperList)
        }

        // show empty list label or add list
        if(plan.childrenList.isEmpty()) {
            itemChildren.visibility = View.GONE
            findViewById<AppCompatTextView>(R.id.my_safety_plan_review_txt_empty_children).visibility = View.VISIBLE
        } else {
            findViewById<AppCompatTextView>(R.id.my_safety_plan_review_txt_empty_children).visibility = View.GONE
            itemChildren.visibility = View.VISIBLE
            addItemRows(itemChildren, plan.childrenList)
        }

        // show empty list label or add list
        if(plan.petList.isEmpty()) {
            itemPets.visibility = View.GONE
            findViewById<AppCompatTextView>(R.id.my_safety_plan_review_txt_empty_pets).visibility = View.VISIBLE
        } else {
            findViewById<AppCompatTextView>(R.id.my_safety_plan_review_txt_empty_pets).visibility = View.GONE
            itemPets.visibility = View.VISIBLE
            addItemRows(itemPets, plan.petList)
        }

        // set livinghome and livingout location
        findViewById<AppCompatTextView>(R.id.my_safety_plan_review_txt_living_home).text = plan.whereHome
        // Unlike the lists, the two place fields have no empty label; whatever text the plan holds
        // is shown as is.
        findViewById<AppCompatTextView>(R.id.my_safety_plan_review_txt_living_out).text = plan.whereOutside
    }

    /**
     * Sets up only listeners, theming and the action bar; plan content is filled in by onResume,
     * which follows on every start.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_my_safety_plan_review)

        // set listeners for buttons
        findViewById<AppCompatButton>(R.id.my_safety_plan_review_btn_call).setOnClickListener { onCallEmergencyClick(it) }
        findViewById<AppCompatButton>(R.id.my_safety_plan_review_btn_edit).setOnClickListener { onEditPlanClick(it) }

        // get toolbar and set color based on user level
        val toolbarPlan = findViewById<Toolbar>(R.id.my_safety_plan_review_toolbar)
        LevelTheme.applyLevelToolbarColor(applicationContext, toolbarPlan)

        // set background for level
        val planLayout = findViewById<LinearLayout>(R.id.my_safety_plan_review_layout)
        LevelTheme.applyUserLevelBackground(applicationContext, planLayout)


        // set margin top for toolbar based on status bar height
        val toolbarParams = toolbarPlan.layoutParams as LinearLayout.LayoutParams
        toolbarParams.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        // set toolbar and enable back button
        setSupportActionBar(toolbarPlan)

        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setHomeAsUpIndicator(R.drawable.icon_back_white)
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returns true after finishing, so the back arrow is consumed here; all other items go to
        // the superclass.
        if(item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()

        // load saved plan
        plan = ToolDataStore.loadBrareRio(applicationContext)!!
        // The `!!` throws if no plan is saved. The intro screen opens this screen only when
        // hasBrareRio reports one.
        refreshViews()
    }



}
