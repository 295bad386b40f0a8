/*
 * Shows logged feelings entries as RecyclerView rows. Each row has a percentage, plus a stress
 * label and a color picked from that percentage in steps of ten, a formatted date, and one
 * inflated child row per feeling group. onBindViewHolder fills the fixed views and then calls
 * buildFeelingsSummary, which rebuilds the group rows inside the holder and returns a text summary
 * that becomes part of the row's content description. Tapping a row opens the recap screen with
 * the whole log entry as an extra. The items list must be non-null before the RecyclerView asks
 * for a count or binds, because both force-unwrap it.
 */
package app.adapters

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.model.FeelingsLog
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_my_feelings.Act_my_feelings_recap
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.R
import java.text.SimpleDateFormat
import java.util.Locale

class FeelingsHistoryAdapter(
    private val act: Activity,
    private val items: ArrayList<FeelingsLog>?
) : RecyclerView.Adapter<FeelingsHistoryAdapter.FeelingViewHolder>() {

    /**
     * Formats as full weekday name, abbreviated month, day and year in the device locale as it was
     * when the adapter was built; the same formatter serves both the visible date and the spoken
     * description.
     */
    private val dateFormat: SimpleDateFormat = SimpleDateFormat("EEEE, MMM d, yyyy", Locale.getDefault())


    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): FeelingViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_my_feelings, parent, false)

        return FeelingViewHolder(view)
    }

    /**
     *  Constructs the string of selected feelings
     *
     */
    fun buildFeelingsSummary(mFeeling: FeelingsLog, holder: FeelingViewHolder): String {
        val stringBuilder = StringBuilder()
        val inflater = LayoutInflater.from(act)
        // Holders are recycled, so group rows from the entry previously bound to this holder must
        // be cleared first, or they would pile up under the new entry.
        holder.feelingsLayout.removeAllViews()

        // An entry with no feeling groups also hides the spacer, so the row collapses to just the
        // stress line and date.
        if (mFeeling.feelings.isEmpty()) {
            holder.spaceView.visibility = View.GONE

        } else {
            holder.spaceView.visibility = View.VISIBLE
        }

        for (group in mFeeling.feelings) {
            val view = inflater.inflate(R.layout.item_feeling, null)

            val feelingNameTextView = view.findViewById<AppCompatTextView>(R.id.feeling_txt_name)
            val feelingsTextView = view.findViewById<AppCompatTextView>(R.id.feeling_txt_feelings)
            val feelingsList = StringBuilder()

            // Each group adds one summary line of the form name, semicolon, then its subfeelings.
            // For example, a group "Sad" with "down" and "tired" gives "Sad; down, tired" followed
            // by a newline.
            stringBuilder.append(group.name + "; ")

            for ((index, feeling) in group.subfeelings.withIndex()) {
                feelingsList.append(feeling.text)
                stringBuilder.append(feeling.text)

                // A comma goes in only when another subfeeling follows. With three subfeelings,
                // commas are added after index 0 and 1 but not after index 2.
                if (group.subfeelings.size > index + 1) {
                    feelingsList.append(", ")
                    stringBuilder.append(", ")
                }
            }
            feelingNameTextView.text = group.name
            // The visible child row shows the group name and the subfeelings in separate views,
            // while the returned summary joins them on one line.
            feelingsTextView.text = feelingsList
            holder.feelingsLayout.addView(view)
            stringBuilder.append("\n")
        }
        return stringBuilder.toString()
    }

    override fun onBindViewHolder(
        holder: FeelingViewHolder,
        position: Int
    ) {
        val mFeeling = items!![position]
        holder.percentText.text = mFeeling.count.toString() + "%"
        // labelForPercent returns a string resource id, so this uses the setText(int) overload
        // rather than a literal string.
        holder.stressText.setText(labelForPercent(mFeeling.count))
        holder.dateText.text = CoachUtils.capitalize(dateFormat.format(mFeeling.timestamp))
        holder.colorLine.setBackgroundColor(colorForPercent(mFeeling.count))

        // Must run on every bind: besides returning the text, it repopulates feelingsLayout and
        // sets the spacer visibility for this entry.
        val feelingsSummary = buildFeelingsSummary(mFeeling, holder)
        val desSTR = StringBuilder()
        // The description reads as percent, label, semicolon, the "on" string joined directly to
        // the unformatted-case date, then a newline and the per-group summary lines.
        desSTR.apply {
            append(mFeeling.count.toString() + "%").append(" ")
                .append(this@FeelingsHistoryAdapter.act.getString(labelForPercent(mFeeling.count)))
                .append(";").append(this@FeelingsHistoryAdapter.act.getString(R.string.on)+dateFormat.format(mFeeling.timestamp))
                .append("\n").append(feelingsSummary)
        }.toString()
        holder.rootLayout.contentDescription = desSTR

        // The listener is replaced on every bind so it captures this position's entry, not one
        // from an earlier bind of the recycled holder.
        holder.rootLayout.setOnClickListener {
            val intent = Intent(act, Act_my_feelings_recap::class.java)
            intent.putExtra("myfeeling", mFeeling)
            act.startActivity(intent)
        }
    }

    /**
     * Integer division buckets the percentage by tens. For example, 73 gives level 7 and rgb(255,
     * 151, 103), and 100 gives level 10. Values 0 to 9, negatives, and anything from 110 up all
     * fall to the else color.
     */
    fun colorForPercent(percent: Int): Int {
        val level = percent/10
        return when (level) {
            10 -> Color.rgb(151, 19, 19)
            9 -> Color.rgb(212, 82, 82)
            8 -> Color.rgb(255, 103, 103)
            7 -> Color.rgb(255, 151, 103)
            6 -> Color.rgb(226, 220, 110)
            5 -> Color.rgb(132, 202, 98)
            4 -> Color.rgb(132, 224, 42)
            3 -> Color.rgb(68, 202, 82)
            2 -> Color.rgb(68, 176, 130)
            1 -> Color.rgb(68, 160, 162)
            else -> Color.rgb(50, 124, 166)
        }
    }

    /**
     * Uses the same tens bucketing as colorForPercent. Level 0, which covers 0 to 9 and, because
     * division truncates, -1 to -9, maps to peace_serenity. Only levels outside -9..109 reach the
     * none string.
     */
    fun labelForPercent(percent: Int): Int {
        val level = percent/10
        return when (level) {
            10 -> R.string.extreme_stress
            9 -> R.string.high_to_extreme_stress
            8 -> R.string.high_stress
            7 -> R.string.moderate_high
            6 -> R.string.moderate_stress
            5 -> R.string.mild_to_moderate_stress
            4 -> R.string.mild_stress
            3 -> R.string.slightly_upset
            2 -> R.string.bit_upset
            1 -> R.string.relaxed_no_stressed
            0 -> R.string.peace_serenity
            else -> R.string.none
        }
    }

    /**
     * Throws if the adapter was built with a null list.
     */
    override fun getItemCount(): Int {
        return items!!.size
    }

    /**
     * Looks up the row's child views once per inflated layout, so binds reuse the references.
     */
    inner class FeelingViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {

        val rootLayout: LinearLayout = itemView.findViewById(R.id.item_my_feelings_layout)
        val colorLine: View = itemView.findViewById(R.id.item_my_feelings_color_line)
        val stressText: AppCompatTextView =  itemView.findViewById(R.id.item_my_feelings_txt_stress)
        val dateText: AppCompatTextView =  itemView.findViewById(R.id.item_my_feelings_txt_date)
        val percentText: AppCompatTextView =  itemView.findViewById(R.id.item_my_feelings_txt_stress_perc)
        val feelingsLayout: LinearLayout = itemView.findViewById(R.id.item_my_feelings_layout_feelings)
        val spaceView : View = itemView.findViewById(R.id.item_my_feelings_space_feelings)
    }
}
