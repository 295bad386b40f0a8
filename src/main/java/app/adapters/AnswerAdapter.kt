/*
 * Shows a list of answer strings followed by one extra footer row that holds a delete button.
 * getItemCount adds one slot and getItemViewType maps that last position to the footer type, so
 * onCreateViewHolder inflates the footer layout there and an answer row everywhere else. Each
 * answer row compares its text with the activity's getSelectedAnswer to choose a themed or a plain
 * style. Tapping a row calls selectAnswer and redraws the whole list so the highlight moves, and
 * the footer button hands off to showDeleteConfirm.
 */
package app.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_love_notes.Act_question_select_answer
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme

/**
 * Answer selection adapter with a footer delete button.
 */
class AnswerAdapter(
    private val activity: Act_question_select_answer,
    private val answerItems: ArrayList<String>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // View type markers for footer and answer rows.
    private val answerType = 1
    /**
     * onCreateViewHolder treats any view type other than answerType as the footer, so this value
     * only needs to differ from answerType.
     */
    private val footerType = 0

    // Bind answer text and highlight the currently selected answer.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Footer holders skip this branch because the footer position has no entry in answerItems.
        if (holder is AnswerViewHolder) {
            val item = answerItems[position]
            holder.textView.text = item
            // Matching is by text, so every row whose text equals the selected answer gets the
            // highlight.
            if (item == activity.getSelectedAnswer()) {
                holder.textView.setBackgroundResource(LevelTheme.getBorderDrawable(activity))
                holder.textView.setTextColor(Color.WHITE)
            } else {
                // Both branches set the background and the text colour because holders are
                // recycled, and a reused row would otherwise keep an earlier highlight.
                holder.textView.setBackgroundResource(R.drawable.border_bg)
                holder.textView.setTextColor(ContextCompat.getColor(activity, R.color.black))
            }
            holder.textView.setOnClickListener {
                // position and item are captured when the row is bound, and the full refresh that
                // follows rebinds every row so the old highlight is cleared.
                activity.selectAnswer(position, item)
                notifyDataSetChanged()
            }
        } else if (holder is FooterViewHolder) {
            LevelTheme.applyLevelButtonStyle(activity, holder.button)
            holder.button.setOnClickListener {
                activity.showDeleteConfirm()
            }
        }
    }

    // Items + 1 to account for the footer.
    override fun getItemCount(): Int {
        // For example, three answers give four rows: positions 0 to 2 are answers and 3 is the
        // footer. An empty list still shows the footer.
        return answerItems.size + 1
    }

    // Footer occupies the last position in the list.
    override fun getItemViewType(position: Int): Int {
        // The position equals answerItems.size only for the last row, which is the footer.
        return if (position == answerItems.size) footerType else answerType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == answerType) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_answer, parent, false)
            AnswerViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_answer_footer, parent, false)
            FooterViewHolder(view)
        }
    }

    inner class AnswerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textView: AppCompatTextView = itemView.findViewById(R.id.item_answer_txt)
    }

    inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val button: AppCompatButton = itemView.findViewById(R.id.item_answer_footer_btn_delete)
    }
}
