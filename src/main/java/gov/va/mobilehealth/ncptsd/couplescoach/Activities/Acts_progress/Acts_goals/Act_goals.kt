/*
 * Lists the user's goals from UserDataDbHelper in a RecyclerView, sorted by their stored order,
 * and lets the rows be dragged to reorder them. The activity owns the goals list and the
 * GoalAdapter shares it. An ItemTouchHelper built on ItemDragCallback handles the drags, and the
 * adapter calls back through ViewHolderCallback to start one. Every onResume reloads the list and
 * chooses between the list and the intro fragment, and every onPause writes back the positions
 * that changed, so order flows from the database to the list, through the drags, and back.
 * Deleting a goal saves the order first, then removes the goal and reloads.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_goals

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.adapters.GoalAdapter
import app.adapters.ItemDragCallback
import app.fragments.tabs.ProgressIntroFragment
import app.res.ViewIds

import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Goal
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ViewHolderCallback

/**
 * The goals list. Goals are shown in their saved order and can be reordered by dragging the
 * handle; the order is written back when the screen is left. With no goal saved yet, the goals
 * intro is shown instead, whose button creates the first one.
 */
class Act_goals : BaseBadgeActivity(), ViewHolderCallback {
    /**
     * The adapter holds this same list, so its moves are seen here when the order is saved.
     */
    val goals = ArrayList<Goal>()
    /**
     * Set in onCreate before any onResume, so updateContent can use it without a check.
     */
    private lateinit var adapter: GoalAdapter
    /**
     * Attached to the recycler in onCreate; onViewHolderBound uses it to start a drag by hand.
     */
    private lateinit var itemTouchHelper: ItemTouchHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_goals)

        val toolbar = findViewById<Toolbar>(ViewIds.goals_toolbar)
        LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)
        LevelTheme.applyUserLevelBackground(applicationContext, findViewById<LinearLayout>(ViewIds.goals_layout))
        // Top margin equal to the status bar height keeps the toolbar clear of it.
        (toolbar.layoutParams as LinearLayout.LayoutParams).setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        findViewById<AppCompatTextView>(ViewIds.goals_title).text = getString(R.string.goals)
        CoachUtils2.setHeadingTitle(this, getString(R.string.goals))

        // Kept in a local because ItemDragCallback is given the same layout manager the recycler
        // uses.
        val layoutManager = LinearLayoutManager(this)
        val recycler = findViewById<RecyclerView>(ViewIds.goals_recycler)
        recycler.layoutManager = layoutManager
        // The activity is passed twice: once as the host and once as the ViewHolderCallback whose
        // onViewHolderBound starts drags.
        adapter = GoalAdapter(this, goals, this)
        recycler.adapter = adapter
        // Drags act through the adapter, and the adapter holds goals itself, so saveGoalOrder
        // later reads the dragged order from that list.
        itemTouchHelper = ItemTouchHelper(ItemDragCallback(adapter, layoutManager))
        itemTouchHelper.attachToRecyclerView(recycler)

        val addButton = findViewById<AppCompatButton>(ViewIds.goals_btn_add)
        LevelTheme.applyLevelButtonStyle(applicationContext, addButton)
        addButton.setText(R.string.add_a_goal)
        addButton.contentDescription = getString(R.string.add_a_goal)
        // No goal is added here; the new one appears because onResume reloads from the database
        // when this screen returns.
        addButton.setOnClickListener {
            startActivity(Intent(applicationContext, Act_new_goal::class.java))
        }

        CoachUtils.setDescription(applicationContext, findViewById<ImageViewClickable>(ViewIds.goals_img_history), getString(R.string.goal_history))
        findViewById<ImageViewClickable>(ViewIds.goals_img_history).setOnClickListener {
            startActivity(Intent(applicationContext, Act_goal_history::class.java))
        }

        // With the toolbar as action bar, its back arrow reaches onOptionsItemSelected as
        // android.R.id.home.
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    /**
     * Reloaded on every resume, so goals added, updated or deleted on the other goal screens show
     * up on return.
     */
    override fun onResume() {
        super.onResume()
        updateContent()
    }

    override fun onPause() {
        // The save runs before super.onPause, so a drag made on this visit is stored before the
        // next goal screen starts and reads the goals.
        saveGoalOrder()
        super.onPause()
    }

    fun updateContent() {
        // The list is cleared and refilled in place rather than replaced, because the adapter
        // keeps a reference to this same ArrayList.
        val helper = UserDataDbHelper(applicationContext)
        goals.clear()
        // getGoals has no ORDER BY, so the saved goal_order is applied here.
        goals.addAll(helper.getGoals().sortedBy { it.order })
        adapter.notifyDataSetChanged()

        val container = findViewById<FrameLayout>(ViewIds.goals_container)
        // Whatever fragment is in the container is looked up, so the intro is added at most once
        // and removed only when present.
        val intro = supportFragmentManager.findFragmentById(container.id)
        // With no goals, the list and the history icon are hidden and the intro is shown; deleting
        // the only goal brings up the intro without leaving the screen.
        if (goals.isEmpty()) {
            findViewById<LinearLayout>(ViewIds.goals_layout_list).visibility = View.GONE
            findViewById<ImageViewClickable>(ViewIds.goals_img_history).visibility = View.GONE
            container.visibility = View.VISIBLE
            if (intro == null) {
                // replace leaves this intro as the only fragment in the container.
                supportFragmentManager.beginTransaction()
                        .replace(container.id, ProgressIntroFragment.newInstance(0))
                        .commit()
            }
        } else {
            findViewById<LinearLayout>(ViewIds.goals_layout_list).visibility = View.VISIBLE
            findViewById<ImageViewClickable>(ViewIds.goals_img_history).visibility = View.VISIBLE
            container.visibility = View.GONE
            // Once a goal exists, a leftover intro is removed so it does not stay hidden in the
            // container.
            if (intro != null) {
                supportFragmentManager.beginTransaction().remove(intro).commit()
            }
        }
    }

    /**
     * Writes the list position of each goal whose stored order differs from it.
     */
    fun saveGoalOrder() {
        val helper = UserDataDbHelper(applicationContext)
        // Example: A, B and C are stored with orders 0, 1 and 2. Dragging C to the top gives C, A,
        // B, so three writes set C to 0, A to 1 and B to 2. An unchanged list causes no writes.
        for ((index, goal) in goals.withIndex()) {
            if (goal.order != index) {
                helper.updateGoalOrder(goal, index)
            }
        }
    }

    /**
     * Asks first; the goal goes from the database and the list is reloaded.
     */
    fun deleteGoal(position: Int) {
        // The goal is taken by position now, so the dialog acts on the row that was tapped.
        val goal = goals[position]
        CoachUtils.createAlertDialog(this, getString(R.string.really_delete_goal))
                .setPositiveButton(R.string.yes_im_sure) { di: DialogInterface, _: Int ->
                    // The order is saved first, so the goals left keep the order seen on screen.
                    saveGoalOrder()
                    // The remaining goals keep their old order values, leaving a gap. The next
                    // saveGoalOrder closes it: orders 0 and 2 become 0 and 1 on pause.
                    UserDataDbHelper(applicationContext).deleteGoal(goal.id)
                    di.dismiss()
                    // Reloading shows the intro when the last goal was just deleted.
                    updateContent()
                }
                .setNegativeButton(R.string.cancel) { di: DialogInterface, _: Int ->
                    di.dismiss()
                }
                .create().show()
    }

    /**
     * The adapter calls this when a row's handle is touched, which starts dragging that row.
     */
    override fun onViewHolderBound(viewHolder: RecyclerView.ViewHolder?) {
        // A null holder is ignored, so no drag starts.
        if (viewHolder != null) {
            itemTouchHelper.startDrag(viewHolder)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Closing still runs onPause, which saves the order.
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
