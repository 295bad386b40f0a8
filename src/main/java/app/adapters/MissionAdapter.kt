/*
 * Shows a vertical list of missions broken up by level header rows, picking the row kind from each
 * entry's isMarked flag. Mission rows get an icon, a title, tag icons, and grayscale shading when
 * the user's level is below the entry's order. Each mission row also gets one or two rows of
 * completion circles, built in bindProgress from the JSON arrays in history and extraHistory. For
 * an enabled mission, the mission numbered one below its step is looked up in MissionDatabase; if
 * that one is not optional, the row is dimmed, disabled and taps on it open nothing. Header rows
 * show a level label and a lock until the user reaches that level.
 */
package app.adapters

import android.app.Activity
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionDatabase
import gov.va.mobilehealth.ncptsd.couplescoach.Data.UserProgress
import gov.va.mobilehealth.ncptsd.couplescoach.R
import org.json.JSONArray

/**
 * Both activity and items must be non-null, since the !! checks throw as soon as the adapter is
 * built or asked for its count.
 */
class MissionAdapter(private val activity: Activity?, private val items: ArrayList<UserProgress>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These values are returned by getItemViewType and compared in onCreateViewHolder, where any
     * value other than TYPE_ITEM inflates a header row.
     */
    private var TYPE_ITEM = 0
    private val TYPE_SEPARATOR = 1

    /**
     * Built once per adapter and queried on every bind of, and every tap on, an enabled mission
     * row to check the preceding mission.
     */
    private val missions = MissionDatabase(activity!!)

    override fun getItemCount(): Int {
        return items!!.size
    }

    /**
     * Headers and missions share one items list, so positions count header rows too, and entries
     * with isMarked true are drawn as headers.
     */
    override fun getItemViewType(position: Int): Int {
        return if (items!![position].isMarked) {
            TYPE_SEPARATOR
        } else {
            TYPE_ITEM
        }
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items!![position]
        if (holder is MissionViewHolder) {

            // The drawable id is resolved from the entry's icon name on every bind.
            val drw = CoachUtils.getDrawableResourceId(activity!!, item.iconName)
            holder.image.setImageResource(drw)

            holder.title.text = item.title


            //Show relationship icon and logged/required icons on the top left when applicable
            if(item.isRecurring){
                holder.relationshipIcon.visibility = View.GONE
            } else {
                holder.relationshipIcon.visibility = View.VISIBLE
            }

            if (item.isEnabled) {
                holder.requiredIcon.visibility = View.VISIBLE
            } else {
                holder.requiredIcon.visibility = View.GONE
            }

            // A recycled holder may still carry an earlier row's dimmed alpha, inactive tag or
            // disabled state, so these defaults are restored before the checks below can override
            // them.
            holder.card.alpha = 1f
            holder.requiredIcon.setImageResource(R.drawable.required_tag)
            holder.layout.isEnabled = true

            if (item.isEnabled) {
                // Step 900 skips the preceding-mission lookup and always binds as available. For
                // any other step, say 5, mission number 4 is fetched; if it is not optional, the
                // row is drawn at half opacity, shows the inactive tag, gets the description
                // variant whose last flag is true and stops accepting clicks.
                if (item.step != 900) {
                  if (!missions.getMissionByNumber(item.step!! - 1).isOptional) {
                      holder.card.alpha = 0.5f
                      holder.requiredIcon.setImageResource(R.drawable.required_tag_inactive)
                      holder.layout.contentDescription = CoachHelpers.getMissionDescription(activity, item, false, true)
                      holder.layout.isEnabled = false
                  } else {
                      holder.layout.contentDescription = CoachHelpers.getMissionDescription(activity, item, false, false)
                  }
                } else {
                    holder.layout.contentDescription = CoachHelpers.getMissionDescription(activity, item, false, false)
                }
            } else {
                holder.layout.contentDescription = CoachHelpers.getMissionDescription(activity, item, false, false)
            }

            //Shade missions that have not been reached, based on the user's level
            val userLevel = CoachHelpers.getLevel(activity)
            // Both branches are needed because holders are reused; for example, user level 2 with
            // order 3 grays the icons, and a later bind with order 1 must clear them again.
            if (userLevel >= item.order!!) {
                LevelTheme.clearGrayscale(holder.image)
                LevelTheme.clearGrayscale(holder.relationshipIcon)
                LevelTheme.clearGrayscale(holder.requiredIcon)
            } else {
                LevelTheme.applyGrayscale(holder.image)
                LevelTheme.applyGrayscale(holder.relationshipIcon)
                LevelTheme.applyGrayscale(holder.requiredIcon)
            }


            // Applies the same rule at tap time: an enabled mission whose preceding mission is not
            // optional opens nothing, and every other case opens the mission screen.
            holder.layout.setOnClickListener { v: View? ->
                if (item.isEnabled) {
                    if (item.step != 900) {
                        if(missions.getMissionByNumber(item.step!! - 1).isOptional){
                            CoachHelpers.openMissionScreen(activity, item)
                        }
                    } else {
                        CoachHelpers.openMissionScreen(activity, item)
                    }
                } else {
                    CoachHelpers.openMissionScreen(activity, item)
                }
            }

            // Rebuilt on every bind, since the completion counts can differ from those of the
            // entry last shown in this holder.
            bindProgress(holder, item)

        } else if (holder is SeparatorViewHolder) {
            // Joins the localized level string, a space and the entry's order; order 6 takes the
            // continuing string in place of a number.
            val level = activity!!.getString(R.string.level)
            val levelString = StringBuilder(level)
            levelString.append(" ")
            if (item.order != 6) {
                levelString.append(item.order.toString())
            } else {
                levelString.append(activity.getString(R.string.continuing))
            }

            LevelTheme.applyLevelGroupColor(activity, holder.layout)

            holder.title.text = item.title
            holder.levelText.text = levelString.toString()

            //Don't show the lock if the user has reached this level
            if(CoachHelpers.getLevel(activity)>=item.order!!){
                holder.lockIcon.visibility = View.GONE
            } else {
                holder.lockIcon.visibility = View.VISIBLE
            }
        }
    }

    /**
     * There are only two layouts; mission holders also need the activity so they can size
     * themselves.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_ITEM) {
            val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_mission, viewGroup, false)
            MissionViewHolder(activity!!, view)
        } else {
            val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_mission_separator, viewGroup, false)
            SeparatorViewHolder(view)
        }
    }


    /**
     * Draws one row of goalCount circles from history and, for non-recurring missions, a second
     * row from extraHistory. In each row, the first min(length, goalCount) circles are checked and
     * the rest are grey, and a "+" is appended when the array holds more entries than goalCount.
     * For example, goalCount 3 with 5 entries gives three checked circles and a plus, while 1
     * entry gives one checked and two grey.
     */
    fun bindProgress(holder: MissionViewHolder, item: UserProgress) {
        // Clears the rows left by an earlier bind of this recycled holder; without this, rows
        // would pile up on each rebind.
        holder.frequencyLayout.removeAllViews()
        val screenWidth = CoachUtils.getRealScreenWidth(activity)
        // Each circle's side is a sixteenth of the real screen width, so a 1080 px width gives 67
        // px squares.
        val timesDone = (screenWidth / 16)
        // history must be JSON array text, or JSONArray throws JSONException; only its length is
        // read.
        val cHistory = JSONArray(item.history)

        val padding = activity!!.resources.getDimensionPixelSize(R.dimen.padding_x_small)
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        val imageViewLayoutParams = LinearLayout.LayoutParams(timesDone, timesDone)
        // The last circle gets no end margin, so no gap trails the final circle.
        val imageViewLayoutParamsLast = LinearLayout.LayoutParams(timesDone, timesDone)
        layoutParams.bottomMargin = activity.resources.getDimensionPixelSize(R.dimen.padding_x_small)
        imageViewLayoutParams.marginEnd = activity.resources.getDimensionPixelSize(R.dimen.padding_small)
        imageViewLayoutParams.gravity = Gravity.CENTER_VERTICAL
        imageViewLayoutParamsLast.gravity = Gravity.CENTER_VERTICAL

        val layout = LinearLayout(activity)
        var iv: ImageView
        layout.orientation = LinearLayout.HORIZONTAL
        layout.layoutParams = layoutParams

        //Show the history completions
        var doneTimes = 0
        // With a goalCount of zero no circles are drawn, and any history entries then show only
        // the plus sign.
        for (i in 0 until item.goalCount!!) {
            iv = ImageView(activity)
            iv.setPadding(padding, padding, padding, padding)
            if(i == item.goalCount!! - 1) {
                iv.layoutParams = imageViewLayoutParamsLast
            } else {
                iv.layoutParams = imageViewLayoutParams
            }
            if(doneTimes<cHistory.length()){
                // Checked circles in this row take their color from the entry's order.
                iv.setBackgroundResource(LevelTheme.getRoundDrawableForLevel(item.order!!))
                iv.setImageResource(R.drawable.mini_check_icn_white)
                doneTimes++
            } else {
                iv.setBackgroundResource(R.drawable.round_unchecked)
                iv.setImageResource(R.drawable.mini_check_icn_grey)
            }
            layout.addView(iv)
        }
        if (doneTimes < cHistory.length()) {
            val txt = AppCompatTextView(activity)
            txt.setPadding(padding, padding, padding, padding)
            txt.setTextColor(ContextCompat.getColor(activity, R.color.black))
            txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimensionPixelSize(R.dimen.txt_normal).toFloat())
            txt.typeface = ResourcesCompat.getFont(activity, R.font.font_regular)
            txt.text = "+"
            layout.addView(txt)
        }
        holder.frequencyLayout.addView(layout)

        //Show the extra history completions for non-recurring missions
        if(!item.isRecurring){
            // Uses the same sizes and shared layout params as the history row, but its checked
            // circles take LevelTheme.getLevelRoundDrawable(activity) in place of the entry's
            // order.
            val soloCompletions = JSONArray(item.extraHistory)
            val soloLayout = LinearLayout(activity)
            var soloImg: ImageView
            soloLayout.orientation = LinearLayout.HORIZONTAL
            soloLayout.layoutParams = layoutParams

            var soloDone = 0
            for (i in 0 until item.goalCount!!) {
                soloImg = ImageView(activity)
                soloImg.setPadding(padding, padding, padding, padding)
                if(i == item.goalCount!! - 1) {
                    soloImg.layoutParams = imageViewLayoutParamsLast
                } else {
                    soloImg.layoutParams = imageViewLayoutParams
                }
                if(soloDone<soloCompletions.length()){
                    soloImg.setBackgroundResource(LevelTheme.getLevelRoundDrawable(activity))
                    soloImg.setImageResource(R.drawable.mini_check_icn_white)
                    soloDone++
                } else {
                    soloImg.setBackgroundResource(R.drawable.round_unchecked)
                    soloImg.setImageResource(R.drawable.mini_check_icn_grey)
                }
                soloLayout.addView(soloImg)
            }
            if (soloDone < soloCompletions.length()) {
                val textView = AppCompatTextView(activity)
                textView.setPadding(padding, padding, padding, padding)
                textView.setTextColor(ContextCompat.getColor(activity, R.color.black))
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimensionPixelSize(R.dimen.txt_normal).toFloat())
                textView.typeface = ResourcesCompat.getFont(activity, R.font.font_regular)
                textView.text = "+"
                soloLayout.addView(textView)
            }
            holder.frequencyLayout.addView(soloLayout)
        }
    }





    inner class MissionViewHolder(act: Activity, view: View) : RecyclerView.ViewHolder(view) {
        val card: CardView = itemView.findViewById(R.id.item_mission_card)
        val layout: RelativeLayout = itemView.findViewById(R.id.item_mission_layout)
        private val imageLayout: RelativeLayout = itemView.findViewById(R.id.item_mission_img_layout)
        val image: ImageView = itemView.findViewById(R.id.item_mission_img)
        val title: AppCompatTextView = itemView.findViewById(R.id.item_mission_txt_title)
        val frequencyLayout: LinearLayout = itemView.findViewById(R.id.item_mission_layout_frequency)
        val requiredIcon: ImageView = itemView.findViewById(R.id.item_mission_img_required)
        val relationshipIcon: ImageView = itemView.findViewById(R.id.item_mission_img_relationship)
        private val completedIcon: ImageView = itemView.findViewById(R.id.item_mission_img_completed)

        /**
         * Sizes the row from the real screen width: the height is width / 2.8, so 1080 px gives
         * 385 px, and the icon area is made square at that same size. The completed icon is hidden
         * here and the adapter never shows it.
         */
        init {
            val width = CoachUtils.getRealScreenWidth(act)
            val height = (width / 2.8).toInt()
            layout.layoutParams.height = height
            imageLayout.layoutParams.width = height
            completedIcon.visibility = View.GONE
        }
    }

    /**
     * Holds the header views that onBindViewHolder fills for header rows.
     */
    inner class SeparatorViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val layout: LinearLayout = itemView.findViewById(R.id.item_mission_separator_layout)
        val title: AppCompatTextView = itemView.findViewById(R.id.item_mission_separator_txt_title)
        val levelText: AppCompatTextView = itemView.findViewById(R.id.item_mission_separator_txt_level)
        val lockIcon: ImageView = itemView.findViewById(R.id.item_mission_separator_img_lock)
    }
}
