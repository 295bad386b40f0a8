/*
 * Holds the two choices in fields, restores them from saved state in onViewCreated, and redraws
 * both rows through updateViews whenever one changes. The minutes row opens a number picker and
 * the tone row opens a popup menu. Each picker writes its field, calls updateViews and then hands
 * the row to CoachUtils2.scheduleAnnounceAndFocus. Start reads the fields at click time and turns
 * toneIndex into its toneValues name.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Fragments.SeatedPractice

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu

import app.timepicker.NumberPickerDialog
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_seated_practice.Act_s_p_instructions
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.LinearLayoutClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme

/**
 * Set-up of a seated practice, hosted by the intro screen: how many minutes to sit and which tone
 * ends the practice. Start passes both to the instructions screen as "minutes" and "tone".
 */
class SeatedPracticeFragment : BaseFragment() {
    /**
     * Starts at 5 and is replaced only by a positive index from the minutes picker.
     */
    private var minutes = 5
    /**
     * Index into toneValues; 0 is no tone.
     */
    private var toneIndex = 0

    companion object {
        /**
         * "null" means no tone: the timer screen plays nothing when it receives it. The others are
         * the raw audio names the timer plays when the time is up.
         */
        val toneValues = arrayOf("null", "tone_bell", "tone_chimes", "tone_gong")
        /**
         * Runs parallel to toneValues: index i gives both the label shown and the value sent, so
         * the two arrays must keep the same length and order.
         */
        val toneLabels = intArrayOf(R.string.no_tone, R.string.tone_bell, R.string.tone_chimes, R.string.tone_gong)
        const val maxMinutes = 60
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_seated_practice, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Uses the same keys as onSaveInstanceState; with no saved state, the field defaults stay.
        savedInstanceState?.let {
            minutes = it.getInt("minutes", 5)
            toneIndex = it.getInt("tone", 0)
        }

        // The tool's intro text, when the content file is there.
        val json = CoachUtils.readAssetText(requireActivity(), AppConstants.toolContentPath() + ToolIds.seatedPractice() + ".json")
        // When the asset is missing, the content area stays empty and the rest of the screen still
        // works.
        if (json != null) {
            ContentRenderer.renderContent(requireActivity(), layoutInflater,
                    requireView().findViewById<LinearLayout>(R.id.seated_practice_layout_content), json,
                    R.dimen.txt_normal, R.dimen.padding_large, R.color.black, false)
        }

        requireView().findViewById<LinearLayoutClickable>(R.id.seated_practice_layout_minutes).setOnClickListener { showMinutesPicker() }
        requireView().findViewById<LinearLayoutClickable>(R.id.seated_practice_layout_tone).setOnClickListener { showTonePicker() }

        val startButton = requireView().findViewById<AppCompatButton>(R.id.seated_practice_btn_start)
        LevelTheme.applyLevelButtonStyle(requireActivity(), startButton)
        startButton.setText(R.string.start)
        startButton.setOnClickListener {
            val intent = Intent(activity, Act_s_p_instructions::class.java)
            intent.putExtra("minutes", minutes)
            // For example, toneIndex 2 sends "tone_chimes", while index 0 sends the string "null"
            // rather than a null extra.
            intent.putExtra("tone", toneValues[toneIndex])
            startActivity(intent)
        }

        // Runs after the restore above, so the rows show the restored values.
        updateViews()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The index is saved, not the tone name, and onViewCreated reads it back under the same
        // key.
        outState.putInt("minutes", minutes)
        outState.putInt("tone", toneIndex)
    }

    fun updateViews() {
        // For example, 1 gives "1 " plus the singular string, and 30 gives "30 " plus the plural.
        val minutesText = "$minutes " + getString(if (minutes == 1) R.string.minute else R.string.minutes)
        requireView().findViewById<AppCompatTextView>(R.id.seated_practice_txt_minutes).text = minutesText
        // The description repeats the value, so the row is read out as the label followed by the
        // current choice.
        requireView().findViewById<LinearLayoutClickable>(R.id.seated_practice_layout_minutes).contentDescription =
                getString(R.string.practice_time) + " " + minutesText
        val toneText = getString(toneLabels[toneIndex])
        requireView().findViewById<AppCompatTextView>(R.id.seated_practice_txt_tone).text = toneText
        requireView().findViewById<LinearLayoutClickable>(R.id.seated_practice_layout_tone).contentDescription =
                getString(R.string.ending_tone) + " " + toneText
    }

    /**
     * Offers 1 to maxMinutes minutes; the one chosen so far starts selected.
     */
    fun showMinutesPicker() {
        val dialog = NumberPickerDialog(requireActivity())
        // The current minutes go in as the start and maxMinutes + 1 as the bound. The chosen index
        // is used directly as the new minute count.
        dialog.showRange(getString(R.string.practice_time), minutes, maxMinutes + 1, object : NumberPickerDialog.NumberSelectedListener {
            override fun onSelected(index: Int) {
                // 0 comes back only when nothing was picked from an empty start, which cannot
                // happen here; it is ignored anyway.
                if (index > 0) {
                    minutes = index
                    updateViews()
                    // Called after updateViews, so the row already carries its new content
                    // description.
                    CoachUtils2.scheduleAnnounceAndFocus(requireView().findViewById<LinearLayoutClickable>(R.id.seated_practice_layout_minutes))
                }
            }
        })
        dialog.show()
    }

    fun showTonePicker() {
        val anchor = requireView().findViewById<LinearLayoutClickable>(R.id.seated_practice_layout_tone)
        val popup = PopupMenu(requireActivity(), anchor)
        // Item ids equal array indexes, which lets the click handler store itemId straight into
        // toneIndex.
        for (i in toneValues.indices) {
            popup.menu.add(0, i, i, getString(toneLabels[i]))
        }
        popup.setOnMenuItemClickListener { item ->
            toneIndex = item.itemId
            updateViews()
            CoachUtils2.scheduleAnnounceAndFocus(anchor)
            // Returning true marks the click as handled.
            true
        }
        popup.show()
    }
}
