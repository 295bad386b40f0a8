/*
 * Shows how one person's quiz result compares with a partner's. newInstance packs both answer
 * lists into the arguments bundle, and onCreate reads them back under the same keys. onViewCreated
 * asks ToolDataStore.compareQuizResults to classify the pair as a match, an overlap or neither. It
 * then fills the matching section of the layout from a JSON asset that maps each styleString to a
 * title and an image file name. For an overlap, addStyleViews also builds one row per shared style
 * and one per separate style.
 */
package app.quatera.results

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import app.model.QuizAnswer
import app.res.ViewIds
import de.hdodenhof.circleimageview.CircleImageView
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_love_quiz.Act_love_quiz
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_love_quiz.Act_love_quiz_love_styles_dont_match
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_love_quiz.Act_love_quiz_love_styles_match
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_love_quiz.Act_love_quiz_results
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ToolDataStore
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.R
import org.json.JSONException
import org.json.JSONObject

class QuateRaResultsFragment : BaseFragment() {

    companion object {
        /**
         * Either list may be null here. The keys must stay identical to the ones read in onCreate,
         * since nothing else links the two.
         */
        fun newInstance(quizResults: ArrayList<QuizAnswer>?, partnerQuizResults: ArrayList<QuizAnswer>?): QuateRaResultsFragment {
            val fragment = QuateRaResultsFragment()

            val bundle = Bundle()
            bundle.putSerializable("quizResults", quizResults)
            bundle.putSerializable("partnerQuizResults", partnerQuizResults)
            fragment.arguments = bundle

            return fragment
        }
    }

    /**
     * Set in onCreate from the host activity and used as the context for drawable lookups, so the
     * later !! uses depend on onCreate having run.
     */
    private var resultsActivity: Act_love_quiz_results? = null

    /**
     * Both lists are read at index 0 in onViewCreated, so each needs at least one answer or that
     * step throws.
     */
    lateinit var quizResults: ArrayList<QuizAnswer>
    lateinit var partnerQuizResults: ArrayList<QuizAnswer>

    // lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host must be an Act_love_quiz_results, because any other activity makes this cast
        // throw.
        resultsActivity = activity as Act_love_quiz_results
        arguments?.let {
            // If arguments is null, neither lateinit field is set, and the first read in
            // onViewCreated throws.
            quizResults = it.getSerializable("quizResults") as (ArrayList<QuizAnswer>)
            partnerQuizResults = it.getSerializable("partnerQuizResults") as (ArrayList<QuizAnswer>)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView: View = inflater.inflate(R.layout.frag_love_quiz_results_our_style, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The placeholder is set first because only the match branch replaces this image; in the
        // other two cases it keeps the placeholder.
        requireView().findViewById<CircleImageView>(ViewIds.matchStyleImage).setImageResource(R.drawable.placeholder)

        // Listeners are attached before the branch below, and the branch then hides whichever
        // button does not apply, so a hidden button keeps its listener.
        requireView().findViewById<AppCompatButton>(ViewIds.stylesMatchButton).setOnClickListener {
            startActivity(Intent(activity, Act_love_quiz_love_styles_match::class.java))
        }

        requireView().findViewById<AppCompatButton>(ViewIds.stylesDontMatchButton).setOnClickListener {
            startActivity(Intent(activity, Act_love_quiz_love_styles_dont_match::class.java))
        }

        // The asset path is AppConstants.CONTENT_PATH followed by the tool id and
        // "_my_style.json". JSONObject throws JSONException if the text is not a JSON object.
        val jFileString = CoachUtils.readAssetText(requireActivity(), AppConstants.CONTENT_PATH + ToolIds.quateRa() + "_my_style.json")
        val jFile = JSONObject(jFileString)

        // The result is compared against Act_love_quiz.match and Act_love_quiz.overlap, and any
        // other value is handled as no match.
        val quizResultsConfig = ToolDataStore.compareQuizResults(quizResults, partnerQuizResults)

        if(quizResultsConfig == Act_love_quiz.match) {//both match
            requireView().findViewById<LinearLayout>(ViewIds.matchWrapper).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(ViewIds.differentWrapper).visibility = View.GONE
            requireView().findViewById<AppCompatTextView>(ViewIds.resultsSummaryText).setText(R.string.your_love_styles_match_one_other)

            // Only the first answer's style is looked up, since a match shows one shared style.
            // getJSONObject and getString throw if the style key, "title" or "image" is missing.
            val matchStyleObject = jFile.getJSONObject(quizResults[0].styleString)
            val styleTitle = matchStyleObject.getString("title")
            val matchStyleImageFileName = matchStyleObject.getString("image")
            val matchStyleImageResId = CoachUtils.getDrawableResourceId(resultsActivity!!, matchStyleImageFileName)
            requireView().findViewById<CircleImageView>(ViewIds.matchStyleImage).setImageResource(matchStyleImageResId)
            requireView().findViewById<AppCompatTextView>(ViewIds.matchStyleTitle).text = styleTitle

            requireView().findViewById<AppCompatButton>(ViewIds.stylesDontMatchButton).visibility = View.GONE
        } else {
            // The overlap and no-match cases share this path. Both hide the single-style section
            // and, after the inner branch, both fill the side-by-side my/partner views.
            requireView().findViewById<LinearLayout>(ViewIds.matchWrapper).visibility = View.GONE
            if (quizResultsConfig == Act_love_quiz.overlap) {
                requireView().findViewById<AppCompatTextView>(ViewIds.resultsSummaryText).text = CoachUtils.fromHtml(getString(R.string.your_love_styles_overlap_different))
                // Only the overlap case builds the shared and separate rows. differentWrapper's
                // visibility is not set on this path, so it keeps whatever the layout gives it.
                addStyleViews(jFile)
            } else { //dont match at all
                requireView().findViewById<LinearLayout>(ViewIds.differentWrapper).visibility = View.VISIBLE
                requireView().findViewById<AppCompatButton>(ViewIds.stylesMatchButton).visibility = View.GONE
                requireView().findViewById<AppCompatTextView>(ViewIds.resultsSummaryText).text = CoachUtils.fromHtml(getString(R.string.your_love_styles_different))
            }

            // Each person's first answer drives their own title and image. For example, if
            // quizResults[0] and partnerQuizResults[0] name different styleString keys, two
            // different JSON entries are read.
            val matchStyleObject = jFile.getJSONObject(quizResults[0].styleString)
            val partnerStyleObject = jFile.getJSONObject(partnerQuizResults[0].styleString)
            val styleTitle = matchStyleObject.getString("title")
            val styleTitlePartner = partnerStyleObject.getString("title")
            val matchStyleImageFileName = matchStyleObject.getString("image")
            val matchStyleImageResId = CoachUtils.getDrawableResourceId(resultsActivity!!, matchStyleImageFileName)
            val partnerStyleImageFileName = partnerStyleObject.getString("image")
            val partnerStyleImageResId = CoachUtils.getDrawableResourceId(resultsActivity!!, partnerStyleImageFileName)

            requireView().findViewById<AppCompatTextView>(ViewIds.myStyleTitle).text = styleTitle
            requireView().findViewById<AppCompatTextView>(ViewIds.partnerStyleTitle).text = styleTitlePartner
            requireView().findViewById<CircleImageView>(ViewIds.myStyleImage).setImageResource(matchStyleImageResId)
            requireView().findViewById<CircleImageView>(ViewIds.partnerStyleImage).setImageResource(partnerStyleImageResId)
        }
    }

    /**
     * Called from the overlap branch of onViewCreated, after the view exists. The JSON lookups
     * throw JSONException on a missing style key, "title" or "image".
     */
    @Throws(JSONException::class)
    fun addStyleViews(jFile: JSONObject) {
        // Re-shows both buttons and the scroll area that holds the two lists.
        requireView().findViewById<AppCompatButton>(ViewIds.stylesMatchButton).visibility = View.VISIBLE
        requireView().findViewById<AppCompatButton>(ViewIds.stylesDontMatchButton).visibility = View.VISIBLE
        requireView().findViewById<ScrollView>(ViewIds.overlapScroll).visibility = View.VISIBLE
        // combineResults with true gives the styles for the shared list, and with false those for
        // the separate list. Rows are appended and the lists are not cleared, so a second call
        // adds duplicate rows.
        val combinedResults = ToolDataStore.combineResults(quizResults, partnerQuizResults, true)
        val separateResults = ToolDataStore.combineResults(quizResults, partnerQuizResults, false)
        for (i in combinedResults.indices) {
            val resultObject = jFile.getJSONObject(combinedResults[i].styleString)
            val styleTitle = resultObject.getString("title")
            val imageFileName = resultObject.getString("image")
            val imageResId = CoachUtils.getDrawableResourceId(resultsActivity!!, imageFileName)
            // Inflated with a null parent, so the row root's own layout attributes are not
            // applied; addView later gives it the list's default params.
            val itemView = requireActivity().layoutInflater.inflate(R.layout.love_quiz_our_style_item, null)
            val imageView = itemView.findViewById<ImageView>(R.id.love_quiz_our_style_item_img)
            val textView: TextView = itemView.findViewById<AppCompatTextView>(R.id.love_quiz_our_style_item_txt)
            val screenWidth = CoachUtils.getRealScreenWidth(activity)
            // The image is a square a third of the real screen width, in integer pixels: a
            // 1080-pixel screen gives 360 by 360, and 1081 also gives 360.
            val viewWidth = screenWidth / 3
            imageView.layoutParams.width = viewWidth
            imageView.layoutParams.height = viewWidth
            textView.text = styleTitle
            imageView.setImageResource(imageResId)
            requireView().findViewById<LinearLayout>(ViewIds.sharedStylesList).addView(itemView)
        }
        // Same row building as above, for the styles that combineResults returns with false.
        for (i in separateResults.indices) {
            val resultObject = jFile.getJSONObject(separateResults[i].styleString)
            val styleTitle = resultObject.getString("title")
            val imageFileName = resultObject.getString("image")
            val imageResId = CoachUtils.getDrawableResourceId(resultsActivity!!, imageFileName)
            val itemView = requireActivity().layoutInflater.inflate(R.layout.love_quiz_our_style_item, null)
            val imageView = itemView.findViewById<ImageView>(R.id.love_quiz_our_style_item_img)
            val textView: TextView = itemView.findViewById<AppCompatTextView>(R.id.love_quiz_our_style_item_txt)
            val screenWidth = CoachUtils.getRealScreenWidth(activity)
            val viewWidth = screenWidth / 3
            imageView.layoutParams.width = viewWidth
            imageView.layoutParams.height = viewWidth
            textView.text = styleTitle
            imageView.setImageResource(imageResId)
            requireView().findViewById<LinearLayout>(ViewIds.separateStylesList).addView(itemView)
        }
    }
}
