/*
 * Shows avatar tiles in a RecyclerView and lets the user pick one. Each tile's index doubles as
 * its drawable resource, and its completed flag marks the chosen tile. A tap runs selectAvatar,
 * which updates the hosting Act_choose_avatar, moves the completed flag to the tapped tile and
 * rebinds every row so borders and accessibility text follow the new choice. The items list must
 * be non-null, since every access goes through !!.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import de.hdodenhof.circleimageview.CircleImageView
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_love_notes.Act_choose_avatar
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Tile
import gov.va.mobilehealth.ncptsd.couplescoach.R

class AvatarAdapter(val act: Act_choose_avatar, private val items: ArrayList<Tile>?) : RecyclerView.Adapter<AvatarAdapter.AvatarViewHolder>() {


    /**
     * Every other tile is cleared by comparing index, so a tile sharing the tapped tile's index
     * would stay completed. notifyDataSetChanged then redraws all rows, because the previously
     * selected row also needs its border removed.
     */
    private fun selectAvatar(holder: AvatarViewHolder, item: Tile, i: Int, view: View) {
        act.updateSaveButton()
        holder.layout.announceForAccessibility(act.getText(R.string.avatar_selected))
        item.completed = true
        for (_item in items!!) {
            if (_item.index != item.index)
                _item.completed = false
        }

        act.showSelectedAvatar(item.contentDescription)
        act.selectedIndex = i
        notifyDataSetChanged()
    }

    inner class AvatarViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val layout: LinearLayout = itemView.findViewById<View>(R.id.item_sticker_layout) as LinearLayout
        val image: CircleImageView = itemView.findViewById<View>(R.id.item_sticker_img) as CircleImageView

        init {
            // The side is the real screen width divided by 4.1 and truncated, e.g. 1080 px gives
            // 263 px, just under a quarter of the screen.
            val max = (CoachUtils.getRealScreenWidth(act) / 4.1).toInt()
            image.layoutParams.width = max
            image.layoutParams.height = max
        }
    }

    override fun getItemCount(): Int {
        return items!!.size
    }

    override fun onBindViewHolder(holder: AvatarViewHolder, i: Int) {
        val item = items!![i]
        holder.image.setImageResource(item.index)

        // Only the completed tile gets a border in the level theme colour. Other tiles reset both
        // width and colour to 0, because a recycled holder may still carry a border from an
        // earlier row.
        if (item.completed) {
            holder.image.borderWidth = act.resources.getDimensionPixelSize(R.dimen.padding_xx_small)
            holder.image.borderColor = ContextCompat.getColor(act, LevelTheme.getLevelBgColor(act))
        } else {
            holder.image.borderWidth = 0
            holder.image.borderColor = 0
        }

        CoachUtils.setSelectedDescription(act, holder.layout, act.getString(R.string.avatar) + ": " + item.contentDescription, item.completed)
        if (item.completed)
            CoachUtils2.scheduleAnnounceAndFocus(holder.layout)

        // The listener captures the position i from this bind, and selectAvatar stores it as the
        // activity's selectedIndex.
        holder.layout.setOnClickListener { selectAvatar(holder, item, i, it) }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): AvatarViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_sticker, viewGroup, false)
        return AvatarViewHolder(view)
    }
}
