/*
 * Renders a history timeline in which each StatusHistory entry is either a level-completion row or
 * a mission event row (started, completed or stopped). Mission rows look up the mission in
 * MissionDatabase by its number. getItemViewType picks one of three layouts by position only, and
 * all three share MissionViewHolder, so each layout must contain the same view ids. Binding sets
 * icon size, font, text, divider color, icon background and an accessibility description from the
 * level or the mission's order. Mission rows open the mission screen on tap, starting it for a
 * result when hosted by Act_add_mission, while level rows have their click listener cleared.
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
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Act_add_mission
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Act_add_mission_mission
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.CC.DividerView
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionDatabase
import gov.va.mobilehealth.ncptsd.couplescoach.Data.StatusHistory
import gov.va.mobilehealth.ncptsd.couplescoach.R
import java.text.SimpleDateFormat
import java.util.Locale

class MissionHistoryAdapter(
    private val act: Activity,
    private val items: ArrayList<StatusHistory>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Queried on each mission-row bind and again on each click, rather than caching missions in
     * the adapter.
     */
    private val repository = MissionDatabase(act)
    /**
     * Uses the default locale with an abbreviated month and a two-digit day of month.
     */
    private val dateFormat = SimpleDateFormat("MMM dd")
    /**
     * Icon sizes scale with the real screen height. For example, a 1920 px tall screen gives 64 px
     * small icons for mission rows and 96 px large icons for level rows.
     */
    private val smallIconSize = CoachUtils.getRealScreenHeight(act) / 30
    private val largeIconSize = CoachUtils.getRealScreenHeight(act) / 20

    private val topViewType = 0
    private val middleViewType = 1
    private val bottomViewType = 2

    /**
     * The when branches are checked in order, so position 0 always gets the bottom layout, even in
     * a one-item list where it is also the last. With two items the types are bottom and top; with
     * three they are bottom, middle and top.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> bottomViewType
            items!!.size - 1 -> topViewType
            else -> middleViewType
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view: View
        // view is assigned exactly once in whichever branch runs; any unknown type falls to the
        // bottom-element layout.
        return when (viewType) {
            topViewType -> {
                view = LayoutInflater.from(act).inflate(R.layout.item_history_mission_elem_top_elem, parent, false)
                MissionViewHolder(view)
            }
            middleViewType -> {
                view = LayoutInflater.from(act).inflate(R.layout.item_history_mission_elem, parent, false)
                MissionViewHolder(view)
            }
            else -> {
                view = LayoutInflater.from(act).inflate(R.layout.item_history_mission_elem_bottom_elem, parent, false)
                MissionViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items!![position]
        // Every view type creates a MissionViewHolder, so this check serves to smart-cast the
        // holder for field access.
        if (holder is MissionViewHolder) {
            // It's level history item
            if (item.status == AppConstants.newEntryEvent) {
                // Builds the level title from the "level" string, the level number and the
                // "completed" string plus an exclamation mark. The display text is uppercased, but
                // the description below uses the original case.
                val stringBuilder = StringBuilder(act.getString(R.string.level))
                stringBuilder.append(" " + item.level + " ")
                stringBuilder.append(act.getString(R.string.completed)+"!")

                // Because holders are recycled, each branch must set its own icon size, font, icon
                // image and click listener; otherwise values from a row previously bound here
                // would remain.
                holder.checkIcon.layoutParams.width = largeIconSize
                holder.checkIcon.layoutParams.height = largeIconSize

                holder.titleView.typeface = ResourcesCompat.getFont(act, R.font.averta_semibold)
                holder.titleView.text = stringBuilder.toString().uppercase(Locale.getDefault())
                holder.dateView.text = CoachUtils.capitalize(dateFormat.format(item.date))

                // Level 0 is styled the same as level 1, and other level values leave the divider
                // and icon background as they were.
                when (item.level) {
                     1 -> {
                         holder.divider.color = ResourcesCompat.getColor(act.resources, R.color.lev_1_bg_color_less_alphyzed, null)
                         holder.checkIcon.setBackgroundResource(R.drawable.lev_1_round)
                     }

                    2 -> {
                        holder.divider.color = ResourcesCompat.getColor(act.resources, R.color.lev_2_bg_color_less_alphyzed, null)
                        holder.checkIcon.setBackgroundResource(R.drawable.lev_2_round)
                    }

                    3 -> {
                        holder.divider.color = ResourcesCompat.getColor(act.resources, R.color.lev_3_bg_color_less_alphyzed, null)
                        holder.checkIcon.setBackgroundResource(R.drawable.lev_3_round)
                    }

                    4 -> {
                        holder.divider.color = ResourcesCompat.getColor(act.resources, R.color.lev_4_bg_color_less_alphyzed, null)
                        holder.checkIcon.setBackgroundResource(R.drawable.lev_4_round)
                    }

                    5 -> {
                        holder.divider.color = ResourcesCompat.getColor(act.resources, R.color.lev_5_bg_color_less_alphyzed, null)
                        holder.checkIcon.setBackgroundResource(R.drawable.lev_5_round)
                    }

                    0 -> {
                        holder.divider.color = ResourcesCompat.getColor(act.resources, R.color.lev_1_bg_color_less_alphyzed, null)
                        holder.checkIcon.setBackgroundResource(R.drawable.lev_1_round)
                    }
                }
                CoachUtils.setDescription(act,
                    holder.layout,
                    stringBuilder.toString() + " " + act.getString(R.string.on)+ " " + CoachUtils.formatDate(item.date))

                holder.checkIcon.setImageResource(R.drawable.mini_check_icn_white)
                // Clears any listener left from a mission row previously bound to this recycled
                // holder, so level rows do nothing when tapped.
                holder.layout.setOnClickListener(null)

            } else {
                // It's mission history item
                val mission = repository.getMissionByNumber(item.mission)
                // The mission must have a title, or this throws; the event word is appended after
                // a trailing space.
                val stringBuilder = StringBuilder(mission.title!!)
                stringBuilder.append(" ")

                if (item.status == AppConstants.startEvent) {
                    // Started events show no glyph, only the colored round background set below.
                    holder.checkIcon.setImageDrawable(null)
                    stringBuilder.append(act.getString(R.string.started))

                } else if (item.status == AppConstants.completionEvent) {
                    holder.checkIcon.setImageResource(R.drawable.mini_check_icn_white)
                    stringBuilder.append(act.getString(R.string.completed))

                } else if (item.status == AppConstants.stopEvent) {
                    holder.checkIcon.setImageResource(R.drawable.icon_close_white)
                    stringBuilder.append(act.getString(R.string.stopped))
                }
                holder.checkIcon.layoutParams.width = smallIconSize
                holder.checkIcon.layoutParams.height = smallIconSize

                holder.titleView.typeface = ResourcesCompat.getFont(act, R.font.averta_regular)
                holder.titleView.text = stringBuilder
                holder.dateView.text = CoachUtils.capitalize(dateFormat.format(item.date))

                // Mission rows are colored by the mission's order rather than a level, and use the
                // darker round drawables. Order 0 falls back to the level 1 styling, and order 6
                // has its own color.
                when(mission.order) {
                    1 -> {
                        holder.divider.color = ResourcesCompat.getColor(act.resources, R.color.lev_1_bg_color_less_alphyzed, null)
                        holder.checkIcon.setBackgroundResource(R.drawable.lev_1_round_darker)
                    }

                    2 -> {
                        holder.divider.color = ResourcesCompat.getColor(act.resources, R.color.lev_2_bg_color_less_alphyzed, null)
                        holder.checkIcon.setBackgroundResource(R.drawable.lev_2_round_darker)
                    }

                    3 -> {
                        holder.divider.color = ResourcesCompat.getColor(act.resources, R.color.lev_3_bg_color_less_alphyzed, null)
                        holder.checkIcon.setBackgroundResource(R.drawable.lev_3_round_darker)
                    }

                    4 -> {
                        holder.divider.color = ResourcesCompat.getColor(act.resources, R.color.lev_4_bg_color_less_alphyzed, null)
                        holder.checkIcon.setBackgroundResource(R.drawable.lev_4_round_darker)
                    }

                    5 -> {
                        holder.divider.color = ResourcesCompat.getColor(act.resources, R.color.lev_5_bg_color_less_alphyzed, null)
                        holder.checkIcon.setBackgroundResource(R.drawable.lev_5_round_darker)
                    }

                    6 -> {
                        holder.divider.color = ResourcesCompat.getColor(act.resources, R.color.lev_6_bg_color_less_alphyzed, null)
                        holder.checkIcon.setBackgroundResource(R.drawable.lev_6_round_darker)
                    }

                    0 -> {
                        holder.divider.color = ResourcesCompat.getColor(act.resources, R.color.lev_1_bg_color_less_alphyzed, null)
                        holder.checkIcon.setBackgroundResource(R.drawable.lev_1_round_darker)
                    }
                }

                // The description is the display title plus the "on" string and the date from
                // CoachUtils.formatDate, not the short "MMM dd" form shown on screen.
                CoachUtils.setDescription(act,
                    holder.layout,
                    stringBuilder.toString() + " " + act.getString(R.string.on)+ " " + CoachUtils.formatDate(item.date))

                // Fetches the mission again at tap time, so the visibility check reflects the
                // database when clicked rather than when bound.
                holder.layout.setOnClickListener { view ->
                    val mission = repository.getMissionByNumber(item.mission)

                    // Hidden missions show a not-available message instead of opening the mission
                    // screen.
                    if (!mission.isVisible) {
                        CoachHelpers.showMissionNotAvailable(act, mission)

                    } else {
                        val intent = Intent(act, Act_add_mission_mission::class.java)
                        intent.putExtra("mission", mission)
                        // When hosted by Act_add_mission, the screen is started for a result with
                        // that activity's request code so the host receives the outcome; any other
                        // host simply starts it.
                        if (act is Act_add_mission) {
                            act.startActivityForResult(intent, act.getRequestCode())

                        } else {
                            act.startActivity(intent)
                        }
                    }
                }
            }

            // The icon's layoutParams were changed in place above, so a redraw and a layout pass
            // are requested for the new size to take effect.
            holder.checkIcon.invalidate()
            holder.layout.requestLayout()
        }
    }

    override fun getItemCount(): Int {
        // Throws if the adapter was built with a null list.
        return items!!.size
    }

    /**
     * Shared by all three layouts. The fields are non-null, so each layout must define every one
     * of these ids.
     */
    inner class MissionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val layout: LinearLayout = itemView.findViewById(R.id.history_mission_elem_layout)
        val titleView: AppCompatTextView = itemView.findViewById(R.id.history_mission_txt)
        val dateView: AppCompatTextView = itemView.findViewById(R.id.history_mission_txt_date)
        val checkIcon: ImageView = itemView.findViewById(R.id.history_mission_img_check)
        val divider: DividerView = itemView.findViewById(R.id.history_mission_line)
    }
}
