/*
 * Shows a checklist of Suggestion items below a single header row. Position 0 is the header, which
 * holds intro content read from a JSON asset and a text field for adding entries; every later
 * position maps to items[position - 1]. Checking a box writes isSelected straight into the shared
 * items list. Tapping a row toggles its box and refreshes the spoken description, and
 * long-pressing an enabled item passes its id to the fragment's confirmDelete. Submitting text
 * stores it through ChangeRepository under a timestamped key, inserts it at the top of items and
 * rebinds the whole list.
 */
package app.coach.ui.adapter

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.model.Suggestion
import app.brarerio.fragments.PackingListFragment
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ToolDataStore
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import org.json.JSONObject

class ChildrenChecklistAdapter(
    private val fragment: PackingListFragment,
    private val items: ArrayList<Suggestion>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * getItemViewType returns one of these two values and onCreateViewHolder matches on them. Any
     * viewType other than itemViewType gets a header holder.
     */
    private var headerViewType = 0
    private val itemViewType = 1

    /**
     * One extra row is added for the header, so an empty list still shows the intro and the text
     * field. For example, 3 items give a count of 4.
     */
    override fun getItemCount(): Int = items.size + 1

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) headerViewType else itemViewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CheckItemHolder) {
            // The header occupies position 0, so item rows are offset by one: position 1 reads
            // items[0].
            val item = items[position - 1]
            holder.text.text = item.title
            var desc = fragment.getString(R.string.selected)
            // The old listener is detached before isChecked is set. Otherwise a recycled holder's
            // listener from a previous item would write this item's state into that other item.
            holder.checkBox.setOnCheckedChangeListener(null)
            if (item.isSelected) {
                holder.checkBox.isChecked = true
            } else {
                desc = fragment.getString(R.string.not_selected)
                holder.checkBox.isChecked = false
            }
            CoachUtils.setDescription(fragment.requireActivity(), holder.layout, "${item.title} $desc")
            // The check listener only updates item.isSelected in memory; nothing here persists the
            // selection.
            holder.checkBox.setOnCheckedChangeListener { _, isChecked -> item.isSelected = isChecked }
            // Flipping the checkbox here fires the listener above, so item.isSelected stays in
            // step. The announcement and description are then rebuilt from the new checked state.
            holder.layout.setOnClickListener {
                holder.checkBox.isChecked = !holder.checkBox.isChecked
                val stringValue = if (holder.checkBox.isChecked) R.string.selected else R.string.not_selected
                holder.layout.announceForAccessibility("${item.title} ${fragment.getString(stringValue)}")
                CoachUtils.setDescription(fragment.requireActivity(), holder.layout, "${item.title} ${fragment.getString(stringValue)}")
            }
            // Only enabled items get long-press delete. The listener is cleared in the else branch
            // so a recycled holder does not keep a previous item's delete action.
            if (item.isEnabled) {
                holder.layout.setOnLongClickListener {
                    fragment.confirmDelete(item.id)
                    true
                }
            } else {
                holder.layout.setOnLongClickListener(null)
            }
        } else if (holder is HeaderHolder) {
            LevelTheme.applyLevelGroupColor(fragment.act, holder.contentLayout)
            LevelTheme.applyLevelViewColor(fragment.act, holder.titleText)
            // The header is rebound on every notifyDataSetChanged. Clearing the layout first stops
            // the intro content from being appended a second time.
            holder.contentLayout.removeAllViews()
            // The asset is read and parsed again on each header bind. JSONObject.getString throws
            // if the key "intro_packing_children" is absent.
            val str = CoachUtils.readAssetText(fragment.requireActivity(), AppConstants.CONTENT_PATH + ToolIds.myBrareRio() + ".json")
            val string = JSONObject(str).getString("intro_packing_children")
            ContentRenderer.renderContent(
                fragment.requireActivity(),
                fragment.requireActivity().layoutInflater,
                holder.contentLayout,
                string,
                R.dimen.txt_normal,
                R.dimen.padding_large,
                android.R.color.white,
                false
            )
            // An Enter key event or the Done action triggers the add, and empty text is ignored.
            // Returning false leaves the event unconsumed.
            holder.editText.setOnEditorActionListener { _, actionId, event ->
                if (event?.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (holder.editText.text.toString().isNotEmpty()) {
                        val title = holder.editText.text.toString()
                        // One key is generated and used for both the stored record and the
                        // Suggestion id. This way the in-memory item and its stored record share
                        // the key later passed to confirmDelete.
                        val keySP = ToolDataStore.timestampedKey("packing_children")
                        ChangeRepository(fragment.requireActivity()).insertListItem(
                            recordKey = keySP,
                            toolId = "packing_children",
                            value = title,
                            add = true
                        )
                        // The new entry starts out selected. Because it is inserted at index 0, it
                        // appears directly under the header at position 1.
                        val item = Suggestion(keySP, title, true)
                        item.isSelected = true
                        items.add(0, item)
                        CoachUtils.hideSoftKeyboard(fragment.requireActivity(), holder.editText)
                        holder.editText.setText("")
                        holder.editText.announceForAccessibility("${fragment.getString(R.string.added_new_element)} $title")
                        // Inserting at the front shifts every item position by one, so the whole
                        // list is rebound rather than a single row.
                        notifyDataSetChanged()
                    }
                }
                false
            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == itemViewType) {
            CheckItemHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.item_sp_children_item, viewGroup, false))
        } else {
            HeaderHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.item_sp_children_header, viewGroup, false))
        }
    }

    /**
     * Binding the header applies the level colours to titleText and contentLayout and renders
     * intro content into contentLayout.
     */
    inner class HeaderHolder(view: View) : RecyclerView.ViewHolder(view) {
        var titleText: AppCompatTextView = itemView.findViewById(R.id.item_sp_children_title)
        var contentLayout: LinearLayout = itemView.findViewById(R.id.item_sp_children_content)
        var editText: AppCompatEditText = itemView.findViewById(R.id.item_sp_children_edt)
    }

    /**
     * The layout carries the accessibility description and the click and long-click handlers; the
     * checkbox mirrors item.isSelected.
     */
    inner class CheckItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        var layout: LinearLayout = itemView.findViewById(R.id.item_sp_children_layout)
        var text: AppCompatTextView = itemView.findViewById(R.id.item_sp_children_txt)
        var checkBox: AppCompatCheckBox = itemView.findViewById(R.id.item_sp_children_checkbox)
    }
}
