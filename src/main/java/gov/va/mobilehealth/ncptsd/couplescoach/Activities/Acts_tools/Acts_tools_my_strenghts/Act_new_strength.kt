/*
 * Provides a screen for creating a new strength entry or editing an existing one, made of a text
 * and an optional image picked from the gallery. onCreate wires up the views and, when a
 * serialized "strength" extra is present, switches to edit mode and fills the fields through
 * loadStrength. Both the text watcher and the image-pick result call updateSaveButton, which
 * enables saving once there is text or an image path. saveStrength either updates the passed
 * Reminder, with the image path stored in its label, or adds a new entry through ChangeRepository,
 * then runs goal check-ins and badge tracking before finishing. Opening the picker may first
 * require a storage permission request, whose result then launches the picker.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_my_strenghts

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide

import app.model.Reminder
import app.res.ViewIds

import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_jText
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeTracker
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds

class Act_new_strength : BaseBadgeActivity() {

    /**
     * The entry being edited, which stays null when creating. Its null check decides between
     * update and add in saveStrength.
     */
    private var strength: Reminder? = null

    /**
     * Path of the chosen image, set from a picked image or from the loaded entry's label. A
     * non-null value alone is enough to enable saving.
     */
    private var imagePath: String? = null

    /**
     * Request code matched in onActivityResult to recognise the gallery picker's result.
     */
    private val PICK_IMAGE_REQUEST = 67

    /**
     * Request code matched in onRequestPermissionsResult; after a grant, the picker is launched
     * there instead of from the click.
     */
    private val STORAGE_PERMISSION_REQUEST = 68

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.act_new_strength)

        LevelTheme.applyLevelToolbarColor(
            applicationContext,
            findViewById<Toolbar>(ViewIds.new_strength_toolbar)
        )

        LevelTheme.applyUserLevelBackground(
            applicationContext,
            findViewById<LinearLayout>(ViewIds.new_strength_layout)
        )

        // Pushes the toolbar below the status bar with a top margin equal to the status bar's
        // height. The cast requires the toolbar's parent to be a LinearLayout.
        val params = findViewById<Toolbar>(ViewIds.new_strength_toolbar).layoutParams as LinearLayout.LayoutParams
        params.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        findViewById<AppCompatEditText>(ViewIds.new_strength_text).imeOptions = EditorInfo.IME_ACTION_DONE
        findViewById<AppCompatEditText>(ViewIds.new_strength_text).setRawInputType(InputType.TYPE_CLASS_TEXT)
        findViewById<AppCompatEditText>(ViewIds.new_strength_text).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Every edit re-evaluates the save button, so clearing the text while no image is set
            // disables it again.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateSaveButton()
            }
        })

        findViewById<AppCompatImageView>(ViewIds.new_strength_help).setOnClickListener {
            // Help text is read from an asset and passed as extras to Act_jText. Any failure is
            // only printed, and no screen opens.
            try {
                val helpContent =
                    CoachUtils.readAssetText(applicationContext, AppConstants.addStrengthHelpFile())
                val help_intent = Intent(applicationContext, Act_jText::class.java)
                help_intent.putExtra("title", getString(R.string.add_strength_help))
                help_intent.putExtra("content", helpContent)
                startActivity(help_intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        findViewById<AppCompatImageView>(ViewIds.new_strength_image).setOnClickListener {
            // The write-storage grant decides the branch. If it is granted, the picker opens at
            // once; otherwise both read and write are requested, and opening waits for
            // onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this@Act_new_strength,
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ), STORAGE_PERMISSION_REQUEST
                )
            } else {
                val photoPickerIntent = Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                )
                startActivityForResult(photoPickerIntent, PICK_IMAGE_REQUEST)
            }
        }

        findViewById<AppCompatButton>(ViewIds.new_strength_delete).setOnClickListener {
            CoachUtils.createAlertDialog(
                this@Act_new_strength,
                getString(R.string.really_delete_strength)
            ).setPositiveButton(
                R.string.yes,
                { dialog, _ ->
                    val changeRepository = ChangeRepository(applicationContext)
                    // Deletes by the number of the entry passed in; strength is non-null here only
                    // in edit mode, the only mode in which this code makes the delete button
                    // visible.
                    changeRepository.deleteStrength(strength!!.number)
                    dialog.dismiss()
                    finish()
                }
            ).setNegativeButton(
                R.string.no,
                { dialog, _ ->
                    dialog.dismiss()
                }
            ).create().show()
        }

        // The image height is the screen width divided by 1.5; for example, a 1080-pixel-wide
        // screen gives a 720-pixel-tall image.
        findViewById<AppCompatImageView>(ViewIds.new_strength_image).layoutParams.height =
            (CoachUtils.getRealScreenWidth(this@Act_new_strength) / 1.5).toInt()

        // Save starts disabled, and only updateSaveButton turns it on once text or an image
        // appears.
        findViewById<TextViewClickable>(ViewIds.new_strength_save).isEnabled = false

        findViewById<TextViewClickable>(ViewIds.new_strength_save).setOnClickListener { saveStrength() }

        // The toolbar becomes the action bar with a close icon as its home button, so taps on it
        // arrive in onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(findViewById<Toolbar>(ViewIds.new_strength_toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_close_white)
        supportActionBar?.setHomeActionContentDescription(R.string.close)

        if (intent.extras != null) {
            // Edit mode applies only when the extra deserializes to a non-null Reminder; otherwise
            // the screen stays in create mode.
            strength = intent.getSerializableExtra("strength") as Reminder?
            if (strength != null) {
                findViewById<AppCompatButton>(ViewIds.new_strength_delete).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(ViewIds.new_strength_title).setText(R.string.edit_strength)
                CoachUtils2.setHeadingTitle(
                    this@Act_new_strength,
                    getString(R.string.edit_strength)
                )
                // loadStrength's setText fires the text watcher, so save becomes enabled when the
                // loaded content is not empty.
                loadStrength()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            STORAGE_PERMISSION_REQUEST -> {
                // Only the first result, which is read storage given the request order, decides
                // whether the picker opens. A denial or an empty result does nothing.
                if (grantResults.isNotEmpty()) {
                    if (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        val photoPickerIntent = Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        )
                        startActivityForResult(photoPickerIntent, PICK_IMAGE_REQUEST)
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            PICK_IMAGE_REQUEST -> {
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        val selectedImage = data.data
                        if (selectedImage != null) {
                            // The picked URI is resolved to a path for saving. If this gives null,
                            // nothing changes and any earlier image remains.
                            val resolvedPath = CoachUtils2.resolveRotatedImageUri(
                                this@Act_new_strength,
                                selectedImage
                            )
                            if (resolvedPath != null) {
                                imagePath = resolvedPath
                                // Glide displays the original URI rather than the resolved path,
                                // first showing a thumbnail at 0.7 of the target size.
                                val imageData =
                                    Glide.with(applicationContext).load(selectedImage)
                                        .thumbnail(0.7f)

                                imageData.into(findViewById<AppCompatImageView>(ViewIds.new_strength_image))
                                findViewById<AppCompatImageView>(ViewIds.new_strength_image).contentDescription =
                                    getString(R.string.change_image)
                                updateSaveButton()
                            }
                        }
                    }
                }
            }
        }
    }

    fun updateSaveButton() {
        val contentText =
            findViewById<AppCompatEditText>(ViewIds.new_strength_text).text.toString()
        // Saving is allowed when either an image path or any text exists; for example, a single
        // space counts as text. Gray versus white text colour shows the disabled and enabled
        // states.
        if (imagePath == null && contentText.isEmpty()) {
            findViewById<TextViewClickable>(ViewIds.new_strength_save).isEnabled = false
            findViewById<TextViewClickable>(ViewIds.new_strength_save).setTextColor(
                ContextCompat.getColor(
                    applicationContext,
                    android.R.color.darker_gray
                )
            )
        } else {
            findViewById<TextViewClickable>(ViewIds.new_strength_save).isEnabled = true
            findViewById<TextViewClickable>(ViewIds.new_strength_save).setTextColor(
                ContextCompat.getColor(
                    applicationContext,
                    android.R.color.white
                )
            )
        }
    }

    fun saveStrength() {
        val contentText =
            findViewById<AppCompatEditText>(ViewIds.new_strength_text).text.toString()

        val changeRepository = ChangeRepository(applicationContext)
        if (strength != null) {
            // In edit mode the content is always overwritten, even with an empty string, while the
            // label changes only when an image path exists.
            strength!!.content = contentText
            // A strength saved without an image keeps its empty image
            if (imagePath != null) {
                strength!!.label = imagePath!!
            }
            changeRepository.updateStrength(strength!!)
        } else {
            // When creating, imagePath may still be null if only text was entered.
            changeRepository.addStrength(contentText, imagePath)
        }

        // The check-ins and both badge trackers run after edits as well as after additions, each
        // before the screen finishes.
        CoachHelpers.Helpers.processGoalCheckIns(
            application,
            applicationContext
        )

        BadgeTracker.trackAddedToolContent(
            applicationContext,
            ToolIds.myStrengths()
        )

        BadgeTracker.trackStrengthsAdded(applicationContext)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The close icon goes through the same confirmation as the back button.
            android.R.id.home -> {
                confirmExit()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Back never reaches the default handling, so leaving always requires choosing Yes in the
        // dialog.
        confirmExit()
    }

    /**
     * Asks for confirmation whether or not anything was changed; Yes finishes without saving, and
     * No only closes the dialog.
     */
    fun confirmExit() {

        val alert = CoachUtils.createAlertDialog(
            this@Act_new_strength,
            getString(R.string.lose_unsaved_really_exit)
        )

        alert.setPositiveButton(
            R.string.yes,
            { dialog, _ ->
                finish()
                dialog.dismiss()
            }
        )

        alert.setNegativeButton(
            R.string.no,
            { dialog, _ ->
                dialog.dismiss()
            }
        ).create().show()

    }

    /**
     * Called only from onCreate after strength is set, so the non-null assertion holds there.
     */
    fun loadStrength() {
        val editText = findViewById<AppCompatEditText>(ViewIds.new_strength_text)
        editText.setText(strength!!.content)

        // The label is reused as imagePath, so saving without picking a new image writes the same
        // value back. A null label leaves imagePath null and the image view unchanged.
        imagePath = strength?.label
        if (imagePath != null) {
            // The stored path is parsed as a URI for Glide, shown first as a thumbnail at 0.7 of
            // the target size.
            val imageData = Glide.with(applicationContext)
                .load(Uri.parse(imagePath))
                .thumbnail(0.7f)

            imageData.into(findViewById<AppCompatImageView>(ViewIds.new_strength_image))
        }
    }
}
