/*
 * Shows a header row with a text field above one checkbox row per Suggestion in the shared items
 * list, with adapter position p bound to items[p - 1]. Each checkbox change is written straight
 * into its Suggestion's isSelected, and a long press on an enabled row passes its id to the
 * fragment's confirmDelete. Entering text in the header and pressing Enter or Done saves it under
 * the "packing_pet" list through ChangeRepository, inserts it selected at the front of items and
 * rebinds all rows. Row content descriptions and accessibility announcements track the selected
 * state.
 */
package app.coach.ui.adapter

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.model.Suggestion
import app.brarerio.fragments.PetFragment
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ToolDataStore

class PetListAdapter(private val fragment: PetFragment, private val items: ArrayList<Suggestion>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View type for suggestion rows; headerType is used only at position 0.
     */
    private val itemType: Int = 1
    private val headerType: Int = 0

    override fun getItemCount(): Int {
        // One slot more than items for the header, so the input row shows even when items is
        // empty.
        return items.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) headerType else itemType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemViewHolder) {
            // Subtracting one skips the header, so position 1 binds items[0].
            val item = items[position - 1]
            val checkBox = holder.checkBox
            holder.textView.text = item.title
            var status = fragment.getString(R.string.selected)
            // Without clearing first, setting isChecked on a recycled holder would fire the
            // previous bind's listener and change another Suggestion.
            checkBox.setOnCheckedChangeListener(null)
            if (item.isSelected) {
                checkBox.isChecked = true
            } else {
                status = fragment.getString(R.string.not_selected)
                checkBox.isChecked = false
            }
            // The description reads as title then state, such as the title followed by the
            // selected string.
            CoachUtils.setDescription(fragment.requireActivity(), holder.layout, item.title + " " + status)
            checkBox.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                item.isSelected = isChecked
            }
            // The flip triggers the checkbox listener above, which stores the new state in
            // item.isSelected, and then the spoken state is updated to match.
            holder.layout.setOnClickListener {
                checkBox.isChecked = !checkBox.isChecked
                if (checkBox.isChecked) {
                    holder.layout.announceForAccessibility(item.title + " " + fragment.getString(R.string.selected))
                    CoachUtils.setDescription(fragment.requireActivity(), holder.layout, item.title + " " + fragment.getString(R.string.selected))
                } else {
                    holder.layout.announceForAccessibility(item.title + " " + fragment.getString(R.string.not_selected))
                    CoachUtils.setDescription(fragment.requireActivity(), holder.layout, item.title + " " + fragment.getString(R.string.not_selected))
                }


            }
            // Long-press delete is offered only for enabled items; clearing the listener otherwise
            // removes one left from an earlier bind of this holder.
            if (item.isEnabled) {
                holder.layout.setOnLongClickListener {
                    fragment.confirmDelete(item.id)
                    true
                }
            } else {
                holder.layout.setOnLongClickListener(null)
            }
        } else {
            holder as HeaderViewHolder
            LevelTheme.applyLevelGroupColor(fragment.act, holder.layout)
            // Reattached whenever the header is bound.
            holder.editText.setOnEditorActionListener { _: TextView?, actionId: Int, event: KeyEvent? ->
                if (event?.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                    val text: String = holder.editText.text.toString()
                    // Empty text is ignored, so nothing is stored and the field is left unchanged.
                    if (text.isNotEmpty()) {
                        // The key serves both as the stored entry's key and as the Suggestion id
                        // later passed to confirmDelete.
                        val key = ToolDataStore.timestampedKey("packing_pet")
                        ChangeRepository(fragment.requireActivity())
                            .insertListItem(key, "packing_pet", text, true)
                        // Added at index 0, which shows as adapter position 1 under the header,
                        // already selected.
                        items.add(0, Suggestion(key, text, true).apply { isSelected = true })
                        CoachUtils.hideSoftKeyboard(fragment.requireActivity(), holder.editText)
                        holder.editText.setText("")
                        holder.editText.announceForAccessibility(fragment.getString(R.string.added_new_element)+" "+text)
                        // Every item row moves down by one after the insert, so the whole list is
                        // rebound.
                        notifyDataSetChanged()
                    }
                }
                // False leaves the editor action unconsumed, so the default handling still runs.
                false
            }
        }
    }

    /**
     * Any view type other than itemType is inflated as the header.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == itemType) {
            ItemViewHolder(
                LayoutInflater.from(viewGroup.context).inflate(R.layout.item_sp_pet_item, viewGroup, false)
            )
        } else HeaderViewHolder(
            LayoutInflater.from(viewGroup.context).inflate(R.layout.item_sp_pet_header, viewGroup, false)
        )
    }

    /**
     * Caches the container, title and checkbox of one pet item row.
     */
    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val layout: LinearLayout = view.findViewById(R.id.item_sp_pet_layout)
        val textView: AppCompatTextView = view.findViewById(R.id.item_sp_pet_txt)
        val checkBox: AppCompatCheckBox = view.findViewById(R.id.item_sp_pet_checkbox)
    }

    /**
     * Caches the header container, colored per level group on bind, and its input field.
     */
    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val layout: LinearLayout = view.findViewById(R.id.item_sp_pet_layout_header)
        val editText: AppCompatEditText = view.findViewById(R.id.item_sp_pet_edt)
    }
}
