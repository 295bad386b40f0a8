/*
 * Lists strength entries, each with an optional image and optional text, and opens an editor
 * screen when an entry is tapped. onBindViewHolder shows or hides the image and text for each
 * Reminder and builds a matching accessibility description. The click handler passes the tapped
 * Reminder to Act_new_strength.
 */
package app.adapters

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import app.model.Reminder
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_my_strenghts.Act_new_strength
import gov.va.mobilehealth.ncptsd.couplescoach.R

class StrengthAdapter(
    private val activity: Activity, private val items: ArrayList<Reminder>
) : androidx.recyclerview.widget.RecyclerView.Adapter<StrengthAdapter.StrengthViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The label field holds the image URI string and content holds the text; each part is hidden
     * when missing so recycled rows lose the previous item's parts.
     */
    override fun onBindViewHolder(holder: StrengthViewHolder, position: Int) {
        var current = items[position]
        // Builds the spoken description from the parts that are shown. Example: a label and
        // content "Patience" give the localized image word, a newline, then "Patience" and a
        // newline; with neither, it stays empty.
        val contentDescription = StringBuilder()
        //image
        if(current.label != null){
            // recycled holders may have been hidden before
            holder.image.visibility = View.VISIBLE
            // Glide first shows a thumbnail at 70% of the full size, then the full image.
            Glide.with(activity)
                .load(Uri.parse(current.label))
                .thumbnail(0.7f)
                .into(holder.image)
            contentDescription.append(activity.getString(R.string.image)).append("\n")
        }else{
            holder.image.visibility = View.GONE
        }
        //text
        if(current.content.isNotEmpty()){
            holder.text.visibility = View.VISIBLE
            holder.text.text = current.content
            contentDescription.append(current.content).append("\n")
        }else{
            holder.text.visibility = View.GONE
        }
        // Assigned on every bind so a recycled row never keeps the previous item's description.
        holder.layout.contentDescription = contentDescription
        //on click
        holder.layout.setOnClickListener {
            // Captures this row's Reminder, so the tap opens the entry shown at bind time.
            openStrength(current, it)
        }
    }

    private fun openStrength(strength: Reminder, it:View?) {
        val intent = Intent(activity, Act_new_strength::class.java)
        // Passing the whole Reminder as an extra requires Reminder to be Serializable or
        // Parcelable.
        intent.putExtra("strength", strength)
        activity.startActivity(intent)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): StrengthViewHolder {
        return StrengthViewHolder(
            LayoutInflater.from(viewGroup.context).inflate(R.layout.item_strenght, viewGroup, false)
        )
    }

    /**
     * The layout is the click target and carries the description; image and text are toggled per
     * item.
     */
    inner class StrengthViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        var layout = itemView.findViewById<LinearLayout>(R.id.item_strength_layout)
        var image = itemView.findViewById<androidx.appcompat.widget.AppCompatImageView>(R.id.item_strength_img)
        var text = itemView.findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.item_strength_txt)
    }

}
