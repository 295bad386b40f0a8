/*
 * Shows one mission that is tied to a tool: it sizes a card, shows icons for the enabled and
 * non-recurring flags, renders the subtitle or hides the description area, and labels a button
 * with the tool's name. The mission travels serialized in the fragment arguments built by
 * newInstance and is restored in onCreate, so every later callback depends on that "mission" entry
 * being present. onViewCreated builds the views, and onResume then re-reads the stored history on
 * each return to the screen, possibly opening a congratulation, completion or status dialog. The
 * stop button hands off to whichever of the two mission activities hosts the fragment.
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
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Acts_do_missions.Act_mission_personal
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Acts_do_missions.Act_mission_relationship
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ToolDataStore
import gov.va.mobilehealth.ncptsd.couplescoach.Data.UserProgress
import gov.va.mobilehealth.ncptsd.couplescoach.R
import org.json.JSONArray
import org.json.JSONObject

/**
 * Use the [newInstance] factory method to
 * create an instance of this fragment.
 */
class MissionToolFragment : Fragment() {
    /**
     * Assigned only in onCreate when arguments exist; without them, any later read throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mission: UserProgress

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // If the "mission" key is absent, getSerializable yields null and this non-null cast
            // throws.
            mission = it.getSerializable("mission") as UserProgress
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.frag_mission_tool, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back from the launched tool re-evaluates progress and
        // may show a dialog.
        refreshState();
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        layoutMissionViews()
        // Both listeners are method references whose View parameter is ignored.
        requireView().findViewById<AppCompatButton>(ViewIds.mission_tool_btn_go_to_tool).setOnClickListener(this::openTool)
        requireView().findViewById<AppCompatButton>(ViewIds.bottom_mission_part_btn_stop).setOnClickListener(this::continueMission)
        requireView().findViewById<AppCompatTextView>(ViewIds.mission_tool_txt_title).text = mission.title

        val desc = mission.subtitle
        // A null or empty subtitle hides the description layout; only non-empty text is rendered
        // into it by ContentRenderer.
        if (desc != null) {
            if (desc.isNotEmpty()) {
                ContentRenderer.renderContent(requireActivity(),
                                                  requireActivity().layoutInflater,
                                                  requireView().findViewById(ViewIds.mission_tool_layout_description),
                                                  desc,
                                                  R.dimen.txt_normal,
                                                  R.dimen.padding_large,
                                                  R.color.black, true, false)
            } else {
                requireView().findViewById<LinearLayout>(ViewIds.mission_tool_layout_description).visibility = View.GONE
            }
        } else {
            requireView().findViewById<LinearLayout>(ViewIds.mission_tool_layout_description).visibility = View.GONE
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

    /**
     * Does nothing unless history is set; otherwise history and extraHistory are parsed as JSON
     * arrays, and dialogs are considered only if at least one of them has entries.
     */
    fun refreshState() {
        if (mission.history != null) {
            val missionHistory = JSONArray(mission.history)
            val extraHistory = JSONArray(mission.extraHistory)
            if (missionHistory.length() != 0 || extraHistory.length() != 0) {
                // A congratulation takes priority; the status dialogs below are shown only when
                // maybeCongratulate returns false.
                if (!CoachHelpers.maybeCongratulate(requireActivity(), mission.id!!, missionHistory, true, false)) {
                    // The status code is derived from the two entry counts, so for example "[]"
                    // and "[]" skip this block entirely, while any recorded entry reaches here.
                    val code = CoachHelpers.getMissionStatus(mission, missionHistory.length(), extraHistory.length())
                    if (code == CoachHelpers.getCodeComplete()) {
                        // The completion case shows the mission fragment as a dialog under an
                        // empty tag instead of the generic status dialog.
                        CoachHelpers.buildMissionFragment(requireActivity(), childFragmentManager, mission).show(childFragmentManager, "")
                    } else {
                        CoachHelpers.openMissionDialog(requireActivity(), code, mission, childFragmentManager, missionHistory)
                    }
                }
            }
            // The tool button is restyled whenever history is non-null, even when no dialog was
            // shown.
            val btn = requireView().findViewById<AppCompatButton>(ViewIds.mission_tool_btn_go_to_tool)
            btn.setTextColor(Color.WHITE)
            LevelTheme.applyLevelButtonStyle(requireActivity(), btn )
        }
    }

    fun layoutMissionViews() {
        val cardHeight = CoachHelpers.getCardHeight(requireActivity())
        // The inner layout is the card height minus padding_mlarge, e.g. a 900px card with 48px
        // padding gives 852px, leaving a margin inside the card.
        requireView().findViewById<View>(ViewIds.mission_tool_layout_main).layoutParams.height             = cardHeight - resources.getDimensionPixelSize(R.dimen.padding_mlarge)
        requireView().findViewById<CardView>(ViewIds.mission_tool_card).layoutParams.height                = cardHeight
        requireView().findViewById<ImageView>(ViewIds.mission_tool_img_enabled).visibility                 = if (mission.isEnabled) View.VISIBLE else View.GONE
        requireView().findViewById<ImageView>(ViewIds.mission_tool_img_not_recurring).visibility           = if (!mission.isRecurring) View.VISIBLE else View.GONE
        val imageId                                                                                        = CoachUtils.getDrawableResourceId(requireActivity(), mission.iconName)
        requireView().findViewById<ImageView>(ViewIds.mission_tool_img_icon).setImageResource(imageId)

        // The summary must be a JSON object with an integer "tool" field, otherwise getInt throws
        // JSONException; openTool reads the same field again.
        val tool = JSONObject(mission.summary).getInt("tool")
        val buttonText = CoachHelpers.getToolName(requireActivity().application, tool)
        val btn = requireView().findViewById<AppCompatButton>(ViewIds.mission_tool_btn_go_to_tool)
        btn.text = buttonText
        // The content description matches the visible label so screen readers announce the tool
        // name.
        btn.contentDescription = buttonText
    }

    private fun openTool(view: View) {
        val tool = JSONObject(mission.summary).getInt("tool")
        ToolDataStore.launchTool(requireActivity(), tool, true)
    }

    private fun continueMission(view: View) {
        // Only these two host activities are handled; under any other activity the button does
        // nothing.
        if (activity is Act_mission_personal)
            (requireActivity() as Act_mission_personal).confirmStopMission()
        else if (activity is Act_mission_relationship)
            (requireActivity() as Act_mission_relationship).onStopClicked()
    }

    companion object {
        /**
         * Packs the mission under the same "mission" key that onCreate reads, so the fragment can
         * be recreated from its arguments.
         */
        fun newInstance(mission: UserProgress) : MissionToolFragment {
            val args = Bundle()
            args.putSerializable("mission", mission)
            val frag = MissionToolFragment()
            frag.arguments = args
            return frag
        }
    }
}
