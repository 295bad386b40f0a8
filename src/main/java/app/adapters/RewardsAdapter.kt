/*
 * Binds Item rewards into item_reward rows. The level colour goes on a side line and the title is
 * always shown. Whether the detail view and detail text appear depends on whether a detail exists.
 * Tapping a row starts Act_rewarding_good_behavior_reward with the bound Item.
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
import app.model.Item
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_rewarding_good_behavior.Act_rewarding_good_behavior_reward
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.R

/**
 * Lists the rewards: title, and the detail when there is one. Tapping a row opens the reward.
 */
class RewardsAdapter(private val activity: Activity, private val items: ArrayList<Item>) :
    RecyclerView.Adapter<RewardsAdapter.RewardHolder>() {

    /**
     * Reads the list passed in, so the row count follows that list.
     */
    override fun getItemCount() = items.size

    inner class RewardHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The views are found once per inflated row and reused on every bind.
         */
        val layout: LinearLayout = itemView.findViewById(R.id.item_reward_layout)
        val colorLine: View = itemView.findViewById(R.id.item_reward_color_line)
        val titleText: AppCompatTextView = itemView.findViewById(R.id.item_reward_txt_title)
        val detailText: AppCompatTextView = itemView.findViewById(R.id.item_reward_txt_detail)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RewardHolder {
        return RewardHolder(
            LayoutInflater.from(viewGroup.context).inflate(R.layout.item_reward, viewGroup, false)
        )
    }

    override fun onBindViewHolder(holder: RewardHolder, position: Int) {
        val reward = items[position]
        // Reapplied on every bind, since recycled holders keep their last styling.
        LevelTheme.applyLevelViewColor(activity, holder.colorLine)
        holder.titleText.text = reward.title
        // Null and "" both hide the detail, so the description is just the title.
        if (reward.detail.isNullOrEmpty()) {
            holder.detailText.visibility = View.GONE
            holder.layout.contentDescription = reward.title
        } else {
            holder.detailText.visibility = View.VISIBLE
            holder.detailText.text = reward.detail
            // Title and detail go on separate lines, so both are read in order.
            holder.layout.contentDescription = "${reward.title}\n${reward.detail}"
        }

        // reward is captured for this bind, so a reused holder opens the reward it currently
        // shows.
        holder.layout.setOnClickListener {
            val intent = Intent(activity, Act_rewarding_good_behavior_reward::class.java)
            // The reward screen reads the whole Item from "reward".
            intent.putExtra("reward", reward)
            activity.startActivity(intent)
        }
    }
}
