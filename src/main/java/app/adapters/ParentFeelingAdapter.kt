/*
 * Lists feeling groups as checkable rows for the parent-choosing fragment, keeping each row's
 * checked state in the group's isExpanded flag. A checkbox change, whether from the box itself or
 * from a tap on the row, updates that flag, the row's accessibility description and announcement,
 * and then asks the fragment to refresh its next button.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.feelings.choose.ChooseParentFragment
import app.model.FeelingGroup
import gov.va.mobilehealth.ncptsd.couplescoach.R
import java.text.SimpleDateFormat
import java.util.Locale

class ParentFeelingAdapter (private val frag: ChooseParentFragment, private val items: ArrayList<FeelingGroup>) : RecyclerView.Adapter<ParentFeelingAdapter.ParentFeelingViewHolder>() {

    private val dateFormat: SimpleDateFormat  = SimpleDateFormat("EEEE, MMM d, yyyy", Locale.getDefault())

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ParentFeelingViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_my_feeling_father, viewGroup, false)
        return ParentFeelingViewHolder(view)
    }


    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ParentFeelingViewHolder, position: Int) {

        val item = items[position]

        holder.titleText.text = item.name

        //Remove listener first so setting the checked state doesn't trigger it
        holder.checkBox.setOnCheckedChangeListener(null)

        // The old listener captured the item last bound to this holder, so leaving it attached
        // would write this state into that item and announce it.
        holder.checkBox.isChecked = item.isExpanded

        // The listener is attached only after the state is set, so only later changes reach
        // updateNextButton.
        holder.checkBox.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
            item.isExpanded = isChecked

            if(isChecked){
                //Announce selection and make it so that when hovering over it, it states if it's selected or not
                holder.parentLayout.contentDescription = "${item.name } ${frag.getString(R.string.selected)}"
                holder.parentLayout.announceForAccessibility("${item.name } ${frag.getString(R.string.selected)}")
            } else {
                holder.parentLayout.contentDescription = "${item.name } ${frag.getString(R.string.not_selected)}"
                holder.parentLayout.announceForAccessibility("${item.name } ${frag.getString(R.string.not_selected)}")
            }

            frag.updateNextButton()
        }

        // Sets the description quietly at bind time; only the listener announces it, and only on a
        // change.
        if(item.isExpanded){
            holder.parentLayout.contentDescription = item.name + " " + frag.getString(R.string.selected)
        } else {
            holder.parentLayout.contentDescription = item.name + " " + frag.getString(R.string.not_selected)
        }

        // Toggling goes through the checkbox so that its listener handles the model update, the
        // accessibility update and the next-button refresh.
        holder.parentLayout.setOnClickListener {
            holder.checkBox.isChecked = !holder.checkBox.isChecked
        }
    }



    inner class ParentFeelingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val parentLayout: LinearLayout = itemView.findViewById(R.id.item_my_feelings_parent_layout)
        val checkBox: AppCompatCheckBox = itemView.findViewById(R.id.item_my_feelings_parent_checkbox)
        val titleText: AppCompatTextView = itemView.findViewById(R.id.item_my_feelings_parent_txt)
    }

}
