/*
 * Shows a packing checklist of Suggestion items under one header row, in which position 0 holds a
 * themed text field and position n maps to items[n - 1]. Checking a box or tapping a row updates
 * item.isSelected in the shared items list and refreshes the row's spoken state. Long-pressing an
 * enabled item passes its id to the fragment's confirmDelete. Submitting text from the header
 * stores an entry with tool id "packing_list" via ChangeRepository, adds it selected at the top of
 * items and rebinds everything.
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
import app.brarerio.fragments.PackageListFragment
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ToolDataStore

class PackingChecklistAdapter(private val fragment: PackageListFragment, private val items: ArrayList<Suggestion>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var headerViewType = 0
    private val itemViewType = 1

    /**
     * The count includes the header row, e.g. 5 items give 6 rows.
     */
    override fun getItemCount(): Int {
        return items.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            headerViewType
        } else itemViewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CheckItemHolder) {
            // Rows after the header are shifted by one, so position 1 binds items[0].
            val item = items[position - 1]
            holder.text.text = item.title
            var desc = fragment.getString(R.string.selected)
            // The listener is cleared first so that setting isChecked on a recycled holder cannot
            // update whichever item the holder showed before.
            holder.checkBox.setOnCheckedChangeListener(null)
            if (item.isSelected) {
                holder.checkBox.isChecked = true
            } else {
                desc = fragment.getString(R.string.not_selected)
                holder.checkBox.isChecked = false
            }
            CoachUtils.setDescription(fragment.requireActivity(), holder.layout, "${item.title} $desc")
            holder.checkBox.setOnCheckedChangeListener { _, isChecked -> item.isSelected = isChecked }
            // Toggling the checkbox fires the check listener, which keeps item.isSelected in step
            // before the new state is announced and described.
            holder.layout.setOnClickListener {
                holder.checkBox.isChecked = !holder.checkBox.isChecked
                val stringValue = if (holder.checkBox.isChecked) R.string.selected else R.string.not_selected
                holder.layout.announceForAccessibility("${item.title} ${fragment.getString(stringValue)}")
                CoachUtils.setDescription(fragment.requireActivity(), holder.layout, "${item.title} ${fragment.getString(stringValue)}")

            }
            // A disabled item has its long-press listener removed, so a reused holder cannot offer
            // delete for it.
            if (item.isEnabled) {
                holder.layout.setOnLongClickListener {
                    fragment.confirmDelete(item.id)
                    true
                }
            } else {
                holder.layout.setOnLongClickListener(null)
            }
        } else if (holder is HeaderHolder) {
            LevelTheme.applyLevelGroupColor(fragment.act, holder.layout)
            // The Enter key or the Done action adds the text unless it is empty. The handler
            // returns false, so the event is not consumed.
            holder.editText.setOnEditorActionListener { _, actionId, event ->
                if (event?.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (holder.editText.text.toString().isNotEmpty()) {
                        val title = holder.editText.text.toString()
                        // The timestamped key becomes both the stored record key and the new
                        // item's id, which confirmDelete later receives.
                        val keyPL = ToolDataStore.timestampedKey("packing_list")
                        ChangeRepository(fragment.requireActivity()).insertListItem(
                            recordKey = keyPL,
                            toolId = "packing_list",
                            value = title,
                            add = true
                        )
                        val item = Suggestion(keyPL, title, true)
                        item.isSelected = true
                        // Index 0 places the new, preselected entry just below the header.
                        items.add(0, item)
                        CoachUtils.hideSoftKeyboard(fragment.requireActivity(), holder.editText)
                        holder.editText.setText("")
                        holder.editText.announceForAccessibility("${fragment.getString(R.string.added_new_element)} $title")
                        // Every existing item moves down one position, so the whole data set is
                        // rebound.
                        notifyDataSetChanged()
                    }
                }
                false
            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == itemViewType) {
            CheckItemHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.item_sp_packing_item, viewGroup, false))
        } else {
            HeaderHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.item_sp_packing_header, viewGroup, false))
        }
    }

    /**
     * The header's layout takes the level group colour on each bind; editText is where new entries
     * are typed.
     */
    inner class HeaderHolder(view: View) : RecyclerView.ViewHolder(view) {
        var layout: LinearLayout = itemView.findViewById(R.id.item_sp_packing_layout)
        var editText: AppCompatEditText = itemView.findViewById(R.id.item_sp_packing_edt)
    }

    /**
     * The layout receives the description and the click and long-click handlers for the row.
     */
    inner class CheckItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        var layout: LinearLayout = itemView.findViewById(R.id.item_sp_packing_layout)
        var text: AppCompatTextView = itemView.findViewById(R.id.item_sp_packing_txt)
        var checkBox: AppCompatCheckBox = itemView.findViewById(R.id.item_sp_packing_checkbox)
    }
}
