/*
 * Shows the Icon list as circular sticker images, with isSelected marking the chosen one. A
 * selected sticker gets a full padding_xx_small themed border and is announced and focused through
 * CoachUtils2. The others get a third of that width in a neutral colour. A tap first passes the
 * icon to the activity's showSelectedSticker, then sets its flag, clears the flag on icons with a
 * different image, and redraws all rows. The list is dereferenced with !! throughout, so it must
 * not be null.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.model.content.Icon
import de.hdodenhof.circleimageview.CircleImageView
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_love_notes.Act_stickers
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme

/**
 * Sticker selection adapter for the love notes stickers screen.
 */
class StickerAdapter(
    val activity: Act_stickers,
    private val stickers: ArrayList<Icon>?
) : RecyclerView.Adapter<StickerAdapter.StickerViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StickerViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_sticker, parent, false)
        return StickerViewHolder(view)
    }

    override fun onBindViewHolder(holder: StickerViewHolder, position: Int) {
        val item = stickers!![position]
        holder.image.setImageResource(CoachUtils.getDrawableResourceId(activity, item.image))
        if (item.isSelected) {
            // The selected border is three times the unselected width; for example, 6 px against 2
            // px.
            holder.image.setBorderWidth(activity.resources.getDimensionPixelSize(R.dimen.padding_xx_small))
            holder.image.setBorderColor(
                ContextCompat.getColor(activity, LevelTheme.getLevelBgColor(activity))
            )
        } else {
            holder.image.setBorderWidth(activity.resources.getDimensionPixelSize(R.dimen.padding_xx_small) / 3)
            holder.image.setBorderColor(ContextCompat.getColor(activity, R.color.btn_border))
        }
        // The spoken label joins the sticker string and the icon's contentDescription, and
        // isSelected is passed so the helper can mark the chosen state.
        CoachUtils.setSelectedDescription(
            activity,
            holder.layout,
            activity.getString(R.string.sticker) + " " + item.contentDescription,
            item.isSelected
        )
        if (item.isSelected) {
            CoachUtils2.scheduleAnnounceAndFocus(holder.layout)
        }
        holder.layout.setOnClickListener {
            // Show the chosen sticker and mark it as the only selected one.
            activity.showSelectedSticker(item)
            // The activity is told about the sticker before the flags change, so it receives the
            // icon while its old selection state still holds.
            item.isSelected = true
            for (icon in stickers!!) {
                // Icons are told apart by image value, so icons that share the tapped icon's image
                // stay selected if they already were.
                if (icon.image != item.image) {
                    icon.isSelected = false
                }
            }
            // A full refresh is needed because the previously selected icon elsewhere in the list
            // must lose its border.
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return stickers!!.size
    }

    inner class StickerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val layout: LinearLayout = itemView.findViewById(R.id.item_sticker_layout)
        val image: CircleImageView = itemView.findViewById(R.id.item_sticker_img)

        init {
            // Keep the sticker cells responsive based on screen width.
            val size = (CoachUtils.getRealScreenWidth(activity) / 4.1).toInt()
            image.layoutParams.width = size
            image.layoutParams.height = size
        }
    }
}
