/*
 * Shows one mission as a card with its text, lets the user check in with a short text from
 * Act_add_text or a photo picked from the device, and shows the bottom part shared by mission
 * screens. onCreate reads the mission from the arguments. onViewCreated sizes the card, binds the
 * buttons and creates the progress dialog. onResume runs refreshState to show a pending
 * congratulation or the mission's status. A check-in result arrives in onActivityResult and goes
 * through checkIn, which posts a non-recurring mission to the server first. It ends in
 * recordCheckIn, which appends the entry to the history, saves it and shows the completion
 * fragment or the status dialog.
 */
package app.mission.addmission

import android.app.Activity
import android.content.Intent
import android.net.Uri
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
import app.res.ViewIds
import app.sync.tasks.ImagePostTask
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Acts_do_missions.Act_add_text
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Acts_do_missions.Act_mission_personal
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Acts_do_missions.Act_mission_relationship
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.QuestionListener
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeTracker
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionDatabase
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ProgressDialog2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.Data.UserProgress
import gov.va.mobilehealth.ncptsd.couplescoach.R
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Mission whose type has no screen of its own: the card with the mission's text, a check-in with a
 * short text (written in Act_add_text) or a photo (picked from the device), and the common bottom
 * part (frequency, why it matters, tips, stop). Check-ins recorded elsewhere are congratulated on
 * resume as on the other mission screens.
 * Use the [newInstance] factory method to create an instance of this fragment.
 */
