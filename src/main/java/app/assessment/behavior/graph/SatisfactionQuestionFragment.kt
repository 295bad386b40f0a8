package app.assessment.behavior.graph

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.res.ResourcesCompat
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_satisfaction.Act_assessment_satisfaction
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_satisfaction.Act_assessment_satisfaction_results
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Range
import gov.va.mobilehealth.ncptsd.couplescoach.R
import org.json.JSONArray

/**
 * One question screen of the satisfaction questionnaire. Each answer opens a new instance for the
 * next index and passes on the running total (points) and the per-question answers (qPoints).
 */
class SatisfactionQuestionFragment : BaseFragment() {

    private var assessmentActivity: Act_assessment_satisfaction? = null
    private var questionIndex: Int = 0
    private var points: Int = 0
    private var qPoints: ArrayList<Range>? = null
    private var isLastQuestion: Boolean = false
    /**
     * Stays -1 until an answer button is tapped. It is never read from the arguments, so only
     * restored state brings back an earlier value.
     */
    private var selectedPoints: Int = -1

    private val assessment_satisfaction_questionary_txt_question: TextView get() = requireView().findViewById(R.id.assessment_satisfaction_questionary_txt_question)
    private val assessment_satisfaction_questionary_lin_answers: LinearLayout get() = requireView().findViewById(R.id.assessment_satisfaction_questionary_lin_answers)

    /**
     * Called on the object creation
     * @param savedInstanceState : a Bundle object to get the saved values on the
     * object just before configuration changes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //Get the parent Activity
        assessmentActivity = activity as Act_assessment_satisfaction
        // Saved state takes precedence over the arguments, because it also holds the selection
        // made on this screen.
        if (savedInstanceState != null) {
            //got data from saved instance
            questionIndex = savedInstanceState.getInt("ARG_QUESTION")// <-- obtained the current question index
            points = savedInstanceState.getInt("ARG_POINTS")
            qPoints = savedInstanceState.getSerializable("ARG_Q_POINTS") as ArrayList<Range>
            selectedPoints = savedInstanceState.getInt("ARG_POINTS_SELECTED")
        } else if (arguments != null) {
            //got data from bundle argument
            questionIndex = arguments!!.getInt("ARG_QUESTION")
            points = arguments!!.getInt("ARG_POINTS")
            qPoints = arguments?.getSerializable("ARG_Q_POINTS") as ArrayList<Range>
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_assessment_satisfaction_questionary, container, false)
    }


    /**
     * If the question number is the last one on the questionnaire, mark to perform the question
     * analysis and display the results.
     */
    override fun onResume() {
        super.onResume()
        // Indexes are 0-based, so with a count of 10 only index 9 is the last question.
        if (questionIndex + 1 == AppConstants.satisfactionQuestionsCount()) {
            //mark as last question
            isLastQuestion = true
        }
    }

    /**
     * Obtain the data to be persisted.
     * @param outState : The Bundle to persist view data.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // These keys must match the ones read in onCreate, or a recreated screen restarts at index
        // 0 with no answers.
        outState.putInt("ARG_QUESTION", questionIndex)
        outState.putInt("ARG_POINTS", points)
        outState.putInt("ARG_POINTS_SELECTED", selectedPoints)
        outState.putSerializable("ARG_Q_POINTS", qPoints)
        super.onSaveInstanceState(outState)
    }

    /**
     * Init fragment views.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //Apply the level color to the question text
        LevelTheme.applyLevelViewColor(requireActivity(), assessment_satisfaction_questionary_txt_question)
        //Load the current question to the UI
        loadQuestion()
    }

    /**
     * Saves each answer points to its array.
     */
    fun saveAnswer() {
        // Keeps exactly one entry per question index. A repeated answer replaces the entry in
        // place, so the list order stays the same; for example, [(0,3),(1,2)] with question 1
        // answered 4 becomes [(0,3),(1,4)].
        if (qPoints == null) {
            qPoints = ArrayList()
        }
        var found = false
        for (i in 0 until qPoints!!.size) {
            if (qPoints!![i].first == questionIndex) {
                //on backward repeated answer
                qPoints!!.removeAt(i)
                qPoints!!.add(i, Range(questionIndex, selectedPoints))
                found = true
                break
            }
        }
        if (!found) qPoints!!.add(Range(questionIndex, selectedPoints))
    }

