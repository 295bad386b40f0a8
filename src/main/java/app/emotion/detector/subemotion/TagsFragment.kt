/*
 * Last step of the emotion flow: it collects a free-text tag and saves the whole entry. The
 * emotion, positive flag, sub-emotion JSON string, intensity and id arrive as arguments. The
 * fragment itself is the TextWatcher on the tag field, so Next is enabled only while that field
 * has text. While the fragment is resumed, a local broadcast from the flow activity calls
 * saveTags. saveTags adds or updates the stored change, records badge and check-in progress, and
 * finishes the activity with RESULT_OK.
 */
package app.emotion.detector.subemotion

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_emotion_detector.Act_emotion_detector
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_emotion_detector.Act_emotion_detector_flow
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeTracker
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.R
import org.json.JSONArray

class TagsFragment : BaseFragment(), TextWatcher {
    /**
     * -1 means a new entry; any other value makes saveTags call updateChange on that id.
     */
    private var edId = -1
    lateinit var emotion: String
    private var positive = false
    /**
     * JSON array text built by the previous step, parsed only when saving.
     */
    lateinit var subEmotions: String
    private var intensity = 0
    lateinit var receiver: BroadcastReceiver
    lateinit var act: Act_emotion_detector_flow

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws ClassCastException under any other host, and the Next button, fromNone and finish
        // all come from this activity.
        act = activity as Act_emotion_detector_flow
        // Without arguments the lateinit fields stay unset and saveTags throws, so create
        // instances through newInstance.
        if (arguments != null) {
            emotion = arguments?.getString(Factory.ARG_EMOTION)!!
            positive = arguments?.getBoolean(Factory.ARG_POSITIVE)!!
            subEmotions = arguments?.getString(Factory.ARG_SUBEMOTIONS)!!
            intensity = arguments?.getInt(Factory.ARG_INTENSITY)!!
            edId = arguments?.getInt(Factory.ARG_ED_ID)!!
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_tool_ed_tags, container, false)
    }

    override fun afterTextChanged(s: Editable?) {
        // Only emptiness is checked, so a tag made only of spaces still enables saving.
        if (s!!.isEmpty()) {
            act.setNextButtonEnabled(false)
        } else {
            act.setNextButtonEnabled(true)
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(receiver)
    }

    override fun onResume() {
        super.onResume()
        act.setNextButtonText(R.string.save)
        // If the field already has text on resume, the enabled state set by afterTextChanged is
        // kept; Next is forced off only when the field is empty.
        val s = requireView().findViewById<AppCompatEditText>(ViewIds.ed_tags_edt).text!!
        if (s.isEmpty()) {
            act.setNextButtonEnabled(false)
        }
        val filter = IntentFilter(AppConstants.broadcastAction())
        // Rebuilt on each resume so onPause unregisters this same instance, which means saves
        // happen only while the fragment is resumed.
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == AppConstants.broadcastAction()) {
                    saveTags()
                }
            }
        }
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(receiver, filter)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        LevelTheme.applyLevelViewColor(
            requireActivity(),
            requireView().findViewById<AppCompatTextView>(ViewIds.ed_tags_txt)
        )
        requireView().findViewById<AppCompatEditText>(ViewIds.ed_tags_edt).addTextChangedListener(this)
        // Next starts disabled and stays so until the watcher sees text.
        act.setNextButtonEnabled(false)
    }

    fun saveTags() {
        val repository = ChangeRepository(act)
        // Throws JSONException if subEmotions is not a valid JSON array string.
        val jsonArray = JSONArray(subEmotions)
        // The tag text is read from the view at save time, so a created view is required before
        // saving.
        if (edId != -1) {
            repository.updateChange(
                edId,
                emotion,
                jsonArray,
                positive,
                intensity,
                requireView().findViewById<AppCompatEditText>(ViewIds.ed_tags_edt).text.toString()
            )
        } else {
            repository.addChange(
                emotion,
                jsonArray,
                positive,
                intensity,
                requireView().findViewById<AppCompatEditText>(ViewIds.ed_tags_edt).text.toString()
            )
        }
        // When the flow activity's fromNone flag is set, the detector activity is started before
        // this one finishes.
        if (act.fromNone) {
            startActivity(Intent(requireActivity(), Act_emotion_detector::class.java))
        }
        // Badge tracking and check-ins run after every save, for both new and updated entries.
        val badgeTracker = BadgeTracker
        badgeTracker.trackEmotionAdded(act)
        badgeTracker.trackAddedToolContent(act, ToolIds.emotionDetector())

        val helpers = CoachHelpers
        helpers.processGoalCheckIns(act.application, act)
        helpers.processToolCheckIns(act.application, act.applicationContext, ToolIds.emotionDetector())

        // The result is set before finish so the calling activity receives RESULT_OK.
        act.setResult(Activity.RESULT_OK)
        act.finish()
    }

    companion object Factory {
        private const val ARG_ED_ID = "ed_id"
        private const val ARG_EMOTION = "emotion"
        private const val ARG_POSITIVE = "positive"
        private const val ARG_SUBEMOTIONS = "subEmotions"
        private const val ARG_INTENSITY = "intensity"

        /**
         * The argument keys are private, so this builds the bundle that onCreate reads; pass -1 as
         * edId for a new entry.
         */
        fun newInstance(
            edId: Int,
            emotion: String,
            positive: Boolean,
            subEmotions: String,
            intensity: Int
        ): TagsFragment {
            val fragment = TagsFragment()
            val args = Bundle()
            args.putInt(ARG_ED_ID, edId)
            args.putString(ARG_EMOTION, emotion)
            args.putBoolean(ARG_POSITIVE, positive)
            args.putString(ARG_SUBEMOTIONS, subEmotions)
            args.putInt(ARG_INTENSITY, intensity)
            fragment.arguments = args
            return fragment
        }
    }
}
