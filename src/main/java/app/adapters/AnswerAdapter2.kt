/*
 * Shows a list of strings as bulleted rows in a RecyclerView, one row per string, each inflated
 * from the same text layout. The bullet appears only in the visible text, while screen readers get
 * the bare string through the content description.
 */
package app.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import gov.va.mobilehealth.ncptsd.couplescoach.R

class AnswerAdapter2(
    private val activity: Activity,
    private val items: ArrayList<String>?
) : RecyclerView.Adapter<AnswerAdapter2.AnswerViewHolder>() {

    override fun getItemCount(): Int {
        // The list must be present by now. The count equals its size, with no header or footer
        // rows.
        return items!!.size
    }

    override fun onBindViewHolder(holder: AnswerViewHolder, position: Int) {
        val str = items!![position]
        holder.text.text = " • $str"
        holder.text.contentDescription = str
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): AnswerViewHolder {
        val v = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.item_answer_txt, viewGroup, false)
        return AnswerViewHolder(v)
    }

    inner class AnswerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: AppCompatTextView = itemView.findViewById(R.id.item_answer_txt)
    }
}
