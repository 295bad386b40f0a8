/*
 * Binds each Note to a row whose image and text are shown or hidden on their own, with a spoken
 * description built from whatever is shown. RecyclerView inflates item_appreciation through
 * onCreateViewHolder and fills it through onBindViewHolder. The click listener set while binding
 * hands the bound Note to openAppreciation, which starts Act_new_appreciation. The adapter reads
 * the list reference it was given, so changes to that list show only after the caller notifies the
 * adapter.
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
import app.model.Note
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_showing_appreciation.Act_new_appreciation
import gov.va.mobilehealth.ncptsd.couplescoach.R

/**
 * Shows appreciation notes as rows of an optional image and optional text. Tapping a row opens it
 * for editing.
 */
class AppreciationsAdapter(
    private val activity: Activity, private val items: ArrayList<Note>
) : androidx.recyclerview.widget.RecyclerView.Adapter<AppreciationsAdapter.AppreciationViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: AppreciationViewHolder, position: Int) {
        // A non-null label is parsed as the image's URI string, and content drives the text.
        val current = items[position]
        // Spoken text is built only from the parts that are shown.
        val contentDescription = StringBuilder()
        //image
        if (current.label != null) {
            // recycled holders may have been hidden before
            holder.image.visibility = View.VISIBLE
            // Glide ties the load to the activity. thumbnail(0.7f) shows a copy at 70% of full
            // size until the full image arrives.
            Glide.with(activity)
                .load(Uri.parse(current.label))
                .thumbnail(0.7f)
                .into(holder.image)
            // For example, a note with an image and content "Thanks" gets the image string, a
            // newline, then "Thanks" and a newline.
            contentDescription.append(activity.getString(R.string.image)).append("\n")
        } else {
            holder.image.visibility = View.GONE
        }
        //text
        if (current.content.isNotEmpty()) {
            holder.text.visibility = View.VISIBLE
            holder.text.text = current.content
            contentDescription.append(current.content).append("\n")
        } else {
            holder.text.visibility = View.GONE
        }
        // Set on every bind, so a recycled row never keeps an earlier note's description.
        holder.layout.contentDescription = contentDescription
        //on click
        holder.layout.setOnClickListener {
            // current is captured per bind, so a reused holder opens the note it now shows.
            openAppreciation(current, it)
        }
    }

    /**
     * The it parameter is not read; only the Note decides what opens.
     */
    private fun openAppreciation(appreciation: Note, it: View?) {
        val intent = Intent(activity, Act_new_appreciation::class.java)
        // The whole Note travels under the "appreciation" extra, which the editor reads.
        intent.putExtra("appreciation", appreciation)
        activity.startActivity(intent)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): AppreciationViewHolder {
        return AppreciationViewHolder(
            LayoutInflater.from(viewGroup.context).inflate(R.layout.item_appreciation, viewGroup, false)
        )
    }

    /**
     * The views are looked up once per inflated row and reused across binds.
     */
    inner class AppreciationViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        var layout = itemView.findViewById<LinearLayout>(R.id.item_appreciation_layout)
        var image = itemView.findViewById<androidx.appcompat.widget.AppCompatImageView>(R.id.item_appreciation_img)
        var text = itemView.findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.item_appreciation_txt)
    }

}
