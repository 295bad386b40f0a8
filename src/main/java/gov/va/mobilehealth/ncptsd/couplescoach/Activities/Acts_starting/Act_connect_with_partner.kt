/*
 * Shows the screen where the user chooses how to connect with a partner, wiring three views to
 * this activity as the single click listener. Share opens Act_share for a result, and only a
 * RESULT_OK reply sends the user to Act_home and closes this screen. Skip shows a dialog whose OK
 * button does the same home-and-finish step. The underlined link opens
 * Act_getting_partner_to_join. Every view lookup goes through findViewCached, so each id is
 * resolved by findViewById once and then served from viewCache.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_starting

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar

import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_home
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

import java.util.LinkedHashMap

class Act_connect_with_partner : BaseBadgeActivity(), View.OnClickListener {

    /**
     * Tags the Act_share launch so onActivityResult can tell its reply from any other result.
     */
    private val requestCode = 100

    // Views already looked up, by id
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed return from Act_share leaves the user on this screen.
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            startActivity(Intent(applicationContext, Act_home::class.java))
            finish()
        }
    }

    /**
     * The three checks are separate ifs comparing ids; a null view gives a null id, which matches
     * no Int id, so nothing happens.
     */
    override fun onClick(view: View?) {
        if (view?.id == findViewCached<AppCompatButton>(ViewIds.connect_partner_btn_share).id){
            startActivityForResult(Intent(applicationContext, Act_share::class.java), requestCode)
        }
        if (view?.id == findViewCached<AppCompatButton>(ViewIds.connect_partner_btn_skip).id){
            CoachUtils.createAlertDialog(this, getString(R.string.go_notes_to_connect_partner))
                .setPositiveButton(R.string.ok) { di, which -> returnHomeOnDialogClick(this, di, which) }
                .create().show()
        }
        if (view?.id == findViewCached<TextViewClickable>(ViewIds.connect_partner_txt_get_partner_to_join).id){
            startActivity(Intent(applicationContext, Act_getting_partner_to_join::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_connect_with_partner)

        findViewCached<AppCompatButton>(ViewIds.connect_partner_btn_share).setOnClickListener(this)
        findViewCached<AppCompatButton>(ViewIds.connect_partner_btn_skip).setOnClickListener(this)
        findViewCached<TextViewClickable>(ViewIds.connect_partner_txt_get_partner_to_join).setOnClickListener(this)
        // OR-ing keeps the view's existing paint flags and adds only the underline bit.
        findViewCached<TextViewClickable>(ViewIds.connect_partner_txt_get_partner_to_join).paintFlags =
            findViewCached<TextViewClickable>(ViewIds.connect_partner_txt_get_partner_to_join).paintFlags or Paint.UNDERLINE_TEXT_FLAG


        (findViewCached<Toolbar>(ViewIds.connect_partner_toolbar).layoutParams as LinearLayout.LayoutParams).setMargins(0, CoachUtils.getStatusBarHeight(applicationContext),0,0)

        // The toolbar becomes the action bar with no up arrow, home icon or title, so this screen
        // offers no back step through the toolbar.
        setSupportActionBar(findViewCached<Toolbar>(ViewIds.connect_partner_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    /**
     * Call only after setContentView and with an id present in the layout; only a non-null result
     * is stored, so a lookup made too early is retried on the next call.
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

    private companion object {
        /**
         * Dismisses the dialog, then ends exactly as a successful share does: Act_home is started
         * and this activity finishes.
         */
        private fun returnHomeOnDialogClick(activity: Act_connect_with_partner, dialog: DialogInterface?, which: Int) {
            dialog?.dismiss()
            activity.startActivity(Intent(activity.applicationContext, Act_home::class.java))
            activity.finish()
        }
    }
}
