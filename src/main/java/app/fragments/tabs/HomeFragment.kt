/*
 * Shows the current level's header, a collapsible coach box and a RecyclerView of that level's
 * missions, all read through MissionDatabase and the hosting Act_home. onCreate caches the host,
 * onViewCreated restores the coach box and builds the list, and onResume updates the coach text,
 * registers a local reload receiver that onPause unregisters, and starts a PayloadSyncTask once
 * the tutorial is seen. refreshContent loads active and pending missions, removes pending entries
 * already active, reorders the active ones with buildMissionList, puts the pending ones in front
 * and picks an adapter by level. messageClickListener turns a coach message's extraTitle into the
 * action its button runs.
 */
package app.fragments.tabs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.adapters.MissionAdapter
import app.adapters.MissionAdapter2
import app.sync.tasks.PayloadSyncTask

import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_home
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_jText
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_learn.Act_learn
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Act_add_mission
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_behavior.Act_behavior_start
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_goals.Act_goal_history
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_goals.Act_goals
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_satisfaction.Act_satisfaction_start
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_starting.Act_getting_partner_to_join
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_starting.Act_share
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.MediaListener
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachController
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LearnsHolder
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionDatabase
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.LinearLayoutClickable
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.Data.RangeFeedback
import gov.va.mobilehealth.ncptsd.couplescoach.Data.UserProgress

import org.json.JSONArray

/**
 * Home tab: the coach box (a message, quote or level-0 mission title) above the list of the
 * current level's missions. As the MediaListener passed to PayloadSyncTask, it ignores all three
 * callbacks.
 */
