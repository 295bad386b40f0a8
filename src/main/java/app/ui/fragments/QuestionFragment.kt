/*
 * Shows one question card with a button that opens its answers. The Question comes from the
 * arguments that newInstance sets. The host must be Act_questions, since onCreate casts to it and
 * a tap on the card calls its selectQuestion. The button instead starts Act_question_answers with
 * the question as an extra. The card's look and spoken description follow question.isAnswered, and
 * onResume resets the button's style each time the fragment becomes visible again.
 */
package app.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.model.content.Question
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_love_notes.Act_question_answers
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_love_notes.Act_questions
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.LinearLayoutClickable

class QuestionFragment : Fragment() {

    lateinit var question: Question
    lateinit var act: Act_questions

    companion object {

        fun newInstance(question: Question): QuestionFragment {

            val fragment = QuestionFragment()

            val args = Bundle()
            args.putSerializable("question", question)
            fragment.arguments = args

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        act = activity as Act_questions
        // Throws if the argument is missing or is not a Question, so the fragment must be created
        // through newInstance.
        question = arguments?.getSerializable("question") as Question
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_ln_question, container, false)
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, including the return from the answers screen, so the button always
        // comes back with the dark grey border and black text.
        requireView().findViewById<AppCompatButton>(ViewIds.ln_question_btn)
            .setBackgroundResource(R.drawable.custom_btn_border_dark_grey)
        requireView().findViewById<AppCompatButton>(ViewIds.ln_question_btn).setTextColor(ContextCompat.getColor(act, R.color.black))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With touch exploration on, the start and end margins grow; the cast requires the card's
        // parent to be a RelativeLayout.
        if (CoachUtils2.isTouchExplorationActive(requireContext())) {
            (requireView().findViewById<LinearLayoutClickable>(ViewIds.ln_question_layout)
                .layoutParams as RelativeLayout.LayoutParams)
                .marginEnd = resources.getDimensionPixelSize(R.dimen.padding_mmlarge)
            (requireView().findViewById<LinearLayoutClickable>(ViewIds.ln_question_layout)
                .layoutParams as RelativeLayout.LayoutParams)
                .marginStart = resources.getDimensionPixelSize(R.dimen.padding_mmlarge)
        }

        requireView().findViewById<AppCompatTextView>(ViewIds.ln_question_txt).text = question.question
        requireView().findViewById<AppCompatButton>(ViewIds.ln_question_btn).setOnClickListener { v -> openAnswers(v) }
        requireView().findViewById<LinearLayoutClickable>(ViewIds.ln_question_layout).setOnClickListener { v -> onQuestionClicked(v) }

        // An answered question shows the level theme border and has the selected word appended to
        // its description.
        if (question.isAnswered) {
            requireView().findViewById<LinearLayoutClickable>(ViewIds.ln_question_layout)
                .contentDescription = getString(R.string.question) + " " + question.question + " " + getString(R.string.selected)
            requireView().findViewById<LinearLayoutClickable>(ViewIds.ln_question_layout)
                .setBackgroundResource(LevelTheme.getButtonBorderDrawable(requireActivity()))
        } else {
            requireView().findViewById<LinearLayoutClickable>(ViewIds.ln_question_layout)
                .contentDescription = getString(R.string.question) + " " + question.question
            requireView().findViewById<LinearLayoutClickable>(ViewIds.ln_question_layout)
                .setBackgroundResource(R.drawable.button_less_border_complete_white)
        }
    }

    private fun openAnswers(v: View) {
        val intent = Intent(activity, Act_question_answers::class.java)
        // The question goes in as a Serializable extra under the "question" key for the answers
        // screen to read.
        intent.putExtra("question", question)
        startActivity(intent)
    }

    private fun onQuestionClicked(v: View) {
        // The host activity handles selection; the card is not restyled here.
        act.selectQuestion(question)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
