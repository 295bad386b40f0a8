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
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_our_patterns.Act_our_patterns_feedback
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_our_patterns.Act_our_patterns_questionary
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Range
import gov.va.mobilehealth.ncptsd.couplescoach.R
import org.json.JSONArray

/**
 * One question screen of the Our Patterns questionnaire. Unlike the satisfaction flow, no running
 * total is kept; only the per-question answers in qPoints are passed forward.
 */
class ZalviLixQuestionFragment : BaseFragment() {

    private var assessmentActivity: Act_our_patterns_questionary? = null
    private var questionIndex: Int = 0
    private var qPoints: ArrayList<Range>? = null
    private var isLastQuestion: Boolean = false
    /**
     * Remains -1 until a button is tapped; the arguments never set it.
     */
    private var selectedPoints: Int = -1

    private val op_questionary_txt_question: TextView get() = requireView().findViewById(R.id.op_questionary_txt_question)
    private val op_questionary_lin_answers: LinearLayout get() = requireView().findViewById(R.id.op_questionary_lin_answers)

    /**
     * Called on the object creation
     * @param savedInstanceState : a Bundle object to get the saved values on the
     * object back from it just before configuration changes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //Get the parent Activity
        assessmentActivity = activity as Act_our_patterns_questionary
        // Restored state wins over the arguments because it also includes the current selection.
        if (savedInstanceState != null) {
            //got data from saved instance
            questionIndex = savedInstanceState.getInt("ARG_QUESTION")// <-- obtained the current question index
            qPoints = savedInstanceState.getSerializable("ARG_Q_POINTS") as ArrayList<Range>
            selectedPoints = savedInstanceState.getInt("ARG_POINTS_SELECTED")
        } else if (arguments != null) {
            //got data from bundle argument
            questionIndex = arguments!!.getInt("ARG_QUESTION")
            qPoints = arguments?.getSerializable("ARG_Q_POINTS") as ArrayList<Range>
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_op_questionary, container, false)
    }


    /**
     * If the question number is the last one on the questionnaire, mark to perform the question
     * analysis and display the results.
     */
    override fun onResume() {
        super.onResume()
        // With 0-based indexes, a count of N makes index N-1 the final question.
        if (questionIndex + 1 == AppConstants.zalviLixQuestionsCount()) {
            //mark as last question
            isLastQuestion = true
        }
    }

    /**
     * Obtain the view data to be persisted if the view is suspended or rotated.
     * @param outState : The Bundle to persist view data.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // Keys must match those read in onCreate for rotation or process restore to resume this
        // question.
        outState.putInt("ARG_QUESTION", questionIndex)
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
        LevelTheme.applyLevelViewColor(requireActivity(), op_questionary_txt_question)
        //Load the current question to the UI
        loadQuestion()
    }

    /**
     * Saves each answer points to its array.
     */
    fun saveAnswer() {
        // One entry per question index. Re-answering replaces the existing entry at its position
        // instead of appending a duplicate.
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
            val i = Intent(requireActivity(), Act_our_patterns_feedback::class.java)
            i.putExtra("q_points", qPoints)
            // The feedback screen receives the same fromNull value the questionnaire activity
            // reports.
            i.putExtra("fromNull", assessmentActivity!!.fromNull)
            startActivity(i)
            // Finishing the questionnaire means Back from feedback does not reopen it.
            assessmentActivity!!.finish()
        } else {
            //Go to the next question
            val next = questionIndex + 1

            // Shown number is next + 1; moving to index 0-based 4 reads "Question 5 of N".
            val title = getString(R.string.question) + " " + (next + 1) +
                    " " + getString(R.string.of) + " " + AppConstants.zalviLixQuestionsCount()
            val fragmentQ = newInstance(next, qPoints)
            assessmentActivity!!.openFragment(fragmentQ, title)
        }
    }

    /**
     * Load the question to the UI
     */
    fun loadQuestion() {
        val fa = requireActivity();
        // The asset path is folder + file id + ".json", so the folder value must end with its
        // separator.
        val json = CoachUtils.readAssetText(fa, AppConstants.CONTENT_PATH + ToolIds.zalviLix() + ".json")

        //Get the current question object and paint it
        val jArr = JSONArray(json)
        // The question index selects the JSON array entry; an out-of-range index throws
        // JSONException.
        val jObj = jArr.getJSONObject(questionIndex)
        val tx: String = jObj.getString("question")
        op_questionary_txt_question.text = CoachUtils.fromHtml(tx)

        //Get the answers to paint the options UI
        val jArrAnswers = jObj.getJSONArray("answers")

        val padding = resources.getDimensionPixelSize(R.dimen.padding_large)

        //Add margin to the button
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams.setMargins(padding, 0, padding, padding)


        //Apply data to generated buttons
        for (i in 0 until jArrAnswers.length()) {
            val answer = jArrAnswers.getJSONObject(i)

            //Create the button and define its properties
            val answerBtn = AppCompatButton(requireActivity())
            answerBtn.layoutParams = layoutParams
            answerBtn.text = answer.getString("answer")
            // Keeps the answer text in its original case.
            answerBtn.isAllCaps = false

            //Prevent animation on API21+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // stateListAnimator exists only from API 21; setting it to null drops the press
                // elevation animation.
                answerBtn.stateListAnimator = null
            }

            answerBtn.setBackgroundResource(R.drawable.custom_btn_border_dark_grey)

            answerBtn.typeface = ResourcesCompat.getFont(  requireActivity(),
                R.font.font_semibold
            )
            // The dimension is already in pixels, so PX prevents a second sp scaling.
            answerBtn.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimensionPixelSize(R.dimen.txt_normal).toFloat()
            )
            //Handle button clicks
            answerBtn.setOnClickListener {
                selectedPoints = answer.getInt("points")
                goNext()
            }
            // loadQuestion runs once per fresh view, so the answer list starts empty each time.
            op_questionary_lin_answers.addView(answerBtn)
        }
    }

    companion object {

        fun newInstance(
            index: Int, qPoints: ArrayList<Range>?
        ): ZalviLixQuestionFragment {
            val f = ZalviLixQuestionFragment()
            val b = Bundle()
            b.putInt("ARG_QUESTION", index) //question number index
            b.putSerializable("ARG_Q_POINTS", qPoints)//question n points array
            f.arguments = b
            return f
        }
    }
}
