/*
 * Shows the user's saved problem-solving plans and acts as the hub for this tool. onCreate themes
 * the screen, sets the favorite icon from the stored tool state and wires the info, favorite and
 * new-plan buttons. The plan list is loaded in onResume, not onCreate, so it is read again each
 * time the screen returns to the foreground. When no plans exist, the activity hands off to the
 * intro screen and closes itself. The favorite toggle reads and writes the UserDataDbHelper
 * created in onCreate.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_problem_solving

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.res.ViewIds
import app.adapters.ProblemSolvingAdapter
import app.model.SafetyProblem
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_problem_solving : BaseBadgeActivity() {

    /**
     * Assigned only in loadPlans, so it holds nothing before the first onResume.
     */
    lateinit var plans: ArrayList<SafetyProblem>
    /**
     * Created in onCreate before the favorite listener is attached, because toggleFavorite reads
     * it.
     */
    lateinit var helper: UserDataDbHelper

    /**
     * Opens the info screen with start=false; loadPlans passes true instead when there are no
     * plans.
     */
    private val openInfo = { _: View ->
        val intent = Intent(applicationContext, Act_problem_solving_info::class.java)
        intent.putExtra("start", false)
        startActivity(intent)
    }

    /**
     * Flips the stored favorite state. When the tool is absent, it is inserted with the user's
     * current level and the icon is filled. Otherwise it is deleted and the icon reverts to the
     * border. Either way the favorites-changed flag is set on the application.
     */
    private val toggleFavorite = { _: View ->
        if (!helper.hasTool(ToolIds.problemSolving())) {
            helper.insertTool(ToolIds.problemSolving(), CoachHelpers.getLevel(applicationContext))
            findViewById<ImageViewClickable>(ViewIds.problem_solving_favorite).setImageResource(R.drawable.icon_favorite_full)
        } else {
            helper.deleteTool(ToolIds.problemSolving())
            findViewById<ImageViewClickable>(ViewIds.problem_solving_favorite).setImageResource(R.drawable.icon_favorite_border)
        }
        CoachHelpers.setFavoritesChanged(application, true)
    }

    private val openFlow = { _: View ->
        startActivity(Intent(applicationContext, Act_problem_solving_flow::class.java))
    }


    /**
     * Called from onResume, so a plan added or deleted on another screen shows up on return. A new
     * adapter is built each time from the freshly read list.
     */
    fun loadPlans() {
        val db = ChangeRepository(applicationContext)
        plans = db.getProblemSolvingPlans()
        if (plans.isNotEmpty()) {
            val rv = findViewById<RecyclerView>(ViewIds.problem_solving_recycler)
            rv.adapter = ProblemSolvingAdapter(this, plans)
        } else {
            // No saved plans yet: show the intro screen instead of an empty list
            val intent = Intent(applicationContext, Act_problem_solving_info::class.java)
            intent.putExtra("start", true)
            startActivity(intent)
            // Closing this screen means going back from the intro does not land on an empty list.
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_problem_solving)
        LevelTheme.applyLevelToolbarColor(applicationContext, (findViewById<Toolbar>(ViewIds.problem_solving_toolbar)))
        LevelTheme.applyUserLevelBackground(applicationContext, findViewById<LinearLayout>(ViewIds.problem_solving_layout))
        // Pushes the toolbar down by the status bar height; the cast requires the toolbar's parent
        // to be a LinearLayout.
        val params = findViewById<Toolbar>(ViewIds.problem_solving_toolbar).layoutParams as LinearLayout.LayoutParams
        params.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        helper = UserDataDbHelper(applicationContext)
        // Sets the initial icon from storage; toggleFavorite keeps it in sync after that.
        if (helper.hasTool(ToolIds.problemSolving())) {
            findViewById<ImageViewClickable>(ViewIds.problem_solving_favorite).setImageResource(R.drawable.icon_favorite_full)
        } else {
            findViewById<ImageViewClickable>(ViewIds.problem_solving_favorite).setImageResource(R.drawable.icon_favorite_border)
        }

        val rv = findViewById<RecyclerView>(ViewIds.problem_solving_recycler)
        rv.setHasFixedSize(true)

        // Only the layout manager is set here; the adapter is attached by loadPlans in onResume,
        // which runs after onCreate.
        rv.layoutManager = LinearLayoutManager(applicationContext)
        findViewById<ImageViewClickable>(ViewIds.problem_solving_info).setOnClickListener(openInfo)
        findViewById<ImageViewClickable>(ViewIds.problem_solving_favorite).setOnClickListener(toggleFavorite)
        findViewById<AppCompatButton>(ViewIds.problem_solving_new_plan).setOnClickListener(openFlow)
        setSupportActionBar(findViewById(ViewIds.problem_solving_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)

    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow closes the screen, but the event still goes to super, whose result is
        // returned.
        if (item.itemId == android.R.id.home) {
            this.finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        loadPlans()
    }
}
