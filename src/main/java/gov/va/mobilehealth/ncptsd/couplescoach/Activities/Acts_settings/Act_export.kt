/*
 * Lets the user choose which of four kinds of saved data to export, turns each chosen kind into a
 * file and hands the files to an app picker for sending by e-mail. Four switch rows hold the
 * selection. The export button checks storage permission first: if it is granted, sendExportEmail
 * runs at once; if not, a permission request is made and the export resumes in
 * onRequestPermissionsResult, which reads the switches again. Views are looked up once through
 * findCachedView and kept in viewCache.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_settings

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CsvExporter
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionDatabase
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.LinearLayoutClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_export : BaseBadgeActivity() {
    /**
     * Ties the permission request in onExportClick to its answer; onRequestPermissionsResult
     * ignores answers carrying any other code.
     */
    private val requestCode = 998

    /**
     * Row click handler: tapping anywhere on the row flips its switch. The switch states are the
     * only record of the selection and are read again at export time.
     */
    private fun toggleFirstOption(v: View) {
        val option = findCachedView(R.id.export_switch_thought_record) as SwitchCompat
        option.isChecked = !option.isChecked
    }

    private fun toggleSecondOption(v: View) {
        val option = findCachedView(R.id.export_switch_partner_feelings) as SwitchCompat
        option.isChecked = !option.isChecked
    }

    private fun toggleThirdOption(v: View) {
        val option = findCachedView(R.id.export_switch_assessment) as SwitchCompat
        option.isChecked = !option.isChecked
    }

    private fun toggleFourthOption(v: View) {
        val option = findCachedView(R.id.export_switch_mission_data) as SwitchCompat
        option.isChecked = !option.isChecked
    }

    /**
     * Does nothing when all four switches are off. When at least one is on, it either exports
     * straight away or first asks for storage permission.
     */
    private fun onExportClick(v: View) {
        if ((findCachedView(R.id.export_switch_thought_record) as SwitchCompat).isChecked
            || (findCachedView(R.id.export_switch_partner_feelings) as SwitchCompat).isChecked
            || (findCachedView(R.id.export_switch_assessment) as SwitchCompat).isChecked
            || (findCachedView(R.id.export_switch_mission_data) as SwitchCompat).isChecked
        ) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // The request is answered asynchronously, so the export is not run here; it
                // continues in onRequestPermissionsResult under the same requestCode.
                CoachUtils.requestPermissions(
                    this, arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ), requestCode
                )
            } else sendExportEmail(
                (findCachedView(R.id.export_switch_thought_record) as SwitchCompat).isChecked,
                (findCachedView(R.id.export_switch_partner_feelings) as SwitchCompat).isChecked,
                (findCachedView(R.id.export_switch_assessment) as SwitchCompat).isChecked,
                (findCachedView(R.id.export_switch_mission_data) as SwitchCompat).isChecked
            )
        }
    }

    /**
     * Exports the selected data to files and offers the available apps to send them
     * as e-mail attachments. This method is called by [Act_export.onExportClick]
     * and by [Act_export.onRequestPermissionsResult].
     *
     * @param exportThoughtRecord whether to export the thought records.
     * @param exportPartnerFeelings whether to export the partner feelings.
     * @param exportAssessment whether to export the assessments.
     * @param exportMissionData whether to export the mission data.
     */
    fun sendExportEmail(
        exportThoughtRecord: Boolean, exportPartnerFeelings: Boolean,
        exportAssessment: Boolean, exportMissionData: Boolean
    ) {
        // One variable is reused for each export result. A null result is skipped, so only files
        // that were actually produced are attached; for example, with three switches on and one
        // export returning null, two files are sent.
        var uri: Uri?
        val fileUris = ArrayList<Uri>()
        val db = UserDataDbHelper(applicationContext)
        val data = MissionDatabase(applicationContext)
        if (exportThoughtRecord) {
            // The thought-record switch is served from MissionDatabase through
            // exportMissionHistory, while the other three read from UserDataDbHelper.
            uri = CsvExporter.exportMissionHistory(this, data)
            if (uri != null) fileUris.add(uri)
        }
        if (exportPartnerFeelings) {
            uri = CsvExporter.exportSatisfactionHistory(this, db)
            if (uri != null) fileUris.add(uri)
        }
        if (exportAssessment) {
            uri = CsvExporter.exportBehaviorHistory(this, db)
            if (uri != null) fileUris.add(uri)
        }
        if (exportMissionData) {
            uri = CsvExporter.exportGoalsHistory(this, db)
            if (uri != null) fileUris.add(uri)
        }
        // SEND_MULTIPLE carries the whole URI list in EXTRA_STREAM. The intent is still sent when
        // the list is empty, giving a message with no attachments.
        val emailIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
        emailIntent.type = "message/rfc822"
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris)
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Couples Coach Data")
        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.export_email_body))
        // The chooser lets the user pick the sending app each time, under the given title, instead
        // of using a default.
        startActivity(
            Intent.createChooser(
                emailIntent,
                getString(R.string.send_user_data_via_email)
            )
        )
    }

    /**
     * Keyed by view resource id and kept for the life of this activity instance, so the click
     * handlers and the permission callback reuse the views found in onCreate.
     */
    var viewCache = mutableMapOf<Int, View>()

    // Views that were found are cached; missing views are looked up again next time
    fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById<View>(id)
            if (view != null) viewCache[id] = view
        }
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must come before any findCachedView call; earlier lookups find nothing, and the
        // casts below would fail on the null result.
        setContentView(R.layout.act_export)

        // Adjust toolbar
  val toolbar = findCachedView(R.id.export_toolbar) as Toolbar
LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)
val rootLayout = findCachedView(R.id.export_layout) as LinearLayout
LevelTheme.applyUserLevelBackground(applicationContext, rootLayout)
// The toolbar's top margin is set to the status bar height to push it below the status bar; the
// cast assumes the toolbar sits directly in a LinearLayout.
val statusBarHeight = CoachUtils.getStatusBarHeight(applicationContext)
        val params = (findCachedView(R.id.export_toolbar) as Toolbar).getLayoutParams() as LinearLayout.LayoutParams
        params.setMargins(0, statusBarHeight, 0, 0)

// Attaching click listeners
(findCachedView(R.id.export_layout_thought_record) as LinearLayoutClickable).setOnClickListener(this::toggleFirstOption)
(findCachedView(R.id.export_layout_partner_feelings) as LinearLayoutClickable).setOnClickListener(this::toggleSecondOption)
(findCachedView(R.id.export_layout_assessment) as LinearLayoutClickable).setOnClickListener(this::toggleThirdOption)
(findCachedView(R.id.export_layout_mission_data) as LinearLayoutClickable).setOnClickListener(this::toggleFourthOption)
(findCachedView(R.id.export_btn) as AppCompatButton).setOnClickListener(this::onExportClick)
        // The toolbar becomes the action bar, and its up arrow shows the white back icon; tapping
        // it arrives as android.R.id.home.
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayShowHomeEnabled(true)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowTitleEnabled(false)
        actionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    /**
     * The home arrow closes the screen and returns true to mark the item handled; every other item
     * goes to the parent class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Starts the export once the storage permission has been granted, otherwise tells the
     * user that the permission is needed.
     *
     * @param requestCode  code of the permission request.
     * @param permissions  the requested permissions.
     * @param grantResults results for the requested permissions.
     */
    public override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only entry 0 of grantResults is checked. An empty array, as when the request is
        // interrupted, leads to the explanation dialog rather than the export.
        if (requestCode == this.requestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The switches are read again here, so the export uses the selection as it stands
                // when the answer arrives.
                sendExportEmail(
                    (findCachedView(R.id.export_switch_thought_record) as SwitchCompat).isChecked,
                    (findCachedView(R.id.export_switch_partner_feelings) as SwitchCompat).isChecked,
                    (findCachedView(R.id.export_switch_assessment) as SwitchCompat).isChecked,
                    (findCachedView(R.id.export_switch_mission_data) as SwitchCompat).isChecked
                )
            } else {
                val message = getString(R.string.need_permission_read_storage_to_use_function)
                CoachUtils.showOkDialog(this, message)
            }
        }
    }
}
