/*
 * Shows one mission as a card. `create` passes a serialized `UserProgress` to the fragment, which
 * sizes the card to the usable screen height and fills in the title, description, icon and status
 * images. It also wires the add and stop buttons. Each time the fragment resumes,
 * `updateAddButton` reads the mission's JSON history arrays to choose between a congratulation, a
 * completion dialog or a you-did-it dialog, then restyles the add button. `onCreate` must set
 * `mission` before any view callback reads it.
 */
package app.mission.addmission

import android.content.Intent
import android.content.SharedPreferences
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
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import app.res.ViewIds
import app.dialogs.YouDidItDialog
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Act_add_mission
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Act_add_mission_tutorial
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Acts_do_missions.Act_mission_personal
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Acts_do_missions.Act_mission_relationship
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeTracker
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.Data.UserProgress
import gov.va.mobilehealth.ncptsd.couplescoach.R
import org.json.JSONArray

class AddMissionFragment : Fragment() {
  /**
   * Filled in `onCreate` from the "mission" argument that `create` stores, and every later
   * callback reads it, so the fragment must be built with arguments.
   */
  lateinit var mission: UserProgress

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (arguments != null) {
      // The key must match the one used in `create`.
      mission = arguments?.getSerializable("mission") as UserProgress
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.frag_mission_add_mission, container, false)
  }

  override fun onResume() {
    super.onResume()
    // `onResume` runs after `onViewCreated`, so the views `updateAddButton` looks up already
    // exist. It also reruns when the user comes back from an activity this fragment started, so
    // the history is checked again.
    updateAddButton()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Runs before the text and helper bindings below, setting the card heights and the icon and
    // status images first.
    setupLayout()

    requireView().findViewById<AppCompatButton>(ViewIds.mission_add_mission_btn_add_a_mission).setOnClickListener { v ->
        onAddClicked(
            this,
            v
        )
    }
    requireView().findViewById<AppCompatButton>(ViewIds.bottom_mission_part_btn_stop).setOnClickListener { v ->
        onStopClicked(
            this,
            v
        )
    }
    // A null or empty subtitle hides the description layout so it leaves no blank space.
    if ((mission.subtitle != null && mission.subtitle!!.length > 0)) {
      ContentRenderer.renderContent(
          requireActivity(),
          requireActivity().layoutInflater, requireView().findViewById<LinearLayout>(
          ViewIds.mission_add_mission_layout_description
      ), mission.subtitle!!, R.dimen.txt_normal, R.dimen.padding_large,
          R.color.black, true
      )
    } else {
      requireView().findViewById<LinearLayout>(ViewIds.mission_add_mission_layout_description).visibility = View.GONE
    }
    requireView().findViewById<AppCompatTextView>(ViewIds.mission_add_mission_txt_title).text = mission.title
    val helper: CoachHelpers.Helpers = CoachHelpers.Helpers
    // Receives the same stop button that the click listener above was attached to, along with the
    // frequency text and the why-it-matters views.
    helper.bindMissionViews(
        requireActivity(),
        requireView().findViewById<AppCompatTextView>(ViewIds.bottom_mission_part_txt_frequency),
        requireView().findViewById<LinearLayout>(ViewIds.bottom_mission_part_layout_why_matters),
        requireView().findViewById<LinearLayout>(ViewIds.bottom_mission_part_layout_why_matters_content),
        requireView().findViewById<AppCompatButton>(ViewIds.bottom_mission_part_btn_tips_for_success),
        requireView().findViewById<AppCompatButton>(ViewIds.bottom_mission_part_btn_stop),
        mission
    )
  }

  fun setupLayout() {
    val helper: CoachHelpers.Helpers = CoachHelpers.Helpers
    val usableScreenHeight = helper.getCardHeight(requireActivity())
    val params1 = requireView().findViewById<View>(ViewIds.mission_add_mission_layout_main).layoutParams
    // Example: if `getCardHeight` returns 1600 px and `padding_mlarge` is 32 px, the main layout
    // gets 1568 px and the card 1600 px. The inner layout stays one padding shorter than the card.
    params1.height = usableScreenHeight - resources.getDimensionPixelSize(R.dimen.padding_mlarge)
    val params2 = requireView().findViewById<CardView>(ViewIds.mission_add_mission_card).layoutParams
    params2.height = usableScreenHeight
    // The enabled image shows only while the mission is enabled.
    if (mission.isEnabled) {
      requireView().findViewById<ImageView>(ViewIds.mission_add_mission_img_enabled).visibility = View.VISIBLE
    } else {
      requireView().findViewById<ImageView>(ViewIds.mission_add_mission_img_enabled).visibility = View.GONE
    }
    // The one-time marker shows only for missions that do not recur.
    if (!mission.isRecurring) {
      requireView().findViewById<ImageView>(ViewIds.mission_add_mission_img_one_time).visibility = View.VISIBLE
    } else {
      requireView().findViewById<ImageView>(ViewIds.mission_add_mission_img_one_time).visibility = View.GONE
    }
    val resourceId = CoachUtils.getDrawableResourceId(
        requireActivity(),
        mission.iconName
    )
    requireView().findViewById<ImageView>(ViewIds.mission_add_mission_img_icon).setImageResource(resourceId)
  }

  fun updateAddButton() {
    // With null history, this method shows no dialog and does not restyle the button.
    if (mission.history != null) {
      val userHistory = JSONArray(mission.history)
      val extraHistory: JSONArray = JSONArray(mission.extraHistory)
      // Dialogs are considered only once either array holds at least one entry.
      if (userHistory.length() != 0 || extraHistory.length() != 0) {
        // When `maybeCongratulate` returns true, neither dialog below is shown, so at most one
        // dialog appears per resume.
        if (!CoachHelpers.Helpers.maybeCongratulate(
                requireActivity(),
                mission.id!!,
                userHistory,
                true,
                false
            )
        ) {
          // The status is derived from the mission plus both entry counts.
          val status: Int =
            CoachHelpers.Helpers.getMissionStatus(
                mission,
                userHistory.length(),
                extraHistory.length()
            )
          // A completed mission gets its own dialog; any other entry is celebrated
          if (status == CoachHelpers.Helpers.getCodeComplete()) {
            val helper: CoachHelpers.Helpers = CoachHelpers.Helpers
            val dialog: DialogFragment =
              helper.buildMissionFragment(requireActivity(), childFragmentManager, mission)
            dialog.show(childFragmentManager, "")
          } else {
            // The comparison is strictly greater: with `goalCount` 3, four history entries track
            // the check-in badge, but three do not.
            if (userHistory.length() > mission.goalCount!!) {
              BadgeTracker.trackCheckInCompleted(activity)
            }
            // Shown with an empty tag in the child fragment manager, like the completion dialog.
            val dialog: DialogFragment = YouDidItDialog()
            dialog.show(childFragmentManager, "")
          }
        }
      }
      // The text color and level style are applied whenever history is non-null, even when both
      // arrays are empty.
      requireView().findViewById<AppCompatButton>(ViewIds.mission_add_mission_btn_add_a_mission).setTextColor(Color.WHITE)
      LevelTheme.applyLevelButtonStyle(
          requireActivity(),
          requireView().findViewById<AppCompatButton>(ViewIds.mission_add_mission_btn_add_a_mission)
      )
    }
  }

  private fun onAddClicked(fragment: AddMissionFragment, view: View) {
    val prefs: SharedPreferences = CoachUtils.getPreferences(fragment.requireActivity())!!
    // The default is true, so the tutorial opens until the preference is stored as false.
    if (prefs.getBoolean(AppConstants.addMissionTutorialKey(), true)) {
      fragment.startActivity(
          Intent(
              fragment.activity,
              Act_add_mission_tutorial::class.java
          )
      )
    } else {
      fragment.startActivity(Intent(fragment.activity, Act_add_mission::class.java))
    }
  }

  private fun onStopClicked(fragment: AddMissionFragment, view: View) {
    // The stop action depends on the host activity type. Any other host makes the click do
    // nothing.
    if (fragment.activity is Act_mission_personal) {
      (fragment.requireActivity() as Act_mission_personal).confirmStopMission()
    } else if (fragment.activity is Act_mission_relationship) {
      (fragment.requireActivity() as Act_mission_relationship).onStopClicked()
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  companion object {
    /**
     * The mission goes into the arguments bundle, which the fragment framework keeps across
     * recreation, so `onCreate` can read it back.
     */
    fun create(mission: UserProgress): AddMissionFragment {
      val args: Bundle = Bundle()
      args.putSerializable("mission", mission)
      val fragment: AddMissionFragment = AddMissionFragment()
      fragment.arguments = args
      return fragment
    }
  }
}
