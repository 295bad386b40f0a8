/*
 * Shows one result screen for a patterns assessment: a round image, a title and a block of
 * feedback text, all chosen from the result type and the user's and partner's pattern codes.
 * newInstance packs those three ints into the fragment arguments, and onCreate copies them back
 * into fields. onViewCreated then reads a JSON asset, picks the "user", "partner" or "conflict"
 * section, and sets the image and title from the pattern codes before handing the feedback text to
 * ContentRenderer. Only the conflict type shows a suggestions button, which opens
 * Act_our_patterns_suggestions with the "c_refresher" string from the chosen conflict entry. For
 * conflicts the title is built by updateResultTitle, so it needs the view to exist.
 */
package app.zalvilix.result

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import app.res.ViewIds
import de.hdodenhof.circleimageview.CircleImageView
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_our_patterns.Act_our_patterns_feedback
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_our_patterns.Act_our_patterns_suggestions
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import org.json.JSONObject

class ZalviLixResultFragment : BaseFragment() {
    /**
     * Result kind, matched against TYPE_USER, TYPE_PARTNER or TYPE_CONFLICT. It stays -1 when no
     * arguments were given, and then none of the branches in onViewCreated match, so nothing is
     * looked up from the JSON.
     */
    private var type = -1
    /**
     * Pattern codes compared with the Act_our_patterns_feedback constants. The user code drives
     * the user and conflict results, the partner code drives the partner and conflict results, and
     * both start at -1.
     */
    private var userPattern = -1
    private var partnerPattern = -1

