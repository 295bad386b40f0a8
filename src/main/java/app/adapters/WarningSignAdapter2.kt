/*
 * Shows warning signs as checkable rows placed between a fixed header and a footer whose text
 * field adds a new sign. Adapter positions are shifted by one: position 0 is the header, positions
 * 1 to items.size map to items[position - 1], and items.size + 1 is the footer. Tapping a row
 * flips the item's isExpanded flag, which drives both its checkbox and its spoken description.
 * Submitting footer text saves it through WarningSignDb, calls the fragment's addRound and shows a
 * toast a moment later.
 */
package app.adapters

import android.app.Activity
import android.os.Handler
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.model.ExpandableText
import app.timeout.finalstep.TimeOutRoundsFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.WarningSignDb
import gov.va.mobilehealth.ncptsd.couplescoach.R

class WarningSignAdapter2(
    private val activity: Activity,
    private val fragment: TimeOutRoundsFragment,
    private val items: ArrayList<ExpandableText>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The header, item and footer types must stay distinct, because getItemViewType and
     * onCreateViewHolder both pick layouts by comparing against them.
     */
    private var headerViewType = 0
    private val itemViewType = 1
    private val footerViewType = 2

    override fun getItemCount(): Int {
        // Two extra positions hold the header and footer. An empty list still gives a count of 2,
        // showing only those two rows.
        return items.size + 2
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            headerViewType
        } else if (position == items.size + 1) {
            footerViewType
        } else {
            itemViewType
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is WarningSignViewHolder) {
            // Subtracting one skips the header, so position 1 reads items[0].
            val item = items[position - 1]
            holder.text.text = item!!.text
            holder.checkBox.isChecked = item.isExpanded
            // The click changes the ExpandableText object itself, so the checked state survives
            // when this row is bound again.
            holder.layout.setOnClickListener { v: View? ->
                toggleItem(
                    item,
                    holder,
                    this,
                    v
                )
            }

            if (item.isExpanded) {
                holder.layout.contentDescription =
                    item.text + " " + activity.getString(R.string.checked)
            } else {
                holder.layout.contentDescription = item.text
            }
        } else if (holder is FooterViewHolder) {
            //Add new Item Edit txt
            holder.editText.setOnEditorActionListener { v: TextView, actionId: Int, event: KeyEvent? ->
                onEditorAction(
                    this,
                    holder,
                    v,
                    actionId,
                    event
                )
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == itemViewType) {
            val v = LayoutInflater.from(activity).inflate(R.layout.item_warning_sign, parent, false)
            return WarningSignViewHolder(v)
        }

        return if (viewType == headerViewType) {
            val v = LayoutInflater.from(activity)
                .inflate(R.layout.item_warning_sign_header_to_do, parent, false)
            HeaderViewHolder(v)
        } else {
            val v = LayoutInflater.from(fragment.activity)
                .inflate(R.layout.item_warning_sign_footer, parent, false)
            FooterViewHolder(v)
        }
    }

    inner class WarningSignViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val layout: LinearLayout = itemView.findViewById(R.id.item_ws_layout)
        val text: AppCompatTextView = itemView.findViewById(R.id.item_ws_txt_txt)
        val checkBox: AppCompatCheckBox = itemView.findViewById(R.id.item_ws_checkbox)
    }

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)

    inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val editText: AppCompatEditText = itemView.findViewById(R.id.item_ws_edt)
    }

    /**
     * Hides the keyboard, stores the text as a new sign, then asks the fragment to add a round.
     * This method does not change the adapter's items list.
     */
    fun addNewItem(text: String, edt: AppCompatEditText) {
        val db = WarningSignDb(fragment.requireActivity())
        //Hide keyboard
        CoachUtils.hideSoftKeyboard(fragment.requireActivity(), edt)
        db.insert(text, true)
        fragment.addRound()

        // The no-argument Handler posts to the current thread's looper, so the toast appears about
        // 300 ms after the save.
        Handler().postDelayed({ showAddedToast(this) }, 300)
    }

    private fun toggleItem(
        item: ExpandableText,
        holder: RecyclerView.ViewHolder,
        adapter: WarningSignAdapter2,
        v: View?
    ) {
        // This repeats the bind-time logic directly on the holder, so the checkbox and description
        // update at once without notifying the adapter.
        item.isExpanded = !item.isExpanded
        val h = holder as WarningSignViewHolder
        h.checkBox.isChecked = item.isExpanded

        if (item.isExpanded) {
            h.layout.contentDescription =
                item.text + " " + adapter.activity.getString(R.string.checked)
        } else {
            h.layout.contentDescription = item.text
        }
    }

    private fun onEditorAction(
        adapter: WarningSignAdapter2,
        holder: RecyclerView.ViewHolder,
        v: TextView,
        actionId: Int,
        event: KeyEvent?
    ): Boolean {
        // Accepts the search or done action, or an Enter key-down event. Any other action adds
        // nothing.
        if (actionId == EditorInfo.IME_ACTION_SEARCH
            || actionId == EditorInfo.IME_ACTION_DONE
            || event != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER
        ) {
            // Empty input is skipped. Any non-empty text, including a single space, is saved as a
            // new sign.
            if (v.length() > 0) {
                val str = v.text.toString()
                val h = holder as FooterViewHolder
                adapter.addNewItem(str, h.editText)
                // The field is cleared only after addNewItem has received the text.
                h.editText.setText("")
            }
        }
        // Returning true consumes every editor action, including ones that added nothing.
        return true
    }

    private fun showAddedToast(adapter: WarningSignAdapter2) {
        Toast.makeText(adapter.fragment.activity, R.string.added_new_ws, Toast.LENGTH_LONG)
            .show()
    }
}
