/*
 * Shows a list of Thought records in a RecyclerView, one row per record, with three text views for
 * its affect, feel and because fields. Each bind also sets a spoken description that joins the
 * three fields with localized prefixes and tints the row's bottom strip with the level theme.
 * Tapping a row opens Act_new_i_message with that Thought in the "imessage" extra.
 */
package app.adapters

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.model.Thought
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_i_messages.Act_new_i_message
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.R
import java.text.SimpleDateFormat

class IMessagesAdapter(private val activity: Activity, private val items: ArrayList<Thought>?) :
    RecyclerView.Adapter<IMessagesAdapter.IMessageHolder>() {

    private val dateFormat = SimpleDateFormat("MM/dd/yy")

    /**
     * The list given to the constructor must not be null, because the count is read through a
     * non-null assertion.
     */
    override fun getItemCount() = items!!.size

    inner class IMessageHolder(view: View) : RecyclerView.ViewHolder(view) {
        val layout: LinearLayout = itemView.findViewById(R.id.item_imessage_layout)
        val layoutBottom: LinearLayout = itemView.findViewById(R.id.item_imessage_layout_bottom)
        val affectText: AppCompatTextView = itemView.findViewById(R.id.item_imessage_txt_affect)
        val feelText: AppCompatTextView = itemView.findViewById(R.id.item_imessage_txt_feel)
        val becauseText: AppCompatTextView = itemView.findViewById(R.id.item_imessage_txt_because)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup,
                                    viewType: Int): IMessageHolder {
        return IMessageHolder(
            LayoutInflater.from(viewGroup.context).inflate(R.layout.item_imessages, viewGroup, false)
        )
    }

    override fun onBindViewHolder(holder: IMessageHolder, position: Int) {
        val thought = items!![position]
        // Builds a three-line accessibility description, one line per field, each preceded by its
        // localized lead-in such as the when_my_loved_one string.
        val desc = "${activity.getString(R.string.when_my_loved_one)} ${thought.affect}\n" +
                "${activity.getString(R.string.i_feel_np)} ${thought.feel}\n" +
                "${activity.getString(R.string.because_np)} ${thought.because}"

        // The tint is applied on every bind, so recycled rows always pick up the current level
        // colour.
        LevelTheme.applyLevelGroupTranslucentColor(activity, holder.layoutBottom)
        holder.layout.contentDescription = desc
        holder.affectText.text = thought.affect
        holder.feelText.text = thought.feel
        holder.becauseText.text = thought.because

        // The listener is set again on every bind so that a recycled holder opens the Thought now
        // at this position. It does not keep the Thought it was first bound to.
        holder.layout.setOnClickListener {
            val intent = Intent(activity, Act_new_i_message::class.java)
            // Passing the Thought as an Intent extra requires its type to be Parcelable or
            // Serializable.
            intent.putExtra("imessage", thought)
            activity.startActivity(intent)
        }
    }
}
