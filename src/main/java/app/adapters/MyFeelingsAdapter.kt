/*
 * Shows one row per FeelingGroup with the group's name, and fills each row with a checkbox line
 * for every subfeeling in that group. Selection is kept in each subfeeling's isSelected flag, so
 * the state shared with ChooseChildrenFragment lives in the FeelingGroup objects, not in the
 * views. A checkbox change writes the flag, refreshes the spoken description, announces it and
 * then calls frag.updateNextButton.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.feelings.choose.ChooseChildrenFragment
import app.model.FeelingGroup
import gov.va.mobilehealth.ncptsd.couplescoach.R

class MyFeelingsAdapter(
    private val frag: ChooseChildrenFragment,
    private val items: ArrayList<FeelingGroup>
) :
    RecyclerView.Adapter<MyFeelingsAdapter.MyFeelingsViewHolder>() {
    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: MyFeelingsViewHolder, position: Int) {
        val item = items[position]
        holder.parentText.text = item.name

        bindSubfeelings(item, holder)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyFeelingsViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_my_feeling_children, parent, false)

        return MyFeelingsViewHolder(view)
    }

    inner class MyFeelingsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val layout: LinearLayout = itemView.findViewById(R.id.item_my_feelings_children_layout)
        val parentText: AppCompatTextView = itemView.findViewById(R.id.item_my_feelings_children_parent_txt)
    }

    fun bindSubfeelings(item: FeelingGroup, holder: MyFeelingsViewHolder) {
        val inflater = frag.requireActivity().layoutInflater

        // The holder may be recycled from another group, so its old subfeeling views are cleared
        // first; without this, lines would pile up across binds.
        holder.layout.removeAllViews()

        for (c in 0 until item.subfeelings.size) {

            // A fresh view is inflated per subfeeling on every bind, so each checkbox starts
            // unchecked and carries only this subfeeling's listener.
            val subfeelingView = inflater.inflate(R.layout.item_feeling_child, null)
            val subfeeling = item.subfeelings[c]
            val subfeelingLayout: LinearLayout = subfeelingView.findViewById(R.id.item_feeling_child_layout)
            val subfeelingText: AppCompatTextView =
                subfeelingView.findViewById(R.id.item_feeling_child_txt)
            val subfeelingCheckbox: AppCompatCheckBox =
                subfeelingView.findViewById(R.id.item_feeling_child_checkbox)

            // Tapping anywhere on the line flips the checkbox, which then runs the change listener
            // below, so both paths update isSelected the same way.
            subfeelingLayout.setOnClickListener{
                subfeelingCheckbox.isChecked = !(subfeelingCheckbox.isChecked)
            }

            // The initial spoken text comes from the stored flag; the listener keeps it in step
            // after each toggle.
            subfeelingLayout.contentDescription = subfeeling.text + " " + if (subfeeling.isSelected) frag.getString(R.string.selected) else frag.getString(R.string.not_selected)
            subfeelingText.text = subfeeling.text

            // Only the true case needs setting because the new checkbox starts unchecked. This
            // runs before the listener is attached, so restoring a saved selection neither
            // announces anything nor calls updateNextButton.
            if (subfeeling.isSelected){
                subfeelingCheckbox.isChecked = true
            }

            subfeelingCheckbox.setOnCheckedChangeListener { v, isChecked ->
                subfeeling.isSelected = isChecked

                if(isChecked){
                    subfeelingLayout.contentDescription = subfeeling.text + " " + frag.getString(R.string.selected)
                    subfeelingLayout.announceForAccessibility(subfeeling.text + " " + frag.getString(R.string.selected))
                } else {
                    subfeelingLayout.contentDescription = subfeeling.text + " " + frag.getString(R.string.not_selected)
                    subfeelingLayout.announceForAccessibility(subfeeling.text + " " + frag.getString(R.string.not_selected))
                }

                // Called after every toggle, once isSelected has been written, so the fragment
                // sees the updated values.
                frag.updateNextButton()
            }

            holder.layout.addView(subfeelingView)
        }
    }
}
