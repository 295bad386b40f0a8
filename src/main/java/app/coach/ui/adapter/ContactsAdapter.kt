/*
 * Lists contacts below a header row that has no bound content; position n maps to items[n - 1].
 * Tapping a contact starts an ACTION_VIEW intent on its URI under
 * ContactsContract.Contacts.CONTENT_URI, and long-pressing passes its id to the fragment's delete
 * dialog. When a contact's relationship field is set, it is parsed as a URI and loaded into the
 * round image with Picasso. Each contact holder themes its row and sizes its image once, when it
 * is created.
 */
package app.coach.ui.adapter

import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.model.Contact
import app.brarerio.fragments.ContactsChooseFragment
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme

class ContactsAdapter(val fragment: ContactsChooseFragment, private val items: ArrayList<Contact>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var headerViewType = 0
    private val itemViewType = 1

    /**
     * The extra row is the header, so zero contacts still yield one row.
     */
    override fun getItemCount(): Int {
        return items.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) headerViewType else itemViewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ContactHolder) {
            // Position 0 is the header, so position 1 reads items[0].
            val item = items[position - 1]
            holder.nameText.text = item.name
            CoachUtils.setDescription(fragment.requireActivity(), holder.layout, "${item.name} ${fragment.getString(R.string.long_press_to_delete)}")
            holder.layout.setOnClickListener {
                val contactPickerIntent = Intent(Intent.ACTION_VIEW)

                // The id is appended as a path segment, e.g. id 42 gives CONTENT_URI followed by
                // "/42".
                contactPickerIntent.data = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, item.id.toString())
                fragment.startActivity(contactPickerIntent)
            }
            // When no image URI is present, any pending Picasso request for this view is cancelled
            // before clearing it. This keeps a recycled view from later receiving the previous
            // contact's image.
            if (item.relationship != null) {
                Picasso.get().load(Uri.parse(item.relationship)).into(holder.image)
            } else {
                Picasso.get().cancelRequest(holder.image)
                holder.image.setImageDrawable(null)
            }
            // Unlike the checklist adapters, every contact gets long-press delete regardless of
            // any flag.
            holder.layout.setOnLongClickListener {
                fragment.showDeleteContactDialog(item.id)
                true
            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == itemViewType) {
            ContactHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.item_contact_w_img, viewGroup, false))
        } else {
            ContactHeaderHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.item_contact_header_sp, viewGroup, false))
        }
    }

    inner class ContactHolder(view: View) : RecyclerView.ViewHolder(view) {
        var layout: LinearLayout = itemView.findViewById(R.id.item_contact_layout)
        var image: CircleImageView = itemView.findViewById(R.id.item_contact_img)
        var nameText: AppCompatTextView = itemView.findViewById(R.id.item_contact_txt_name)

        /**
         * The init block runs once per created holder, not on each bind. The image becomes a
         * square a ninth of the value from getRealScreenWidth, with integer division, e.g. 1080
         * gives 120.
         */
        init {
            LevelTheme.applyLevelButtonBackground(fragment.requireActivity(), layout)
            image.layoutParams.width = CoachUtils.getRealScreenWidth(fragment.activity) / 9
            image.layoutParams.height = CoachUtils.getRealScreenWidth(fragment.activity) / 9
        }
    }

    /**
     * The header holder has no fields; onBindViewHolder matches only ContactHolder, so the header
     * is never bound.
     */
    inner class ContactHeaderHolder(view: View) : RecyclerView.ViewHolder(view)
}
