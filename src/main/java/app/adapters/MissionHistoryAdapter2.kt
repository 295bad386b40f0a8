/*
 * Shows a dated history of missions in a RecyclerView, styled by one level number passed in at
 * construction. The constructor keeps the activity, list and level, and works out pixel sizes from
 * the screen size once. getItemViewType gives the first and last rows their own view types, and
 * onCreateViewHolder turns each type into a different row layout. onBindViewHolder then fills the
 * row in one of two ways: read items show a completed-mission row, and other items show the
 * message text, a status icon and an optional thumbnail. Tapping a thumbnail starts Act_image with
 * that item's image string.
 */
package app.adapters

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import com.squareup.picasso.Picasso
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_image
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Message2
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.CC.DividerView
import java.text.SimpleDateFormat

class MissionHistoryAdapter2(act:Activity, items:ArrayList<Message2>?, level:Int): androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {

    private var activity:Activity?= null
    /**
     * These view-type codes tie getItemViewType to onCreateViewHolder, so the two must keep using
     * the same values.
     */
    private var normalViewType = 1
    private var topViewType = 0
    private var bottomViewType = 2
    /**
     * Chooses the divider colour and check-icon background in onBindViewHolder; only values 0 to 6
     * match a branch.
     */
    private var level:Int?= null
    private var items:ArrayList<Message2>? = null

    private var dateFormat:SimpleDateFormat?= null
    /**
     * Pixel sizes worked out once in init and reused on every bind instead of being measured
     * again.
     */
    private var iconSize:Int?= null
    private var checkSize:Int?= null
    private var imageSize:Int?= null

    init {
        this.activity = act
        dateFormat = SimpleDateFormat("MMM dd")
        // On a 1920-pixel-tall, 1080-pixel-wide screen this gives iconSize 64, checkSize 96 and
        // imageSize 108, using integer division.
        iconSize = CoachUtils.getRealScreenHeight(act)/30
        checkSize = CoachUtils.getRealScreenHeight(act) / 20
        imageSize = CoachUtils.getRealScreenWidth(act)/10
        this.level = level
        this.items = items
    }

    override fun getItemCount(): Int {
        // A null list throws here, so the adapter needs a non-null list before the RecyclerView
        // asks for its size.
        return items!!.size
    }

    /**
     * Example with 5 items: position 0 gets bottomViewType, position 4 gets topViewType, and
     * positions 1 to 3 get normalViewType. With a single item, position 0 is tested first and gets
     * bottomViewType.
     */
    override fun getItemViewType(position: Int): Int {
        return if(position == 0)
            bottomViewType
        else{
            if(position == items!!.size - 1)
                topViewType
            else
                normalViewType
        }
    }

