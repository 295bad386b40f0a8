/*
 * Shows a list of goals in a RecyclerView and labels each row as completed, updated today or due
 * for an update, based on its newest success entry and its last-edit time. A click opens the edit
 * screen. A long click or the DEL key deletes the goal through the hosting activity. Ctrl+Up/Down
 * reorders rows through moveItem, which swaps entries in the list passed in, so the caller sees
 * the new order. Touching a row's handle reports the holder to the callback to start a drag, and a
 * flag blocks further drag starts until clearDragState is called.
 */
package app.adapters

import android.content.Intent
import android.text.format.DateUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_goals.Act_edit_goal
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_goals.Act_goals
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Goal
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ViewHolderCallback

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Collections

class GoalAdapter(
    val activity: Act_goals,
    val goals: ArrayList<Goal>?,
    private val listener: ViewHolderCallback
) :
    RecyclerView.Adapter<GoalAdapter.GoalHolder>() {
    /**
     * Set on the first handle touch and reset only by clearDragState, so while it is true further
     * handle touches are ignored.
     */
    private var dragInProgress = false
    /**
     * Formats with the default locale and time zone as two-digit month, day and year separated by
     * slashes.
     */
    private val dateFormat = SimpleDateFormat("MM/dd/yy")
    override fun getItemCount(): Int {
        // goals must be non-null; the adapter never replaces the list, it only reorders it.
        return goals!!.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): GoalHolder {
        val v =
            LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.item_goal, viewGroup, false)
        return GoalHolder(v)
    }

    override fun onBindViewHolder(holder: GoalHolder, position: Int) {
        val goal = goals!![position]
        holder.titleText.text = goal.content
        // The last entry in successes decides the label, so the list must be non-null and
        // non-empty or indexing size - 1 throws.
        val successes = goal.successes!!
        // Completion is checked first, so a goal that was completed and edited today shows the
        // completed date rather than "updated today".
        if (successes[successes.size - 1].perc == 100) {
            holder.lastUpdatedIcon.visibility = View.VISIBLE
            holder.lastUpdateText.setTextColor(
                ContextCompat.getColor(activity, R.color.green)
            )
            holder.lastUpdateText.text = activity.getString(R.string.completed_on) + ": " + dateFormat.format(
                goal.lastEdit
            )
            // The row's description joins the goal text with the same label that is shown on
            // screen.
            CoachUtils.setDescription(
                activity, holder.layout, goal.content + " " + activity.getString(
                    R.string.completed_on
                ) + ": " + dateFormat.format(goal.lastEdit)
            )
        } else if (DateUtils.isToday(goal.lastEdit)) {
            holder.lastUpdatedIcon.visibility = View.VISIBLE
            holder.lastUpdateText.setTextColor(
                ContextCompat.getColor(activity, R.color.updated_today_color)
            )
            holder.lastUpdateText.text = activity.getString(R.string.updated_today)
            CoachUtils.setDescription(
                activity, holder.layout, goal.content + " " + activity.getString(R.string.updated_today)
            )
        } else {
            // A recycled holder may come from a completed or updated row, so the icon, color and
            // text are all reset in this branch too.
            holder.lastUpdatedIcon.visibility = View.GONE
            holder.lastUpdateText.setTextColor(ContextCompat.getColor(activity, R.color.blue))
            holder.lastUpdateText.setText(R.string.update_now)
            CoachUtils.setDescription(
                activity, holder.layout, goal.content + " " + activity.getString(R.string.update_now)
            )
        }
        // Keys are handled on every event except key-down; Ctrl+Up/Down reorder the goal
        holder.layout.setOnKeyListener { _: View?, keyCode: Int, event: KeyEvent ->
            if (event.action != KeyEvent.ACTION_DOWN) {
                // DEL deletes the goal at the row's current adapter position.
                when (keyCode) {
                    KeyEvent.KEYCODE_DEL -> {
                        // adapterPosition is read when the key arrives, not captured at bind, so
                        // the delete targets the row's current place after any moves.
                        activity.deleteGoal(holder.adapterPosition)
                        return@setOnKeyListener true
                    }
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        if (event.isCtrlPressed) {
                            // At the top edge, and at the bottom edge in the DOWN case, this falls
                            // through to false and the key goes to default handling.
                            if (holder.adapterPosition != 0) {
                                moveItem(holder.adapterPosition, holder.adapterPosition - 1)
                                return@setOnKeyListener true
                            }
                        }
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (event.isCtrlPressed) {
                            if (holder.adapterPosition != goals!!.size - 1) {
                                moveItem(holder.adapterPosition, holder.adapterPosition + 1)
                                return@setOnKeyListener true
                            }
                        }
                    }
                }
            }
            // Unhandled keys, including arrows pressed without Ctrl, return false so normal focus
            // navigation still works.
            false
        }
        // Long press is a second way to delete, next to the DEL key.
        holder.layout.setOnLongClickListener { v: View? ->
            activity.deleteGoal(holder.adapterPosition)
            true
        }
        holder.orderHandler.setOnTouchListener { _: View?, event: MotionEvent ->
            if (!dragInProgress) {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    dragInProgress = true
                    // The callback receives the holder to start dragging; returning false leaves
                    // the touch unconsumed, so other touch handling on the handle still runs.
                    listener.onViewHolderBound(holder)
                }
            }
            false
        }
        // The lambda captures the Goal bound here; notifyItemMoved moves the holder together with
        // its item, so the captured goal still matches the row after reordering.
        holder.layout.setOnClickListener { view: View ->
            openEditGoal(goal, view)
        }
    }

    private fun openEditGoal(goal: Goal, view: View) {
        val intent = Intent(activity, Act_edit_goal::class.java)
        // putExtra with an object needs Goal to be Serializable or Parcelable.
        intent.putExtra("goal", goal)
        activity.startActivity(intent)
    }

    fun moveItem(oldPos: Int, newPos: Int) {
        // Moves the item by adjacent swaps, so every entry between the two positions shifts one
        // place, which matches the single notifyItemMoved. Example: oldPos 1, newPos 4 swaps
        // (1,2), (2,3) and (3,4); the item ends at 4, and the former entries at 2 to 4 move to 1
        // to 3.
        if (oldPos < newPos) {
            var i = oldPos
            while (i < newPos) {
                Collections.swap(goals, i, i + 1)
                i++
            }
        } else {
            // Backward case: oldPos 4, newPos 1 swaps (4,3), (3,2) and (2,1). When oldPos equals
            // newPos, the loop does not run.
            var i = oldPos
            while (i >= newPos + 1) {
                Collections.swap(goals, i, i - 1)
                i--
            }
        }
        notifyItemMoved(oldPos, newPos)
    }

    /**
     * Must be called when a drag ends; otherwise the handle never starts another drag.
     */
    fun clearDragState() {
        dragInProgress = false
    }

    inner class GoalHolder(v: View) :
        RecyclerView.ViewHolder(v) {
        /**
         * Views are looked up once per holder and reused on every rebind.
         */
        val layout =
            itemView.findViewById<LinearLayout>(R.id.item_goal_layout)
        val lastUpdateText =
            itemView.findViewById<AppCompatTextView>(R.id.item_goal_txt_last_update)
        val titleText = itemView.findViewById<AppCompatTextView>(R.id.item_goal_txt)
        val orderHandler =
            itemView.findViewById<ImageView>(R.id.item_goal_img_order_handler)
        val lastUpdatedIcon =
            itemView.findViewById<ImageView>(R.id.item_goal_img_last_updated)
    }
}
