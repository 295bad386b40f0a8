/*
 * Builds the mission list for a RecyclerView, showing each UserProgress as either a level
 * separator row or a mission card, with an optional header row first. getItemViewType and
 * onCreateViewHolder pick the row kind from the position and the mission's isMarked flag.
 * onBindViewHolder fills the matching holder and shifts positions down by one when a header is
 * present. Cards are coloured or greyed by comparing the user's level with the mission's order,
 * and addRequirementIcons draws rows of check circles from the mission's history JSON. Taps open
 * the mission, or in adding mode launch the add screen for a result through the host activity or
 * fragment.
 */
package app.adapters

import android.app.Activity
import android.content.Intent
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import app.fragments.tabs.MissionsFragment
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Act_add_mission
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Act_add_mission_mission
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionManager
import gov.va.mobilehealth.ncptsd.couplescoach.Data.UserProgress
import gov.va.mobilehealth.ncptsd.couplescoach.R
import org.json.JSONArray
import org.json.JSONObject
import java.io.Serializable

/**
 * activity and missions must be non-null for any row to be counted or bound; host is used only in
 * adding mode when the activity is not an Act_add_mission.
 */
class MissionAdapter2(private val activity: Activity?,
                      private val host: MissionsFragment?,
                      private val missions: ArrayList<UserProgress>?,
                      private val addingMission: Boolean,
                      private val showChecks: Boolean,
                      private val hasHeader: Boolean): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * onCreateViewHolder inflates a mission card for code 0, the header for 2 and a separator for
     * any other code, so itemType (1) is the code that yields the separator layout.
     */
    private val itemType = 1
    private var separatorType = 0
    private val headerType = 2

    override fun getItemCount(): Int {
        // The header occupies adapter position 0, so 5 missions with a header give 6 rows.
        if(hasHeader) return missions!!.size+1
        return missions!!.size
    }

    override fun getItemViewType(position: Int): Int {
        var inc = position
        if(hasHeader){
            // Later positions shift down by one, so position 3 reads missions[2].
            if(inc==0) return headerType
            inc -= 1
        }
        // Marked rows are rendered as level separators
        if(missions!![inc].isMarked) return itemType
        return separatorType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        var inc = position
        // With a header, position 0 keeps inc at 0, but that holder is a HeaderViewHolder, so the
        // mission fetched here goes unused.
        if(hasHeader&&inc!=0) inc--
        val curMission = if(missions!!.isEmpty()) null else missions[inc]

        if(holder is MissionViewHolder){
            // An empty list gives a null mission, and the recycled card is left as it was.
            if(curMission==null) return

            holder.image.setImageResource(CoachUtils.getDrawableResourceId(activity!!, curMission.iconName))
            holder.titleView.text = curMission.title
            if(curMission.isRecurring) holder.relationshipIcon.visibility = View.GONE
            else holder.relationshipIcon.visibility = View.VISIBLE

            if(curMission.isEnabled) {
                holder.requiredIcon.visibility = View.VISIBLE
            }
            else {
                holder.requiredIcon.visibility = View.GONE
            }

            // A mission counts as unlocked once the user's level reaches its order; at level 2, an
            // order-3 mission greys all three icons and an order-2 mission restores their colour.
            if(CoachHelpers.getLevel(activity) >= curMission.order!!) {
                LevelTheme.clearGrayscale(holder.image)
                LevelTheme.clearGrayscale(holder.relationshipIcon)
                LevelTheme.clearGrayscale(holder.requiredIcon)
            } else {
                LevelTheme.applyGrayscale(holder.image)
                LevelTheme.applyGrayscale(holder.relationshipIcon)
                LevelTheme.applyGrayscale(holder.requiredIcon)
            }
            if(curMission.isOptional) holder.completedIcon.visibility = View.VISIBLE
            else holder.completedIcon.visibility = View.GONE
            // inc is captured at bind time and later handed to the host fragment as the scroll
            // position to restore.
            holder.itemLayout.setOnClickListener { view -> onItemClick(this, curMission, inc, view) }
            holder.itemLayout.contentDescription = CoachHelpers.getMissionDescription(activity, curMission, addingMission, false)
            addRequirementIcons(holder, curMission)

        }else if(holder is SeparatorViewHolder){
            if(curMission==null) return

            // The label is the level string, a space, then the order, so order 3 gives the level
            // text followed by 3; order 6 gets the continuing string instead of a number.
            val levelText = StringBuilder(activity!!.getString(R.string.level))
            levelText.append(" ")
            if(curMission.order==null||curMission.order!!!=6) levelText.append(curMission.order.toString())
            else levelText.append(activity.getString(R.string.continuing))
            LevelTheme.applyLevelGroupColor(activity, holder.layout)
            holder.titleView.text = curMission.title
            holder.levelView.text = levelText.toString()

            // The lock follows the same rule as the card grayscale: it stays visible while the
            // user's level is below this group's order.
            if(CoachHelpers.getLevel(activity) >= curMission.order!!) {
                holder.lockIcon.visibility = View.GONE
            } else {
                holder.lockIcon.visibility = View.VISIBLE
            }
        }else if(holder is HeaderViewHolder){
            LevelTheme.applyLevelGroupColor(activity!!, holder.contentLayout)
            // Holders are recycled, so old rendered content is cleared before each render to keep
            // it from stacking up.
            holder.contentLayout.removeAllViews()
            val file = getHeaderText()
            // A null header for the current stage hides the content area.
            if (file != null) {
                holder.contentLayout.visibility = View.VISIBLE
                val inflater = activity.layoutInflater
                ContentRenderer.renderContent(activity, inflater, holder.contentLayout,
                        file, R.dimen.txt_normal, R.dimen.padding_mlarge, android.R.color.white, noPadding = false, whiteButtons = true)
            } else {
                holder.contentLayout.visibility = View.GONE
            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): RecyclerView.ViewHolder {
        // The parameter holds the view type code from getItemViewType, not an adapter position.
        if(position == separatorType) {
            val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_mission, viewGroup, false)
            return MissionViewHolder(activity!!, view)
        } else if(position == headerType) {
            val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_l1_header, viewGroup, false)
            return HeaderViewHolder(view)
        }

        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_mission_separator, viewGroup, false)
        return SeparatorViewHolder(view)
    }

    private fun onItemClick(adapter: MissionAdapter2, mission: UserProgress, position: Int, view: View?) {
        // In adding mode the tap opens the add screen with the mission as a Serializable extra
        // instead of opening the mission itself.
        if(adapter.addingMission) {
            val intent = Intent(adapter.activity, Act_add_mission_mission::class.java)
            intent.putExtra("mission", mission as Serializable)
            // Inside the add-mission activity, that activity's own request code routes the result
            // back to it.
            if(adapter.activity is Act_add_mission) {
                adapter.activity.startActivityForResult(intent, adapter.activity.getRequestCode())
            } else if(adapter.host != null) {
                // The position is stored before leaving so the fragment can scroll back to this
                // row when the result returns.
                adapter.host.setScrollPosition(position)
                adapter.host.startActivityForResult(intent, adapter.host.requestCode)
            } else {
                // With neither an add-mission activity nor a host fragment, the screen is started
                // without waiting for a result.
                adapter.activity!!.startActivity(intent)
            }
        } else {
            CoachHelpers.openMissionScreen(adapter.activity, mission)
        }
    }

    /**
     * Draws one row of goalCount circles filled from history and, for non-recurring missions, a
     * second row filled from extraHistory; when showChecks is false every circle stays grey.
     */
    fun addRequirementIcons(holder: MissionViewHolder, curMission: UserProgress) {
        // Recycled holders keep earlier rows, so they are removed before new ones are built.
        holder.frequencyLayout.removeAllViews()
        // Icons scale with screen width; a 1080 px wide screen gives 67 px circles.
        val iconSize = CoachUtils.getRealScreenWidth(activity) / 16
        // Only the length of the parsed history array is used: each entry fills one circle.
        var history = JSONArray(curMission.history)
        val padding = activity!!.resources.getDimensionPixelSize(R.dimen.padding_x_small)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        val iconParams = LinearLayout.LayoutParams(iconSize, iconSize)
        // The last circle has no end margin, so a row does not end in a trailing gap.
        val lastIconParams = LinearLayout.LayoutParams(iconSize, iconSize)
        params.bottomMargin = activity.resources.getDimensionPixelSize(R.dimen.padding_x_small)
        iconParams.marginEnd = activity.resources.getDimensionPixelSize(R.dimen.padding_small)
        iconParams.gravity = Gravity.CENTER_VERTICAL
        lastIconParams.gravity = Gravity.CENTER_VERTICAL
        var layout = LinearLayout(activity)
        layout.orientation = LinearLayout.HORIZONTAL
        layout.layoutParams = params
        var historyCount = 0

        // With goalCount 3 and a history of 1 entry, the first circle is checked in the level's
        // colour and the other two stay grey.
        for(i in 0 until curMission.goalCount!!) {
            val image = ImageView(activity)
            image.setPadding(padding, padding, padding, padding)
            if(i == curMission.goalCount!!-1) { image.layoutParams = lastIconParams }
            else { image.layoutParams = iconParams }

            if(showChecks) {
                if (historyCount < history.length()) {
                    image.setBackgroundResource(LevelTheme.getRoundDrawableForLevel(curMission.order!!))
                    image.setImageResource(R.drawable.mini_check_icn_white)
                    historyCount++
                } else {
                    image.setBackgroundResource(R.drawable.round_unchecked)
                    image.setImageResource(R.drawable.mini_check_icn_grey)
                }
                layout.addView(image)
            } else {
                image.setBackgroundResource(R.drawable.round_unchecked)
                image.setImageResource(R.drawable.mini_check_icn_grey)
                layout.addView(image)
            }
        }

        // History longer than goalCount cannot fit in the circles, so a "+" is added; goalCount 3
        // with 5 entries shows three checked circles and a "+".
        if(showChecks && historyCount < history.length()) {
            val extra = AppCompatTextView(activity)
            extra.setPadding(padding, padding, padding, padding)
            extra.setTextColor(ContextCompat.getColor(activity, R.color.black))
            extra.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimensionPixelSize(R.dimen.txt_normal).toFloat())
            extra.typeface = ResourcesCompat.getFont(activity, R.font.font_regular)
            extra.text = "+"
            layout.addView(extra)
        }

        holder.frequencyLayout.addView(layout)

        // Non-recurring missions get a second row of circles
        if(!curMission.isRecurring) {
            // The second row reuses the same sizing params and fill rules, counting from
            // extraHistory instead.
            history = JSONArray(curMission.extraHistory)
            layout = LinearLayout(activity)
            layout.orientation = LinearLayout.HORIZONTAL
            layout.layoutParams = params
            historyCount = 0

            for(i in 0 until curMission.goalCount!!) {
                val image = ImageView(activity)
                image.setPadding(padding, padding, padding, padding)
                if(i == curMission.goalCount!!-1) { image.layoutParams = lastIconParams }
                else { image.layoutParams = iconParams }

                if(showChecks) {
                    if (historyCount < history.length()) {
                        image.setBackgroundResource(LevelTheme.getRoundDrawableForLevel(curMission.order!!))
                        image.setImageResource(R.drawable.mini_check_icn_white)
                        historyCount++
                    } else {
                        image.setBackgroundResource(R.drawable.round_unchecked)
                        image.setImageResource(R.drawable.mini_check_icn_grey)
                    }
                    layout.addView(image)
                } else {
                    image.setBackgroundResource(R.drawable.round_unchecked)
                    image.setImageResource(R.drawable.mini_check_icn_grey)
                    layout.addView(image)
                }
            }

            if(showChecks && historyCount < history.length()) {
                val extra = AppCompatTextView(activity)
                extra.setPadding(padding, padding, padding, padding)
                extra.setTextColor(ContextCompat.getColor(activity, R.color.black))
                extra.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimensionPixelSize(R.dimen.txt_normal).toFloat())
                extra.typeface = ResourcesCompat.getFont(activity, R.font.font_regular)
                extra.text = "+"
                layout.addView(extra)
            }

            holder.frequencyLayout.addView(layout)
        }
    }

    /**
     * Picks the header text from the l1_header.json asset for stages four and five only; any other
     * stage returns null, which hides the header.
     */
    fun getHeaderText(): String? {
        val stage = MissionManager.computeStage(activity!!)
        // JSONObject.getString throws a JSONException if the asset lacks the chosen key.
        val headerJson = JSONObject(CoachUtils.readAssetText(activity, "l1_header.json"))

        if (stage == MissionManager.getStageFour()) {
            // An empty mission list uses the bare stage number as the key; otherwise the key is
            // the stage number followed by "_2".
            return if(missions!!.size == 0) headerJson.getString(MissionManager.getStageFour().toString())
                else headerJson.getString("${MissionManager.getStageFour()}_2")
        } else if (stage == MissionManager.getStageFive()) {
            return if(missions!!.size == 0) headerJson.getString(MissionManager.getStageFive().toString())
                else headerJson.getString("${MissionManager.getStageFive()}_2")
        }

        return null
    }

    inner class MissionViewHolder(act: Activity, view: View): RecyclerView.ViewHolder(view){
        val itemLayout = itemView.findViewById<View>(R.id.item_mission_layout) as RelativeLayout
        private val imageLayout = itemView.findViewById<View>(R.id.item_mission_img_layout) as RelativeLayout
        val image = itemView.findViewById<View>(R.id.item_mission_img) as ImageView
        val titleView = itemView.findViewById<View>(R.id.item_mission_txt_title) as AppCompatTextView
        val frequencyLayout = itemView.findViewById<View>(R.id.item_mission_layout_frequency) as LinearLayout
        val requiredIcon = itemView.findViewById<View>(R.id.item_mission_img_required) as ImageView
        val relationshipIcon = itemView.findViewById<View>(R.id.item_mission_img_relationship) as ImageView
        val completedIcon = itemView.findViewById<View>(R.id.item_mission_img_completed) as ImageView

        /**
         * Card height is a fraction of screen width: a 1080 px screen gives 450 px with a large
         * font scale (/2.4) and 400 px otherwise (/2.7).
         */
        init {
            var missionHeight: Int
            if(CoachUtils2.isLargeFontScale(act)) {
                missionHeight = (CoachUtils.getRealScreenWidth(act) / 2.4).toInt()
            } else {
                missionHeight = (CoachUtils.getRealScreenWidth(act) / 2.7).toInt()
            }
            itemLayout.layoutParams.height = missionHeight
            // Setting the image area's width to the card height makes the image region square.
            imageLayout.layoutParams.width = missionHeight
        }
    }

    inner class SeparatorViewHolder(view: View): RecyclerView.ViewHolder(view){
        val layout = itemView.findViewById<View>(R.id.item_mission_separator_layout) as LinearLayout
        val titleView = itemView.findViewById<View>(R.id.item_mission_separator_txt_title) as AppCompatTextView
        val levelView = itemView.findViewById<View>(R.id.item_mission_separator_txt_level) as AppCompatTextView
        val lockIcon = itemView.findViewById<View>(R.id.item_mission_separator_img_lock) as ImageView
    }

    inner class HeaderViewHolder(view: View): RecyclerView.ViewHolder(view){
        val contentLayout = itemView.findViewById<View>(R.id.item_l1_header_content) as LinearLayout
    }
}
