/*
 * Shows one partner love style from a quiz answer: its image, title, feedback text and a learn
 * more button. The answer and the grey background flag arrive through the argument bundle that
 * newInstance builds, and onCreate reads them back. onViewCreated loads the partner style JSON
 * asset and picks the entry keyed by the answer's style string. It then sets the image and hands
 * that entry to showStyle, which renders the feedback. Both the feedback and the learn more
 * content come from the "strong" sub-object when the answer's number is at least 60, and from
 * "minor" otherwise.
 */
package app.quatera.results

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import app.model.QuizAnswer
import app.res.ViewIds
import de.hdodenhof.circleimageview.CircleImageView
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_love_quiz.Act_love_quiz_learn_more
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import org.json.JSONObject

class PartnerStyleFragment : BaseFragment() {
    /**
     * Assigned only when arguments exist, so reading it in a fragment built without newInstance
     * throws UninitializedPropertyAccessException.
     */
    lateinit var loveStyle: QuizAnswer
    private var greyBackground = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //Check if the argument bundle is not null, it should have been passed when creating the fragment
        if (arguments != null) {
            // The key must match the one written in newInstance, or the cast of a null result
            // fails.
            loveStyle = requireArguments().getSerializable("loveStyle") as QuizAnswer
            greyBackground = requireArguments().getBoolean("greyBackground")
        }
    }

    fun showStyle(jStyle: JSONObject) {
        val title = jStyle.getString("title")
        val txtTitle =
            requireView().findViewById<View?>(ViewIds.quateRaResultPsItemTitle) as AppCompatTextView
        txtTitle.text = title

        //Read the appropriate feed back based on the number
        var joFeedback: JSONObject
        // Example: a number of 60 selects "strong", and 59 selects "minor"; the same cut-off is
        // repeated in the learn more click handler and must be kept in sync.
        joFeedback = if (loveStyle.number >= 60) {
            jStyle.getJSONObject("strong")
        } else {
            jStyle.getJSONObject("minor")
        }
        // getString throws JSONException if the chosen sub-object has no "feedback" key.
        val feedback = joFeedback.getString("feedback")


        //Render the feedback text
        ContentRenderer.renderContent(
            requireActivity(),
            requireActivity().layoutInflater,
            requireView().findViewById<View?>(ViewIds.quateRaResultPsItemLayoutStyle) as LinearLayout,
            feedback,
            R.dimen.txt_normal,
            R.dimen.padding_large,
            android.R.color.black, false
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_love_quiz_results_partners_style_item, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //Calculate 40% width of screen
        val screenWidthPixels = CoachUtils.getRealScreenWidth(activity)
        // Dividing by 2.5 gives 40% of the width, for example 1080 px becomes 432.0, truncated to
        // 432 below.
        val scaledWidthPixels = screenWidthPixels / 2.5

        //Set the image width and height
        val civImage = requireView().findViewById<View?>(ViewIds.quateRaResultPsItemImage) as CircleImageView
        // Width and height are given the same value so the circular image stays round rather than
        // oval.
        civImage.layoutParams.width = scaledWidthPixels.toInt()
        civImage.layoutParams.height = scaledWidthPixels.toInt()

        //Read the style json file
        val loveStyleFile = (AppConstants.CONTENT_PATH
                + ToolIds.quateRa()
                + "_partner_style.json")

        // If the asset cannot be read and this is null, the JSONObject constructor below fails.
        var strJson: String? = CoachUtils.readAssetText(requireActivity(), loveStyleFile)
        val partnerStyles = JSONObject(strJson)
        // The style string must exist as a top-level key in the asset, otherwise getJSONObject
        // throws JSONException.
        val style = partnerStyles.getJSONObject(loveStyle.styleString)

        //Find the image id by name
        val imageId = CoachUtils.getDrawableResourceId(
            requireActivity(),
            style.getString("image")
        )

        //Set the image
        civImage.setImageResource(imageId)


        //Show the style
        this.showStyle(style)


        //Set the event handler of the learn more button
        val btnLearnMore = requireView().findViewById<View?>(ViewIds.quateRaResultPsItemBtnLearnMore) as AppCompatButton
        btnLearnMore.setOnClickListener { v ->
            //Determine the appropriate strings
            var joStyle: JSONObject
            // The sub-object is chosen again on each click from the captured style entry, using
            // the same threshold as showStyle.
            joStyle = if (loveStyle.number >= 60) {
                style.getJSONObject("strong")
            } else {
                style.getJSONObject("minor")
            }
            val intent =
                Intent(activity, Act_love_quiz_learn_more::class.java)
            intent.putExtra("title", getString(R.string.partner_s_style))
            intent.putExtra("content", joStyle.getString("learn_more"))
            intent.putExtra("suggestions", joStyle.getString("suggestions"))
            // false tells the learn more screen that this content describes the partner's style
            // rather than the user's own.
            intent.putExtra("my_style", false)
            startActivity(intent)
        }

        //Set the grey background
        if (greyBackground) {
            (requireView().findViewById<View?>(ViewIds.quateRaResultPsItemLayoutRoot) as LinearLayout)
                .setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.gray_very_light))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Builds the fragment with its arguments set, so onCreate can restore the answer and flag
         * even after the fragment is recreated.
         */
        fun newInstance(loveStyle: QuizAnswer, greyBackground: Boolean): PartnerStyleFragment {
            val myFragment = PartnerStyleFragment()

            val args = Bundle()
            args.putSerializable("loveStyle", loveStyle)
            args.putBoolean("greyBackground", greyBackground)
            myFragment.arguments = args

            return myFragment
        }
    }
}
