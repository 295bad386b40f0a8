/*
 * Shows one question of the behavior assessment, read from a JSON asset. The chosen answer's
 * points go into a positive or a negative list of Range entries, chosen by the question's
 * is_negative flag. Each question gets its own fragment instance, and both lists are passed
 * forward through newInstance arguments and saved state, so every fragment carries the answers
 * gathered so far. A click on an answer either stores its points and advances, or opens
 * BehaviorAlertDialog for questions flagged showAlert. The last question starts the results
 * activity with both lists and finishes the host; earlier ones ask the host
 * Act_assessment_behavior to show the next fragment.
 */
package app.assessment.behavior.graph

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat

import app.res.ViewIds
import app.dialogs.BehaviorAlertDialog

import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_behavior.Act_assessment_behavior
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_behavior.Act_assessment_behavior_results
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Range
import gov.va.mobilehealth.ncptsd.couplescoach.R

import org.json.JSONArray

class BehaviorQuestionFragment : BaseFragment() {

    /**
     * Set in onCreate by casting the activity, so this fragment can only be hosted by
     * Act_assessment_behavior; the cast throws for any other host.
     */
    private lateinit var assessmentActivity: Act_assessment_behavior
    /**
     * Zero-based position in the JSON array, used both to pick the question object and as the key
     * stored in each Range.
     */
    private var questionIndex: Int = 0
    /**
     * Null until the first positive answer is saved; saveAnswer creates the list on demand.
     */
    private var positivePoints: ArrayList<Range>? = null
    private var negativePoints: ArrayList<Range>? = null
    private var isLastQuestion: Boolean = false
    /**
     * Filled by loadQuestion from is_negative and read by saveAnswer to choose which list receives
     * the answer.
     */
    private var isNegative: Boolean = false
    /**
     * Stays false when the question has no non-null showAlert value.
     */
    private var showAlert: Boolean = false
    /**
     * -1 until an answer is picked; goToNextQuestion called without a selection would save
     * Range(questionIndex, -1).
     */
    private var selectedPoints: Int = -1

    companion object {

        /**
         * The same list objects are placed in the Bundle, so answers already collected move into
         * the next question's fragment.
         */
        fun newInstance(questionIndex: Int, positivePoints: ArrayList<Range>?, negativePoints: ArrayList<Range>?) =
                BehaviorQuestionFragment().apply {
                    arguments = Bundle().apply {
                        putInt("ARG_QUESTION", questionIndex)
                        putSerializable("ARG_Q_POINTS", positivePoints)  //positive questions
                        putSerializable("ARG_Q_NEGATIVE", negativePoints) // negative questions
                    }
                }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_assessment_behavior_questionary, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        assessmentActivity = activity as Act_assessment_behavior
        // Saved state wins over arguments, so after recreation the selection and any lists grown
        // by saveAnswer are restored rather than the originals passed at creation.
        if (savedInstanceState != null) {
            questionIndex = savedInstanceState.getInt("ARG_QUESTION")
            positivePoints = savedInstanceState.getSerializable("ARG_Q_POINTS") as ArrayList<Range>?
            negativePoints = savedInstanceState.getSerializable("ARG_Q_NEGATIVE") as ArrayList<Range>?
            selectedPoints = savedInstanceState.getInt("ARG_POINTS_SELECTED")
        } else if (arguments != null) {
            questionIndex = arguments!!.getInt("ARG_QUESTION")
            positivePoints = arguments?.getSerializable("ARG_Q_POINTS") as ArrayList<Range>?
            negativePoints = arguments?.getSerializable("ARG_Q_NEGATIVE") as ArrayList<Range>?
        }
    }

    /**
     * Setting the flag here works because answer clicks only arrive after resume; with
     * behaviorQuestionCount() of 10, index 9 is the last one.
     */
    override fun onResume() {
        super.onResume()
        // the last question leads to the results screen
        if (questionIndex + 1== AppConstants.behaviorQuestionCount()) {
            isLastQuestion = true
        }
    }

    /**
     * Mirrors the keys read in onCreate, plus the current selection.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("ARG_QUESTION", questionIndex)
        outState.putInt("ARG_POINTS_SELECTED", selectedPoints)
        outState.putSerializable("ARG_Q_POINTS", positivePoints)
        outState.putSerializable("ARG_Q_NEGATIVE", negativePoints)
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(rootView, savedInstanceState)
        (findCachedView(ViewIds.assessment_behavior_questionary_txt_question_start) as AppCompatTextView).text = CoachUtils.fromHtml(getString(R.string.behavior_question_start))
        LevelTheme.applyLevelViewColor(requireActivity(), findCachedView(ViewIds.assessment_behavior_questionary_txt_question_start) as AppCompatTextView)
        loadQuestion()
    }


    /**
     * Upserts a Range keyed by questionIndex, so answering the same question again replaces its
     * points in place and keeps the list order instead of adding a duplicate.
     */
    fun saveAnswer() {
        //check if we already have answer for question
        var hasAnswer = false
        if (isNegative) {
            // save answer in negative list
            if (negativePoints == null) {
                negativePoints = ArrayList<Range>()
            }

            // Removing then inserting at j keeps the entry's position; the break stops the loop
            // right after the list was changed.
            for (j in 0 until negativePoints!!.size) {
                if (negativePoints!![j].first == questionIndex) { //key already exists. just update answer
                    negativePoints!!.removeAt(j)
                    negativePoints!!.add(j, Range(questionIndex, selectedPoints))
                    hasAnswer = true
                    break
                }
            }

            // No entry for this question yet, so the answer is appended at the end.
            if (!hasAnswer) {
                negativePoints!!.add(Range(questionIndex, selectedPoints))
            }
        } else {//save answer in positive list
            if (positivePoints == null) {
                positivePoints = ArrayList<Range>()
            }
            for (i in 0 until positivePoints!!.size) {
                if (positivePoints!![i].first == questionIndex) { //key already exists. just update answer
                    positivePoints!!.removeAt(i)
                    positivePoints!!.add(i, Range(questionIndex, selectedPoints))
                    hasAnswer = true
                    break
                }
            }
            if (!hasAnswer) {
                positivePoints!!.add(Range(questionIndex, selectedPoints))
            }
        }
    }

