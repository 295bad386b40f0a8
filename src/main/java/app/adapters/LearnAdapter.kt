/*
 * Lists learning topics in a RecyclerView that mixes header rows and item rows, chosen per
 * position by each Learn's isHeader flag. getItemViewType picks the type, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills whichever holder it receives. Item rows
 * show a title and an image loaded from assets through Glide, and they open the learning screen
 * with their Learn entry. Header rows show a title and a level and take a level color.
 */
package app.adapters

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_learn.Act_learn
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Learn
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme

import java.util.ArrayList

class LearnAdapter(
    private val activity: Activity,
    private val items: ArrayList<Learn>?
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * These are the values returned by getItemViewType; onCreateViewHolder treats any value other
     * than itemType as a header.
     */
    private val headerType = 0
    private val itemType = 1
    /**
     * items must be non-null for this and every other call that indexes it.
     */
    override fun getItemCount(): Int = items!!.size
    override fun getItemViewType(position: Int): Int {
        return if (items!![position].isHeader) headerType
        else itemType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items!![position]
        // getItemViewType fixed the holder type for this position, so these type checks pick the
        // matching branch.
        if (holder is LearnHolder) {
            holder.title.text = item.title
            // The asset path comes from formatting AppConstants.learnImageFormat() with item.img,
            // and Glide loads the resulting drawable into the row image.
            Glide.with(activity)
                .load(
                    CoachUtils.loadDrawableFromAssets(
                        activity, String.format(
                            AppConstants.learnImageFormat(), item.img
                        )
                    )
                ).into(
                    holder.image
                )
            // Item rows must have a non-null title, or this throws.
            CoachUtils.setDescription(activity, holder.layout, item.title!!)
            holder.layout.setOnClickListener { view: View ->
                openLearnActivity(
                    item, view
                )
            }
        } else if (holder is HeaderHolder) {
            holder.titleText.text = item.title
            // For example, level 3 shows "Level 3".
            holder.levelText.text = "Level " + item.level
            // The heading description puts the title and the level on separate lines.
            CoachUtils.setHeadingDescription(
                activity,
                holder.layout,
                item.title + "\nLevel " + item.level
            )
            LevelTheme.applyLevelGroupColor(activity, holder.layout)
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int):
            RecyclerView.ViewHolder {
        return if (viewType == itemType) {
            val v =
                LayoutInflater.from(activity).inflate(R.layout.item_learn, viewGroup, false)
            LearnHolder(activity, v)
        } else {
            val v =
                LayoutInflater.from(activity).inflate(R.layout.item_learn_header, viewGroup,
                                                      false)
            HeaderHolder(v)
        }
    }

    private fun openLearnActivity(item: Learn, view: View) {
        val intent = Intent(activity, Act_learn::class.java)
        // The entry is passed under "file", so Learn must be Serializable or Parcelable for
        // putExtra to accept it.
        intent.putExtra("file", item)
        activity.startActivity(intent)
    }

    inner class HeaderHolder(v: View) :
        RecyclerView.ViewHolder(v) {
        val layout = itemView.findViewById<LinearLayout>(R.id.item_learn_header_layout)
        val titleText =
            itemView.findViewById<AppCompatTextView>(R.id.item_learn_header_txt_title)
        val levelText =
            itemView.findViewById<AppCompatTextView>(R.id.item_learn_header_txt_level)
    }

    inner class LearnHolder(
        activity: Activity,
        v: View
    ) :
        RecyclerView.ViewHolder(v) {
        val layout =
            itemView.findViewById<LinearLayout>(R.id.item_learn_layout)
        val image = itemView.findViewById<ImageView>(R.id.item_learn_img)
        val title = itemView.findViewById<AppCompatTextView>(R.id.item_learn_txt)

        init {
            // The image is a square one-eighth of the screen width, so a 1080-pixel screen gives
            // 135-pixel sides. The size is set once when the holder is created, and every bind
            // reuses it.
            val size = CoachUtils.getRealScreenWidth(activity) / 8
            image.layoutParams.width = size
            image.layoutParams.height = size
        }
    }
}
