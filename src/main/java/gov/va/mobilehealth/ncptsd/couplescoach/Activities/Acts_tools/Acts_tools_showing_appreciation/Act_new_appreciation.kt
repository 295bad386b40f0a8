/*
 * Creates a new appreciation, made of text and an optional image, or edits an existing one. When
 * the intent carries a Note under "appreciation", the screen enters edit mode: it shows the delete
 * button, changes the title and loads the note's text and image URI. Typing and picking an image
 * both call updateSaveButton, which enables Save once either one is present. saveAppreciation
 * updates the existing note through ChangeRepository, or for a new note first processes goal
 * check-ins and tracks the badge, then adds it. Image picking may first request storage permission
 * and then opens an ACTION_PICK gallery intent, and back or home asks for confirmation before
 * leaving.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_showing_appreciation

import android.Manifest
import android.content.DialogInterface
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
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_jText
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeTracker
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable
import app.model.Note
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_new_appreciation : BaseBadgeActivity() {
    /**
     * Non-null means edit mode. It is set only from the "appreciation" extra, and both delete and
     * the update branch of save depend on it.
     */
    private var note: Note? = null
    /**
     * A URI string for the chosen image, where null means no image. Null together with empty text
     * disables Save.
     */
    private var imagePath: kotlin.String? = null
    /**
     * These request codes are matched in onActivityResult and onRequestPermissionsResult, and
     * results with any other code are ignored there.
     */
    private val pickImageRequestCode: Int = 67
    private val permissionRequestCode: Int = 68

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_new_appreciation)

        val toolbar = findViewById<Toolbar>(R.id.new_appreciation_toolbar)
        LevelTheme.applyLevelToolbarColor(
            getApplicationContext(),
            toolbar
        )
        val mainContainer = findViewById<LinearLayout>(R.id.new_appreciation_layout)
        LevelTheme.applyUserLevelBackground(getApplicationContext(), mainContainer)

        var layoutParams: LinearLayout.LayoutParams =
            toolbar.getLayoutParams() as LinearLayout.LayoutParams
        layoutParams.setMargins(
            0,
            CoachUtils.getStatusBarHeight(getApplicationContext()),
            0,
            0
        )
        val v: AppCompatEditText = findViewById<AppCompatEditText>(R.id.new_appreciation_edit)
        v.setImeOptions(EditorInfo.IME_ACTION_DONE)
        // setRawInputType changes only the keyboard type, not how the view displays its text, so
        // the keyboard shows the Done action set above.
        v.setRawInputType(InputType.TYPE_CLASS_TEXT)
        v.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                // Every text change re-checks whether Save should be enabled.
                updateSaveButton()
            }

            override fun afterTextChanged(editable: Editable) {
            }
        })
        findViewById<ImageViewClickable>(R.id.new_appreciation_img_help).setOnClickListener {
            // Reads the help text from an asset file and opens Act_jText with "title" and
            // "content" extras. Any exception is only printed, and the tap then does nothing else.
            try {
                val mContent = CoachUtils.readAssetText(
                    getApplicationContext(),
                    AppConstants.appreciationHelpFile()
                )
                val intent: Intent = Intent(getApplicationContext(), Act_jText::class.java)
                intent.putExtra("title", getString(R.string.showing_appreciation_help))
                intent.putExtra("content", mContent)
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        findViewById<AppCompatImageView>(R.id.new_appreciation_img).setOnClickListener {
             // Without write permission, both read and write are requested, and the picker opens
             // from onRequestPermissionsResult once access is granted. Otherwise the picker opens
             // directly.
             if (ContextCompat.checkSelfPermission(
                    getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this@Act_new_appreciation,
                    arrayOf<String>(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    permissionRequestCode
                )
            } else {
                val intent: Intent =
                    Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                startActivityForResult(intent, pickImageRequestCode)
            }
        }
        // The delete button becomes visible only in edit mode, so note is set when this dialog's
        // Yes runs.
        findViewById<AppCompatButton>(R.id.new_appreciation_btn_delete).setOnClickListener {
             val message = getString(R.string.really_delete_appreciation)
            val alert = CoachUtils.createAlertDialog(
                this@Act_new_appreciation,
                message
            )
            alert.setPositiveButton(
                R.string.yes,
                DialogInterface.OnClickListener { dialog, whichButton ->
                    val repository: ChangeRepository =
                        ChangeRepository(getApplicationContext())

                    // Removes the note by its number, then closes the screen without saving any
                    // edits.
                    repository.deleteAppreciation(note!!.number)

                    dialog.dismiss()
                    finish()
                }).setNegativeButton(R.string.no, DialogInterface.OnClickListener { dialog, whichButton ->
                dialog.dismiss()
            }).create().show()
        }

        // The image height is the screen width divided by 1.45; for example, a width of 1080 gives
        // 744.8, truncated to 744 px.
        findViewById<AppCompatImageView>(R.id.new_appreciation_img).getLayoutParams().height =
            (CoachUtils.getRealScreenWidth(this) / 1.45).toInt()

        // Save starts disabled. In edit mode, setText in loadNote fires the text watcher added
        // above, which re-evaluates it.
        findViewById<AppCompatTextView>(R.id.new_appreciation_txt_save).setEnabled(false)
        findViewById<AppCompatTextView>(R.id.new_appreciation_txt_save).setOnClickListener(View.OnClickListener { view: View? ->
            saveAppreciation()
        })
        setSupportActionBar(toolbar)
        if (getSupportActionBar() != null) {
            getSupportActionBar()!!.setDisplayShowTitleEnabled(false)
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar()!!.setDisplayShowHomeEnabled(true)
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar()!!.setHomeAsUpIndicator(R.drawable.icon_close_white)
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar()!!.setHomeActionContentDescription(R.string.close)
        }
        // Edit mode requires a Serializable Note stored under the "appreciation" key.
        if (getIntent().getExtras() != null) {
            val ap: Note =
                getIntent().getSerializableExtra("appreciation") as Note
            if (ap != null) {
                note = ap
                findViewById<AppCompatButton>(R.id.new_appreciation_btn_delete).setVisibility(View.VISIBLE)
                findViewById<AppCompatTextView>(R.id.new_appreciation_txt_title).setText(R.string.edit_appreciation)
                CoachUtils2.setHeadingTitle(this, getString(R.string.edit_appreciation))
                loadNote()
            }
        }
    }

    /**
     * Save is enabled when the text is non-empty or an image is set, and the text is not trimmed,
     * so a lone space counts. Disabled Save is shown in darker gray and enabled Save in white.
     */
    fun updateSaveButton() {
        val mAppreciation: String = findViewById<AppCompatEditText>(R.id.new_appreciation_edit).getText().toString()

        if (imagePath == null && mAppreciation.isEmpty()) {
            findViewById<AppCompatTextView>(R.id.new_appreciation_txt_save).setEnabled(false)
            findViewById<AppCompatTextView>(R.id.new_appreciation_txt_save).setTextColor(
                ContextCompat.getColor(
                    getApplicationContext(),
                    android.R.color.darker_gray
                )
            )
        } else {
            findViewById<AppCompatTextView>(R.id.new_appreciation_txt_save).setEnabled(true)
            findViewById<AppCompatTextView>(R.id.new_appreciation_txt_save).setTextColor(
                ContextCompat.getColor(getApplicationContext(), android.R.color.white)
            )
        }
    }

    fun saveAppreciation() {
        val mAppreciation: String = findViewById<AppCompatEditText>(R.id.new_appreciation_edit).getText().toString()
        val repository: ChangeRepository =
            ChangeRepository(getApplicationContext())

        // Editing overwrites both content and label with the current values, so the image path
        // also replaces the stored one.
        if (note != null) {
            note!!.content = mAppreciation
            note!!.label = imagePath
            repository.updateAppreciation(note!!)
        } else {
            // Goal check-ins and badge tracking run only for new appreciations, never for edits.
            CoachHelpers.processGoalCheckIns(getApplication(), getApplicationContext())
            BadgeTracker.trackAddedToolContent(
                getApplicationContext(),
                ToolIds.showingAppreciation()
            )

            repository.addAppreciation(mAppreciation, imagePath)
        }
        // Both branches close the screen at once, with no confirmation.
        finish()
    }

    /**
     * Runs on every back or home press, even when nothing was typed. Yes leaves without saving,
     * and No only closes the dialog.
     */
    fun confirmExit() {
        val message: String = getString(R.string.lose_unsaved_really_exit)
        val alert =
            CoachUtils.createAlertDialog(this@Act_new_appreciation, message)
        alert.setPositiveButton(
            R.string.yes,
            DialogInterface.OnClickListener { dialog, whichButton ->
                finish()
                dialog.dismiss()
            }).setNegativeButton(R.string.no, DialogInterface.OnClickListener { dialog, whichButton ->
            dialog.dismiss()
        }).create().show()
    }

    /**
     * Called only after note is assigned in onCreate. The stored label is treated as a URI string.
     */
    fun loadNote() {
        val editText: AppCompatEditText =
            findViewById<AppCompatEditText>(R.id.new_appreciation_edit)
        editText.setText(note!!.content)
        imagePath = if (note == null) null else note!!.label
        if (imagePath != null) {
            // thumbnail(0.7f) has Glide show a 70%-size version first, until the full image loads.
            Glide.with(getApplicationContext()).load(Uri.parse(imagePath))
                .thumbnail(0.7f)
                .into(findViewById<AppCompatImageView>(R.id.new_appreciation_img))
        }
    }

    protected override fun onActivityResult(requestCode: Int, resultCode: Int, imageReturnedIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent)
        // Cancelled picks and results without a data URI are ignored.
        if ((requestCode == pickImageRequestCode) && (resultCode == RESULT_OK) && (imageReturnedIntent != null) && (imageReturnedIntent.getData() != null)) {
            val selectedImage: Uri? = imageReturnedIntent.getData()

            if (selectedImage != null) {
                // The stored path is the value CoachUtils2 returns, while the preview loads the
                // originally selected URI. A null result drops the pick entirely.
                val correctedPath = CoachUtils2.resolveRotatedImageUri(this, selectedImage)

                if (correctedPath != null) {
                    imagePath = correctedPath
                    Glide.with(getApplicationContext()).load(selectedImage)
                        .thumbnail(0.7f)
                        .into(findViewById<AppCompatImageView>(R.id.new_appreciation_img))
                    findViewById<AppCompatImageView>(R.id.new_appreciation_img).setContentDescription(
                        getString(R.string.change_image)
                    )
                    // Refreshes Save, because an image alone is enough to enable it.
                    updateSaveButton()
                }
            }
        }
    }

    override fun onBackPressed() {
        confirmExit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.getItemId() == android.R.id.home) {
            confirmExit()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: kotlin.Array<kotlin.String>,
        grantResults: IntArray
    ) {
        // Only the first grant result is checked, which matches READ_EXTERNAL_STORAGE, the first
        // entry in the request. On denial nothing happens, and tapping the image again repeats the
        // request.
        if ((requestCode == permissionRequestCode) && (grantResults.size > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            val intent: Intent =
                Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            startActivityForResult(intent, pickImageRequestCode)
        } // end permissions check
    } // end onRequestPermissionsResult
} // end Act_new_appreciation
