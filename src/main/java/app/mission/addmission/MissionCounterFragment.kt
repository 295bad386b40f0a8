/*
 * Shows one mission as a counter card where the user picks how many times they did something and
 * submits that count as a check-in. newInstance stores the UserProgress in the arguments, onCreate
 * reads it into mission, and onViewCreated binds the views and listeners and then calls
 * applyCounterState to react to any existing history. The submit button goes through
 * onSubmitClicked to submitCheckIn. For non-recurring missions submitCheckIn waits for a server
 * post before completeMission runs; recurring missions go straight to completeMission.
 * completeMission appends a history entry, saves it, and picks the completion, partial or check-in
 * dialog. The methods share mission, number and progressDialog.
 */
package app.mission.addmission

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.dialogs.PartDoneDialog
import app.dialogs.YouDidItDialog
import app.res.ViewIds
import app.sync.tasks.ImagePostTask
import app.timepicker.NumberPickerDialog as NumberPickerDialog2
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Acts_do_missions.Act_mission_personal
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Acts_do_missions.Act_mission_relationship
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.QuestionListener
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.Data.UserProgress
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeTracker
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.storage.NumberPickerDialog
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.MissionDatabase
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ProgressDialog2
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Handles counter interactions and flow for a mission.
 */
class MissionCounterFragment : Fragment() {

	/**
	 * Read from the arguments in onCreate and used by every binding and submit method, so the
	 * fragment must be built with newInstance. completeMission writes the updated history string
	 * back here.
	 */
	lateinit var mission: UserProgress
	/**
	 * -1 means no count has been picked yet. Only the picker listeners change it, and
	 * completeMission records it as the entry's "number".
	 */
	var number: Int = -1
	/**
	 * Created in onViewCreated. submitCheckIn shows it while the non-recurring server post runs,
	 * and whichever callback fires dismisses it.
	 */
	lateinit var progressDialog: ProgressDialog2


	/**
	 * Opens the number picker
	 * @param view
	 */
	private fun onCounterClicked(view: View) {
		showNumberPicker()
	}

	/**
	 * Handles the submission if a number has been chosen
	 * @param view The submit button
	 */
	private fun onSubmitClicked(view: View) {
		// The -1 sentinel blocks submission until the picker has stored a value, and shows an OK
		// dialog instead.
		if (number != -1) {
			submitCheckIn()
		} else {
			CoachUtils.showOkDialog(requireActivity(), getString(R.string.need_to_add_something_before_checkin))
		}
	}

	/**
	 * Handles stopping the mission
	 * @param view
	 */
	private fun onStopClicked(view: View) {
		// The nullable activity is only type-tested, and the cast goes through requireActivity. If
		// the host is neither of these two activities, the click does nothing.
		when (activity) {
			is Act_mission_personal -> (requireActivity() as Act_mission_personal).confirmStopMission()
			is Act_mission_relationship -> (requireActivity() as Act_mission_relationship).onStopClicked()
		}
	}

	/**
	 * Gives the submit button its disabled look
	 */
	private fun restyleButton() {
		// Applies the grey background and text to the submit button. The picker listeners and
		// applyCounterState switch it back to white text with the level style.
		requireView().findViewById<AppCompatButton>(ViewIds.mission_counter_btn_set_number).setBackgroundResource(R.drawable.button_border_dark_grey_disabled)
		requireView().findViewById<AppCompatButton>(ViewIds.mission_counter_btn_set_number).setTextColor(ContextCompat.getColor(requireActivity(),
            R.color.black_light
        )
        )
	}

	/**
	 * Shows the dialogs for an existing check-in history and styles the submit button
	 */
	fun applyCounterState() {
		// Runs only when a history string exists. The button restyle at the end of this block
		// happens even when the array is empty.
		mission.history?.let {
            val history = JSONArray(it)
            if (history.length() != 0) {

				// Dialogs are shown here only when maybeCongratulate returns false. A finished
				// mission reopens its mission fragment; an unfinished one gets the check-in
				// dialog.
				if (!CoachHelpers.maybeCongratulate(requireActivity(),mission.id!!,history,true,false)){
					if(mission.isFinished) {
						CoachHelpers.buildMissionFragment(requireActivity(), childFragmentManager, mission)
							.show(childFragmentManager, "")
					}else{
						// Counts strictly above the goal: with goalCount 3, a fourth entry tracks
						// the check-in badge, while the third entry shows only the dialog.
						if(history.length() > mission.goalCount!!) {
							BadgeTracker.trackCheckInCompleted(activity)
						}
						YouDidItDialog().show(childFragmentManager, "")
					}
				}
            }
            requireView().findViewById<AppCompatButton>(ViewIds.mission_counter_btn_set_number).setTextColor(Color.WHITE)
            LevelTheme.applyLevelButtonStyle(requireActivity(), requireView().findViewById<AppCompatButton>(ViewIds.mission_counter_btn_set_number))
        }
	}