    override fun onBindViewHolder(
        holder: androidx.recyclerview.widget.RecyclerView.ViewHolder,
        position: Int
    ) {
        // Every row, whatever its view type, is bound with the same logic; only the inflated
        // layout differs.
        val current = items!![position]
        // Always true, because onCreateViewHolder only ever builds MissionViewHolder instances.
        if(holder is MissionViewHolder) {
            // A read item becomes a "completed" row. The thumbnail, its click handler and the
            // check icon are cleared because a recycled holder may still carry them from an unread
            // item.
            if (current.isRead) {
                holder.image.visibility = View.GONE
                holder.image.setOnClickListener(null)
                holder.checkImage.setImageDrawable(null)
                // Read rows use the larger checkSize circle, while unread rows use iconSize, so
                // the size is set on every bind.
                holder.checkImage.layoutParams.width = checkSize!!
                holder.checkImage.layoutParams.height = checkSize!!
                holder.titleText.typeface = ResourcesCompat.getFont(activity!!, R.font.averta_semibold)
                holder.titleText.text = activity!!.getString(R.string.mission_completed).uppercase()
                // The item id is passed to the formatter as the date value, giving month and day
                // text such as a three-letter month and two-digit day.
                holder.dateText.text = CoachUtils.capitalize(dateFormat!!.format(current.getItemId()))
                // Levels 0 and 1 share the level-1 colour and background. Read rows use the
                // lev_N_bg_round drawables, and unread rows use lev_N_round.
                when (level) {
                    0 -> {
                        holder.divider.color =
                            ResourcesCompat.getColor(activity!!.resources, R.color.lev_1_color, null)
                        holder.checkImage.setBackgroundResource(R.drawable.lev_1_bg_round)
                    }
                    1 -> {
                        holder.divider.color =
                            ResourcesCompat.getColor(activity!!.resources, R.color.lev_1_color, null)
                        holder.checkImage.setBackgroundResource(R.drawable.lev_1_bg_round)
                    }
                    2 -> {
                        holder.divider.color =
                            ResourcesCompat.getColor(activity!!.resources, R.color.lev_2_color, null)
                        holder.checkImage.setBackgroundResource(R.drawable.lev_2_bg_round)
                    }
                    3 -> {
                        holder.divider.color =
                            ResourcesCompat.getColor(activity!!.resources, R.color.lev_3_color, null)
                        holder.checkImage.setBackgroundResource(R.drawable.lev_3_bg_round)
                    }
                    4 -> {
                        holder.divider.color =
                            ResourcesCompat.getColor(activity!!.resources, R.color.lev_4_color, null)
                        holder.checkImage.setBackgroundResource(R.drawable.lev_4_bg_round)
                    }
                    5 -> {
                        holder.divider.color =
                            ResourcesCompat.getColor(activity!!.resources, R.color.lev_5_color, null)
                        holder.checkImage.setBackgroundResource(R.drawable.lev_5_bg_round)
                    }
                    6 -> {
                        holder.divider.color =
                            ResourcesCompat.getColor(activity!!.resources, R.color.lev_6_color, null)
                        holder.checkImage.setBackgroundResource(R.drawable.lev_6_bg_round)
                    }
                }
                //contentDescription = "Mission completed" + "on" + date
                holder.layout.contentDescription =
                    activity!!.getString(R.string.mission_completed).uppercase() +
                            " " +
                            activity!!.getString(R.string.on) +
                            CoachUtils.formatDate(current.getItemId())
            } else {
                // The thumbnail is set to a square imageSize by imageSize before Picasso loads
                // into it.
                holder.image.layoutParams.width = imageSize!!
                holder.image.layoutParams.height = imageSize!!
                // Highlighted wins over pinned: a check icon if highlighted, else a close icon if
                // pinned, else no icon.
                if (current.isHighlighted)
                    holder.checkImage.setImageResource(R.drawable.mini_check_icn_white)
                else {
                    if(current.isPinned)
                        holder.checkImage.setImageResource(R.drawable.icon_close_white)
                    else
                        holder.checkImage.setImageDrawable(null)

                }
                holder.checkImage.layoutParams.width = iconSize!!
                holder.checkImage.layoutParams.height = iconSize!!
                holder.titleText.typeface = ResourcesCompat.getFont(activity!!, R.font.averta_regular)
                holder.titleText.text = current.getText()
                holder.dateText.text = CoachUtils.capitalize(dateFormat!!.format(current.getItemId()))
                //image
                if(current.imageName != null) {
                    // The image view is made visible again because an earlier bind of this holder
                    // may have hidden it.
                    holder.image.visibility = View.VISIBLE
                    // Picasso rounds the corners, fits the bitmap into an imageSize square and
                    // crops the centre. onlyScaleDown stops small images from being enlarged.
                    Picasso.get().load(Uri.parse(current.imageName))
                        .transform(RoundedCornersTransformation(10, 2))
                        .resize(imageSize!!, imageSize!!)
                        .onlyScaleDown().centerCrop()
                        .into(holder.image)
                    // The listener captures this row's item, so tapping opens the image that
                    // belongs to this position.
                    holder.image.setOnClickListener {
                        openImage(current, it)
                    }
                }else{
                    holder.image.visibility = View.GONE
                    holder.image.setOnClickListener(null)
                }
                when (level) {
                    0 -> {
                        holder.divider.color =
                            ResourcesCompat.getColor(activity!!.resources, R.color.lev_1_color, null)
                        holder.checkImage.setBackgroundResource(R.drawable.lev_1_round)
                    }
                    1 -> {
                        holder.divider.color =
                            ResourcesCompat.getColor(activity!!.resources, R.color.lev_1_color, null)
                        holder.checkImage.setBackgroundResource(R.drawable.lev_1_round)
                    }
                    2 -> {
                        holder.divider.color =
                            ResourcesCompat.getColor(activity!!.resources, R.color.lev_2_color, null)
                        holder.checkImage.setBackgroundResource(R.drawable.lev_2_round)
                    }
                    3 -> {
                        holder.divider.color =
                            ResourcesCompat.getColor(activity!!.resources, R.color.lev_3_color, null)
                        holder.checkImage.setBackgroundResource(R.drawable.lev_3_round)
                    }
                    4 -> {
                        holder.divider.color =
                            ResourcesCompat.getColor(activity!!.resources, R.color.lev_4_color, null)
                        holder.checkImage.setBackgroundResource(R.drawable.lev_4_round)
                    }
                    5 -> {
                        holder.divider.color =
                            ResourcesCompat.getColor(activity!!.resources, R.color.lev_5_color, null)
                        holder.checkImage.setBackgroundResource(R.drawable.lev_5_round)
                    }
                    6 -> {
                        holder.divider.color =
                            ResourcesCompat.getColor(activity!!.resources, R.color.lev_6_color, null)
                        holder.checkImage.setBackgroundResource(R.drawable.lev_6_round)
                    }
                }
                // set contentdescription
                holder.layout.contentDescription =
                    current.getText() +
                            " " +
                            activity!!.getString(R.string.on) +
                            CoachUtils.formatDate(current.getItemId())
            }

            // The check image's drawable, background and size may all have changed, so it is asked
            // to redraw.
            holder.checkImage.invalidate()

            // The layout-param width and height were changed in place, which does not by itself
            // trigger a layout pass, so a new one is requested here.
            holder.layout.requestLayout()
        }
    }

