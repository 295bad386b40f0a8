/*
 * Shows the user's personal support contacts, stored in a local database, under header content
 * read from a JSON asset. Tapping the floating button first makes sure READ_CONTACTS is granted,
 * and then opens a PickContactSheet bottom sheet. The sheet answers through onTextSubmitted:
 * "pick" starts the system contact picker and "create" starts the new-contact form. Both of these
 * end in onActivityResult, which stores the chosen contact, reloads the list and announces the
 * change. confirmDeleteContact asks before removing a contact from both the database and the
 * in-memory list. Every change ends with refreshList, which builds a fresh adapter from the
 * contacts field.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.ContactsAdapter
import app.res.ViewIds
import app.ui.fragments.PickContactSheet
import com.google.android.material.floatingactionbutton.FloatingActionButton
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContactDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.TextSubmitListener
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Category

class Act_crisis_resources : AppCompatActivity(), TextSubmitListener {
    /**
     * The request codes tell the results apart in onActivityResult and onRequestPermissionsResult;
     * the two contact codes are handled the same way.
     */
    private val requestPickContact = 77
    private val requestCreateContact = 78
    private val requestReadContactsPermission = 80

    /**
     * This is the in-memory copy of the database rows that is handed to the adapter. After an
     * insert it is reloaded from the database, and after a delete it is edited in place.
     */
    lateinit var contacts: ArrayList<Category>

    lateinit var dbHelper: ContactDbHelper

    /**
     * This stays null until the sheet is first shown, and onTextSubmitted ignores any input while
     * it is null.
     */
    private var contactPickerSheet: PickContactSheet? = null

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.act_crisis_resources)

        val contacts_view: RecyclerView
        val addContactButton: FloatingActionButton
        val toolbar: Toolbar
        val bs_layout: LinearLayout
        val layoutParams: LinearLayout.LayoutParams

        val llmanager = LinearLayoutManager(this)
        llmanager.orientation = LinearLayoutManager.VERTICAL
        contacts_view = findViewById<RecyclerView>(ViewIds.contactsList)
        contacts_view.setLayoutManager(llmanager)
        contacts_view.setHasFixedSize(true)

        toolbar = findViewById<Toolbar>(ViewIds.crisisToolbar)
        LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)

        bs_layout = findViewById<LinearLayout>(ViewIds.crisisBsLayout)
        LevelTheme.applyUserLevelBackground(applicationContext, bs_layout)

        addContactButton = findViewById<FloatingActionButton>(ViewIds.crisisAddButton)
        LevelTheme.applyLevelFabTint(applicationContext, addContactButton)
        // The top margin equals the status bar height, so the toolbar is drawn below the status
        // bar. The cast assumes the toolbar's parent is a LinearLayout.
        layoutParams = findViewById<Toolbar>(ViewIds.crisisToolbar).layoutParams as LinearLayout.LayoutParams
        layoutParams.setMargins(
            0,
            CoachUtils.getStatusBarHeight(applicationContext),
            0,
            0
        )

        addContactButton.setOnClickListener(View.OnClickListener { view: View? ->
            onAddContactClick(
                view
            )
        })


        // Both dbHelper and contacts must be set before refreshList runs, because it reads
        // contacts.
        this.dbHelper = ContactDbHelper(this)

        this.contacts = dbHelper.getAll()

        refreshList()

        this.setSupportActionBar(toolbar)
        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        this.supportActionBar?.setDisplayShowHomeEnabled(true)
        this.supportActionBar?.setDisplayShowTitleEnabled(false)
        // The back arrow sends android.R.id.home, and onOptionsItemSelected handles that.
        this.supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.getItemId()) {
            // Home closes the screen, and the item is still passed to super.
            android.R.id.home -> this.finish()
        }
        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * Without the permission, this asks for it and returns. The picker then opens from
     * onRequestPermissionsResult, and only if the user grants it.
     */
    private fun onAddContactClick(view: View?) {
        var hasPermission = false

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_CONTACTS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf<String?>(Manifest.permission.READ_CONTACTS),
                requestReadContactsPermission
            )
        } else {
            hasPermission = true
        }

        if (hasPermission) {
            showContactPicker()
        }
    }

    fun showContactPicker() {
        this.contactPickerSheet = PickContactSheet()
        this.contactPickerSheet?.show(this.getSupportFragmentManager(), null)
    }

    /**
     * Yes removes the contact with this uid, and No only closes the dialog.
     */
    fun confirmDeleteContact(uid: String) {
        val message = getString(R.string.really_delete_contact)
        CoachUtils.createAlertDialog(this, message)
            .setPositiveButton(R.string.yes,
                DialogInterface.OnClickListener { di, i -> removeContact(uid, di, i) })
            .setNegativeButton(
                R.string.no,
                DialogInterface.OnClickListener { di, i -> this.dismissDialog(di, i) })
            .create()
            .show()
    }

    /**
     * The contact is deleted from the database first, then from the list. Only the first matching
     * id is removed, and the break stops the index loop at once so the shrinking list is never
     * read past its end.
     */
    private fun removeContact(uid: String, di: DialogInterface, i: Int) {
        dbHelper.deleteContact(uid)
        for (x in 0..<this.contacts.size) {
            if (this.contacts.get(x).id == uid) {
                this.contacts.removeAt(x)
                break
            }
        }

        val listView = findViewById<RecyclerView>(ViewIds.contactsList)
        listView.announceForAccessibility(getString(R.string.contact_removed))

        this.refreshList()
    }

    private fun dismissDialog(di: DialogInterface, i: Int) {
        di.dismiss()
    }

    /**
     * The appended text finishes a JSON array that the asset text begins. With zero contacts, a
     * placeholder text item is added before the closing bracket; otherwise only the bracket is
     * added. Any exception is printed, and the list keeps its previous adapter.
     */
    fun refreshList() {
        try {
            val crisisJSON = CoachUtils.readAssetText(this, "text_header_crisis_resource.json")

            val textJSON = StringBuilder()
            textJSON.append(crisisJSON)
            if (contacts.size == 0) {
                textJSON.append("{\"type\":\"text\",\"content\":\"Add personal contacts that you can contact for support.\"}]")
            } else {
                textJSON.append("]")
            }

            // A new adapter is built on every refresh instead of updating the old one.
            val adapter = ContactsAdapter(this, this.contacts, textJSON.toString())
            val list = findViewById<RecyclerView>(ViewIds.contactsList)
            list.setAdapter(adapter)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onTextSubmitted(text: String) {
        if (this.contactPickerSheet != null) {
            // "pick" opens the system picker over all contacts. "create" opens the insert form,
            // and its finishActivityOnSaveCompleted extra asks the contacts app to return here
            // after saving. Any other text just closes the sheet.
            if (text == "pick") {
                startActivityForResult(
                    Intent(
                        Intent.ACTION_PICK,
                        ContactsContract.Contacts.CONTENT_URI
                    ), this.requestPickContact
                )
            } else if (text == "create") {
                val intent = Intent(ContactsContract.Intents.Insert.ACTION)
                intent.setType(ContactsContract.RawContacts.CONTENT_TYPE)
                intent.putExtra("finishActivityOnSaveCompleted", true)

                startActivityForResult(intent, this.requestCreateContact)
            } else {
                this.contactPickerSheet?.dismiss()
            }

            // The sheet is closed in every case once the action has been chosen.
            this.contactPickerSheet?.dismiss()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == this.requestPickContact || requestCode == this.requestCreateContact) {
            // A cancelled result is ignored. On RESULT_OK, both the data intent and its URI are
            // assumed to be non-null.
            if (resultCode == RESULT_OK) {
                val uri = data!!.getData()
                val cursor = getContentResolver().query(uri!!, null, null, null, null)

                if (cursor!!.moveToFirst()) {
                    // The first row's "_id" value becomes the stored uid, and the display name
                    // becomes the label.
                    val idIndex =
                        cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone._ID)
                    val uid = cursor.getString(idIndex)

                    val nameCol = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
                    val cat = Category(uid, cursor.getString(nameCol))
                    dbHelper.insertContact(cat)
                    // The list is reloaded from the database, not appended to, so it matches the
                    // stored order.
                    this.contacts = dbHelper.getAll()

                    val listView = findViewById<RecyclerView>(ViewIds.contactsList)
                    listView.announceForAccessibility(getString(R.string.added_new_contact))

                    this.refreshList()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == this.requestReadContactsPermission) {
            // Only one permission was requested, so only the first result is checked. A denial
            // does nothing.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.showContactPicker()
            }
        }
    }
}
