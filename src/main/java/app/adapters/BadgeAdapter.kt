/*
 * Lists milestones as badge tiles for Act_home, each showing the milestone name and a badge image
 * chosen by whether the milestone is completed. View holders size the image and text once at
 * creation, binding fills in the content for each row, and tapping a tile opens a ShowBadgeDialog
 * for that milestone. The items list must be non-null because every access uses !!.
 */
package app.adapters

import android.app.Activity
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.dialogs.ShowBadgeDialog
import de.hdodenhof.circleimageview.CircleImageView
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_home
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Milestone
import gov.va.mobilehealth.ncptsd.couplescoach.R

class BadgeAdapter(val act: Act_home, private val items: ArrayList<Milestone>?) : RecyclerView.Adapter<BadgeAdapter.BadgeViewHolder>() {


    inner class BadgeViewHolder(activity: Activity, view: View) : RecyclerView.ViewHolder(view) {
        val layout: LinearLayout = itemView.findViewById<View>(R.id.item_badge_layout) as LinearLayout
        val image: CircleImageView = itemView.findViewById<View>(R.id.item_badge_img) as CircleImageView
        val text: AppCompatTextView = itemView.findViewById<View>(R.id.item_badge_txt) as AppCompatTextView

        init {
            // The image side is the real screen width divided by 4.2 and truncated, e.g. 1080 px
            // gives 257 px.
            val imgSize = (CoachUtils.getRealScreenWidth(act) / 4.2).toInt()
            image.layoutParams.width = imgSize
            image.layoutParams.height = imgSize

            // The text is 85% of the txt_mid dimension, which is already in pixels, so it is
            // applied with COMPLEX_UNIT_PX and not scaled again; e.g. 40 px becomes 34 px.
            val textSize = activity.resources.getDimensionPixelSize(R.dimen.txt_mid).toFloat() * 0.85f
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

    }

    override fun getItemCount(): Int {
        return items!!.size
    }

    override fun onBindViewHolder(holder: BadgeViewHolder, i: Int) {
        val item = items!![i]

        holder.text.text = item.name
        holder.image.setImageResource(R.drawable.tut_img_1)
        // Completed milestones map item.image to the earned badge resource and the others to the
        // incomplete one, both through CoachHelpers.
        if (item.completed)
            holder.image.setImageResource(CoachHelpers.getBadgeOnResId(act, item.image))
        else
            holder.image.setImageResource(CoachHelpers.getIncompleteBadgeRes(act, item.image))

        holder.layout.contentDescription = item.name

        holder.layout.setOnClickListener { openBadgeDetails(item, it) }
    }

    private fun openBadgeDetails(item: Milestone, view: View) {
        val frag = ShowBadgeDialog()
        // The dialog is configured with the activity and the milestone before show, then added
        // through the activity's support fragment manager with no tag.
        frag.configure(act, item)
        frag.show(act.supportFragmentManager, null)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): BadgeViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_badge, viewGroup, false)
        return BadgeViewHolder(act, view)
    }


}
