/*
 * Shows one mission's check-in screen and records check-ins for it. The screen is built from a
 * serialized UserProgress passed in the arguments, which fills the title, description, icon and
 * status flags and wires up the check-in and stop buttons. A check-in on a non-recurring mission
 * first posts a "check" record through ImagePostTask under a progress dialog, and calls
 * completeMission only when that post succeeds. A recurring mission goes straight to
 * completeMission, which appends a timestamped history entry, saves it and asks CoachHelpers for a
 * status. That status either finishes the mission (dialogs, badges, server report) or opens the
 * matching status dialog.
 */
package app.mission.addmission

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import app.dialogs.YouDidItDialog
import app.sync.tasks.ImagePostTask
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Acts_do_missions.Act_mission_personal
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Acts_do_missions.Act_mission_relationship
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeTracker
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionDatabase
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ProgressDialog2
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.QuestionListener
import gov.va.mobilehealth.ncptsd.couplescoach.Data.UserProgress
import gov.va.mobilehealth.ncptsd.couplescoach.R
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class MissionDoneFragment : Fragment() {
    /**
     * Set in onCreate only when arguments exist, and read by every view step, so the fragment must
     * be built through create.
     */
    lateinit var mission: UserProgress
    /**
     * Created in onViewCreated; the ImagePostTask callbacks in checkInMission dismiss it.
     */
    lateinit var pD: ProgressDialog2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // Expects the "mission" key written by create.
            mission = arguments?.getSerializable("mission") as UserProgress
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_mission_done, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Created before the click listeners, because checkInMission shows this dialog.
        pD = ProgressDialog2(requireActivity())
        setupViews()
        requireView().findViewById<AppCompatButton>(app.res.ViewIds.mission_done_btn_checkin).setOnClickListener {
            checkInMission()
        }

        requireView().findViewById<View>(app.res.ViewIds.bottom_mission_part_btn_stop).setOnClickListener {
            // Only these two host activities react to the stop button; under any other host, the
            // click does nothing.
            if(activity is Act_mission_personal) {
                (requireActivity() as Act_mission_personal).confirmStopMission()
            } else if(activity is Act_mission_relationship) {
                (requireActivity() as Act_mission_relationship).onStopClicked()
            }
        }

        requireView().findViewById<AppCompatTextView>(app.res.ViewIds.mission_done_txt_title).run {
            text = mission.title
        }

        // Inside apply, isNullOrEmpty tests the subtitle itself; a null or empty subtitle hides
        // the description layout instead of rendering it.
        mission.subtitle.apply {
            if(!isNullOrEmpty()) {

                ContentRenderer.renderContent(
                    requireActivity(),
                    requireActivity().layoutInflater,
                    requireView().findViewById<LinearLayout>(app.res.ViewIds.mission_done_layout_description),
                    mission.subtitle!!,
                    R.dimen.txt_normal,
                    R.dimen.padding_large,
                    R.color.black,
                    true
                )
            } else {
                requireView().findViewById<LinearLayout>(app.res.ViewIds.mission_done_layout_description).visibility = View.GONE
            }
        }


        CoachHelpers.bindMissionViews(
            requireActivity(),
            requireView().findViewById(app.res.ViewIds.bottom_mission_part_txt_frequency),
            requireView().findViewById(app.res.ViewIds.bottom_mission_part_layout_why_matters),
            requireView().findViewById(app.res.ViewIds.bottom_mission_part_layout_why_matters_content),
            requireView().findViewById(app.res.ViewIds.bottom_mission_part_btn_tips_for_success),
            requireView().findViewById(app.res.ViewIds.bottom_mission_part_btn_stop),
            mission
        )

        // Runs after all views are bound, so any congratulation dialog opens over a filled screen.
        updateCheckInButton()
    }

    fun completeMission() {
        val newHistEnt = JSONObject().apply {
            put("date", System.currentTimeMillis())
            put("congratulated", true)
        }
        val hist = JSONArray(mission.history)
        val extra = JSONArray(mission.extraHistory)
        // A history of two entries becomes three here, and that new length of 3 is what
        // getMissionStatus receives below.
        hist.put(newHistEnt)

        val database = MissionDatabase(requireActivity())
        // Persists the grown history together with the check-in time and the mission order.
        database.saveHistoryWithCheckIn(
            requireActivity(),
            mission.id!!,
            hist.toString(),
            System.currentTimeMillis(),
            mission.order!!
        )
        // Keeps the in-memory mission in step with the saved history, so a later
        // updateCheckInButton sees the new entry.
        mission.history = hist.toString()

        CoachHelpers.setMissionsChanged(requireActivity().application, true)

        val status =
            CoachHelpers.getMissionStatus(mission, hist.length(), extra.length())

        if (status == CoachHelpers.getCodeComplete()) {

            database.completeMission(requireActivity(), mission)

            CoachHelpers.buildMissionFragment(
                requireActivity(),
                childFragmentManager,
                mission
            ).show(childFragmentManager, "")

            val youDidIt = YouDidItDialog()
            youDidIt.setFinishOnContinue(false)
            youDidIt.show(childFragmentManager, "")

            // The count must strictly exceed goalCount: with goalCount 3, a history of 4 tracks
            // the check-in, while exactly 3 does not.
            if (hist.length() > mission.goalCount!!) {
                BadgeTracker.trackCheckInCompleted(activity)
            }

            // Only orders 5 and 4 feed level badges; any other order skips both.
            when (mission.order) {
                5 -> BadgeTracker.trackLevel5MissionCompleted(context, true)
                4 -> BadgeTracker.trackThreeLevel4Missions(context, true)
            }

            // Report the completed one-time mission to the server
            if (!mission.isRecurring) {
                // The tag must be a JSON object with a numeric "id"; otherwise getLong throws
                // JSONException.
                val missionJson = JSONObject(mission.tag)
                val responses = JSONObject()
                // The server field is in seconds, so 12,345 ms is sent as 12.
                responses.put("date", TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()))

                ImagePostTask(
                    requireActivity(),
                    "mission_completed",
                    missionJson.getLong("id"),
                    responses.toString(),
                    null
                ).execute()
            }

            // The step is sent as its string form.
            BadgeTracker.trackThingCompleted(
                context,
                "mission",
                "${mission.step}",
                true
            )

        } else {
            // Any status other than complete opens a dialog chosen by that status, given the
            // already-updated history.
            CoachHelpers.openMissionDialog(
                requireActivity(),
                status,
                mission,
                childFragmentManager,
                hist
            )
        }

    }

    fun checkInMission() {
        if (!mission.isRecurring) {
            // Same id and seconds-based date as the completion report, but posted under "check"
            // and with a listener attached.
            val missionJson = JSONObject(mission.tag)
            val responses = JSONObject()
            responses.put("date", TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()))

            ImagePostTask(
                requireActivity(),
                "check",
                missionJson.getLong("id"),
                responses.toString(),
                null,
                object : QuestionListener {
                    override fun onSuccess() {
                        // Local history is written only after the server accepts the check-in; on
                        // error nothing is saved and only a message is shown.
                        completeMission()
                        pD.dismiss()
                    }

                    override fun onError(response: String) {
                        CoachUtils.showOkDialog(requireActivity(), response)
                        pD.dismiss()
                    }
                }
            ).execute()

            // Shown after the task is started, and dismissed by whichever callback fires.
            pD.show()
        } else {
            completeMission()
        }
    }

    fun setupViews() {
        // The value comes from getCardHeight and sizes both the card and the top layout.
        val screenWidth = CoachHelpers.getCardHeight(requireActivity())
        val lp = requireView().findViewById<View>(app.res.ViewIds.mission_done_layout_top).layoutParams
        // The top layout is the card height minus the padding_mlarge dimension, so it sits inside
        // the card.
        lp.height = screenWidth - resources.getDimensionPixelSize(R.dimen.padding_mlarge)

        val divLp = requireView().findViewById<CardView>(app.res.ViewIds.mission_done_card).layoutParams
        divLp.height = screenWidth

        // Each flag toggles its badge image between VISIBLE and GONE, so the views' layout default
        // has no effect.
        if (mission.isEnabled) {
            requireView().findViewById<ImageView>(app.res.ViewIds.mission_done_img_enabled).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ImageView>(app.res.ViewIds.mission_done_img_enabled).visibility = View.GONE
        }

        if (!mission.isRecurring) {
            requireView().findViewById<ImageView>(app.res.ViewIds.mission_done_img_not_recurring).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ImageView>(app.res.ViewIds.mission_done_img_not_recurring).visibility = View.GONE
        }

        val iconId =
            CoachUtils.getDrawableResourceId(requireActivity(), mission.iconName)
        requireView().findViewById<ImageView>(app.res.ViewIds.mission_done_img_icon).setImageResource(iconId)

        // The summary must parse as a JSON object even when it has no button label.
        val obSummary = JSONObject(mission.summary)
        if (CoachUtils.hasNonNullJsonValue(obSummary, "button_label")) {
            val bText = obSummary.getString("button_label")
            // An empty label keeps the button's text from the layout.
            if (bText.isNotEmpty()) {
                requireView().findViewById<AppCompatButton>(app.res.ViewIds.mission_done_btn_checkin).text = bText
                requireView().findViewById<AppCompatButton>(app.res.ViewIds.mission_done_btn_checkin).contentDescription = bText
            }
        }
    }

    /**
     * Does nothing, not even the button styling, when the history is null.
     */
    fun updateCheckInButton() {
        if (mission.history != null) {
            val hist = JSONArray(mission.history)
            // An empty history skips the dialogs but still reaches the styling below.
            if (hist.length() != 0) {
                // The dialogs below run only when maybeCongratulate returns false.
                if (!CoachHelpers.maybeCongratulate(
                        requireActivity(),
                        mission.id!!,
                        hist,
                        true,
                        false
                    )
                ) {
                    // A finished mission gets the mission fragment; otherwise the "you did it"
                    // dialog opens with its default continue behaviour, unlike completeMission,
                    // which turns finish-on-continue off.
                    if (mission.isFinished) {
                        CoachHelpers.buildMissionFragment(
                            requireActivity(),
                            childFragmentManager,
                            mission
                        ).show(childFragmentManager, "")
                    } else {
                        // Uses the same strictly-greater rule against goalCount as
                        // completeMission.
                        if (hist.length() > mission.goalCount!!) {
                            BadgeTracker.trackCheckInCompleted(activity)
                        }

                        val youDidIt = YouDidItDialog()
                        youDidIt.show(childFragmentManager, "")
                    }
                }
            }
            // update button styling whether there was a mission done or not
            val fbContinue = requireView().findViewById<AppCompatButton>(app.res.ViewIds.mission_done_btn_checkin)
            fbContinue.setTextColor(Color.WHITE)
            // The level style is applied after the white text colour is set.
            LevelTheme.applyLevelButtonStyle(requireActivity(), fbContinue)
        }
    }

    companion object {
        /**
         * Puts the mission in the arguments under the key that onCreate reads back.
         */
        fun create(mission: UserProgress): MissionDoneFragment {
            val arg = Bundle()
            arg.putSerializable("mission", mission)
            val frag = MissionDoneFragment()
            frag.arguments = arg
            return frag
        }
    }
}
