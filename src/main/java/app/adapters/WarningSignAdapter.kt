/*
 * Drives the warning-sign step of a time-out plan. ExpandableText signs the user can tick sit
 * between a header with intro text and a footer with a text field for adding a sign. Adapter
 * positions are offset by one against the items list, because position 0 is the header and the
 * last position is the footer. Ticking a sign flips its isExpanded flag and tells the fragment to
 * update its next button. Submitting the footer field calls saveNewItem, which stores the text in
 * WarningSignDb, calls the fragment's addItem and shows a delayed confirmation toast.
 */
package app.adapters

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
import app.timeout.prep.TimeOutPrepTwoFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.WarningSignDb
import gov.va.mobilehealth.ncptsd.couplescoach.R

/**
 * The fragment supplies the strings, the activity used for inflation and the database, and the
 * updateNextButton and addItem callbacks.
 */
class WarningSignAdapter(
    private val frag: TimeOutPrepTwoFragment,
    private val items: ArrayList<ExpandableText>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Three row kinds: 0 is the header, 1 a warning sign, and 2 the footer.
     */
    private var headerType = 0
    private val itemType = 1
    private val footerType = 2

    // Function for handling clicks on each item
    private fun toggleItem(item: ExpandableText, holder: RecyclerView.ViewHolder, adapter: WarningSignAdapter, view: View) {
        // Toggle card checked state
        item.isExpanded = !item.isExpanded

        // Update checkbox state
        val viewHolder = holder as WarningSignViewHolder
        // isExpanded acts as a sign's checked state, and the checkbox mirrors it directly.
        viewHolder.checkBox.isChecked = item.isExpanded
        // Checked rows are described as the text plus a localized checked word; unchecked rows use
        // the bare text, with no unchecked word.
        if (item.isExpanded) {
            // Update UI for accessibility
            with(viewHolder.layout) {
                contentDescription = item.text + " " + adapter.frag.getString(R.string.checked)
            }
        } else {
            // Update UI for accessibility
            with(viewHolder.layout) {
                contentDescription = item.text
            }
        }

        // Update next button state
        adapter.frag.updateNextButton()
    }

    // Function for handling clicks on add new warning sign button
    private fun onEditorAction(adapter: WarningSignAdapter, holder: RecyclerView.ViewHolder,
                               view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Search or done action, or return/enter key
        if (actionId == EditorInfo.IME_ACTION_SEARCH ||
            actionId == EditorInfo.IME_ACTION_DONE ||
            event != null && event.action == KeyEvent.ACTION_DOWN &&
            event.keyCode == KeyEvent.KEYCODE_ENTER) {

            // Text cannot be empty
            if (view.text.isNotEmpty()) {
                // Save item to DB
                val txt = view.text.toString()
                // This is reached only on a search or done IME action, or an Enter key-down, and
                // only with non-empty text. The listener is set only on footer holders, so the
                // cast holds. The field is cleared after saving, so the same text is not submitted
                // a second time.
                val footer = holder as WarningSignFooterViewHolder
                adapter.saveNewItem(txt, footer.editText)
                // Clear the edit text
                footer.editText.setText("")
            }
        }
        // Every editor action is reported as handled, including ones that saved nothing, so the
        // TextView skips its default action handling.
        return true
    }

    private fun showAddedToast(adapter: WarningSignAdapter) {
        // Called from saveNewItem after a 300 ms delay, so the toast appears after the keyboard is
        // hidden and addItem has run.
        Toast.makeText(adapter.frag.activity,
            R.string.added_new_ws, Toast.LENGTH_LONG).show()
    }

    override fun getItemCount(): Int {
        // Two rows are added for the header and footer. For example, 3 signs give 5 positions:
        // header at 0, signs at 1 to 3 and the footer at 4. With no signs, the header and footer
        // are still shown.
        return items.size + 2
    }

    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return headerType
        } else if (position == items.size + 1) {
            return footerType
        } else {
            return itemType
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        if (holder is WarningSignViewHolder) {
            // Position 1 is the first sign, so pos - 1 maps back into items; for example, pos 3
            // reads items[2].
            val item = items[pos - 1]

            // Update text
            holder.text.text = item.text
            // Update checkbox
            holder.checkBox.isChecked = item.isExpanded
            // Update UI for accessibility
            holder.layout.contentDescription = if (item.isExpanded) item.text + " " + frag.getString(R.string.checked) else item.text

            // Set onClickListener for checking and un-checking this item
            holder.layout.setOnClickListener { view: View -> toggleItem(item, holder, this, view) }

        } else if (holder is WarningSignFooterViewHolder) {
            // Add an onEditorAction listener
            holder.editText.setOnEditorActionListener { view, actionId, event ->
                onEditorAction(this, holder, view, actionId, event)
            }
        } else if (holder is WarningSignHeaderViewHolder) {
            // Update text with details coming from string.xml
            holder.headerText.text = CoachUtils.fromHtml(frag.getString(R.string.how_do_know_start_feel_revved))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder

        // Any type other than item or header, which here means footerType 2, gets the footer
        // layout.
        if (viewType == itemType) {
            val inflatedView = LayoutInflater.from(frag.activity)
                .inflate(R.layout.item_warning_sign, parent, false)
            viewHolder = WarningSignViewHolder(inflatedView)
        } else if (viewType == headerType) {
            val inflatedView = LayoutInflater.from(frag.activity)
                .inflate(R.layout.item_warning_sign_header, parent, false)
            viewHolder = WarningSignHeaderViewHolder(inflatedView)
        } else {
            val inflatedView = LayoutInflater.from(frag.activity)
                .inflate(R.layout.item_warning_sign_footer, parent, false)
            viewHolder = WarningSignFooterViewHolder(inflatedView)
        }

        return viewHolder
    }

    fun saveNewItem(text: String, edt: AppCompatEditText) {
        // A new WarningSignDb is created on every save, using the fragment's activity as context.
        val db = WarningSignDb(frag.requireActivity())

        // Hide keyboard
        CoachUtils.hideSoftKeyboard(frag.requireActivity(), edt)

        // Insert into DB
        db.insert(text, true)

        // addItem is called only after the insert, so whatever the fragment reads back can include
        // the new sign. The toast is then posted 300 ms later through a Handler on the current
        // thread's looper.
        frag.addItem()

        // Show a Toast
        Handler().postDelayed({ showAddedToast(this) }, 300)

    }

    inner class WarningSignViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var layout = itemView.findViewById<View>(R.id.item_ws_layout) as LinearLayout
        var text = itemView.findViewById<View>(R.id.item_ws_txt_txt) as AppCompatTextView
        var checkBox = itemView.findViewById<View>(R.id.item_ws_checkbox) as AppCompatCheckBox
    }

    inner class WarningSignHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val headerText = itemView.findViewById<View>(R.id.item_ws_header_txt) as AppCompatTextView
    }

    inner class WarningSignFooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * The field's editor-action listener is not set here; onBindViewHolder sets it and
         * replaces it on every bind.
         */
        var editText = itemView.findViewById<View>(R.id.item_ws_edt) as AppCompatEditText
    }
}