    /**
     * Must save first, because both branches hand the lists onward and the current answer has to
     * be in them.
     */
    fun goToNextQuestion() {
        saveAnswer()
        if (isLastQuestion) { //show summary page
            val resultActivity = Intent(activity, Act_assessment_behavior_results::class.java)
            resultActivity.putExtra("q_points_positive", positivePoints)
            resultActivity.putExtra("q_points_negative", negativePoints)
            startActivity(resultActivity)
            // Finishing the host removes the question screens, so going back from the results does
            // not return to the questionnaire.
            if (activity!= null) activity!!.finish()
        } else {
            // The title shows nextQuestion + 1, so leaving index 2 gives a title for question 4 of
            // behaviorQuestionCount().
            val nextQuestion = questionIndex + 1
            val title = getString(R.string.question) + " " + (nextQuestion + 1) + " " +
                    getString(R.string.of) + " " + AppConstants.behaviorQuestionCount()
            assessmentActivity.showFragment(
                newInstance(nextQuestion, positivePoints, negativePoints), title)
        }

    }

    /**
     * Reads and parses the whole asset on every call, then takes the object at questionIndex; an
     * index past the array end makes getJSONObject throw.
     */
    fun loadQuestion() {
        val assessment = JSONArray(
            CoachUtils.readAssetText(requireActivity(),"assessments/rel_behavior.json"))
        val questionJson = assessment.getJSONObject(questionIndex)
        isNegative = questionJson.getBoolean("is_negative") // check if positive or negative question
        // showAlert keeps its previous value when the key is missing or null.
        if (CoachUtils.hasNonNullJsonValue(questionJson, "showAlert")) {
            showAlert = questionJson.getBoolean("showAlert")
        }
        //set question
        (findCachedView(ViewIds.assessment_behavior_questionary_txt_question) as AppCompatTextView).text =
            CoachUtils.fromHtml(questionJson.getString("question"))

        //set answers
        val answers = questionJson.getJSONArray("answers")
        val size = resources.getDimensionPixelSize(R.dimen.padding_large)
        val sizeSmall = resources.getDimensionPixelSize(R.dimen.padding_medium)
        // One LayoutParams instance is shared by every button: full width, side margins
        // padding_large and bottom margin padding_medium.
        val lParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        lParams.setMargins(size, 0, size, sizeSmall)

        // One button per entry in answers, added in JSON order to the answers layout.
        for (i in 0 until answers.length()) {
            val answer = answers.getJSONObject(i)
            val answerBtn = AppCompatButton(requireActivity())
            answerBtn.layoutParams = lParams
            answerBtn.text = answer.getString("answer")
            answerBtn.isAllCaps = false
            if (Build.VERSION.SDK_INT >= 21) {
                answerBtn.stateListAnimator = null
            }
            answerBtn.setBackgroundResource(R.drawable.custom_btn_border_dark_grey)
            answerBtn.typeface = ResourcesCompat.getFont(requireActivity(), R.font.font_semibold)
            answerBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                resources.getDimensionPixelSize(R.dimen.txt_normal).toFloat())
            answerBtn.isAllCaps = true
            // The lambda captures this answer's JSON object, so each button reads its own points
            // value when clicked.
            answerBtn.setOnClickListener { view ->
                if (showAlert) {
                    showPointsDialog(answer.getInt("points")) // will handle further actions
                } else {
                    selectedPoints = answer.getInt("points")
                    goToNextQuestion()
                }
            }
            (findCachedView(ViewIds.assessment_behavior_questionary_layout_answers) as LinearLayout).addView(answerBtn)
        }


    }

    /**
     * Public so code outside the fragment, such as the alert dialog given this fragment, can
     * record points before advancing.
     */
    fun setSelectedPoints(points: Int) {
        selectedPoints = points
    }

    /**
     * Passes the points and this fragment to the dialog; selectedPoints is not changed here.
     */
    fun showPointsDialog(points: Int) {
        val alertDialog = BehaviorAlertDialog()
        alertDialog.setFragment(points, this)
        alertDialog.show(parentFragmentManager, "")
    }


    //////caching views/////////////////////////////////////////////////////
    override val viewCache: MutableMap<Int, View> = LinkedHashMap()

    override fun onDestroyView() {
        super.onDestroyView()
        // Emptying the cache here makes later lookups go back to the fragment's view instead of returning views
        // held from before.
        clearViewCache()
    }

    /**
     * Called from onDestroyView so cached views from a destroyed view tree are not returned later.
     */
    override fun clearViewCache(){
        viewCache.clear()
    }

    /**
     * Returns the cached view when present, otherwise searches the fragment's current view and
     * caches only a non-null result.
     */
    open fun findCachedView(id: Int): View? {
        var view: View? = viewCache[id]
        if (view == null) {
            // Yields null when the fragment has no view yet, and then nothing is cached.
            view = this.view?.findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }
    ///////////////////////////////////////////////////////////////////////////

}