class MissionTextFragment : Fragment() {
    /**
     * Set in onCreate from the arguments. recordCheckIn replaces its history in memory after each
     * saved check-in, so later status checks count that entry.
     */
    lateinit var mission: UserProgress
    /**
     * Created in onViewCreated, so checkIn may only run once the view exists. It is shown while a
     * post runs and dismissed by either callback.
     */
    lateinit var progressDialog: ProgressDialog2
    /**
     * Request codes that tell onActivityResult which picker returned: the text one reads the
     * "text" extra, and the photo one reads the picked Uri.
     */
    private val textRequest = 501
    private val photoRequest = 502

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A fragment built without newInstance leaves mission uninitialised.
            mission = it.getSerializable("mission") as UserProgress
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.frag_mission_text, container, false)
    }

    override fun onResume() {
        super.onResume()
        refreshState()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        layoutMissionViews()
        progressDialog = ProgressDialog2(requireActivity())
        val addText = requireView().findViewById<AppCompatButton>(ViewIds.mission_text_btn_add_text)
        // The check-in's own label, when it has one, names the text button
        val label = JSONObject(mission.summary).optString("button_label")
        if (label.isNotEmpty()) addText.text = label
        addText.setOnClickListener { startActivityForResult(Intent(requireActivity(), Act_add_text::class.java), textRequest) }
        requireView().findViewById<AppCompatButton>(ViewIds.mission_text_btn_add_photo).setOnClickListener {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), photoRequest)
        }
        requireView().findViewById<AppCompatButton>(ViewIds.bottom_mission_part_btn_stop).setOnClickListener(this::stopMission)
        requireView().findViewById<AppCompatTextView>(ViewIds.mission_text_txt_title).text = mission.title

        val desc = mission.subtitle
        // A null or empty subtitle hides the description container rather than rendering blank
        // text.
        if (!desc.isNullOrEmpty()) {
            ContentRenderer.renderContent(requireActivity(),
                                              requireActivity().layoutInflater,
                                              requireView().findViewById(ViewIds.mission_text_layout_description),
                                              desc,
                                              R.dimen.txt_normal,
                                              R.dimen.padding_large,
                                              R.color.black, true)
        } else {
            requireView().findViewById<LinearLayout>(ViewIds.mission_text_layout_description).visibility = View.GONE
        }

        CoachHelpers.bindMissionViews(
            requireActivity(),
            requireView().findViewById(ViewIds.bottom_mission_part_txt_frequency),
            requireView().findViewById(ViewIds.bottom_mission_part_layout_why_matters),
            requireView().findViewById(ViewIds.bottom_mission_part_layout_why_matters_content),
            requireView().findViewById(ViewIds.bottom_mission_part_btn_tips_for_success),
            requireView().findViewById(ViewIds.bottom_mission_part_btn_stop),
            mission
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker, or a result that carries no intent, is dropped without any message.
        if (resultCode != Activity.RESULT_OK || data == null) return
        // Each request fills only its own input: after the text picker the image stays null, and
        // after the photo picker the text stays empty. For example, a text of "  " trims to ""
        // and, with no image, leads to the dialog below.
        val text = if (requestCode == textRequest) data.getStringExtra("text")?.trim() ?: "" else ""
        val image = if (requestCode == photoRequest) data.data else null
        // An empty text (or no photo) is no check-in
        if (text.isEmpty() && image == null) {
            CoachUtils.showOkDialog(requireActivity(), getString(R.string.need_to_add_something_before_checkin))
            return
        }
        checkIn(text, image)
    }

    /**
     * A relationship mission posts the check-in (text and photo) to the server first and records it
     * only on success; a personal one records it at once.
     */
    fun checkIn(text: String, image: Uri?) {
        // A recurring mission is recorded locally at once. Any other mission is posted to the
        // server first and recorded only from onSuccess.
        if (mission.isRecurring) {
            recordCheckIn(text, image)
            return
        }
        // The server gets the date in whole seconds, truncated, so 90,500 ms becomes 90. The
        // mission's server id comes from the "id" field of its tag JSON.
        val data = JSONObject().put("date", TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())).put("text", text)
        ImagePostTask(requireActivity(), "check", JSONObject(mission.tag).getLong("id"), data.toString(), image,
            object : QuestionListener {
                override fun onSuccess() {
                    recordCheckIn(text, image)
                    progressDialog.dismiss()
                }

                override fun onError(message: String) {
                    CoachUtils.showOkDialog(requireActivity(), message)
                    progressDialog.dismiss()
                }
            }).execute()
        // Shown after execute. Both callbacks dismiss it, and onSuccess does so only after
        // recordCheckIn has run.
        progressDialog.show()
    }

    /**
     * Appends one entry to the history and saves it with the check-in time and the mission order,
     * then decides what to show from the new count. The entry's date is in milliseconds, unlike
     * the seconds sent to the server. The entry is stored already marked as congratulated, and
     * this method shows the outcome itself. The mission's id and order must be non-null.
     */
    fun recordCheckIn(text: String, image: Uri?) {
        val now = System.currentTimeMillis()
        val entry = JSONObject().put("date", now).put("congratulated", true).put("text", text)
        // The photo is stored as its Uri string.
        if (image != null) entry.put("image", image.toString())
        val history = JSONArray(mission.history).put(entry)
        val db = MissionDatabase(requireActivity())
        db.saveHistoryWithCheckIn(requireActivity(), mission.id!!, history.toString(), now, mission.order!!)
        // Keeping the in-memory copy in step means the next refreshState or check-in counts this
        // entry.
        mission.history = history.toString()
        CoachHelpers.setMissionsChanged(requireActivity().application, true)

        // The status comes from the number of history entries, this check-in included, and the
        // number of extraHistory entries. For example, a first check-in passes 1 along with
        // whatever extraHistory holds.
        val code = CoachHelpers.getMissionStatus(mission, history.length(), JSONArray(mission.extraHistory).length())
        if (code == CoachHelpers.getCodeComplete()) {
            db.completeMission(requireActivity(), mission)
            CoachHelpers.buildMissionFragment(requireActivity(), childFragmentManager, mission).show(childFragmentManager, "")
            // Only a non-recurring mission reports completion to the server. The post has no
            // listener, so a failed post shows nothing.
            if (!mission.isRecurring) {
                val data = JSONObject().put("date", TimeUnit.MILLISECONDS.toSeconds(now))
                ImagePostTask(requireActivity(), "mission_completed", JSONObject(mission.tag).getLong("id"), data.toString(), null).execute()
            }
            BadgeTracker.trackThingCompleted(context, "mission", mission.step.toString(), true)
        } else {
            CoachHelpers.openMissionDialog(requireActivity(), code, mission, childFragmentManager, history)
        }
    }

    /**
     * Runs on every resume, including before any check-in. A null history, or an empty history
     * together with an empty extraHistory, shows nothing. Otherwise it makes the same choice
     * between the completion fragment and the status dialog as recordCheckIn, but it saves and
     * posts nothing.
     */
    fun refreshState() {
        if (mission.history != null) {
            val missionHistory = JSONArray(mission.history)
            val extraHistory = JSONArray(mission.extraHistory)
            if (missionHistory.length() != 0 || extraHistory.length() != 0) {
                // The congratulation takes priority; the status dialog or fragment appears only
                // when maybeCongratulate returns false.
                if (!CoachHelpers.maybeCongratulate(requireActivity(), mission.id!!, missionHistory, true, false)) {
                    val code = CoachHelpers.getMissionStatus(mission, missionHistory.length(), extraHistory.length())
                    if (code == CoachHelpers.getCodeComplete()) {
                        CoachHelpers.buildMissionFragment(requireActivity(), childFragmentManager, mission).show(childFragmentManager, "")
                    } else {
                        CoachHelpers.openMissionDialog(requireActivity(), code, mission, childFragmentManager, missionHistory)
                    }
                }
            }
        }
    }

    /**
     * Sets both heights in pixels. With a card height of 600 and a padding_mlarge of 32, the card
     * gets 600 and the inner layout 568. The enabled mark shows for an enabled mission, and the
     * other mark shows for a non-recurring one.
     */
    fun layoutMissionViews() {
        val cardHeight = CoachHelpers.getCardHeight(requireActivity())
        // The inner layout is the card height minus padding_mlarge, as on the other mission cards.
        requireView().findViewById<View>(ViewIds.mission_text_layout_main).layoutParams.height = cardHeight - resources.getDimensionPixelSize(R.dimen.padding_mlarge)
        requireView().findViewById<CardView>(ViewIds.mission_text_card).layoutParams.height = cardHeight
        requireView().findViewById<ImageView>(ViewIds.mission_text_img_enabled).visibility = if (mission.isEnabled) View.VISIBLE else View.GONE
        requireView().findViewById<ImageView>(ViewIds.mission_text_img_not_recurring).visibility = if (!mission.isRecurring) View.VISIBLE else View.GONE
        // The icon is looked up among the app's drawables by the mission's iconName.
        val imageId = CoachUtils.getDrawableResourceId(requireActivity(), mission.iconName)
        requireView().findViewById<ImageView>(ViewIds.mission_text_img_icon).setImageResource(imageId)
    }

    private fun stopMission(view: View) {
        // In any other host activity, the stop button does nothing.
        if (activity is Act_mission_personal)
            (requireActivity() as Act_mission_personal).confirmStopMission()
        else if (activity is Act_mission_relationship)
            (requireActivity() as Act_mission_relationship).onStopClicked()
    }

    companion object {
        fun newInstance(mission: UserProgress): MissionTextFragment {
            val args = Bundle()
            // The key must match the one read in onCreate.
            args.putSerializable("mission", mission)
            val frag = MissionTextFragment()
            frag.arguments = args
            return frag
        }
    }
}
