/*
 * Lists sub-sentiment strings as buttons and keeps the activity's message field as the single
 * selection. Until a message is chosen, every button is drawn in the themed style. After that,
 * only the button whose text equals the message keeps it, and the rest turn white with black text.
 * A tap writes the text into activity.message, refreshes the send button and redraws all rows.
 */
package app.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_love_notes.Act_sub_sentiments
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme

/**
 * Sub-sentiment list adapter for love notes message building.
 */
class SubSentimentAdapter(
    private val activity: Act_sub_sentiments,
    private val subSentiments: ArrayList<String>?
) : RecyclerView.Adapter<SubSentimentAdapter.SubSentimentViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubSentimentViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_sub_sentiment, parent, false)
        return SubSentimentViewHolder(view)
    }

    override fun onBindViewHolder(holder: SubSentimentViewHolder, position: Int) {
        val item = subSentiments!![position]
        holder.button.text = item
        // With no message yet every option is highlighted; otherwise only the matching one.
        var isSelected = false
        // The message is read with .length, so it must be non-null.
        val messageLength = activity.message.length
        // An empty message highlights every option but leaves isSelected false, so no button's
        // description says selected.
        if (messageLength == 0) {
            holder.button.setBackgroundResource(LevelTheme.getButtonDrawable(activity))
            holder.button.setTextColor(Color.WHITE)
        } else if (activity.message == item) {
            isSelected = true
            holder.button.setBackgroundResource(LevelTheme.getButtonDrawable(activity))
            holder.button.setTextColor(Color.WHITE)
        } else {
            holder.button.setBackgroundResource(R.drawable.custom_btn_white)
            holder.button.setTextColor(ContextCompat.getColor(activity, R.color.black))
        }
        // Only the matching button gets the literal ", selected" suffix for screen readers.
        holder.button.contentDescription = if (isSelected) "$item, selected" else item
        holder.button.setOnClickListener {
            // The message is set before updateSendButton and the refresh, so both see the new
            // choice, and the list then leaves its all-highlighted state.
            activity.message = item
            activity.updateSendButton()
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return subSentiments!!.size
    }

    inner class SubSentimentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val button: AppCompatButton = itemView.findViewById(R.id.sub_sentiment_btn)
    }
}
