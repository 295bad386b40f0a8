/*
 * Shows missions as a flat list of single-line rows that share one view type and the search row
 * layout. Each row shows the mission title and uses it as the accessibility description. On tap,
 * the row hands the mission number to ToolDataStore.launchTool rather than starting a screen here.
 * The list must be non-null.
 */
package app.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Mission
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ToolDataStore

class ResourceAdapter (private val act: Activity,
                       private val items: ArrayList<Mission>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val itemViewType = 1

    override fun getItemCount(): Int {
        return items!!.size
    }

    override fun getItemViewType(position: Int): Int {
        // Every position returns the same type, so onCreateViewHolder can ignore viewType.
        return itemViewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items!![position]

        if (holder is ResourceViewHolder) {
            holder.textView.text = item.title

            CoachUtils.setDescription(act, holder.layout, item.title)
            // The lambda captures this row's mission, so a recycled holder launches whichever
            // mission was bound last.
            holder.layout.setOnClickListener { openResource(item, it) }
        }
    }

    private fun openResource(resource: Mission, view: View) {
        // Only the mission number is passed on; ToolDataStore decides what opens.
        ToolDataStore.launchTool(act, resource.number)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(act).inflate(R.layout.item_search_learn, parent, false)
        return ResourceViewHolder(act, view)
    }

    inner class ResourceViewHolder(act: Activity, view: View) : RecyclerView.ViewHolder(view) {
        val layout = itemView!!.findViewById<LinearLayout>(R.id.item_learn_layout)!!
        val textView = itemView!!.findViewById<AppCompatTextView>(R.id.item_learn_txt)!!
    }

}
