/*
 * Shows one mission whose step is a learning piece and records a check-in when the user finishes
 * that piece. `create` stores the `UserProgress` in the arguments, and `onCreate` reads it back
 * into `mission`. `onViewCreated` sizes the header, fills in the text and bottom panel, then calls
 * `setupContent`. `setupContent` resolves the `learn` piece that `startLearn` needs and may show a
 * dialog based on the stored history. A `RESULT_OK` from the learn activity runs
 * `recordCompletion`, which appends to the history, saves it, awards badges and picks a dialog.
 */
package app.mission.addmission

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import app.res.ViewIds
import app.dialogs.PartDoneDialog
import app.dialogs.RelationshipPartDoneDialog
import app.dialogs.YouDidItDialog
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_learn.Act_learn
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Acts_do_missions.Act_mission_personal
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Acts_do_missions.Act_mission_relationship
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeTracker
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionDatabase
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Learn
import gov.va.mobilehealth.ncptsd.couplescoach.Data.UserProgress
import gov.va.mobilehealth.ncptsd.couplescoach.R
import org.json.JSONArray
import org.json.JSONObject

class MissionLearnFragment : Fragment() {
    /**
     * Assigned only in `onCreate` from the arguments, so a fragment built without `create` fails
     * on first access.
     */
    lateinit var mission: UserProgress
    /**
     * Stays null until `setupContent` looks it up, and `startLearn` does nothing while it is null.
     */
    private var learn: Learn? = null
    /**
     * Matched in `onActivityResult` so that only results from the learn activity started here
     * count as completion.
     */
    private val requestCode = 5668

