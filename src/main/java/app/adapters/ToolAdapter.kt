/*
 * Shows a list of Mission entries as a tools menu, with two row kinds: a level heading and a
 * tappable tool row with a round image. getItemViewType chooses the kind from each mission's
 * isUnlocked flag, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it.
 * Tapping a tool row passes the mission's number to ToolDataStore.launchTool, which is the only
 * action this adapter triggers. Header rows only display a title and level and are styled through
 * LevelTheme.
 */
package app.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ToolDataStore
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Mission
import gov.va.mobilehealth.ncptsd.couplescoach.R

/**
 * items is nullable but read with !! everywhere, so a null list throws as soon as the RecyclerView
 * asks for its size or a row.
 */
class ToolAdapter(private val act: Activity, private val items: ArrayList<Mission>?)

    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var headerType = 0
    private val itemType = 1

    // Function for handling clicks on each item
    private fun onItemClick(adapter: ToolAdapter, item: Mission, view: View) {
        // Tapping a tool row opens the tool with this number.
        ToolDataStore.launchTool(adapter.act, item.number)
    }

    override fun getItemCount(): Int {
        return items!!.size
    }

    override fun getItemViewType(pos: Int): Int {
        // A mission with isUnlocked true is bound as a heading that shows its title and level and
        // has no click listener. Every other mission becomes a tool row that opens its tool when
        // tapped.
        if (items!![pos].isUnlocked) {
            return headerType
        } else {
            return itemType
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        // Holders are recycled, so each bind sets the row's click listener again; the listener
        // captures this position's mission, so a reused row opens the right tool.
        val item = items!!.get(pos)

        if (holder is ToolViewHolder) {
            // Update item name
            holder.title.text = item.title
            // Update UI for accessibility
            with(holder.layout) {
                // The row's accessibility description is the mission title alone, with no extra
                // word added.
                CoachUtils.setDescription(act, holder.layout, item.title)
            }
            // Update image
            Picasso.get().load(CoachUtils.getDrawableResourceId(act, item.imageName)).into(holder.image)
            // Set onClickListener for this item
            holder.layout.setOnClickListener { view: View -> onItemClick(this, item, view) }
        } else if (holder is ToolHeaderViewHolder) {
            // Update name
            holder.title.text = item.title
            // Update level number
            holder.level.text = "Level " + item.level
            // Update UI for accessibility
            with(holder.level) {
                // The label is "Level " followed by the number, so level 2 shows as "Level 2". The
                // same string is passed to CoachUtils.setHeadingDescription.
                CoachUtils.setHeadingDescription(act, holder.level, "Level " + item.level)
            }
            // Style the header layout
            LevelTheme.applyLevelGroupColor(act, holder.layout)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder

        // Any view type other than itemType, which here means headerType 0, gets the header
        // layout.
        if (viewType == itemType) {
            val inflatedView = LayoutInflater.from(act)
                    .inflate(R.layout.item_tool, parent, false)
            viewHolder = ToolViewHolder(act, inflatedView)
        } else {
            val inflatedView = LayoutInflater.from(act)
                    .inflate(R.layout.item_tool_header, parent, false)
            viewHolder = ToolHeaderViewHolder(inflatedView)
        }

        return viewHolder
    }

    /**
     * The activity parameter is used only for the screen-width query in init.
     */
    inner class ToolViewHolder(act: Activity, itemView: View) : RecyclerView.ViewHolder(itemView) {

        var layout = itemView.findViewById<View>(R.id.item_tool_layout) as LinearLayout
        var image = itemView.findViewById<View>(R.id.item_tool_img) as CircleImageView
        var title = itemView.findViewById<View>(R.id.item_tool_txt) as AppCompatTextView

        /**
         * Each tool image is made square, with a side of one eighth of the width from
         * CoachUtils.getRealScreenWidth. Integer division drops the remainder: 1080 gives 135, and
         * 1100 gives 137. This runs once per holder because the size does not depend on the bound
         * mission.
         */
        init {
            // Size the image view relative to the screen width
            val screenWidth = CoachUtils.getRealScreenWidth(act)
            val imageSize = screenWidth / 8

            image.layoutParams.width = imageSize
            image.layoutParams.height = imageSize
        }
    }

    inner class ToolHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * layout is recoloured by LevelTheme.applyLevelGroupColor on every header bind.
         */
        val layout = itemView.findViewById<View>(R.id.item_tool_header_layout) as LinearLayout
        var title = itemView.findViewById<View>(R.id.item_tool_header_txt_title) as AppCompatTextView
        var level = itemView.findViewById<View>(R.id.item_tool_header_txt_level) as AppCompatTextView
    }
}
