package app.mission.addmission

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
import gov.va.mobilehealth.ncptsd.couplescoach.Data.UserProgress
import gov.va.mobilehealth.ncptsd.couplescoach.R
import org.json.JSONArray

/**
 * Mission whose type has no screen of its own: the card with the mission's text and the common
 * bottom part (frequency, why it matters, tips, stop). Check-ins recorded elsewhere are
 * congratulated on resume as on the other mission screens.
 * Use the [newInstance] factory method to create an instance of this fragment.
 */
class MissionTextFragment : Fragment() {
    lateinit var mission: UserProgress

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

    fun layoutMissionViews() {
        val cardHeight = CoachHelpers.getCardHeight(requireActivity())
        // The inner layout is the card height minus padding_mlarge, as on the other mission cards.
        requireView().findViewById<View>(ViewIds.mission_text_layout_main).layoutParams.height = cardHeight - resources.getDimensionPixelSize(R.dimen.padding_mlarge)
        requireView().findViewById<CardView>(ViewIds.mission_text_card).layoutParams.height = cardHeight
        requireView().findViewById<ImageView>(ViewIds.mission_text_img_enabled).visibility = if (mission.isEnabled) View.VISIBLE else View.GONE
        requireView().findViewById<ImageView>(ViewIds.mission_text_img_not_recurring).visibility = if (!mission.isRecurring) View.VISIBLE else View.GONE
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
