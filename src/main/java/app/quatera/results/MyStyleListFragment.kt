/*
 * Stacks one MyStyleItemFragment per quiz answer, in list order, inside a LinearLayout.
 * newInstance sends the answer list as a serialized ArrayList argument. onCreate reads it, and
 * onViewCreated adds the cards once the view exists. onCreate also casts the host activity to
 * Act_love_quiz_results, so this fragment cannot be hosted by any other activity without a
 * ClassCastException.
 */
package app.quatera.results

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import app.res.ViewIds
import app.model.QuizAnswer

import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_love_quiz.Act_love_quiz_results
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.R

class MyStyleListFragment : BaseFragment() {
    /**
     * Assigned only when arguments are present and read in addStyleFragments.
     */
    lateinit var quizResults: ArrayList<QuizAnswer>
    private lateinit var resultsActivity: Act_love_quiz_results

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        resultsActivity = activity as Act_love_quiz_results
        if (arguments != null) {
            quizResults = arguments?.getSerializable("quizResults") as ArrayList<QuizAnswer>
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.frag_love_quiz_results_my_style, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        addStyleFragments()
    }

    // Each result gets its own FrameLayout holding a MyStyleItemFragment; only the second one is grey.
    fun addStyleFragments() {
        // Numbering starts at 1, and the counter serves as both the container's view id and the
        // card's position.
        var i = 1
        for (answer in quizResults) {
            val frameLayout = FrameLayout(requireActivity())
            frameLayout.id = i
            val fragment = MyStyleItemFragment.newInstance(answer, (i == 2))
            i++
            val transaction = childFragmentManager.beginTransaction()
            // The transaction uses the child fragment manager, and replace targets the container
            // by its numeric id.
            transaction.replace(frameLayout.id, fragment).commit()
            requireView().findViewById<LinearLayout>(ViewIds.love_quiz_result_ms_layout).addView(frameLayout)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun newInstance(quizResults: ArrayList<QuizAnswer>?) =
            MyStyleListFragment().apply {
                arguments = Bundle().apply {
                    // The key must match the "quizResults" key that onCreate reads.
                    putSerializable("quizResults", quizResults)
                }
            }
    }
}