	/**
	 * Sets the data on this screen
	 */
	fun bindMission() {
		// The card takes the computed height and the inner layout is shorter by padding_mlarge.
		// For example, a height of 1200 px with 48 px padding leaves 1152 px for the content.
		val view = CoachHelpers.getCardHeight(requireActivity())
		requireView().findViewById<View>(ViewIds.mission_counter_layout_main).layoutParams.height =
			view - (resources.getDimensionPixelSize(R.dimen.padding_mlarge))
		requireView().findViewById<CardView>(ViewIds.mission_counter_card).layoutParams.height = view

		// The enabled marker follows isEnabled, and the next block shows the one-time marker only
		// for non-recurring missions.
		if (mission.isEnabled) {
			requireView().findViewById<ImageView>(ViewIds.mission_counter_img_enabled).visibility = View.VISIBLE
		} else {
			requireView().findViewById<ImageView>(ViewIds.mission_counter_img_enabled).visibility = View.GONE
		}
		if (!mission.isRecurring) {
			requireView().findViewById<ImageView>(ViewIds.mission_counter_img_one_time).visibility = View.VISIBLE
		} else {
			requireView().findViewById<ImageView>(ViewIds.mission_counter_img_one_time).visibility = View.GONE
		}

		val drawable =
			CoachUtils.getDrawableResourceId(requireActivity(), mission.iconName)
		requireView().findViewById<ImageView>(ViewIds.mission_counter_img_icon).setImageResource(drawable)

		// summary is parsed as JSON. "hint" is optional: its layout is hidden when the key is
		// missing, null or empty. "button_label" is required, and getString throws if it is
		// absent.
		val summaryObject = JSONObject(mission.summary)
		val hint: String? = if (CoachUtils.hasNonNullJsonValue(summaryObject, "hint")) {
			summaryObject.getString("hint")
		} else {
			null
		}
		if (hint != null) {
			if (hint.isNotEmpty()) {
				requireView().findViewById<AppCompatTextView>(ViewIds.mission_counter_txt_hint).text = hint
			}else{
				requireView().findViewById<LinearLayout>(ViewIds.mission_counter_layout_hint).visibility = View.GONE
			}
		}else{
			requireView().findViewById<LinearLayout>(ViewIds.mission_counter_layout_hint).visibility = View.GONE
		}
		val buttonLabel = summaryObject.getString("button_label")
		// The prompt goes into both the hint and the content description, so screen readers
		// announce it before any number exists.
		requireView().findViewById<TextViewClickable>(ViewIds.mission_counter_txt_number).hint = getString(R.string.enter_num_times_here)
		requireView().findViewById<TextViewClickable>(ViewIds.mission_counter_txt_number).contentDescription = getString(R.string.enter_num_times_here)
		requireView().findViewById<AppCompatButton>(ViewIds.mission_counter_btn_set_number).text = buttonLabel
		requireView().findViewById<AppCompatButton>(ViewIds.mission_counter_btn_set_number).contentDescription = buttonLabel

		// Posting to the main thread means the grey style is applied after onViewCreated has
		// returned, including after applyCounterState, rather than inline.
		Handler().postDelayed({ if (view != null) restyleButton() }, 100)
	}


