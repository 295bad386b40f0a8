/*
 * Shows a three-column grid of stickers and uploads the one the user picks as a record. The
 * sticker list is loaded once in onCreate, and each Icon carries its own isSelected flag, which
 * onSendClick, refreshStickerList and the header label all read. Sending builds a small JSON
 * record, starts a RecordUploadTask with this activity as its NetworkListener, and shows a
 * progress dialog. The listener callbacks either close the screen with RESULT_OK on success, or
 * show the error and hide the dialog so the user can try again.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_love_notes

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.StickerAdapter
import app.dialogs.PartnerResetDialog
import app.model.content.Icon
import app.sync.tasks.RecordUploadTask
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.NetworkListener
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachContent
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ProgressDialog2
import org.json.JSONObject

class Act_stickers : BaseBadgeActivity(), NetworkListener {
    /**
     * Assigned in onCreate before any click or refresh reads it, and an icon's position in this
     * list is the id that gets uploaded.
     */
    lateinit var stickers: ArrayList<Icon>
    /**
     * Created in onCreate and shown on each send; it is dismissed here only on error, because
     * success finishes the activity.
     */
    lateinit var pd: ProgressDialog2

    //---------------------------------- textview click event ---------------------------------------\\
    private fun onCloseClick(view: View?) {
        finish()
    }

    private fun onSendClick(view: View?) {
        // Sends only the first selected icon found; if no icon is selected, the click does
        // nothing.
        for (i in stickers.indices) {
            val icon = stickers[i]
            if (icon.isSelected) {
                sendSticker(i)
                break
            }
        }
    }

    //--------------------------------- implement seterror & success from networkcallback interface -------------------------------------\\
    override fun onSendSuccess() {
        // Reports success to the caller before closing.
        setResult(RESULT_OK)
        finish()
    }

    override fun onSendError(error: String) {
        // Shows the error and hides the progress dialog, leaving the grid and the selection as
        // they were so the user can send again.
        CoachUtils.showOkDialog(this, error)
        pd.dismiss()
    }

    //---------------------------------- methods in Act_stickers ---------------------------------------\\
    fun sendSticker(position: Int) {
        val recordValue = JSONObject()
        // The id sent is the icon's index in the loaded list, so the third sticker goes out as
        // stickerId 2. Changing the order that loadEmojis returns changes which sticker an index
        // names.
        recordValue.put("stickerId", position)
        recordValue.put("type", AppConstants.stickerType)
        // The same type constant labels the task and also fills the type field inside the JSON.
        val task = RecordUploadTask(
            applicationContext, AppConstants.stickerType,
            recordValue.toString(), this
        )
        task.execute()
        // Stays up until onSendError dismisses it or onSendSuccess closes the screen.
        pd.show()
    }

    fun showSelectedSticker(icon: Icon) {
        // Fills the header label with the chosen icon's content description through the
        // sticker_ps_selected format, then makes the send button fully opaque and enabled.
        val sendBtn = findViewById<View>(R.id.stickers_txt_send) as TextViewClickable

        // set selected icon description
        val selectedIcon = findViewById<View>(R.id.stickers_txt_selected) as AppCompatTextView
        val mlString =
            String.format(resources.getString(R.string.sticker_ps_selected), icon.contentDescription)
        selectedIcon.text = mlString
        sendBtn.setAlpha(1.0f)
        sendBtn.setEnabled(true)
    }

    fun refreshStickerList() {
        // Uses the first selected icon, if there is one, for the header label; with none selected,
        // the label keeps its current text.
        for (i in stickers.indices) {
            if (stickers[i].isSelected) {
                val icon = stickers[i]
                val selectedIcon = findViewById<View>(R.id.stickers_txt_selected) as AppCompatTextView
                val mlString = String.format(
                    resources.getString(R.string.sticker_ps_selected),
                    icon.contentDescription
                )
                selectedIcon.text = mlString
                break
            }
        }
        // A new adapter over the same list replaces the old one, so the whole grid is bound again
        // and shows the current selection flags.
        val adapter = StickerAdapter(this, stickers)
        val gridview = findViewById<View>(R.id.stickers_recycler) as RecyclerView
        gridview.adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_stickers)

        // ---------------------------------- set colors --------------------------------------------\\
        // toolbar colors
        val toolbar = findViewById<View>(R.id.stickers_toolbar) as Toolbar
        LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)
        val parent = findViewById<View>(R.id.stickers_layout) as LinearLayout
        LevelTheme.applyUserLevelBackground(applicationContext, parent)
        val header = findViewById<View>(R.id.stickers_txt) as AppCompatTextView
        LevelTheme.applyLevelViewColor(applicationContext, header)

        //header background changes
        val lightTxtView = findViewById<View>(R.id.stickers_txt_selected) as AppCompatTextView
        // The selected-sticker label gets the darker level color, which sets it apart from the
        // header.
        LevelTheme.applyLevelViewDarkColor(applicationContext, lightTxtView)

        // above than header
        val params = toolbar.layoutParams as LinearLayout.LayoutParams
        params.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        //grid view layout manager
        findViewById<RecyclerView>(R.id.stickers_recycler).setLayoutManager(
            GridLayoutManager(
                applicationContext,
                3
            )
        )
        // Three columns per row; fixed size tells the RecyclerView that its own size does not
        // change with the adapter's contents.
        findViewById<RecyclerView>(R.id.stickers_recycler).setHasFixedSize(true)

        // load stickers into array
        stickers = CoachContent.loadEmojis(applicationContext)
        // Cancel closes without setting a result, so the caller receives RESULT_CANCELED.
        findViewById<TextViewClickable>(R.id.stickers_txt_cancel).setOnClickListener { view -> onCloseClick(view) }

        // send record to partner on click of send
        val sendBtn = findViewById<View>(R.id.stickers_txt_send) as TextViewClickable
        sendBtn.setOnClickListener { v: View -> onSendClick(v) }

        //progress dialog
        pd = ProgressDialog2(this)

        // default message to display before icon is selected
        val defStrImage = findViewById<View>(R.id.stickers_txt_selected) as AppCompatTextView
        // The label starts as the format filled with the none text, and refreshStickerList below
        // overwrites it only if an icon is already selected.
        val none = getString(R.string.none_txt)
        val mlDefString = String.format(resources.getString(R.string.sticker_ps_selected), none)
        defStrImage.text = mlDefString

        // show selected sticker on header
        refreshStickerList()
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        // No up arrow, title or home icon is shown, so the cancel text and the system back are the
        // ways out.
        actionBar?.setDisplayHomeAsUpEnabled(false)
        actionBar?.setDisplayShowTitleEnabled(false)
        actionBar?.setDisplayShowHomeEnabled(false)
    }

    override fun showInfoDialog() {
        // Shows PartnerResetDialog with no fragment tag.
        PartnerResetDialog().show(supportFragmentManager, null)
    }
}
