/*
 * Lists TextCard entries for picking sub-emotions, using two row kinds: a plain heading and a
 * checkbox row the user can toggle. getItemViewType picks the kind for each card from its
 * isVisible flag, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it.
 * A tap flips the card's isEnabled flag and then hands control to the fragment. When the fragment
 * reports a change, the whole adapter is rebound. The fragment's next-button state is always
 * updated last.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.model.TextCard
import app.emotion.detector.subemotion.PickSubemotionsFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.R

/**
 * items is nullable, but every method reads it with !!, so it must be non-null before the
 * RecyclerView asks for its size or any row.
 */
class SubEmotionAdapter2(private val frag: PickSubemotionsFragment,
                         private val items: ArrayList<TextCard>?)

    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * headerType is 0 and itemType is 1; onCreateViewHolder treats any value other than itemType
     * as a heading.
     */
    private var headerType = 0
    private val itemType = 1

    // Function for handling clicks on each item
    private fun onItemClick(item: TextCard, holder: RecyclerView.ViewHolder, adapter: SubEmotionAdapter2, view: View) {
        // Toggle card checked state
        item.isEnabled = !item.isEnabled
        // Update checkbox state
        val viewHolder = holder as SubEmotionViewHolder
        viewHolder.checkBox.isChecked = item.isEnabled
        if (item.isEnabled) {
            // Checked rows are described as the card text plus a localized checked word, while
            // unchecked rows get the bare text; this matches the binding in onBindViewHolder.
            CoachUtils.setDescription(adapter.frag.act, viewHolder.layout,
                    item.text + " " + adapter.frag.getString(R.string.checked))
        } else {
            CoachUtils.setDescription(adapter.frag.act, viewHolder.layout, item.text)
        }
        // Enabling a card whose isExpanded flag is set calls the fragment's toggleSubemotions.
        // Otherwise the fragment's deselectFirstSelected runs, and only a true result triggers the
        // refresh. notifyDataSetChanged rebinds every row, not just the tapped one, so all rows
        // match whatever the fragment changed.
        if (item.isExpanded && item.isEnabled) {
            adapter.frag.toggleSubemotions()
            // Update UI to reflect changes made
            adapter.notifyDataSetChanged()
        }
        else if (adapter.frag.deselectFirstSelected()) {
            // Update UI to reflect changes made
            adapter.notifyDataSetChanged()
        }

        // Update next button state
        adapter.frag.updateNextButtonState()
    }

    override fun getItemCount(): Int {
        return items!!.size
    }

    override fun getItemViewType(pos: Int): Int {
        // A card with isVisible true is drawn as a heading with no click listener; every other
        // card becomes a checkbox row. For example, cards with isVisible true, false, false give
        // types 0, 1, 1.
        if (items!![pos].isVisible) {
            return headerType
        } else {
            return itemType
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        // The item is read before the type check because both row kinds show its text.
        val item = items!![pos]

        if (holder is SubEmotionViewHolder) {
            // Update name
            holder.title.text = item.text
            // Update checkbox
            holder.checkBox.isChecked = item.isEnabled
            if (item.isEnabled) {
                // Update UI for accessibility
                CoachUtils.setDescription(this.frag.act, holder.layout,
                        item.text + " " + this.frag.getString(R.string.checked))
            } else {
                // Update UI for accessibility
                CoachUtils.setDescription(this.frag.act, holder.layout, item.text)
            }
            // Set onClickListener for checking and un-checking this item
            holder.layout.setOnClickListener { view: View -> onItemClick(item, holder, this, view) }
        } else if (holder is SubEmotionHeaderViewHolder) {
            // Update name
            holder.title.text = item.text
            // Update UI for accessibility
            with(holder.title) {
                // Appending the localized heading word lets a screen reader tell heading rows
                // apart from selectable ones.
                contentDescription = item.text + " " + frag.getString(R.string.heading)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder

        if (viewType == itemType) {
            // requireActivity throws if the fragment has no activity at the moment a row is
            // created.
            val inflatedView = LayoutInflater.from(this.frag.requireActivity())
                    .inflate(R.layout.item_subemotion, parent, false)
            viewHolder = SubEmotionViewHolder(inflatedView)
        } else {
            val inflatedView = LayoutInflater.from(this.frag.requireActivity())
                    .inflate(R.layout.item_subemotion_header, parent, false)
            viewHolder = SubEmotionHeaderViewHolder(inflatedView)
        }

        return viewHolder
    }

    inner class SubEmotionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var layout = itemView.findViewById<View>(R.id.item_subemotion_layout) as RelativeLayout
        var checkBox = itemView.findViewById<View>(R.id.item_subemotion_checkbox) as AppCompatCheckBox
        var title = itemView.findViewById<View>(R.id.item_subemotion_txt) as AppCompatTextView
    }

    inner class SubEmotionHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var title = itemView.findViewById<View>(R.id.item_subemotion_header_txt_title) as AppCompatTextView
    }
}