    /**
     * Opens the number picker dialog with a max allowed number of 20
     */
    fun showNumberPicker() {
        // Reopens at the previously chosen count, or at 1 when none has been picked.
        val startingNumber = if (number != -1) number else 1

        // With touch exploration on, the accessible picker is used and titled with the button's
        // text. Otherwise the standard picker is used. Both cap at 20 and apply the same selection
        // effects.
        if(CoachUtils2.isTouchExplorationActive(requireActivity())) {
			val timeSelectionDialog = NumberPickerDialog2(requireActivity())
			timeSelectionDialog.showRange(
				requireView().findViewById<AppCompatButton>(ViewIds.mission_counter_btn_set_number).text.toString(),
				startingNumber,
				20,
				object : NumberPickerDialog2.NumberSelectedListener {
					override fun onSelected(selectedNumber: Int) {
						// Stores the choice, shows it as both the text and the spoken description,
						// and gives the submit button its active look.
						number = selectedNumber
						requireView().findViewById<TextViewClickable>(ViewIds.mission_counter_txt_number).text = number.toString()
						requireView().findViewById<TextViewClickable>(ViewIds.mission_counter_txt_number).contentDescription = number.toString()
						requireView().findViewById<AppCompatButton>(ViewIds.mission_counter_btn_set_number).setTextColor(Color.WHITE)
						LevelTheme.applyLevelButtonStyle(requireActivity(), requireView().findViewById<AppCompatButton>(ViewIds.mission_counter_btn_set_number))
					}
				})
			// Both closing paths hand focus back to the submit button.
			timeSelectionDialog.setOnDismissListener { di -> onPickerDismissed(di) }
			timeSelectionDialog.setOnCancelListener { di -> onPickerCancelled(di) }
			timeSelectionDialog.show()
		}else{
            val picker = NumberPickerDialog(requireActivity())
            picker.showNumberPicker(
                startingNumber,
                20,
                object : NumberPickerDialog.OnNumberSelectedListener {
                    override fun onNumberSelected(selectedNumber: Int) {
						number = selectedNumber
						requireView().findViewById<TextViewClickable>(ViewIds.mission_counter_txt_number).text = number.toString()
						requireView().findViewById<TextViewClickable>(ViewIds.mission_counter_txt_number).contentDescription = number.toString()
						requireView().findViewById<AppCompatButton>(ViewIds.mission_counter_btn_set_number).setTextColor(Color.WHITE)
                        LevelTheme.applyLevelButtonStyle(requireActivity(), requireView().findViewById<AppCompatButton>(ViewIds.mission_counter_btn_set_number))
                    }
                })
            picker.setOnDismissListener(DialogInterface.OnDismissListener { di -> onPickerDismissed(di) })
            picker.setOnCancelListener(DialogInterface.OnCancelListener { di -> onPickerCancelled(di) })
            picker.show()
        }
    }

	/**
	 * Sets the focus after the picker is dismissed
	 * @param di
	 */
	private fun onPickerDismissed(di: DialogInterface) {
		// Announces and focuses the submit button so screen-reader users land on the next action
		// after the picker closes.
		CoachUtils2.scheduleAnnounceAndFocus(requireView().findViewById<AppCompatButton>(ViewIds.mission_counter_btn_set_number))
	}

	private fun onPickerCancelled(di: DialogInterface) {
		CoachUtils2.scheduleAnnounceAndFocus(requireView().findViewById<AppCompatButton>(ViewIds.mission_counter_btn_set_number))
	}

	/**
	 * Handles completion of this mission as well as completing all relevant finishing steps
	 */
	fun completeMission() {
		// A new history entry stores the time in milliseconds, is marked as already congratulated,
		// and holds the chosen count.
		val item = JSONObject()
		item.put("date", System.currentTimeMillis())
		item.put("congratulated", true)
		item.put("number", number)
		val history = JSONArray(mission.history)
		// Extra history is not changed here; only its length feeds the status check.
		val extra = JSONArray(mission.extraHistory)
		history.put(item)

		val db = MissionDatabase(requireActivity())
		// The extended history is saved to the database before the in-memory mission is updated,
		// and the missions-changed flag is raised for the application.
		db.saveHistoryWithCheckIn(
				requireActivity(),
				mission.id!!,
				history.toString(),
				System.currentTimeMillis(),
				mission.order!!
		)
		mission.history = history.toString()
		CoachHelpers.setMissionsChanged(requireActivity().application, true)
		// The status comes from the entry counts. "Complete" finishes the mission, "in progress"
		// shows the partial dialog, and any other value shows the check-in dialog.
		val missionStatus = CoachHelpers.getMissionStatus(mission, history.length(), extra.length())
		if (missionStatus == CoachHelpers.getCodeComplete()) {
			db.completeMission(requireActivity(), mission)
			CoachHelpers.buildMissionFragment(requireActivity(), childFragmentManager, mission)
					.show(childFragmentManager, "")

			// Order 5 and order 4 missions each record their own level badge on completion.
			if (mission.order != null && mission.order == 5) {
                BadgeTracker.trackLevel5MissionCompleted(context, true)
			}else if (mission.order != null && mission.order == 4) {
                BadgeTracker.trackThreeLevel4Missions(context, true)
            }

            // One-time missions also post a "mission_completed" event with the tag's id. The date
            // is converted to whole seconds, so 12345678 ms becomes 12345.
            if (!mission.isRecurring) {
                val tagObject = JSONObject(mission.tag)

				val data = JSONObject()
				data.put(
						"date",
						TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
				)
				ImagePostTask(
						requireActivity(),
						"mission_completed",
						tagObject.getLong("id"),
						data.toString(),
						null
				).execute()
			}
            BadgeTracker.trackThingCompleted(context, "mission", mission.step.toString(), true)
		} else if (missionStatus == CoachHelpers.getCodeInProgressValue()) {
			PartDoneDialog().show(childFragmentManager, "")
		} else {
			// Same rule as in applyCounterState: the badge is tracked only when the entry count
			// exceeds goalCount.
			if (history.length() > mission.goalCount!!) {
                BadgeTracker.trackCheckInCompleted(activity)
			}
			YouDidItDialog().show(childFragmentManager, "")
		}
	}

