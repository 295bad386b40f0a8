package app.quatera.results

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.model.QuizAnswer
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_love_quiz.Act_love_quiz_results
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment

/**
 * Stacks one PartnerStyleFragment per quiz answer, each inside its own FrameLayout, in the
 * partners style layout.
 */
class PartnerStylesListFragment : BaseFragment() {
    private lateinit var resultsActivity: Act_love_quiz_results
    lateinit var quizResults: ArrayList<QuizAnswer>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException if this fragment is hosted by any activity other than
        // Act_love_quiz_results.
        resultsActivity = activity as Act_love_quiz_results

        //Check if the argument bundle is not null, it should have been passed when creating the fragment
        if (arguments != null) {
            quizResults = requireArguments().getSerializable("quizResults") as ArrayList<QuizAnswer>
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_love_quiz_results_partners_style, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        addStyleViews()
    }

    fun addStyleViews() {
        //Get the results
        var idCounter = 1
        // An empty quizResults adds no views; an unset one throws, because quizResults is
        // lateinit.
        for (loveStyle in quizResults) {
            //Create the layout to hold the style result
            val containerLayout = FrameLayout(requireActivity())

            //This ID is used as the container of the style fragment
            containerLayout.id = idCounter

            //Only the second item gets a grey background
            val grayBackground = (containerLayout.id == 2)

            //Create the fragment
            val myFragment = PartnerStyleFragment.newInstance(loveStyle, grayBackground)

            //Increment the id
            idCounter++

            //Add the fragment
            val fragmentManager = childFragmentManager

            // The child fragment manager restores existing style fragments into these containers
            //Add the partial layout to the container
            if (fragmentManager.findFragmentById(containerLayout.id) == null) fragmentManager.beginTransaction()
                .add(containerLayout.id, myFragment).commit()

            //Add the layout to the list container
            (requireView().findViewById<View?>(ViewIds.quateRaResultsPartnersStyleLayout) as LinearLayout).addView(containerLayout)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun newInstance(quizResults: ArrayList<QuizAnswer>?): PartnerStylesListFragment {
            val myFragment = PartnerStylesListFragment()

            val args = Bundle()
            // ArrayList is Serializable; its elements must be too.
            args.putSerializable("quizResults", quizResults)
            myFragment.arguments = args

            return myFragment
        }
    }
}
