/*
 * Lists numbered response rows for the show-understanding responses screen and checks the row
 * whose string equals the activity's audioFileName. The activity owns the selection. Tapping a row
 * sends that row's string to changeAudioFileName, and each bind reads audioFileName again to
 * decide the check mark and spoken description. Every row uses the same view type and layout.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_active_listening.Acts_al_myself.Acts_show_understanding.Act_al_show_underst_responses
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.R

class ResponseAdapter(
    private val activity: Act_al_show_underst_responses,
    private val items: ArrayList<String>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The same type is returned for every position, and onCreateViewHolder always builds a
     * ResponseViewHolder, so the type check in onBindViewHolder always passes.
     */
    private val itemViewType = 1

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return itemViewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ResponseViewHolder) {
            val item = items[position]
            // Labels are 1-based: position 0 shows the response string followed by " 1". The item
            // string itself is never displayed, only compared.
            holder.text.text = activity.getString(R.string.response) + " " + (position + 1)
            // Selection is plain string equality with the activity's audioFileName. If the list
            // holds the same string twice, every matching row shows the check.
            if (activity.audioFileName == item) {
                holder.check.visibility = View.VISIBLE
                CoachUtils.setDescription(
                    activity, holder.layout,
                    activity.getString(R.string.response) + " " + (position + 1) + " " + activity.getString(
                        R.string.checked
                    )
                )
            } else {
                // INVISIBLE, unlike GONE, keeps the check's space in the layout for unchecked
                // rows.
                holder.check.visibility = View.INVISIBLE
                CoachUtils.setDescription(
                    activity, holder.layout,
                    activity.getString(R.string.response) + " " + (position + 1)
                )
            }
            holder.layout.setOnClickListener { v: View ->
                onItemClick(
                    this,
                    item!!,
                    v
                )
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(activity).inflate(R.layout.item_al_response, parent, false)
        return ResponseViewHolder(v)
    }

    inner class ResponseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val layout: LinearLayout = itemView.findViewById(R.id.item_al_response_layout)
        val text: AppCompatTextView = itemView.findViewById(R.id.item_al_response_txt_txt)
        val check: AppCompatImageView = itemView.findViewById(R.id.item_al_response_check)
    }

    private fun onItemClick(
        adapter: ResponseAdapter,
        item: String?,
        v: View?
    ) {
        // This only tells the activity about the new choice. Nothing in this adapter rebinds rows
        // afterwards, so the check marks change only when rows are bound again.
        adapter.activity.changeAudioFileName(item!!)
    }
}
