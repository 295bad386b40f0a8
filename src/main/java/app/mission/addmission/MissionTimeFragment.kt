/*
 * Shows a time-based mission card built from a serialized UserProgress and lets the user enter
 * hours, minutes and seconds through a time picker. onViewCreated fills the card, wires the
 * set-time and stop buttons, and shows congratulation dialogs when history already has entries. A
 * picked time goes to validateAndRecord. For non-recurring missions it first posts a "check"
 * request and records only after that succeeds; recurring missions record at once.
 * recordMissionTime then appends an entry to the history JSON, saves it, and either completes the
 * mission or opens a status dialog, updating the shared mission field along the way.
 */
package app.mission.addmission

import android.content.DialogInterface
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
import app.res.ViewIds
import app.sync.tasks.ImagePostTask
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Acts_do_missions.Act_mission_personal
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Acts_do_missions.Act_mission_relationship
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeTracker
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionDatabase
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ProgressDialog2
import gov.va.mobilehealth.ncptsd.couplescoach.CC.TimePickerDialog3
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.QuestionListener
import gov.va.mobilehealth.ncptsd.couplescoach.Data.UserProgress
import gov.va.mobilehealth.ncptsd.couplescoach.R
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class MissionTimeFragment : Fragment() {
    /**
     * Set in onCreate only when arguments exist; newInstance always supplies them, and every view
     * method reads this field, so a fragment created any other way throws on first access.
     */
    lateinit var mission: UserProgress


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // The cast expects the Serializable that newInstance stores under the "mission" key.
            mission = arguments?.getSerializable("mission") as UserProgress
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_mission_time, container, false)
    }

    /**
     * Created in onViewCreated and dismissed by both callbacks of the listener in
     * validateAndRecord.
     */
    lateinit var progressDialog: ProgressDialog2

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must be built before any time can be picked, since both QuestionListener callbacks call
        // dismiss on it.
        progressDialog = ProgressDialog2(requireActivity())

        bindViews()

        requireView().findViewById<AppCompatButton>(ViewIds.mission_time_btn_set_time).setOnClickListener{
            showTimePicker()
        }

        // Stop is routed by host activity type: personal missions ask for confirmation,
        // relationship missions call onStopClicked, and any other host does nothing.
        requireView().findViewById<AppCompatButton>(ViewIds.bottom_mission_part_btn_stop).setOnClickListener{
            val activ = activity
            if (activ is Act_mission_personal) {
                (requireActivity() as Act_mission_personal).confirmStopMission()
            }else if (activ is Act_mission_relationship) {
                val acti = requireActivity() as Act_mission_relationship
                acti.onStopClicked()
            }
        }

        (requireView().findViewById<AppCompatTextView>(ViewIds.mission_time_txt_title)).text = mission.title

        val sub: String? = mission.subtitle
        // A null or empty subtitle hides the description container instead of rendering blank
        // content.
        if (sub != null && sub.length > 0) {
            ContentRenderer.renderContent(requireActivity(), requireActivity().layoutInflater, requireView().findViewById<LinearLayout>(ViewIds.mission_time_layout_description), sub, R.dimen.txt_normal, R.dimen.padding_large, R.color.black,true)
        } else {
            (requireView().findViewById<LinearLayout>(ViewIds.mission_time_layout_description) as View).visibility = View.GONE
        }

        // The stop button is passed here as well, after its click listener has been set above.
        CoachHelpers.bindMissionViews(requireActivity(), requireView().findViewById<AppCompatTextView>(ViewIds.bottom_mission_part_txt_frequency), requireView().findViewById<LinearLayout>(ViewIds.bottom_mission_part_layout_why_matters), requireView().findViewById<LinearLayout>(ViewIds.bottom_mission_part_layout_why_matters_content), requireView().findViewById<AppCompatButton>(ViewIds.bottom_mission_part_btn_tips_for_success), requireView().findViewById<AppCompatButton>(ViewIds.bottom_mission_part_btn_stop), mission)

        // Runs last so any dialogs appear over a fully bound card.
        showCompletionStatus()
    }

    /**
     * Sizes the card and fills the icon, status images, hint and button label from mission;
     * summary must be JSON containing "button_label", otherwise getString throws.
     */
    fun bindViews() {
        val minimumHeight: Int = CoachHelpers.getCardHeight(requireActivity())
        // Content height is the card height less one padding_mlarge, e.g. a 900 px card with 40 px
        // padding gives 860 px of content.
        requireView().findViewById<View>(ViewIds.mission_time_layout_content).layoutParams.height = minimumHeight - resources.getDimensionPixelSize(R.dimen.padding_mlarge)
(requireView().findViewById<CardView>(ViewIds.mission_time_card) as View).layoutParams.height = minimumHeight

        if (mission.isEnabled) {
            (requireView().findViewById<ImageView>(ViewIds.mission_time_img_enabled) as View).visibility = View.VISIBLE
        } else {
            (requireView().findViewById<ImageView>(ViewIds.mission_time_img_enabled) as View).visibility = View.GONE
        }

        // The not-recurring image is shown when isRecurring is false, the opposite sense of the
        // enabled check above.
        if (!mission.isRecurring) {
            (requireView().findViewById<ImageView>(ViewIds.mission_time_img_not_recurring) as View).visibility = View.VISIBLE
        } else {
            (requireView().findViewById<ImageView>(ViewIds.mission_time_img_not_recurring) as View).visibility = View.GONE
        }

        val identifier: Int = CoachUtils.getDrawableResourceId(requireActivity(), mission.iconName)
        (requireView().findViewById<ImageView>(ViewIds.mission_time_img_icon)).setImageResource(identifier)

        val temp = JSONObject(mission.summary)

        var hintText: String? = null
        // A hint that is present but empty hides the hint layout exactly as a missing or null hint
        // does.
        if (CoachUtils.hasNonNullJsonValue(temp, "hint")) {
            hintText = temp.getString("hint")
        }
        if (hintText != null) {
            if (hintText.length > 0) {
                (requireView().findViewById<AppCompatTextView>(ViewIds.mission_time_txt_hint)).text = hintText
            } else {
                (requireView().findViewById<LinearLayout>(ViewIds.mission_time_layout_hint) as ViewGroup).visibility = View.GONE
            }
        } else {
            (requireView().findViewById<LinearLayout>(ViewIds.mission_time_layout_hint) as ViewGroup).visibility = View.GONE
        }

        val buttonLabel = temp.getString("button_label")
        val button: AppCompatButton  = requireView().findViewById<AppCompatButton>(ViewIds.mission_time_btn_set_time)
        button.text = buttonLabel
        // The content description matches the label so screen readers announce the same text that
        // is shown.
        button.contentDescription = buttonLabel


    }

    /**
     * Does nothing when history is null; when it is non-null the set-time button is restyled even
     * if the array is empty.
     */
    fun showCompletionStatus() {
        if (mission.history != null) {
            var history = JSONArray(mission.history)
            if (history.length() != 0) {
                // When maybeCongratulate returns false, this method shows its own dialogs. An
                // unfinished mission gets a YouDidItDialog, plus a check-in badge when history has
                // more entries than goalCount; for example, 4 entries with a goal of 3 qualify. A
                // finished mission gets the completion fragment followed by a YouDidItDialog.
                if (!CoachHelpers.maybeCongratulate(
                        requireActivity(),
                        mission.id!!,
                        history,
                        true,
                        false
                    )
                ) {
                    if (!mission.isFinished) {
                        val length = history.length()
                        if (length > mission.goalCount!!) {
                            BadgeTracker.trackCheckInCompleted(activity)
                        }
                        val dialog = YouDidItDialog()
                        dialog.show(childFragmentManager, "")
                    } else {
                        val fragMissionComplete = CoachHelpers.buildMissionFragment(
                            requireActivity(),
                            childFragmentManager,
                            mission
                        )
                        fragMissionComplete.show(childFragmentManager, "")
                        val dialog = YouDidItDialog()
                        dialog.setFinishOnContinue(false)
                        dialog.show(childFragmentManager, "")
                    }
                }
            }


            requireView().findViewById<AppCompatButton>(ViewIds.mission_time_btn_set_time).setTextColor(Color.WHITE)

            LevelTheme.applyLevelButtonStyle(
                requireActivity(),
                (requireView().findViewById<AppCompatButton>(ViewIds.mission_time_btn_set_time))
            )

        }
    }

    /**
     * The picker is seeded with the button's current text, and the chosen hour, minute and second
     * are passed to validateAndRecord.
     */
    fun showTimePicker() {
        val dialog = TimePickerDialog3(requireActivity())
        dialog.setup(requireView().findViewById<AppCompatButton>(ViewIds.mission_time_btn_set_time).text.toString()) { hour, min, sec ->
            validateAndRecord(hour, min, sec)
        }


        // Dismiss and cancel both hand accessibility focus back to the set-time button.
        dialog.setOnDismissListener(DialogInterface.OnDismissListener { _ ->
            CoachUtils2.scheduleAnnounceAndFocus(requireView().findViewById<AppCompatButton>(ViewIds.mission_time_btn_set_time))
        })

        dialog.setOnCancelListener(DialogInterface.OnCancelListener { _ ->
            CoachUtils2.scheduleAnnounceAndFocus(requireView().findViewById<AppCompatButton>(ViewIds.mission_time_btn_set_time))
        })

        dialog.show()
    }

    /**
     * The non-recurring path needs mission.tag to be JSON with a numeric "id".
     */
    fun validateAndRecord(hrs: Int, mins: Int, secs: Int) {
        if (!mission.isRecurring) {

            val tag = JSONObject(mission.tag)

            // create new json object for current time in seconds to use for 'date'
            val temp = JSONObject()
            // The server payload uses whole seconds, e.g. 5,250 ms becomes 5.
            val seconds: Long = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
            temp.put("date", seconds)

            // record the time only once the server check succeeds
            val listener = object : QuestionListener {
                // On error nothing is recorded; the message appears in an OK dialog and the
                // progress dialog is closed.
                override fun onError(error: String) {
                    CoachUtils.showOkDialog(requireActivity(), error)
                    progressDialog.dismiss()
                }

                override fun onSuccess() {
                    // Recording happens before the progress dialog is dismissed, so any dialogs it
                    // opens are already queued.
                    recordMissionTime(hrs, mins, secs)
                    progressDialog.dismiss()
                }
            }

            ImagePostTask(
                requireActivity(),
                "check",
                tag.getLong("id"),
                temp.toString(),
                null, listener
            ).execute()
        } else {
            recordMissionTime(hrs, mins, secs)
        }
    }

    /**
     * Appends the picked duration to the history, saves it, then branches on the mission status
     * computed from the new history length.
     */
    fun recordMissionTime(hrs: Int, mins: Int, secs: Int) { //record the completion
        //store the submission
        val temp = JSONObject()
        // The stored entry keeps "date" in milliseconds, while the server payloads in this class
        // send seconds.
        temp.put("date", System.currentTimeMillis())
        temp.put("congratulated", true)
        temp.put("hours", hrs)
        temp.put("minutes", mins)
        temp.put("seconds", secs)

        // history and extraHistory must be JSON array text; extraHistory is read only for its
        // length in getMissionStatus.
        val history =
            JSONArray(mission.history)
        val xHistory =
            JSONArray(mission.extraHistory)
        history.put(temp)

        // The saved string includes the new entry, and writing it back to mission keeps later
        // reads such as showCompletionStatus in step with the database.
        var db = MissionDatabase(requireActivity())
        db.saveHistoryWithCheckIn(
            requireActivity(), mission.id!!,
            history.toString(), System.currentTimeMillis(), mission.order!!
        )
        mission.history = history.toString()

        // Marks the application-wide flag that missions have changed.
        CoachHelpers.setMissionsChanged(requireActivity().application, true)

        // For example, appending one entry to a history of two passes 3 as the history count; only
        // the complete code takes the first branch.
        val status = CoachHelpers.getMissionStatus(mission, history.length(), xHistory.length())
        if (status == CoachHelpers.getCodeComplete()) {
            db.completeMission(requireActivity(), mission)

            val fragMissionComplete =
                CoachHelpers.buildMissionFragment(requireActivity(), childFragmentManager, mission)
            fragMissionComplete.show(childFragmentManager, "")

            // Order 5 and order 4 each trigger their own badge tracker; other orders trigger
            // neither.
            if (mission.order == 5) {
                BadgeTracker.trackLevel5MissionCompleted(context, true)
            }

            if (mission.order == 4) {
                BadgeTracker.trackThreeLevel4Missions(context, true)
            }


            // Non-recurring completions also post "mission_completed" with the same tag id and a
            // date in seconds, without a listener.
            if (!mission.isRecurring) {
                val tag = JSONObject(mission.tag)

                val temp2 = JSONObject()
                val seconds: Long = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
                temp2.put("date", seconds)

                ImagePostTask(
                    requireActivity(),
                    "mission_completed",
                    tag.getLong("id"),
                    temp2.toString(),
                    null
                ).execute()
            }
            // The step is sent as text, and this tracker runs for every completed mission
            // regardless of recurrence.
            BadgeTracker.trackThingCompleted(
                context,
                "mission",
                mission.step.toString(),
                true
            )


        } else { //open the dialog
            // Every other status opens a dialog chosen by that status, given the updated history.
            CoachHelpers.openMissionDialog(
                requireActivity(),
                status,
                mission,
                childFragmentManager,
                history
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Stores mission under "mission", the key onCreate reads back.
         */
        fun newInstance(mission: UserProgress): MissionTimeFragment {
            val frag =
                MissionTimeFragment()
            val bundle = Bundle()
            bundle.putSerializable("mission", mission)
            frag.arguments = bundle
            return frag
        }
    }
}
