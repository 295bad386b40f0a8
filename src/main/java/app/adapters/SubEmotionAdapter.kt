/*
 * Presents CheckItem entries as a multi-select checklist of sub-emotions, where each row shows its
 * text and a checkbox mirroring isChecked. Tapping a row flips that item's flag in the shared
 * list, updates only that row's checkbox and asks the activity to refresh its confirm button.
 * Other rows are left untouched. Each cell is sized in its holder's init to about half the screen
 * width.
 */
package app.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.model.CheckItem
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_active_listening.Acts_al_myself.Acts_recognize_feelings.Act_al_rf_choose
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils

/**
 * Multi-select adapter for the sub-emotion list.
 */
class SubEmotionAdapter(
    private val activity: Act_al_rf_choose,
    private val subEmotions: ArrayList<CheckItem>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Single view type for this list.
    private val itemType = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Inflation uses the activity as its context rather than parent.context, so the activity's
        // theme applies.
        val root = LayoutInflater.from(activity).inflate(R.layout.item_subemotion, parent, false)
        return SubEmotionViewHolder(root, activity)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The item is read before the type check, so a null list throws here for any holder.
        val item = subEmotions!![position]
        if (holder is SubEmotionViewHolder) {
            holder.label.text = item.text
            holder.checkBox.isChecked = item.isChecked
            // The !! requires every CheckItem shown to have non-null text.
            CoachUtils.setSelectedDescription(activity, holder.layout, item.text!!, item.isChecked)
            holder.layout.setOnClickListener {
                // The model is toggled first and the checkbox copies it, so the flag stays the
                // source of truth and no adapter refresh is needed for this row.
                item.isChecked = !item.isChecked
                holder.checkBox.isChecked = item.isChecked
                activity.updateConfirmButton()
            }
        }
    }

    /**
     * Every position returns the same type, so onCreateViewHolder always builds a
     * SubEmotionViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return itemType
    }

    override fun getItemCount(): Int {
        return subEmotions!!.size
    }

    inner class SubEmotionViewHolder(view: View, activity: Activity) : RecyclerView.ViewHolder(view) {
        val layout: RelativeLayout = itemView.findViewById(R.id.item_subemotion_layout)
        val checkBox: AppCompatCheckBox = itemView.findViewById(R.id.item_subemotion_checkbox)
        val label: AppCompatTextView = itemView.findViewById(R.id.item_subemotion_txt)

        init {
            // Keep cells responsive using the real screen width.
            val screenWidth = CoachUtils.getRealScreenWidth(activity)
            // For example, on a 1080 px screen with a padding_large of 32 px, the width is 540 -
            // 32 = 508 px.
            val width = screenWidth / 2 - activity.resources.getDimensionPixelSize(R.dimen.padding_large)
            layout.layoutParams.width = width
        }
    }
}