    /**
     * Starts the image screen, passing the item's image string under the "image" extra. The view
     * parameter is not read.
     */
    private fun openImage(item: Message2, it: View) {
        val intent = Intent(activity, Act_image::class.java)
        intent.putExtra("image", item.imageName)
        activity!!.startActivity(intent)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        val holder:MissionViewHolder
        // The else branch covers bottomViewType and any other code, so every type gets a holder.
        when (viewType) {
            topViewType -> {
                holder = MissionViewHolder(
                    LayoutInflater.from(activity).inflate(
                        R.layout.item_history_mission_elem_top_elem, parent, false))
            }
            normalViewType -> {
                holder = MissionViewHolder(
                    LayoutInflater.from(activity).inflate(
                        R.layout.item_history_mission_elem, parent, false))
            }
            else -> {
                holder = MissionViewHolder(
                    LayoutInflater.from(activity).inflate(
                        R.layout.item_history_mission_elem_bottom_elem, parent, false))
            }
        }
        return holder
    }

    /**
     * Looks up each child view once per holder so binding does not search the tree again; every
     * row layout must contain all six ids.
     */
    inner class MissionViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView){
        var layout:LinearLayout = itemView.findViewById(R.id.history_mission_elem_layout)
        var titleText: AppCompatTextView = itemView.findViewById(R.id.history_mission_txt)
        var dateText: AppCompatTextView = itemView.findViewById(R.id.history_mission_txt_date)
        var checkImage: ImageView = itemView.findViewById(R.id.history_mission_img_check)
        var divider:DividerView = itemView.findViewById(R.id.history_mission_line)
        var image:ImageView = itemView.findViewById(R.id.history_mission_img)

    }


}