    /**
     * Go to the next question or to the results screen.
     */
    fun goNext() {
        saveAnswer()
        if (isLastQuestion) {
            //Go to results
            val i = Intent(activity, Act_assessment_satisfaction_results::class.java)
            //all questionnaire points
            i.putExtra("points", selectedPoints + points)
            i.putExtra("q_points", qPoints)
            startActivity(i)
            // Finishing the questionnaire activity means Back from the results does not return to
            // it.
            activity?.finish()
        } else {
            //Go to the next question
            val next = questionIndex + 1
            val tPoints = selectedPoints + points
            // The title is 1-based. Moving to index 2 shows "Question 3 of N".
            val title = getString(R.string.question) + " " + (next + 1).toString() +
                    " " + getString(R.string.of) + " " + AppConstants.satisfactionQuestionsCount()
            val fragmentQ = newInstance(next, tPoints, qPoints)
            assessmentActivity!!.showFragment(fragmentQ, title)
        }
    }

    /**
     * Load the question to the UI
     */
    fun loadQuestion() {
        val fa = requireActivity();
        val json = CoachUtils.readAssetText(
            fa,
            "assessments/rel_satisfaction.json"
        )

        //Get the current question object and paint it
        val jArr = JSONArray(json)
        // The JSON array position is the question index; an index past the end throws
        // JSONException.
        val jObj = jArr.getJSONObject(questionIndex)
        val tx: String = jObj.getString("question")
        assessment_satisfaction_questionary_txt_question.text = CoachUtils.fromHtml(tx)

        //Get the answers to paint the options UI
        val jArrAnswers = jObj.getJSONArray("answers")
        val padding = resources.getDimensionPixelSize(R.dimen.padding_large)
        val padButton = resources.getDimensionPixelSize(R.dimen.padding_medium)

        //Add margin to the button
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // Bottom margin only, so stacked buttons are spaced by padding_medium with no doubled gap.
        layoutParams.setMargins(padding, 0, padding, padButton)

        //Apply data to generated buttons
        for (i in 0 until jArrAnswers.length()) {
            val answer = jArrAnswers.getJSONObject(i)

            //Create the button and define its properties
            val answerBtn = AppCompatButton(requireActivity())
            answerBtn.layoutParams = layoutParams
            answerBtn.text = answer.getString("answer")
            answerBtn.setBackgroundResource(R.drawable.custom_btn_border_dark_grey)
            answerBtn.isAllCaps = true
            //Prevent animation on API21+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Removes the default press and elevation animation. The property exists only from
                // API 21, hence the guard.
                answerBtn.stateListAnimator = null
            }

            answerBtn.typeface = ResourcesCompat.getFont(
                requireActivity(),
                R.font.font_semibold
            )
            // getDimensionPixelSize has already converted to pixels, so PX avoids scaling the size
            // a second time.
            answerBtn.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimensionPixelSize(R.dimen.txt_normal).toFloat()
            )
            //Handle button clicks
            answerBtn.setOnClickListener {
                selectedPoints = answer.getInt("points")
                goNext()
            }
            // Called from onViewCreated on a freshly inflated layout, so the container starts
            // empty and buttons are not duplicated.
            assessment_satisfaction_questionary_lin_answers.addView(answerBtn)
        }
    }

    companion object {

        fun newInstance(
            index: Int,
            points: Int,
            qPoints: ArrayList<Range>?
        ): SatisfactionQuestionFragment {
            // Values go into the arguments so the fragment can be rebuilt by the framework with
            // the same state.
            val f = SatisfactionQuestionFragment()
            val b = Bundle()
            b.putInt("ARG_QUESTION", index) //question number index
            b.putInt("ARG_POINTS", points) //current questionary points
            b.putSerializable("ARG_Q_POINTS", qPoints)//question n points array
            f.arguments = b
            return f
        }
    }
}
