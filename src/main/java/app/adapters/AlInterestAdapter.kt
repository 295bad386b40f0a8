/*
 * Shows a list of Option entries as rows, each with a checkbox and text, and lets the user tick or
 * untick each one. onCreateViewHolder inflates one row layout for every position. onBindViewHolder
 * copies an option's text and checked state into that row and wires its click listener. A tap goes
 * to onItemClick, which flips the Option's own isChecked flag, so any other holder of the same
 * list objects sees the new state. It then calls the activity's updateNextButton.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.model.Option
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_active_listening.Acts_al_myself.Acts_show_interest.Act_al_myself_show_interest_1
import gov.va.mobilehealth.ncptsd.couplescoach.R

/**
 * The concrete activity type is needed because clicks call its updateNextButton, and its getString
 * supplies the accessibility words.
 */
class AlInterestAdapter(private val activity: Act_al_myself_show_interest_1,
                        private val items: ArrayList<Option>)

    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Every row uses the same layout, so this one value is returned for all positions.
     */
    private val itemType = 1

    // Function for handling clicks on each item
    private fun onItemClick(item: Option, holder: RecyclerView.ViewHolder, adapter: AlInterestAdapter, view: View) {
        // Toggle card checked state
        item.isChecked = !item.isChecked
        // Update checkbox state
        val viewHolder = holder as AlInterestViewHolder
        viewHolder.checkBox.isChecked = item.isChecked
        // The layout's description is rebuilt from the option text plus a localized checked or
        // unchecked word, so a screen reader announces the new state right after the tap.
        if (item.isChecked) {
            // Update UI for accessibility
            with(viewHolder.layout) {
                contentDescription = item.text + " " + adapter.activity.getString(R.string.checked)
            }
        } else {
            // Update UI for accessibility
            with(viewHolder.layout) {
                contentDescription = item.text + " " + adapter.activity.getString(R.string.unchecked)
            }
        }

        // Let the activity react to the change
        adapter.activity.updateNextButton()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(pos: Int): Int {
        return itemType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        // onCreateViewHolder only ever builds AlInterestViewHolder, so this check always passes;
        // it serves as the smart cast that reaches the row's views.
        if (holder is AlInterestViewHolder) {
            // Holders are recycled, so the text, checkbox, description and click listener are all
            // reset on each bind. The listener captures this position's item, so a reused row
            // never toggles the option it showed before.
            val item = items[pos]

            // Update text
            with(holder.text) {
                text = item.text
            }
            // Update checkbox
            with(holder.checkBox) {
                isChecked = item.isChecked
            }
            if (item.isChecked) {
                // Update UI for accessibility
                with(holder.layout) {
                    contentDescription = item.text + " " + activity.getString(R.string.checked)
                }
            } else {
                // Update UI for accessibility
                with(holder.layout) {
                    contentDescription = item.text + " " + activity.getString(R.string.unchecked)
                }
            }

            // Set onClickListener for checking and un-checking this item
            holder.layout.setOnClickListener { view: View -> onItemClick(item, holder, this, view) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder

        val inflatedView = LayoutInflater.from(activity)
                .inflate(R.layout.item_al_interest, parent, false)
        viewHolder = AlInterestViewHolder(inflatedView)

        return viewHolder
    }

    inner class AlInterestViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * These casts assume item_al_interest contains these ids with these view types; a missing
         * id or a different type throws when the holder is created.
         */
        var layout = itemView.findViewById<View>(R.id.item_al_interests_layout) as LinearLayout
        var text = itemView.findViewById<View>(R.id.item_al_interests_txt_txt) as AppCompatTextView
        var checkBox = itemView.findViewById<View>(R.id.item_al_interests_checkbox) as AppCompatCheckBox
    }
}
