package app.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView

import androidx.fragment.app.DialogFragment

import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils

import kotlin.random.Random

import org.json.JSONArray

/**
 * Celebration dialog. The first time it shows a fixed message, and later a random entry from an
 * asset file. Continue closes it and, by default, the host activity too.
 */
class YouDidItDialog : DialogFragment() {

    /**
     * Unless setFinishOnContinue(false) is called, Continue also finishes the host activity.
     */
    private var finishOnContinue = true //whether to end the current activity

    private fun onContinueClicked() {
        dismiss() //gets rid of the dialog
        if (finishOnContinue)
            requireActivity().finish() //gets rid of the calling activity
    }

    fun setFinishOnContinue(finishOnContinue: Boolean) {
        this.finishOnContinue = finishOnContinue
    }

    //fragments setup their view in this method, inflate the layout and do other stuff
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.dialog_frag_you_did_it, container, false)
        val checkImage =
            view.findViewById<View>(R.id.dialog_frag_did_it_img_check) as ImageView
        val btnContinue =
            view.findViewById<View>(R.id.dialog_frag_did_it_btn_continue) as androidx.appcompat.widget.AppCompatButton
        val msgTitle =
            view.findViewById<View>(R.id.dialog_frag_did_it_txt_title) as androidx.appcompat.widget.AppCompatTextView
        val msgConent =
            view.findViewById<View>(R.id.dialog_frag_did_it_txt_content) as androidx.appcompat.widget.AppCompatTextView

        //customize BG based on level/stage
        val activity = requireActivity()
        checkImage.setBackgroundResource(LevelTheme.getLevelRoundDrawable(activity))

        //resize the image based on screen width
        val width = (CoachUtils.getRealScreenWidth(this.activity) / 2.5).toInt()
        checkImage.layoutParams.width = width
        checkImage.layoutParams.height = width
        btnContinue.setOnClickListener { v -> onContinueClicked() }

        //show a random message in "you did it" dialog
        if (CoachUtils.getBooleanPreference(this.activity, AppConstants.getFirstDidItKey(), true)) {
            //show "way to go" as the first motivation
            msgTitle.setText(R.string.one_small_step)
            msgConent.setText(R.string.for_relationship_way_to_go)
            //save boolean
            CoachUtils.getPreferencesEditor(this.activity)?.putBoolean(AppConstants.getFirstDidItKey(), false)!!.apply()
        } else {
            //show a random phrase from json
            val activity = requireActivity()
            val txt = CoachUtils.readAssetText(activity, "you_did_it_phrases.json")
            // The asset must be a JSON array of objects with "title" and "content". An empty array
            // makes Random.nextInt(0) throw.
            val messages = JSONArray(txt)

            // The index falls in 0 until length, so any entry can be picked.
            val i = Random.nextInt(messages.length())
            val msg = messages.getJSONObject(i)
            msgTitle.setText(msg.getString("title"))
            msgConent.setText(msg.getString("content"))
        }

        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)

        //remove default dialog background
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        //save the did-it flag as true
        CoachUtils.getPreferencesEditor(this.activity)?.putBoolean(AppConstants.getDidItShownKey(), true)!!.apply()

        //style
        val activity2 = requireActivity()
        LevelTheme.applyLevelButtonStyle(activity2, btnContinue)
        return view
    }

    override fun onStart() {
        super.onStart()
        val dialog = this.dialog

        if (dialog != null) {
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.MATCH_PARENT
            dialog!!.window!!.setLayout(width, height)
        }
    }
}