	/**
	 * Submits this mission for a check in against the server
	 */
	fun submitCheckIn() {
		// For one-time missions the "check" post must succeed before completeMission runs. On
		// error, only the message dialog appears and no local history is written. The progress
		// dialog is shown right after the task starts.
		if (!mission.isRecurring) {
			val tagObject = JSONObject(mission.tag)

			val data = JSONObject()
			data.put(
				"date",
				TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
			)
			ImagePostTask(
				requireActivity(),
				"check",
				tagObject.getLong("id"),
				data.toString(),
				null,
				object : QuestionListener {
					override fun onError(error: String) {
						CoachUtils.showOkDialog(requireActivity(), error)
						progressDialog.dismiss()
					}

					override fun onSuccess() {
						completeMission()
						progressDialog.dismiss()
					}
				}
			).execute()

			progressDialog.show()
		}else {
			// Recurring missions are recorded locally without any server request.
			completeMission()
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// With no arguments, mission stays uninitialized and any later read throws
		// UninitializedPropertyAccessException.
		if (arguments != null) {
			mission = arguments?.getSerializable(ARG_MISSION) as UserProgress
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// Inflated unattached; the fragment manager adds the view to the container.
		return inflater.inflate(R.layout.frag_mission_counter, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// The progress dialog and bindMission come first. applyCounterState runs last so its
		// dialogs appear over a fully bound screen.
		progressDialog = ProgressDialog2(requireActivity())
		bindMission()
		requireView().findViewById<TextViewClickable>(ViewIds.mission_counter_txt_number)
			.setOnClickListener { this.onCounterClicked(it) }
		requireView().findViewById<AppCompatButton>(ViewIds.mission_counter_btn_set_number)
			.setOnClickListener { this.onSubmitClicked(it) }
		requireView().findViewById<AppCompatButton>(ViewIds.bottom_mission_part_btn_stop)
			.setOnClickListener { this.onStopClicked(it) }

		requireView().findViewById<AppCompatTextView>(ViewIds.mission_counter_txt_title).text = mission.title

		val subtitle = mission.subtitle
		if (subtitle != null) {
            if (subtitle.isNotEmpty())
                // A non-empty subtitle is rendered into the description layout through
                // ContentRenderer. A null or empty subtitle hides that layout.
                ContentRenderer.renderContent(
					requireActivity(),
					requireActivity().layoutInflater,
					requireView().findViewById<LinearLayout>(ViewIds.mission_counter_layout_description),
					subtitle,
					R.dimen.txt_normal,
					R.dimen.padding_large,
					R.color.black,
					true
				)
			else
				requireView().findViewById<LinearLayout>(ViewIds.mission_counter_layout_description).visibility = View.GONE
        } else {
			requireView().findViewById<LinearLayout>(ViewIds.mission_counter_layout_description).visibility = View.GONE
		}

		// Frequency, the "why it matters" section, tips and the stop button in the bottom panel
		// are bound by CoachHelpers from the same mission.
		CoachHelpers.bindMissionViews(
				requireActivity(),
				requireView().findViewById<AppCompatTextView>(ViewIds.bottom_mission_part_txt_frequency),
				requireView().findViewById<LinearLayout>(ViewIds.bottom_mission_part_layout_why_matters),
				requireView().findViewById<LinearLayout>(ViewIds.bottom_mission_part_layout_why_matters_content),
				requireView().findViewById<AppCompatButton>(ViewIds.bottom_mission_part_btn_tips_for_success),
				requireView().findViewById<AppCompatButton>(ViewIds.bottom_mission_part_btn_stop),
				mission
		)
		applyCounterState()
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	companion object {
		/**
		 * This key is shared by newInstance and onCreate to store and read the mission.
		 */
		private const val ARG_MISSION = "mission"

		/**
		 * Builds the fragment with the mission serialized into its arguments, which is the only
		 * way onCreate gets a mission to read.
		 */
		fun newInstance(mission: UserProgress): MissionCounterFragment {
			val fragment = MissionCounterFragment()
			val args = Bundle()
			args.putSerializable(ARG_MISSION, mission)
			fragment.arguments = args
			return fragment
		}
	}
}
