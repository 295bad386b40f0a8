/*
 * Lets the user build the contact list that the host activity keeps in warningSigns, by picking a
 * phone entry from the device contacts or creating a new contact, and lets them remove entries
 * again. Tapping the floating button checks contacts permission and, once it is granted, opens a
 * dialog that starts the picker or the insert screen. onActivityResult reads the returned row,
 * appends a Contact to the shared list and rebuilds the adapter. While the fragment is resumed, a
 * broadcast receiver waits for the activity's broadcast action and then shows
 * ContactsIntroFragment3.
 */
package app.brarerio.fragments

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton

import app.coach.ui.adapter.ContactsAdapter
import app.model.Contact
import app.res.ViewIds

import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_my_safety_plan.Act_my_safety_plan_creation
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme

class ContactsChooseFragment : BaseFragment() {
    /**
     * Host activity, set in onCreate. It owns the warningSigns list that this fragment reads and
     * changes, and its showFragment call does the navigation.
     */
    lateinit var act: Act_my_safety_plan_creation
    /**
     * A new receiver is created in each onResume and unregistered in onPause, so it only listens
     * while the fragment is resumed.
     */
    private var receiver: BroadcastReceiver? = null

    /**
     * Request codes tell onActivityResult and onRequestPermissionsResult which request is
     * returning. Each one must differ from the other two.
     */
    private val pickContactRequest = 77
    private val createContactRequest = 78
    private val permissionRequest = 80

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so act is ready for the later callbacks. The cast throws
        // ClassCastException if another activity hosts this fragment.
        act = activity as Act_my_safety_plan_creation
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_contacts_choose, container, false)
    }

    override fun onPause() {
        activity?.unregisterReceiver(receiver)
        super.onPause()
    }

    override fun  onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            permissionRequest -> {
                // Only the first result is checked, which belongs to READ_CONTACTS in the array
                // requested by the button. An empty array, as when the request is cancelled,
                // counts as denied and shows the OK dialog instead of the add dialog.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showAddContactDialog()
                } else {
                    CoachUtils.showOkDialog(act, getString(R.string.couples_need_access_go_apps))
                }
                return
            }
        }
    }

    override fun onResume() {
        super.onResume()

        val intentFilter = IntentFilter(AppConstants.broadcastAction())
        // Moves on to the next step when the activity sends the broadcast action
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == AppConstants.broadcastAction()) {
                    act.showFragment(ContactsIntroFragment3(), getString(R.string.packing_list))
                }
            }
        }
        // Registered on the activity, so the matching unregister in onPause must also go through
        // the activity.
        activity?.registerReceiver(receiver, intentFilter)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val fab_add: FloatingActionButton = requireView().findViewById(ViewIds.contacts_choose_fab)
        LevelTheme.applyLevelFabTint(requireActivity(), fab_add)
        requireView().findViewById<RecyclerView>(ViewIds.contacts_choose_recycler).layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(ViewIds.contacts_choose_recycler).setHasFixedSize(true)
        // The adapter is built here only when the shared list already has entries, for example
        // when the user comes back to this step. Otherwise the recycler has no adapter until the
        // first contact is added.
        if (act.warningSigns.isNotEmpty()) {
            refreshContactList()
        }

        val contacts_tv: AppCompatTextView = requireView().findViewById(ViewIds.contacts_choose_txt_contact)
        LevelTheme.applyLevelViewColor(requireActivity(), contacts_tv)

        requireView().findViewById<FloatingActionButton>(ViewIds.contacts_choose_fab).setOnClickListener {
            // Only WRITE_CONTACTS is checked, but both read and write are requested. The add
            // dialog opens from here or from onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS), permissionRequest)
            } else {
                showAddContactDialog()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == pickContactRequest) {
            if (resultCode == Activity.RESULT_OK) {
                // This branch needs the picker to return a data URI. A RESULT_OK with no data
                // throws on the non-null assertions.
                val contactUri: Uri = data!!.data!!
                // A null projection returns every column of the picked phone data row, so the ID,
                // name, thumbnail and number columns are all read from that one row.
                val cursor: Cursor = requireActivity().contentResolver.query(contactUri, null, null, null, null)!!
                if (cursor.moveToFirst()) {
                    // getColumnIndexOrThrow fails if the contact ID column is missing. The other
                    // three columns use getColumnIndex, which gives -1 when a column is absent.
                    val id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID))
                    val name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
                    val thumb_path = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI))
                    val phoneNo = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                    cursor.close()
                    val new_contact = Contact(id, name, thumb_path, phoneNo)
                    // The list belongs to the activity, so the new entry outlives this fragment
                    // and is shared with the other steps.
                    act.warningSigns.add(new_contact)
                    requireView().findViewById<RecyclerView>(ViewIds.contacts_choose_recycler).announceForAccessibility(getString(R.string.added_new_contact))
                    // This replaces the whole adapter rather than notifying a change.
                    // refreshContactList reads the list again each time.
                    refreshContactList()
                    cursor.close()
                }
            }
        } else if (requestCode == createContactRequest) {
            if (resultCode == Activity.RESULT_OK) {
                val contactUri: Uri =  data!!.data!!
                val cursor: Cursor? = act.contentResolver.query(contactUri, null, null, null, null)
                if (cursor!!.moveToFirst()) {
                    // The insert screen returns a contact URI, not a phone row, so this branch
                    // reads the contact's _ID. The new Contact gets a null thumbnail and an empty
                    // number.
                    val id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID))
                    val name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
                    val new_contact = Contact(id, name, null, "")
                    act.warningSigns.add(new_contact)
                    requireView().findViewById<RecyclerView>(ViewIds.contacts_choose_recycler).announceForAccessibility(getString(R.string.added_new_contact))
                    refreshContactList()
                    cursor.close()
                }
            }
        }
    }

    /**
     * The dialog has three buttons: positive opens the phone picker, neutral cancels, and negative
     * opens the new-contact screen. Each button dismisses the dialog.
     */
    fun showAddContactDialog() {
        val builder = CoachUtils.createAlertDialog(requireActivity(), getString(R.string.add_a_contact))
        builder.setPositiveButton(R.string.pick_from_contact_list) { dialog, _ ->
            val contactPickerIntent = Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
            // The picker is limited to the Phone content URI, so the URI it returns points at a
            // phone data row, which is what the pickContactRequest branch reads.
            startActivityForResult(contactPickerIntent, pickContactRequest)
            dialog.dismiss()
        }
        builder.setNeutralButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
        builder.setNegativeButton(R.string.create_new_contact) { dialog, _ ->
            val contactIntent: Intent =
                Intent(ContactsContract.Intents.Insert.ACTION).apply {
                    // Sets the MIME type to match the Contacts Provider
                    type = ContactsContract.RawContacts.CONTENT_TYPE
                    // This extra asks the contacts app to close after saving, so control comes
                    // back here and the result reaches onActivityResult.
                    putExtra("finishActivityOnSaveCompleted", true)
                }
            startActivityForResult(contactIntent, createContactRequest)
            dialog.dismiss()
        }
        builder.create().show()
    }

    /**
     * Removes the first entry whose id matches the given id. If no entry matches, nothing is
     * removed, and only the first of any duplicates is removed.
     */
    fun showDeleteContactDialog(id: String) {
        val builder = CoachUtils.createAlertDialog(requireActivity(), getString(R.string.really_delete_contact))
        builder.setPositiveButton(R.string.yes) { _, _ ->
            for ((i, _) in act.warningSigns.withIndex()) {
                if (act.warningSigns[i].id == id) {
                    act.warningSigns.removeAt(i)
                    // Stops right after the removal, so the loop does not go on over the list it
                    // has just changed.
                    break
                }
            }
            requireView().findViewById<RecyclerView>(ViewIds.contacts_choose_recycler).announceForAccessibility(getString(R.string.contact_removed))
            // Notifies the existing adapter instead of building a new one. If no adapter is set,
            // the null-safe call does nothing.
            requireView().findViewById<RecyclerView>(ViewIds.contacts_choose_recycler).adapter?.notifyDataSetChanged()
        }
        builder.setNegativeButton(R.string.no) { dialog, _ -> dialog.dismiss() }
        builder.create().show()
    }

    fun refreshContactList() {
        // Each call builds a new adapter over the same list object that the activity owns.
        val adapter = ContactsAdapter(this, act.warningSigns)
        requireView().findViewById<RecyclerView>(ViewIds.contacts_choose_recycler).adapter = adapter
    }
}
