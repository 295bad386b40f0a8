/*
 * Shows one mission's tool screen, built from a serialized UserProgress that newInstance puts in
 * the arguments and onCreate reads back into mission. onViewCreated sizes the card, sets the
 * status icons, renders the title and subtitle, wires the tool and stop buttons, and hands the
 * bottom section to CoachHelpers. onResume then calls bindMissionTool. That method reads the
 * mission's JSON history and may congratulate the user or open a dialog for the mission's status.
 * mission must be assigned before any view callback runs, so the fragment should be created
 * through newInstance.
 */
package app.mission.addmission

import android.content.Intent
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
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_cta_badge
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Acts_do_missions.Act_mission_personal
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Acts_do_missions.Act_mission_relationship
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.Data.UserProgress
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import org.json.JSONArray

class MissionStartToolFragment : Fragment() {

    /**
     * Assigned only in onCreate; any read before that, or with no arguments bundle, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mission: UserProgress

    companion object {
        /**
         * Stores the mission under the "mission" key that onCreate reads, so the two keys must
         * stay equal.
         */
        fun newInstance(mission: UserProgress): MissionStartToolFragment {
            val fragment = MissionStartToolFragment()
            val args = Bundle()
            args.putSerializable("mission", mission)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // If the bundle lacks the key, getSerializable yields null and the non-null cast
            // throws.
            mission = arguments?.getSerializable("mission") as UserProgress
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_mission_start_tool, container, false)
    }

    /**
     * onResume runs after onViewCreated, so requireView succeeds inside bindMissionTool. The
     * history check repeats on every resume, for example after returning from Act_cta_badge.
     */
    override fun onResume() {
        super.onResume()
        bindMissionTool()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        layoutViews()

        // Opens the badge screen with a fixed section extra of 10.
        requireView().findViewById<AppCompatButton>(R.id.mission_tool_btn_go_to_tool).setOnClickListener {
            var nextIntent = Intent(activity, Act_cta_badge::class.java)
            nextIntent.putExtra("section", 10)
            startActivity(nextIntent)
        }

        requireView().findViewById<AppCompatButton>(R.id.bottom_mission_part_btn_stop).setOnClickListener {
            // The stop action depends on the host activity's type; under any other host the button
            // does nothing. bindMissionViews receives this same button after the listener is set.
            if(activity is Act_mission_personal) (requireActivity() as Act_mission_personal).confirmStopMission();
            else if(activity is Act_mission_relationship) (requireActivity() as Act_mission_relationship).onStopClicked();

        }

        //Text and images
        requireView().findViewById<AppCompatTextView>(R.id.mission_tool_txt_title).text = mission.title;

        // A null or empty subtitle hides the description layout instead of rendering an empty
        // block.
        if(mission.subtitle != null && mission.subtitle!!.isNotEmpty()) {
            ContentRenderer.renderContent(requireActivity(),
                requireActivity().layoutInflater,
                requireView().findViewById<LinearLayout>(R.id.mission_tool_layout_description),
                mission.subtitle!!,
                R.dimen.txt_normal,
                R.dimen.padding_large,
                R.color.black,
                true
            );
        }
        else requireView().findViewById<LinearLayout>(R.id.mission_tool_layout_description).visibility = View.GONE;


        CoachHelpers.bindMissionViews(requireActivity(),
            requireView().findViewById(R.id.bottom_mission_part_txt_frequency),
            requireView().findViewById(R.id.bottom_mission_part_layout_why_matters),
            requireView().findViewById(R.id.bottom_mission_part_layout_why_matters_content),
            requireView().findViewById(R.id.bottom_mission_part_btn_tips_for_success),
            requireView().findViewById(R.id.bottom_mission_part_btn_stop),
            mission
        );
    }

    /**
     * Does nothing when history is null. The JSONArray constructor throws JSONException on
     * malformed text. An empty history skips all dialogs but still styles the tool button.
     */
    fun bindMissionTool() {

        if(mission.history != null) {
            var history = JSONArray(mission.history);
            val extraHistory = JSONArray(mission.extraHistory)
            if (history.length() != 0) {

                // Congratulate, or else show the dialog that fits the mission status
                if (!CoachHelpers.maybeCongratulate(
                        requireActivity(),
                        mission.id!!,
                        history,
                        true,
                        false
                    )
                ) {

                    // Reached only when maybeCongratulate returns false. The status is derived
                    // from the mission plus the entry counts of both history arrays.
                    val status = CoachHelpers.getMissionStatus(
                        this.mission,
                        history.length(),
                        extraHistory.length()
                    )

                    // A complete status shows the fragment from buildMissionFragment with an empty
                    // tag. Every other status goes to openMissionDialog together with the parsed
                    // history.
                    if (status == CoachHelpers.getCodeComplete())
                        CoachHelpers.buildMissionFragment(
                            requireActivity(),
                            childFragmentManager,
                            mission
                        ).show(childFragmentManager, "")
                    else {
                        CoachHelpers.openMissionDialog(
                            requireActivity(),
                            status,
                            mission,
                            childFragmentManager,
                            history
                        );
                    }
                }
            }

            // The white text is set before applyLevelButtonStyle, so that call can still override
            // it.
            requireView().findViewById<AppCompatButton>(R.id.mission_tool_btn_go_to_tool)
                .setTextColor(Color.WHITE);
            LevelTheme.applyLevelButtonStyle(
                requireActivity(),
                requireView().findViewById<AppCompatButton>(R.id.mission_tool_btn_go_to_tool)
            );
        }

    }

    /**
     * Needs the inflated view, so it runs from onViewCreated. With a 400 px card height and a
     * padding_mlarge of 32 px, the card gets 400 px and vr_5 gets 368 px.
     */
    fun layoutViews() {
        val max_height: Int = CoachHelpers.getCardHeight(requireActivity());
        val paddingH = resources.getDimensionPixelSize(R.dimen.padding_mlarge);
        val btn_height = max_height - paddingH;

        requireView().findViewById<View>(R.id.vr_5).layoutParams.height = btn_height;
        requireView().findViewById<CardView>(R.id.card_mission).layoutParams.height = max_height;

        // The enabled icon shows only for enabled missions. The one-time icon shows only for
        // missions that are not recurring.
        if (mission.isEnabled) requireView().findViewById<ImageView>(R.id.mission_tool_img_enabled).visibility =
            View.VISIBLE;
        else requireView().findViewById<ImageView>(R.id.mission_tool_img_enabled).visibility = View.GONE;

        if (!mission.isRecurring) requireView().findViewById<ImageView>(R.id.mission_tool_img_one_time).visibility =
            View.VISIBLE;
        else requireView().findViewById<ImageView>(R.id.mission_tool_img_one_time).visibility = View.GONE;

        // The icon is resolved from the mission's iconName at run time rather than from a fixed
        // resource reference.
        val drawId = CoachUtils.getDrawableResourceId(requireActivity(), mission.iconName)
        requireView().findViewById<ImageView>(R.id.mission_tool_img_icon).setImageResource(drawId);
    }
}
