/*
 * Builds one quiz result card by reading a JSON asset, picking the entry keyed by the answer's
 * styleString, and filling in the circular image, title and feedback, plus a learn-more button.
 * The arguments set by newInstance are read in onCreate, so loveStyle and greyBackground are ready
 * before onViewCreated uses them. Whether the "strong" or "minor" sub-object is used depends on
 * the answer's number reaching 60. Both populateStyle and openLearnMore make that choice on their
 * own, so a change to the threshold must be made in both.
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

import de.hdodenhof.circleimageview.CircleImageView

import app.res.ViewIds
import app.model.QuizAnswer

import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_love_quiz.Act_love_quiz_learn_more
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.R

import org.json.JSONObject

/**
 * Shows one love style result: its image, title and feedback, with a button to learn more.
 */
class MyStyleItemFragment : BaseFragment() {


    /**
     * Stays false unless the "greyBG" argument is true; when true, onViewCreated tints the card's
     * root layout.
     */
    private var greyBackground = false
    /**
     * Assigned only when arguments exist, so a fragment built without newInstance throws
     * UninitializedPropertyAccessException when onViewCreated reads it.
     */
    lateinit var loveStyle: QuizAnswer
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null) {
            // The keys "loveStyle" and "greyBG" must match the ones written in newInstance.
            loveStyle = arguments?.getSerializable("loveStyle") as QuizAnswer
            greyBackground = arguments?.getBoolean("greyBG")!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.frag_love_quiz_results_my_style_item, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The image side is the real screen width divided by 2.5 and truncated, so a 1080 px wide
        // screen gives a 432 px square image.
        val width = (CoachUtils.getRealScreenWidth(activity) / 2.5).toInt()
        val myStyleImage = requireView().findViewById<CircleImageView>(ViewIds.love_quiz_result_ms_item_image)
        myStyleImage.layoutParams.width = width
        myStyleImage.layoutParams.height = width
        // The asset path is the content folder constant, then the value from ToolIds.quateRa(),
        // then the "_my_style.json" suffix.
        val path = AppConstants.CONTENT_PATH + ToolIds.quateRa() + "_my_style.json"
        val myStyleJson = CoachUtils.readAssetText(requireActivity(), path)
        val jMyStyle = JSONObject(myStyleJson)

        // getJSONObject throws JSONException if the file has no key equal to the answer's
        // styleString.
        val jStyle = jMyStyle.getJSONObject(loveStyle.styleString)

        // The "image" field holds a drawable resource name, which CoachUtils turns into a resource
        // id.
        myStyleImage.setImageResource(CoachUtils.getDrawableResourceId(requireActivity(), jStyle.getString("image")))
        populateStyle(jStyle)
        requireView().findViewById<AppCompatButton>(ViewIds.love_quiz_result_ms_item_btn_learn_more).setOnClickListener {
            // The click handler captures jStyle, so learn-more uses the same parsed entry as the
            // card.
            openLearnMore(this, jStyle, it)
        }
        if (greyBackground) {
            requireView().findViewById<LinearLayout>(ViewIds.love_quiz_result_ms_item_layout)
                .setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.gray_very_light))
        }
    }

    fun populateStyle(jStyle: JSONObject) {
        val headline = jStyle.getString("title")
        requireView().findViewById<AppCompatTextView>(ViewIds.love_quiz_result_ms_item_title).text = headline
        var jStyleInfo: JSONObject
        // The check is inclusive, so a number of 60 selects "strong" and 59 selects "minor".
        jStyleInfo = if (loveStyle.number >= 60) {
            jStyle.getJSONObject("strong")
        } else {
            jStyle.getJSONObject("minor")
        }
        val feedback = jStyleInfo.getString("feedback")
        // The feedback string is handed to ContentRenderer, which inflates it into the style
        // container.
        ContentRenderer.renderContent(
            requireActivity(),
            requireActivity().layoutInflater,
            requireView().findViewById<LinearLayout>(ViewIds.love_quiz_result_ms_item_layout_style),
            feedback,
            R.dimen.txt_normal,
            R.dimen.padding_large,
            android.R.color.black,
            false
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * The answer is stored as a Serializable, so QuizAnswer must be serializable for the
         * bundle to hold it.
         */
        fun newInstance(loveStyle: QuizAnswer, greyBG: Boolean): MyStyleItemFragment {
            val styleItemFrag = MyStyleItemFragment()
            val bundle = Bundle()
            bundle.putSerializable("loveStyle", loveStyle)
            bundle.putBoolean("greyBG", greyBG)
            styleItemFrag.arguments = bundle
            return styleItemFrag
        }
        private fun openLearnMore(
            styleItemFrag: MyStyleItemFragment,
            jStyle: JSONObject,
            view: View
        ) {
            // This uses the same 60 threshold as populateStyle, so the learn-more content matches
            // the feedback the card shows.
            val jStyleInfo: JSONObject = if (styleItemFrag.loveStyle.number >= 60) {
                jStyle.getJSONObject("strong")
            } else {
                jStyle.getJSONObject("minor")
            }
            val intent = Intent(styleItemFrag.activity, Act_love_quiz_learn_more::class.java)
            intent.putExtra("title", styleItemFrag.getString(R.string.my_style))
            intent.putExtra("content", jStyleInfo.getString("learn_more"))
            intent.putExtra("suggestions", jStyleInfo.getString("suggestions"))
            // The "my_style" flag, set to true, is sent together with the title, content and
            // suggestions strings.
            intent.putExtra("my_style", true)
            styleItemFrag.startActivity(intent)
        }
    }
}