    companion object {
        /**
         * Builds the fragment with the mission in its arguments, which Android restores when the
         * fragment is recreated.
         */
        fun create(mission: UserProgress): MissionLearnFragment {
            val args = Bundle()
            args.putSerializable("mission", mission)
            val fragment = MissionLearnFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Passes the learn piece and a `fromMission` flag to the learn activity, and the result comes
     * back to `onActivityResult`.
     */
    private fun startLearn(view: View) {
        if (learn != null) {
            val intent = Intent(requireActivity(), Act_learn::class.java)
            intent.putExtra("file", learn)
            intent.putExtra("fromMission", true)
            startActivityForResult(intent, requestCode)
        }
    } // end startLearn

    private fun completeMission(view: View) {
        // Hands stopping to the host activity by its type, and any other host makes the button do
        // nothing.
        if (activity is Act_mission_personal) {
            (requireActivity() as Act_mission_personal).confirmStopMission()
        } else if (activity is Act_mission_relationship) {
            (requireActivity() as Act_mission_relationship).onStopClicked()
        }
    } // end completeMission

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // check if this result is coming from learning
        if (requestCode == this.requestCode) {
            // A cancelled or failed learn session leaves the history untouched.
            if (resultCode == Activity.RESULT_OK) {
                // record that the mission has been completed and provide feedback
                recordCompletion()
            } // end if
        } // end if
    } // end onActivityResult

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments
        if (args != null) {
            // A missing or differently typed "mission" value throws here.
            mission = args.getSerializable("mission") as UserProgress
        }
    } // end onCreate

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_mission_learn, container, false)
    } // end onCreateView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs first because it reads `mission` flags and the view, which are both ready at this
        // point.
        updateLayout()

        // setup click listeners
        view.findViewById<AppCompatButton>(ViewIds.mission_learn_btn_go_to_learn).setOnClickListener { view -> startLearn(view) }
        view.findViewById<AppCompatButton>(ViewIds.bottom_mission_part_btn_stop).setOnClickListener { view -> completeMission(view) }

        // set mission data
        view.findViewById<AppCompatTextView>(ViewIds.mission_learn_txt_title).text = mission.title
        // Parsed eagerly, and `getString("learn")` throws if the summary lacks that key.
        val summary = JSONObject(mission.summary)
        val helpers = CoachHelpers.Helpers
        val subtitleText = mission.subtitle
        // A non-empty subtitle is shown in place of the summary's learn text.
        if (subtitleText != null && subtitleText.isNotEmpty()) {
            ContentRenderer.renderContent(
                requireActivity(),
                requireActivity().layoutInflater,
                requireView().findViewById(ViewIds.mission_learn_layout_description),
                subtitleText,
                R.dimen.txt_normal,
                R.dimen.padding_mlarge,
                R.color.black,
                true,
                false
                                             )
        } else {
            helpers.showLearnContent(requireActivity(), requireView().findViewById(ViewIds.mission_learn_layout_description), summary.getString("learn"))
        } // end if
        // Fills the bottom panel (frequency, why it matters, tips, stop button) from the mission.
        helpers.bindMissionViews(
            requireActivity(),
            requireView().findViewById(ViewIds.bottom_mission_part_txt_frequency), requireView().findViewById(ViewIds.bottom_mission_part_layout_why_matters),
            requireView().findViewById(ViewIds.bottom_mission_part_layout_why_matters_content), requireView().findViewById(ViewIds.bottom_mission_part_btn_tips_for_success),
            requireView().findViewById(ViewIds.bottom_mission_part_btn_stop), mission
                               )
        // Runs last so any dialog it shows appears after every view is bound.
        setupContent()
    } // end onViewCreated

    fun recordCompletion() {
        val helpers = CoachHelpers.Helpers

        // update the mission
        val newHistory = JSONObject()
        // Each check-in stores its time in milliseconds and is already marked as congratulated, so
        // it is not celebrated again.
        newHistory.put("date", System.currentTimeMillis())
        newHistory.put("congratulated", true)
        val history = JSONArray(mission.history)
        history.put(newHistory)

        // save progress
        val missionDB = MissionDatabase(requireActivity())
        // The `!!` on id and order throw if the stored mission lacks either value.
        missionDB.saveHistoryWithCheckIn(
            requireActivity(), mission.id!!, history.toString(), System.currentTimeMillis(),
            mission.order!!
                             )
        // Keeps the in-memory mission in step with what was just saved, so later reads in this
        // fragment see the new entry.
        mission.history = history.toString()

        // award the count badge if needed
        if (history.length() > mission.goalCount!!) {
            BadgeTracker.trackCheckInCompleted(activity)
        } // end if

        // set app flag that user completed a mission
        helpers.setMissionsChanged(requireActivity().application, true)

        // set mission status and show appropriate view
        val status = helpers.getMissionStatus(mission, history.length(), -1)
        // Only a complete status marks the mission complete in the database and awards level
        // badges.
        if (status == helpers.getCodeComplete()) {
            // update database
            missionDB.completeMission(requireActivity(), mission)

            // show a congratulatory dialog
            helpers.buildMissionFragment(requireActivity(), childFragmentManager, mission).show(childFragmentManager, "")

            // award final level badges as needed
            if (history.length() > mission.goalCount!!) {
                BadgeTracker.trackCheckInCompleted(activity)
            } // end if

            // Level badges depend on the mission's order, and orders other than 4 or 5 add none
            // here.
            if (mission.order == 4) {
                BadgeTracker.trackThreeLevel4Missions(context, true)
            } else if (mission.order == 5) {
                BadgeTracker.trackLevel5MissionCompleted(context, true)
            } // end if block
            // Records the mission's step as a completed "mission" item.
            BadgeTracker.trackThingCompleted(context, "mission", mission.step.toString(), true)
        } else {
            // show standard dialog
            val dialog = YouDidItDialog()
            // A check-in that does not complete the mission gets the generic dialog.
            dialog.show(childFragmentManager, "")
        } // end if
    } // end recordCompletion

    fun setupContent() {
        // be sure we have a learn piece
        val helpers = CoachHelpers.Helpers
        val summary = JSONObject(mission.summary)
        // The learn piece is found by the summary's "learn" string, so `startLearn` only works
        // after this runs.
        learn = helpers.findLearn(summary.getString("learn"))

        // handle changes to the mission automatically as needed
        if (mission.history != null) {
            val history = JSONArray(mission.history)
            val extraHistory = JSONArray(mission.extraHistory)
            if (history.length() != 0 || extraHistory.length() != 0) {
                // show congratulations if needed
                if (helpers.maybeCongratulate(requireActivity(), mission.id!!, history, true, false) == false) {
                    val status = helpers.getMissionStatus(mission, history.length(), extraHistory.length())
                    if (status == helpers.getCodeComplete()) {
                        // show a congratulatory dialog
                        helpers.buildMissionFragment(requireActivity(), childFragmentManager, mission).show(childFragmentManager, "")
                    } else if (status == CoachHelpers.Helpers.getCodeComplete()) {
                        val dialog = PartDoneDialog()
                        dialog.show(childFragmentManager, "")
                    } else if (status == CoachHelpers.Helpers.getCodeInProgressValue()) {
                        val dialog = RelationshipPartDoneDialog()
                        dialog.show(childFragmentManager, "")
                    } else {
                        // award count badge if needed
                        if (history.length() > mission.goalCount!!) {
                            BadgeTracker.trackCheckInCompleted(activity)
                        } // end if

                        // show standard dialog
                        val dialog = YouDidItDialog()
                        dialog.show(childFragmentManager, "")
                    } // end if
                } // end if
            } // end if
        } // end if

        // update UI for the embedded button
        view!!.findViewById<AppCompatButton>(ViewIds.mission_learn_btn_go_to_learn).setTextColor(Color.WHITE)
        LevelTheme.applyLevelButtonStyle(
            requireActivity(),
            view!!.findViewById<AppCompatButton>(ViewIds.mission_learn_btn_go_to_learn)
                                        )
    } // end setupContent

    private fun updateLayout() {
        val helpers = CoachHelpers.Helpers

        // size the header views to the screen height
        val height = helpers.getCardHeight(requireActivity())

        // The layout params are changed in place without calling `setLayoutParams`, which works
        // here because this runs from `onViewCreated` before the first layout pass.
        var params = view!!.findViewById<View>(ViewIds.mission_learn_layout_header).layoutParams
        // The header is one `padding_mlarge` shorter than the card, so a 900 px card with 40 px
        // padding gives an 860 px header.
        params.height = (height - resources.getDimensionPixelSize(R.dimen.padding_mlarge))
        params = view!!.findViewById<CardView>(ViewIds.mission_learn_card).layoutParams
        params.height = height

        // show the icon only for enabled missions
        if (mission.isEnabled) {
            view!!.findViewById<ImageView>(ViewIds.mission_learn_img_enabled).visibility = View.VISIBLE
        } else {
            view!!.findViewById<ImageView>(ViewIds.mission_learn_img_enabled).visibility = View.GONE
        } // end if

        // show the icon only for non-recurring missions
        if (mission.isRecurring == false) {
            view!!.findViewById<ImageView>(ViewIds.mission_learn_img_not_recurring).visibility = View.VISIBLE
        } else {
            view!!.findViewById<ImageView>(ViewIds.mission_learn_img_not_recurring).visibility = View.GONE
        } // end if

        // update graphic
        val id: Int = CoachUtils.getDrawableResourceId(requireActivity(), mission.iconName)
        view!!.findViewById<ImageView>(ViewIds.mission_learn_img_icon).setImageResource(id)
    } // end updateLayout
} // end MissionLearnFragment Class
