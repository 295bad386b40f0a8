/*
 * Shows the sub-emotions for one emotion as a selectable list and passes the chosen ones on to the
 * intensity step. onViewCreated reads this emotion's object from the tool's JSON asset. It
 * flattens the "light", "medium" and "high" arrays into one TextCard list, with a label card
 * before each group and a final "not feeling any" card, and gives that same list object to
 * SubEmotionAdapter2. updateNextButtonState, toggleSubemotions, deselectFirstSelected and the
 * broadcast receiver all read or change the flags on that shared list. While the fragment is
 * resumed, a local broadcast from the flow activity moves the flow to EmotionIntensityFragment.
 */
package app.emotion.detector.subemotion

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.res.ViewIds
import app.adapters.SubEmotionAdapter2
import app.model.TextCard
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_emotion_detector.Act_emotion_detector_flow
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.R
import org.json.JSONArray
import org.json.JSONObject

class PickSubemotionsFragment : BaseFragment() {
    /**
     * Entry id forwarded unchanged to the next step; it stays -1 unless the arguments set it.
     */
    var edId = -1
        private set

    lateinit var subemotions: ArrayList<TextCard>
    lateinit var emotion: String
    var positive = false
        private set
    lateinit var act: Act_emotion_detector_flow
    lateinit var receiver: BroadcastReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException under any other host, and the Next button and
        // addFragment calls need this activity.
        act = activity as Act_emotion_detector_flow
        // Without arguments, emotion stays uninitialized and onViewCreated throws when reading it,
        // so instances must come from newInstance.
        if (arguments != null) {
            emotion = arguments?.getString(Factory.ARG_EMOTION)!!
            edId = arguments?.getInt(Factory.ARG_ED_ID)!!
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_tool_ed_pick_subemotions, container, false)
    }

    override fun onPause() {
        super.onPause()
        // receiver is assigned in onResume, which always runs before onPause, so this lateinit is
        // set by the time it is read here.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(receiver)
    }

    override fun onResume() {
        super.onResume()

        act.setNextButtonText(R.string.next)

        val filter = IntentFilter(AppConstants.broadcastAction())
        // A new receiver is built on each resume, so the instance unregistered in onPause is the
        // one registered here.
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == AppConstants.broadcastAction()) {
                    val enabled = JSONArray()
                    // Only enabled cards are sent, and a label card counts if it is enabled; for
                    // example, enabled "Calm" and "Relaxed" become the string ["Calm","Relaxed"].
                    for (textCard in subemotions) {
                        if (textCard.isEnabled) enabled.put(textCard.text)
                    }
                    act.addFragment(
                        EmotionIntensityFragment.newInstance(
                            edId,
                            emotion,
                            positive,
                            enabled.toString()
                        ), getString(R.string.emotion_intensity)
                    )
                }
            }
        }
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(receiver, filter)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        LevelTheme.applyLevelViewColor(
            requireActivity(),
            requireView().findViewById<AppCompatTextView>(ViewIds.ed_pick_subemotions_txt)
        )

        val json = CoachUtils.readAssetText(
            requireActivity(),
            AppConstants.CONTENT_PATH + ToolIds.emotionDetector() + ".json"
        )
        // Throws JSONException if the asset has no object under this emotion name, or if that
        // object lacks any key read below.
        val jsonObject = JSONObject(json).getJSONObject(emotion)
        positive = jsonObject.getBoolean("positive")

        // The resulting order is light label, light items, medium label, medium items, strong
        // label, high items, then the nothing card; arrays of 2, 3 and 1 items give 10 cards.
        subemotions = ArrayList()
        var jsonArray = jsonObject.getJSONArray("light")
        subemotions.add(TextCard(getString(R.string.light_emotions), true))
        var i = 0
        val n = jsonArray.length()
        while (i < n) {
            val text = jsonArray.getString(i)
            subemotions.add(TextCard(text))
            i++
        }
        jsonArray = jsonObject.getJSONArray("medium")
        subemotions.add(TextCard(getString(R.string.medium_emotions), true))
        i = 0
        val n2 = jsonArray.length()
        while (i < n2) {
            val text = jsonArray.getString(i)
            subemotions.add(TextCard(text))
            i++
        }
        jsonArray = jsonObject.getJSONArray("high")
        subemotions.add(TextCard(getString(R.string.strong_emotions), true))
        i = 0
        val n3 = jsonArray.length()
        while (i < n3) {
            val text = jsonArray.getString(i)
            subemotions.add(TextCard(text))
            i++
        }
        // This is the only card built with isExpanded set, and toggleSubemotions and
        // deselectFirstSelected act only on expanded cards.
        val nothingCard = TextCard(getString(R.string.im_not_feeling_any))
        nothingCard.isExpanded = true
        subemotions.add(nothingCard)

        requireView().findViewById<RecyclerView>(ViewIds.ed_pick_subemotions_list).layoutManager =
            LinearLayoutManager(requireActivity())
        requireView().findViewById<RecyclerView>(ViewIds.ed_pick_subemotions_list).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(ViewIds.ed_pick_subemotions_list).adapter =
            SubEmotionAdapter2(this, subemotions)

        // Matches the Next button to the freshly built list before the user picks anything.
        updateNextButtonState()
    }

    fun updateNextButtonState() {
        // Next is enabled while at least one card of any kind is enabled, and disabled once every
        // card is cleared.
        act.setNextButtonEnabled(subemotions.any { x -> x.isEnabled })
    }

    // Selects exactly the cards that are marked as expanded
    fun toggleSubemotions() {
        // Does not refresh the Next button, so call updateNextButtonState afterwards; with the
        // list as built, only the nothing card ends up enabled.
        for (textCard in subemotions) {
            textCard.isEnabled = textCard.isExpanded
        }
    }

    fun deselectFirstSelected(): Boolean {
        // Stops at the first match, so each call clears at most one card; returns false and
        // changes nothing when no expanded card is enabled.
        for (subemotion in subemotions) {
            if (subemotion.isExpanded && subemotion.isEnabled) {
                subemotion.isEnabled = false
                return true
            }
        }
        return false
    }

    companion object Factory {
        private const val ARG_ED_ID = "ed_id"
        private const val ARG_EMOTION = "emotion"

        /**
         * The argument keys are private, so this is the only way to supply the id and emotion that
         * onCreate reads.
         */
        fun newInstance(edId: Int, emotion: String): PickSubemotionsFragment {
            val fragment = PickSubemotionsFragment()
            val args = Bundle()
            args.putInt(ARG_ED_ID, edId)
            args.putString(ARG_EMOTION, emotion)
            fragment.arguments = args
            return fragment
        }
    }
}