class HomeFragment : BaseFragment(), MediaListener {
    /**
     * The list handed to the RecyclerView adapter; null until the first refreshContent, which
     * replaces it with a new list each time.
     */
    private var missions : ArrayList<UserProgress>? = null
    /**
     * Created in onViewCreated before refreshContent runs; refreshContent, updateMessageView and
     * updateLevelTitle all query it, so none of them may run before that point.
     */
    lateinit var helper : MissionDatabase
    /**
     * Set in onCreate; the cast means this fragment can only be hosted by Act_home, and it throws
     * if the activity is absent or of another type.
     */
    lateinit var act : Act_home
    /**
     * A new receiver is built on every onResume and unregistered in onPause, so at most one is
     * registered while the fragment is resumed.
     */
    lateinit var bRec : BroadcastReceiver

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The layout manager is set once here; refreshContent later swaps in a new adapter on each
        // refresh.
        requireView().findViewById<RecyclerView>(R.id.home_list).layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.home_list).setHasFixedSize(true)

        // Toggle the coach message box
        requireView().findViewById<ImageView>(R.id.home_home_img_coach).setOnClickListener {
            // The expanded state lives in act.isCoachReady rather than in this fragment, so it
            // outlives a recreated view and is restored by the branch below.
            if(requireView().findViewById<LinearLayout>(R.id.home_home_layout_coach_expanded).visibility != View.VISIBLE){
                act.isCoachReady = true

                requireView().findViewById<LinearLayout>(R.id.home_home_layout_coach_expanded).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.home_home_img_coach).contentDescription = getString(R.string.close_coach)
                requireView().findViewById<ImageView>(R.id.home_cc).visibility = View.VISIBLE
            }
            else{
                act.isCoachReady = false
                requireView().findViewById<LinearLayout>(R.id.home_home_layout_coach_expanded).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.home_home_img_coach).contentDescription = getString(R.string.open_coach)
                // On collapse, focus moves back to the toggle icon after a delay, so accessibility
                // users are not left on a view that just disappeared.
                CoachUtils2.focusViewDelayed(requireActivity(), requireView().findViewById<ImageView>(R.id.home_home_img_coach))
                requireView().findViewById<ImageView>(R.id.home_cc).visibility = View.INVISIBLE
            }
        }

        // Restores the coach box to the state the toggle last stored, using the same visibility
        // and content description as the toggle's two branches.
        if(act.isCoachReady){
            requireView().findViewById<ImageView>(R.id.home_cc).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.home_home_layout_coach_expanded).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.home_home_img_coach).contentDescription = getString(R.string.close_coach)
        }
        else{
            requireView().findViewById<ImageView>(R.id.home_cc).visibility = View.INVISIBLE
            requireView().findViewById<LinearLayout>(R.id.home_home_layout_coach_expanded).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.home_home_img_coach).contentDescription = getString(R.string.open_coach)
        }

        // Must come before refreshContent, which reads missions through helper.
        helper = MissionDatabase(requireActivity())
        refreshContent()
        // At level 0 the coach box shows the mission title set by updateLevelTitle in onResume, so
        // the message text is only filled in at later levels.
        if(CoachHelpers.getLevel(act) != 0){
            updateMessageView()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        act = (activity as Act_home?)!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.frag_home_home, container, false)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registerReceiver call at the end of onResume, so reload broadcasts are
        // ignored while the fragment is paused.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(bRec)
    }

    override fun onVisibilityChanged(visible: Boolean) {
        // Refreshes only when the fragment is being shown, is not being removed or detached, and
        // still has an activity, because refreshContent calls requireActivity and requireView.
        if (!isRemoving && !isDetached) {
            if (!isHidden && activity != null) {
                refreshContent()
            }
        }
    }

    fun openLearn(learnId : String){
        // The learn screen opens only once LearnsHolder has its learns loaded; otherwise the click
        // does nothing. The "file" extra is whatever CoachHelpers.findLearn returns for the id.
        val learns = LearnsHolder.getOrCreateInstance()?.learns

        if(learns != null){
            val intent = Intent(requireActivity(), Act_learn::class.java)
            intent.putExtra("file", CoachHelpers.findLearn(learnId))
            startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()

        // Level 0 shows the current mission title, later levels show the pending coach message
        if(CoachHelpers.getLevel(act) == 0){
            updateLevelTitle()
        } else if(act.coachController.currentMessage() != null && !act.coachController.isMessageSeen()){
            // Marks the message seen before rendering it, so this branch renders a given message
            // only once; onViewCreated still renders the current message on each view creation
            // above level 0.
            act.coachController.markMessageSeen()
            updateMessageView()
        }

        // Reloads the list when CoachHelpers reports a reload request for the application, in
        // addition to the broadcast receiver below.
        if(CoachHelpers.isReloadRequested(requireActivity().application)){
            refreshContent()
        }

        // The same action string appears in the filter and in the check in onReceive; both must
        // change together or reloads stop arriving.
        val filter = IntentFilter("gov.va.mobilehealth.ncptsd.couplescoach.ACTION_DO_RELOAD")
        bRec = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == "gov.va.mobilehealth.ncptsd.couplescoach.ACTION_DO_RELOAD") {
                    refreshContent()
                }
            }
        }

        // Both the level hint and the intro open the level description
        requireView().findViewById<TextViewClickable>(R.id.home_level_hint)
            .setOnClickListener {
                val intent = Intent(activity, Act_jText::class.java)
                intent.putExtra("file", CoachHelpers.getLevelAboutFile(requireActivity()))
                intent.putExtra("title", getString(R.string.about_level) + " " + CoachHelpers.getLevel(requireActivity()))
                startActivity(intent)
            }

        requireView().findViewById<LinearLayoutClickable>(R.id.home_intro_clickable)
            .setOnClickListener {
                val intent = Intent(activity, Act_jText::class.java)
                intent.putExtra("file", CoachHelpers.getLevelAboutFile(requireActivity()))
                intent.putExtra("title", getString(R.string.about_level) + " " + CoachHelpers.getLevel(requireActivity()))
                startActivity(intent)
            }

        // Sync starts only after the tutorial is seen; this fragment is passed as the listener,
        // and its three callbacks are empty, so the sync result does not update this screen
        // directly.
        if(CoachHelpers.isTutorialSeen(act)){
            PayloadSyncTask(act, false, this).execute()
        }

        // Rebinds the existing rows so state changed on other screens while paused is shown; the
        // adapter is null only if no refresh has run yet.
        if (requireView().findViewById<RecyclerView>(R.id.home_list).adapter != null) {
            requireView().findViewById<RecyclerView>(R.id.home_list).adapter!!.notifyDataSetChanged()
        }


        // Registered last, after the view is set up, so a reload broadcast always finds the list
        // ready.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(bRec, filter)
    }

    /**
     * Splits the missions into four groups, sorts each group, and replaces missions with their
     * concatenation in the order upcoming, need-entry, today, linked; the passed list itself is
     * not changed.
     */
    fun buildMissionList(temp_missions : ArrayList<UserProgress>) {
        val up = ArrayList<UserProgress>()
        val en = ArrayList<UserProgress>()
        val tp = ArrayList<UserProgress>()
        val mstp = ArrayList<UserProgress>()

        for (n in temp_missions) {
            // Both halves reduce to n.isLinked, so every linked mission goes to the last group
            // whatever its completion or entries.
            if (n.isLinked && !n.isComplete || n.isLinked && n.isComplete) {
                mstp.add(n)
            }
            else if (n.hasEntries()) {
                // DateUtils.isToday takes epoch milliseconds; a mission whose latest entry falls
                // today joins the today group even when it is not enabled.
                if (DateUtils.isToday(n.getLatestDate())) {
                    tp.add(n)
                }
                else if (n.isEnabled) {
                    en.add(n)
                }
                else {
                    up.add(n)
                }
            } else {
                if (n.isEnabled) {
                    en.add(n)
                }
                else {
                    up.add(n)
                }
            }
        }

        //sort them
        val sortedUpcomingMissions = up.sortedWith{ n1, n3 -> if (n1.getDefaultDate() > n3.getDefaultDate()) 1 else if (n1.getDefaultDate() < n3.getDefaultDate()) -1 else 0 }.toList()

        // Above level 0, need-entry missions are ordered by title; at level 0 by step descending,
        // e.g. steps 1, 3, 2 become 3, 2, 1. Both comparators throw if a title or step is null.
        val sortedNeedEntryMissions = if (CoachHelpers.getLevel(act) != 0) {
            en.sortedWith { n1, n3 -> n1.title!!.compareTo(n3.title!!) }.toList()
        }
        else {
            en.sortedWith { n1, n3 -> if (n1.step!! > n3.step!!) -1 else if (n1.step!! < n3.step!!) 1 else 0 }.toList()
        }
        // Missions with an entry today are ordered by latest entry date, earliest first.
        val sortedTodayMissions = tp.sortedWith { n1, n3 -> if (n1.getLatestDate() > n3.getLatestDate()) 1 else if (n1.getLatestDate() < n3.getLatestDate()) -1 else 0 }.toList()
        val sortedTodoMissions = mstp.sortedWith(MissionComparator()).toList()

        //rebuild
        missions = ArrayList()
        missions!!.addAll(sortedUpcomingMissions)
        missions!!.addAll(sortedNeedEntryMissions)
        missions!!.addAll(sortedTodayMissions)
        missions!!.addAll(sortedTodoMissions)
    }

    override fun onLoadFinished(empty: Boolean) {}

    override fun showPartnerPromptFromMedia() {}

    override fun onLoadError(error: String) {}

    /**
     * compareValues puts a null title before any non-null title, so linked missions without a
     * title sort first.
     */
    private class MissionComparator : Comparator<UserProgress> {
        override fun compare(n1: UserProgress, n3: UserProgress): Int {
            return compareValues(n1.title, n3.title)
        }
    }

    /**
     * Removes in place from the pending list each entry whose id matches an active mission.
     * Breaking right after the removal stops iterating a list that was just modified, and also
     * removes only one match per active mission: active ids [4] with pending ids [4, 4, 7] leave
     * [4, 7].
     */
    fun removeDuplicatePending(temp_missions: ArrayList<UserProgress>, temp_missions_pending: ArrayList<UserProgress>) {
        for(mission in temp_missions){
            for(pending in temp_missions_pending){
                if(mission.id== pending.id){
                    temp_missions_pending.remove(pending)
                    break
                }
            }
        }
    }

    /**
     * Compares extraTitle with each configured action in turn and returns a listener for the first
     * match; goalsAction and progressGoalsAction both open Act_goals. Anything else falls through
     * to the prefix checks at the end.
     */
    fun messageClickListener(message : RangeFeedback) : View.OnClickListener{
        if(message.extraTitle == CoachController.config.goalsAction()){
            return View.OnClickListener {
                startActivity(Intent(activity, Act_goals::class.java))
            }
        }
        else if(message.extraTitle == CoachController.config.progressGoalsAction()){
            return View.OnClickListener {
                startActivity(Intent(activity, Act_goals::class.java))
            }
        }
        else if(message.extraTitle == CoachController.config.behaviorAction()){
            return View.OnClickListener {
                startActivity(Intent(activity, Act_behavior_start::class.java))
            }
        }
        else if(message.extraTitle == CoachController.config.satisfactionAction()){
            return View.OnClickListener {
                startActivity(Intent(activity, Act_satisfaction_start::class.java))
            }
        }
        else if(message.extraTitle == CoachController.config.remindersContentAction()){
            return View.OnClickListener {
                act.selectRemindersTab()
            }
        }
        else if(message.extraTitle == CoachController.config.professionalTabAction()){
            return View.OnClickListener {
                act.selectProfessionalTab()
            }
        }
        else if(message.extraTitle == CoachController.config.notesContentAction()){
            return View.OnClickListener {
                // The notes and tab-flag actions call into the parent fragment of type
                // app.fragments.HomeFragment, a different class from this one; without such a
                // parent the click does nothing.
                if (parentFragment != null && parentFragment is app.fragments.HomeFragment) {
                    (parentFragment as app.fragments.HomeFragment?)!!.showNotesContent()
                }
            }
        }
        else if(message.extraTitle == CoachController.config.learnTabAction()){
            return View.OnClickListener {
                act.selectLearnTab()
            }
        }
        else if(message.extraTitle == CoachController.config.notesTabAction()){
            return View.OnClickListener {
                if (parentFragment != null && parentFragment is app.fragments.HomeFragment) {
                    (parentFragment as app.fragments.HomeFragment?)!!.selectNotesTab()
                }
            }
        }
        else if(message.extraTitle == CoachController.config.shareAction()){
            return View.OnClickListener {
                startActivity(Intent(activity, Act_share::class.java))
            }
        }
        else if(message.extraTitle == CoachController.config.partnerJoinAction()){
            return View.OnClickListener {
                startActivity(Intent(activity, Act_getting_partner_to_join::class.java))
            }
        }
        else if(message.extraTitle == CoachController.config.tabFlagOnAction()){
            return View.OnClickListener {
                if (parentFragment != null && parentFragment is app.fragments.HomeFragment) {
                    (parentFragment as app.fragments.HomeFragment?)!!.selectTabByFlag(true)
                }
            }
        }
        else if(message.extraTitle == CoachController.config.tabFlagOffAction()){
            return View.OnClickListener {
                if (parentFragment != null && parentFragment is app.fragments.HomeFragment) {
                    (parentFragment as app.fragments.HomeFragment?)!!.selectTabByFlag(false)
                }
            }
        }
        else if(message.extraTitle == CoachController.config.goalHistoryAction()){
            return View.OnClickListener {
                val intent = Intent(activity, Act_goal_history::class.java);
                intent.putExtra("most_recent", true)
                startActivity(intent)
            }
        }
        else {
            return View.OnClickListener {
                // The prefix checks run when the button is clicked, not when the listener is
                // built. replace removes every occurrence of the prefix, and for a mission the
                // remainder must parse as an Int, so a title made of the mission prefix followed
                // by 12 loads mission number 12, while non-digit text throws
                // NumberFormatException.
                if(message.extraTitle!!.contains(CoachController.config.learnPrefix())){
                    openLearn(message.extraTitle!!.replace(CoachController.config.learnPrefix(), ""))
                }
                else if(message.extraTitle!!.contains(CoachController.config.missionPrefix())){
                    val mission_new = helper.getMissionByNumber(message.extraTitle!!.replace(CoachController.config.missionPrefix(), "").toInt())
                    CoachHelpers.openMissionScreen(requireActivity(), mission_new)
                }
                else {
                    startActivity(Intent(activity, Act_add_mission::class.java))
                }
            }
        }
    }

    /**
     * Fills the coach box with the current message if there is one, otherwise with the current
     * quote; if neither exists the views keep their previous content.
     */
    fun updateMessageView(){
        if (act.coachController.currentMessage() != null) {
            if(act.coachController.currentMessage()!!.condition == CoachController.config.missionCondition()){
                // For a mission-condition message, active missions are scanned and every mission
                // that passes both checks below overwrites the text with its own title in [MISS],
                // so the last match wins and no match leaves the text unchanged.
                val missions_active = helper.getActiveMissions(CoachHelpers.getLevel(act), CoachUtils.booleanToInt(true))
                for(mission in missions_active){
                    // Both history fields are parsed as JSON array text, and the JSONArray
                    // constructor throws on malformed text.
                    val cl_history = JSONArray(mission.history)
                    val b_history = JSONArray(mission.extraHistory)
                    // Skips missions with no goalCount or whose extra history length differs from
                    // it. For example, goalCount 3 with 3 extra entries and 2 history entries is
                    // shown, but with 3 history entries it is skipped.
                    if(mission.goalCount == null || mission.goalCount != b_history.length()){
                        continue
                    }
                    if(mission.goalCount != cl_history.length()){
                        (requireView().findViewById(R.id.home_cc_content) as TextView).text = CoachUtils.fromHtml(act.coachController.currentMessage()?.message!!.replace("[MISS]", mission.title!!).replace("[CLEVEL]", CoachHelpers.getLevel(act).toString()!!).replace("[NLEVEL]", (CoachHelpers.getLevel(act)?.plus(1)).toString()!!))
                    }
                }
            }
            else {
                (requireView().findViewById(R.id.home_cc_content) as TextView).text = CoachUtils.fromHtml(act.coachController.currentMessage()?.message!!.replace("[CLEVEL]",CoachHelpers.getCheckInCountLabel(act)!!).replace("[NLEVEL]", (CoachHelpers.getLevel(act) + 1).toString()!!))
            }

            // Messages have no author line; only the quote branch below shows it.
            requireView().findViewById<AppCompatTextView>(R.id.home_cc_quote_author).visibility = View.GONE

            // The action button appears only for messages with an extraTitle, labelled with
            // extraText; this guarantees extraTitle is non-null when messageClickListener's
            // fallback reads it.
            if(act.coachController.currentMessage()?.extraTitle != null){
                (requireView().findViewById(R.id.home_button_go) as Button).text = act.coachController.currentMessage()?.extraText
                requireView().findViewById<AppCompatButton>(R.id.home_button_go).visibility = View.VISIBLE
                (requireView().findViewById(R.id.home_button_go) as Button).setOnClickListener(messageClickListener(act.coachController.currentMessage()!!))
            }
            else {
                requireView().findViewById<AppCompatButton>(R.id.home_button_go).visibility = View.GONE
            }
        } else if(act.coachController.currentQuote() != null){
            (requireView().findViewById(R.id.home_cc_content) as TextView).text = act.coachController.currentQuote()!!.quote
            (requireView().findViewById(R.id.home_cc_quote_author) as TextView).text = act.coachController.currentQuote()!!.author
            requireView().findViewById<AppCompatTextView>(R.id.home_cc_quote_author).visibility = View.VISIBLE
            requireView().findViewById<AppCompatButton>(R.id.home_button_go).visibility = View.GONE
        }
    }

    fun updateLevelTitle(){
        // Fallback used when no unfinished required mission is found, giving the resource name
        // m900.
        var current_step = 900;
        val missions_by_level = helper.getRequiredMissionsByNumberDesc(CoachHelpers.getLevel(requireActivity()))

        // Sorted by step ascending here, so the first unfinished mission has the lowest step
        // whatever order the query returns; with steps 1, 2, 3 and only 1 finished, the text
        // becomes resource m2.
        for(mission in missions_by_level.sortedWith{ n1, n3 -> if (n1.step!! > n3.step!!) 1 else if (n1.step!! < n3.step!!) -1 else 0 }.toList()){
            if(!mission.isFinished){
                current_step = mission.step!!
                break
            }
        }

        (requireView().findViewById(R.id.home_cc_content) as AppCompatTextView).setText(CoachUtils.getStringResourceId(act, "m$current_step"))
    }

    /**
     * Rebuilds the header text and colors and reloads the mission list from the database; it needs
     * both the view and the activity.
     */
    fun refreshContent(){
        val description = StringBuilder()

        // The description is built in parts: level 0 gives only the missions text, levels 1 to 5
        // give about, level and the check-in label, and level 6 and above give about and the
        // label; level 3, for example, reads about, then level, then the label.
        if (CoachHelpers.getLevel(requireActivity()) != 0) {
            description.append(getString(R.string.about))
            description.append(" ")
        }

        if (CoachHelpers.getLevel(requireActivity()) == 0) {
            description.append(requireActivity().getString(R.string.missions_and_tools))
        }
        else {
            // Levels below 6 get a 'level' prefix
            if (CoachHelpers.getLevel(requireActivity()) < 6) {
                description.append(requireActivity().getString(R.string.level))
                description.append(" ")
            }

            description.append(CoachHelpers.getCheckInCountLabel(requireActivity()))
        }

        // Both backgrounds are recolored on every refresh so they follow the current level group.
        LevelTheme.applyLevelGroupColor(requireActivity(), requireView().findViewById<RelativeLayout>(R.id.home_home_layout_level_and_coach))
        LevelTheme.applyLevelGroupDarkColor(requireActivity(), requireView().findViewById<LinearLayout>(R.id.home_home_layout_coach_expanded))

        (requireView().findViewById(R.id.home_section) as TextView).text = getString(CoachHelpers.getLevelTitle(CoachHelpers.getLevel(requireActivity())))

        (requireView().findViewById(R.id.home_level_hint) as TextViewClickable).text = description
        (requireView().findViewById(R.id.home_intro_clickable) as LinearLayout).contentDescription = getString(
            CoachHelpers.getLevelTitle(CoachHelpers.getLevel(requireActivity()))) + "\n" + description

        // Active missions are read fresh on every refresh, replacing the previous list.
        missions = helper.getActiveMissions(CoachHelpers.getLevel(requireActivity()), CoachUtils.booleanToInt(true))
        val missions_pending = helper.getPendingMissions(CoachHelpers.getLevel(requireActivity()))

        // drop pending missions that are already in the active list
        removeDuplicatePending(missions!!, missions_pending)

        // After this call missions points to the reordered list that buildMissionList created.
        buildMissionList(missions!!)

        // Pending missions are inserted ahead of every group, so they always head the list.
        missions!!.addAll(0, missions_pending)

        // Level 0 uses MissionAdapter; other levels use MissionAdapter2, whose last flag is true
        // only at level 1.
        if (CoachHelpers.getLevel(requireActivity()) == 0) {
            requireView().findViewById<RecyclerView>(R.id.home_list).adapter = MissionAdapter(activity, missions!!)
        }
        else {
            requireView().findViewById<RecyclerView>(R.id.home_list).adapter =
                MissionAdapter2(activity, null, missions!!,  false, true, CoachHelpers.getLevel(requireActivity()) == 1)
        }


        // A one-shot request: the list scrolls to its last row once, then the preference is reset
        // to false so later refreshes keep their position.
        if(CoachUtils.getBooleanPreference(activity, AppConstants.scrollHomeListKey(), false)){
            requireView().findViewById<RecyclerView>(R.id.home_list).scrollToPosition(missions!!.size - 1)
            CoachUtils.getPreferencesEditor(act)?.putBoolean(AppConstants.scrollHomeListKey(), false)!!.apply()
        }
    }
}