    private fun startSuggestionsActivity(cRef: String?, view: View) {
        // Sends cRef to the suggestions screen as the "c_ref" extra, the key that screen is
        // expected to read.
        val i = Intent(requireActivity(), Act_our_patterns_suggestions::class.java)
        i.putExtra("c_ref", cRef)
        startActivity(i)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The three keys must match the ones written in newInstance. A fragment created without
        // newInstance keeps the -1 defaults.
        if (arguments != null) {
            type = requireArguments().getInt("type")
            userPattern = requireArguments().getInt("user_pattern")
            partnerPattern = requireArguments().getInt("partner_pattern")
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view= inflater.inflate(R.layout.frag_op_result,container,false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The image is sized to a third of the real screen width and made square by giving width
        // and height the same value. For example, a 1080 px wide screen gives a 360 by 360 px
        // circle.
        val widthCircle = CoachUtils.getRealScreenWidth(requireActivity()) / 3

        requireView().findViewById<CircleImageView>(ViewIds.op_result_img).layoutParams.width =
            widthCircle
        requireView().findViewById<CircleImageView>(ViewIds.op_result_img).layoutParams.height =
            widthCircle

        // The click listener below reads cRef when the button is pressed, not when it is
        // registered. Kotlin captures a local var by reference, so the value assigned later in the
        // conflict branch still reaches the listener.
        var feedback = ""
        var cRef = ""
        // The suggestions button is shown only for conflict results and hidden for every other
        // type, including -1.
        if (type == TYPE_CONFLICT) {
            requireView().findViewById<AppCompatButton>(ViewIds.op_result_btn_suggestions).visibility = View.VISIBLE
            requireView().findViewById<AppCompatButton>(ViewIds.op_result_btn_suggestions)
                .setOnClickListener { v ->
                    startSuggestionsActivity(cRef, v)
                }
        } else {
            requireView().findViewById<AppCompatButton>(ViewIds.op_result_btn_suggestions).visibility = View.GONE
        }
        // The asset path is AppConstants.CONTENT_PATH + ToolIds.zalviLix() + "_results.json". The
        // !! throws if the reader returns null. getJSONObject and getString throw JSONException
        // when a key is absent, so the asset must hold every key the chosen branch reads.
        val results: String = CoachUtils.readAssetText(
            requireActivity(),
            AppConstants.CONTENT_PATH + ToolIds.zalviLix() + "_results.json"
        )!!
        val json = JSONObject(results)

        // Each user code maps to a section and a level. USER codes go to "approach" with the
        // approach image, PARTNER codes go to "avoidance" with the avoid image, and HIGH, MEDIUM
        // and LOW read "high", "mod" and "mild". A code matching none of the seven leaves the
        // layout's image and title and an empty feedback.
        if (type == TYPE_USER) {
            val json2: JSONObject = json.getJSONObject("user")
            if (userPattern == Act_our_patterns_feedback.PATTERN_USER_HIGH) {
                requireView().findViewById<CircleImageView>(ViewIds.op_result_img)
                    .setImageResource(R.drawable.our_patterns_approach)
                val json3: JSONObject = json2.getJSONObject("approach")
                val json4: JSONObject = json3.getJSONObject("high")
                feedback = json4.getString("feedback")
                requireView().findViewById<AppCompatTextView>(ViewIds.op_result_txt_title)
                    .setText(R.string.approach)
            } else if (userPattern == Act_our_patterns_feedback.PATTERN_USER_MEDIUM) {
                requireView().findViewById<CircleImageView>(ViewIds.op_result_img)
                    .setImageResource(R.drawable.our_patterns_approach)
                val json3: JSONObject = json2.getJSONObject("approach")
                val json4: JSONObject = json3.getJSONObject("mod")
                feedback = json4.getString("feedback")
                requireView().findViewById<AppCompatTextView>(ViewIds.op_result_txt_title)
                    .setText(R.string.approach)
            } else if (userPattern == Act_our_patterns_feedback.PATTERN_USER_LOW) {
                requireView().findViewById<CircleImageView>(ViewIds.op_result_img)
                    .setImageResource(R.drawable.our_patterns_approach)
                val json3: JSONObject = json2.getJSONObject("approach")
                val json4: JSONObject = json3.getJSONObject("mild")
                feedback = json4.getString("feedback")
                requireView().findViewById<AppCompatTextView>(ViewIds.op_result_txt_title)
                    .setText(R.string.approach)
            } else if (userPattern == Act_our_patterns_feedback.PATTERN_TIE) {
                // A tie has no level: "mixed" carries its feedback directly. The user branch uses
                // the mixed_user_approach image, while the partner branch uses
                // mixed_partner_approach.
                requireView().findViewById<CircleImageView>(ViewIds.op_result_img)
                    .setImageResource(R.drawable.our_patterns_mixed_user_approach)
                val json3: JSONObject = json2.getJSONObject("mixed")
                feedback = json3.getString("feedback")
                requireView().findViewById<AppCompatTextView>(ViewIds.op_result_txt_title)
                    .setText(R.string.mixed)
            } else if (userPattern == Act_our_patterns_feedback.PATTERN_PARTNER_HIGH) {
                requireView().findViewById<CircleImageView>(ViewIds.op_result_img)
                    .setImageResource(R.drawable.our_patterns_avoid)
                val json3: JSONObject = json2.getJSONObject("avoidance")
                val json4: JSONObject = json3.getJSONObject("high")
                feedback = json4.getString("feedback")
                requireView().findViewById<AppCompatTextView>(ViewIds.op_result_txt_title)
                    .setText(R.string.avoidance)
            } else if (userPattern == Act_our_patterns_feedback.PATTERN_PARTNER_MEDIUM) {
                requireView().findViewById<CircleImageView>(ViewIds.op_result_img)
                    .setImageResource(R.drawable.our_patterns_avoid)
                val json3: JSONObject = json2.getJSONObject("avoidance")
                val json4: JSONObject = json3.getJSONObject("mod")
                feedback = json4.getString("feedback")
                requireView().findViewById<AppCompatTextView>(ViewIds.op_result_txt_title)
                    .setText(R.string.avoidance)
            } else if (userPattern == Act_our_patterns_feedback.PATTERN_PARTNER_LOW) {
                requireView().findViewById<CircleImageView>(ViewIds.op_result_img)
                    .setImageResource(R.drawable.our_patterns_avoid)
                val json3: JSONObject = json2.getJSONObject("avoidance")
                val json4: JSONObject = json3.getJSONObject("mild")
                feedback = json4.getString("feedback")
                requireView().findViewById<AppCompatTextView>(ViewIds.op_result_txt_title)
                    .setText(R.string.avoidance)
            }
        } else if (type == TYPE_PARTNER) {
            // This is the same code-to-section mapping as the user branch, applied to
            // partnerPattern and read from the "partner" section.
            val json2: JSONObject = json.getJSONObject("partner")
            if (partnerPattern == Act_our_patterns_feedback.PATTERN_USER_HIGH) {
                requireView().findViewById<CircleImageView>(ViewIds.op_result_img)
                    .setImageResource(R.drawable.our_patterns_approach)
                val json3: JSONObject = json2.getJSONObject("approach")
                val json4: JSONObject = json3.getJSONObject("high")
                feedback = json4.getString("feedback")
                requireView().findViewById<AppCompatTextView>(ViewIds.op_result_txt_title)
                    .setText(R.string.approach)
            } else if (partnerPattern == Act_our_patterns_feedback.PATTERN_USER_MEDIUM) {
                requireView().findViewById<CircleImageView>(ViewIds.op_result_img)
                    .setImageResource(R.drawable.our_patterns_approach)
                val json3: JSONObject = json2.getJSONObject("approach")
                val json4: JSONObject = json3.getJSONObject("mod")
                feedback = json4.getString("feedback")
                requireView().findViewById<AppCompatTextView>(ViewIds.op_result_txt_title)
                    .setText(R.string.approach)
            } else if (partnerPattern == Act_our_patterns_feedback.PATTERN_USER_LOW) {
                requireView().findViewById<CircleImageView>(ViewIds.op_result_img)
                    .setImageResource(R.drawable.our_patterns_approach)
                val json3: JSONObject = json2.getJSONObject("approach")
                val json4: JSONObject = json3.getJSONObject("mild")
                feedback = json4.getString("feedback")
                requireView().findViewById<AppCompatTextView>(ViewIds.op_result_txt_title)
                    .setText(R.string.approach)
            } else if (partnerPattern == Act_our_patterns_feedback.PATTERN_TIE) {
                requireView().findViewById<CircleImageView>(ViewIds.op_result_img)
                    .setImageResource(R.drawable.our_patterns_mixed_partner_approach)
                val json3: JSONObject = json2.getJSONObject("mixed")
                feedback = json3.getString("feedback")
                requireView().findViewById<AppCompatTextView>(ViewIds.op_result_txt_title)
                    .setText(R.string.mixed)
            } else if (partnerPattern == Act_our_patterns_feedback.PATTERN_PARTNER_HIGH) {
                requireView().findViewById<CircleImageView>(ViewIds.op_result_img)
                    .setImageResource(R.drawable.our_patterns_avoid)
                val json3: JSONObject = json2.getJSONObject("avoidance")
                val json4: JSONObject = json3.getJSONObject("high")
                feedback = json4.getString("feedback")
                requireView().findViewById<AppCompatTextView>(ViewIds.op_result_txt_title)
                    .setText(R.string.avoidance)
            } else if (partnerPattern == Act_our_patterns_feedback.PATTERN_PARTNER_MEDIUM) {
                requireView().findViewById<CircleImageView>(ViewIds.op_result_img)
                    .setImageResource(R.drawable.our_patterns_avoid)
                val json3: JSONObject = json2.getJSONObject("avoidance")
                val json4: JSONObject = json3.getJSONObject("mod")
                feedback = json4.getString("feedback")
                requireView().findViewById<AppCompatTextView>(ViewIds.op_result_txt_title)
                    .setText(R.string.avoidance)
            } else if (partnerPattern == Act_our_patterns_feedback.PATTERN_PARTNER_LOW) {
                requireView().findViewById<CircleImageView>(ViewIds.op_result_img)
                    .setImageResource(R.drawable.our_patterns_avoid)
                val json3: JSONObject = json2.getJSONObject("avoidance")
                val json4: JSONObject = json3.getJSONObject("mild")
                feedback = json4.getString("feedback")
                requireView().findViewById<AppCompatTextView>(ViewIds.op_result_txt_title)
                    .setText(R.string.avoidance)
            }
        } else if (type == TYPE_CONFLICT) {
            val json2: JSONObject = json.getJSONObject("conflict")
            // Treats PATTERN_USER_HIGH..PATTERN_USER_LOW as an inclusive range of approach codes,
            // so it depends on those constants being ordered with HIGH as the lowest value. When
            // both partners fall in this range, the "approach_approach" entry is used.
            if (userPattern >= Act_our_patterns_feedback.PATTERN_USER_HIGH && userPattern <= Act_our_patterns_feedback.PATTERN_USER_LOW && partnerPattern >= Act_our_patterns_feedback.PATTERN_USER_HIGH && partnerPattern <= Act_our_patterns_feedback.PATTERN_USER_LOW) {
                requireView().findViewById<CircleImageView>(ViewIds.op_result_img)
                    .setImageResource(R.drawable.our_patterns_approach)
                val json3: JSONObject = json2.getJSONObject("approach_approach")
                feedback = json3.getString("feedback")
                cRef = json3.getString("c_refresher")
            } else if (userPattern >= Act_our_patterns_feedback.PATTERN_PARTNER_HIGH && userPattern <= Act_our_patterns_feedback.PATTERN_PARTNER_LOW && partnerPattern >= Act_our_patterns_feedback.PATTERN_PARTNER_HIGH && partnerPattern <= Act_our_patterns_feedback.PATTERN_PARTNER_LOW) {
                requireView().findViewById<CircleImageView>(ViewIds.op_result_img)
                    .setImageResource(R.drawable.our_patterns_avoid)
                val json3: JSONObject = json2.getJSONObject("avoid_avoid")
                feedback = json3.getString("feedback")
                cRef = json3.getString("c_refresher")
            } else {
                // Every other pairing reads "other", including one where either side is
                // PATTERN_TIE. Only approach for the user with avoidance for the partner gets
                // mixed_user_approach. User avoidance with partner approach, or a tie on either
                // side, gets mixed_partner_approach.
                if (userPattern >= Act_our_patterns_feedback.PATTERN_USER_HIGH && userPattern <= Act_our_patterns_feedback.PATTERN_USER_LOW && partnerPattern >= Act_our_patterns_feedback.PATTERN_PARTNER_HIGH && partnerPattern <= Act_our_patterns_feedback.PATTERN_PARTNER_LOW) {
                    requireView().findViewById<CircleImageView>(ViewIds.op_result_img)
                        .setImageResource(R.drawable.our_patterns_mixed_user_approach)
                } else {
                    requireView().findViewById<CircleImageView>(ViewIds.op_result_img)
                        .setImageResource(R.drawable.our_patterns_mixed_partner_approach)
                }
                val json3: JSONObject = json2.getJSONObject("other")
                feedback = json3.getString("feedback")
                cRef = json3.getString("c_refresher")
            }
            // The conflict title is set once here, not per case, because it combines both
            // patterns. The single-person branches set their titles inline.
            updateResultTitle()
        }
        // The level style is applied to the button even when it was hidden above, so its look is
        // ready if the visibility rules change.
        val btn=requireView().findViewById<AppCompatButton>(ViewIds.op_result_btn_suggestions)
        LevelTheme.applyLevelButtonStyle(requireActivity(),btn)
       val  inflater=requireActivity().layoutInflater
        val container=requireView().findViewById<LinearLayout>(ViewIds.op_result_layout_feedback)
        // Feedback is rendered into the op_result_layout_feedback container. The text stays at its
        // initial value when no case matched, so that container then receives only that initial
        // string.
        ContentRenderer.renderContent(requireActivity(),inflater,container,feedback,
            R.dimen.txt_normal, R.dimen
                .padding_large,
            android.R.color.black,false)

    }

    // Shows "<user pattern>/<partner pattern>" as the title of a conflict result
    fun updateResultTitle() {
        val str = StringBuilder()
        // Each side maps the same way: any code in the approach range becomes approach,
        // PATTERN_TIE becomes mixed, and anything else becomes avoidance, including -1. For
        // example, a user approach code with a partner tie produces the approach string, a slash,
        // then the mixed string. requireView makes this valid only while the view exists.
        if (userPattern >= Act_our_patterns_feedback.PATTERN_USER_HIGH && userPattern <= Act_our_patterns_feedback.PATTERN_USER_LOW) {
            str.append(getString(R.string.approach))
        } else if (userPattern == Act_our_patterns_feedback.PATTERN_TIE) {
            str.append(getString(R.string.mixed))
        } else {
            str.append(getString(R.string.avoidance))
        }
        str.append("/")
        if (partnerPattern >= Act_our_patterns_feedback.PATTERN_USER_HIGH && partnerPattern <= Act_our_patterns_feedback.PATTERN_USER_LOW) {
            str.append(getString(R.string.approach))
        } else if (partnerPattern == Act_our_patterns_feedback.PATTERN_TIE) {
            str.append(getString(R.string.mixed))
        } else {
            str.append(getString(R.string.avoidance))
        }
        requireView().findViewById<AppCompatTextView>(ViewIds.op_result_txt_title)
            .setText(str)
    }
    /**
     * Nothing extra needs clearing here. Views are looked up through requireView each time, and no
     * view is kept in a field.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
    /**
     * The type constants stay private and are exposed through read-only getters. Callers pass
     * those values to newInstance instead of writing the raw numbers.
     */
    companion object {
        private const val TYPE_USER: Int = 0
        private const val TYPE_PARTNER: Int = 1
        private const val TYPE_CONFLICT: Int = 3

        val conflictType: Int
            get() = TYPE_CONFLICT

        val partnerType: Int
            get() = TYPE_PARTNER

        val userType: Int
            get() = TYPE_USER

        /**
         * Stores the values in the arguments bundle because a fragment keeps its arguments when it
         * is recreated. A restored instance therefore reads the same type and patterns in
         * onCreate. The keys must match the ones read there.
         */
        fun newInstance(
            type: Int,
            userPattern: Int,
            partnerPattern: Int
        ): ZalviLixResultFragment {
            val fragment = ZalviLixResultFragment()
            val b = Bundle()
            b.putInt("type", type)
            b.putInt("user_pattern", userPattern)
            b.putInt("partner_pattern", partnerPattern)
            fragment.setArguments(b)
            return fragment
        }
    }
}
