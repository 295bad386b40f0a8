/*
 * Shows the license text and gates entry to the tutorial on accepting it. onCreate sizes the logo
 * and renders license.json into a container layout. Accept checks one representative storage
 * permission and, if it is missing, requests the set suited to the device's API level. The flow
 * continues in onRequestPermissionsResult. Either an existing grant or a new one leads to
 * proceedToTutorial, which seeds missions and badges when none are stored, starts Act_tutorial
 * with this activity's extras and finishes. A denial shows a finish dialog instead.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_starting

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeTracker
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionDatabase
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionManager
import gov.va.mobilehealth.ncptsd.couplescoach.R

import java.util.LinkedHashMap

class Act_license_agreement : BaseBadgeActivity(), View.OnClickListener {

    /**
     * Matched in onRequestPermissionsResult to pick out this screen's permission request.
     */
    private val requestCode = 143

    /**
     * Legacy storage permissions, requested below API 33.
     */
    private var storagePermissions: Array<String>? = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
    )

    /**
     * Granular media permissions, requested from API 33 (TIRAMISU) on.
     */
    private var mediaPermissions: Array<String>? = arrayOf(
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_AUDIO,
        Manifest.permission.READ_MEDIA_VIDEO
    )

    // Views already looked up, by id
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    val permissionRequestCode: Int
        get() = requestCode

    fun getPermissionsForDevice(): Array<String>? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mediaPermissions
        } else {
            storagePermissions
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_license_agreement)

        val params = findViewCached<ImageView>(ViewIds.license_img_logo).layoutParams
        // The logo takes the real screen width divided by 1.4, truncated; for example, 1080 px
        // gives 771.43, which becomes 771 px.
        params.width = (CoachUtils.getRealScreenWidth(this) / 1.4).toInt()

        val readAssetText = CoachUtils.readAssetText(this, "license.json")
        val inflater = layoutInflater
        // license.json must be readable, since the !! throws on a null result. The text is drawn
        // with normal text size, large padding and black colour.
        ContentRenderer.renderContent(
            this, inflater, findViewCached<LinearLayout>(
                ViewIds.license_layout_texts
            ), readAssetText!!, R.dimen.txt_normal, R.dimen.padding_large, android.R.color.black, false)

        findViewCached<AppCompatButton>(ViewIds.license_btn_accept).setOnClickListener(this)

        (findViewCached<Toolbar>(ViewIds.license_toolbar).layoutParams as LinearLayout.LayoutParams).setMargins(0, CoachUtils.getStatusBarHeight(applicationContext),0,0)
        setSupportActionBar(findViewCached<Toolbar>(ViewIds.license_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Only the accept button's id is handled; any other view id falls through the when.
            findViewCached<AppCompatButton>(ViewIds.license_btn_accept).id -> {
                // One permission stands for the whole group: READ_MEDIA_IMAGES on API 33 and
                // above, WRITE_EXTERNAL_STORAGE below.
                val storagePermission = ContextCompat.checkSelfPermission(
                    this,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        Manifest.permission.READ_MEDIA_IMAGES
                    } else {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }
                )
                if (storagePermission != PackageManager.PERMISSION_GRANTED) {
                    getPermissionsForDevice()?.let {
                        ActivityCompat.requestPermissions(this, it, permissionRequestCode)
                    }
                } else {
                    proceedToTutorial()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == permissionRequestCode) {
            // Only the first result decides; on API 33 that is READ_MEDIA_IMAGES, so a grant there
            // proceeds even if audio or video was denied. An empty result array, as from an
            // interrupted request, counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                proceedToTutorial()
            } else {
                CoachUtils.showFinishDialog(this, getString(R.string.need_permission_read_storage_to_download_files_use_application))
            }
        }
    }

    fun proceedToTutorial() {
        val ctx = applicationContext
        val db = MissionDatabase(ctx)
        // Missions and badges are seeded only when the database has no missions, so accepting
        // again does not reload them.
        if (!db.hasMissions()) {
            MissionManager.loadMissionsAsync(ctx)
            BadgeTracker.loadBadgesFromAsset(applicationContext)
        }

        val intent = Intent(this, Act_tutorial::class.java)
        // Whatever extras launched this screen are passed on unchanged to Act_tutorial.
        val extras = getIntent().extras
        if (extras != null) {
            intent.putExtras(extras)
        }
        startActivity(intent)
        // Finishing removes the license screen, so Back from the tutorial does not return here.
        finish()
    }

    /**
     * Each id is looked up once after setContentView and then reused from viewCache; a missing
     * view is not cached.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : View> findViewCached(id: Int): T {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view as T
    }
}
