/*
 * Shows an intro screen for one of three progress areas, chosen by an integer: 0 for goals, 1 for
 * satisfaction and 2 for behavior. newInstance stores that integer under "type" in the arguments,
 * and onCreate copies it into contentType. onViewCreated sizes the header and card, shows the
 * button and then calls setupContent. setupContent renders text from a JSON asset, sets the image
 * and button label, and wires the button to start the matching activity; it uses requireView, so
 * it only works once the view exists.
 */
package app.fragments.tabs

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import app.res.ViewIds

import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_behavior.Act_assessment_behavior
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_goals.Act_new_goal
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_satisfaction.Act_assessment_satisfaction
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme

class ProgressIntroFragment : Fragment() {
    /**
     * Each launcher ignores the clicked view and starts its activity from the fragment's context;
     * the parameter only mirrors the click listener's argument.
     */
    private fun launchNewGoal(v: View) {
        startActivity(Intent(context, Act_new_goal::class.java))
    }

    private fun launchSatisfactionAssessment(v: View) {
        startActivity(Intent(context, Act_assessment_satisfaction::class.java))
    }

    private fun launchBehaviorAssessment(v: View) {
        startActivity(Intent(context, Act_assessment_behavior::class.java))
    }

    /**
     * Stays -1 when no arguments were given; any value outside 0..2 matches no branch in
     * setupContent, so the layout's own image, label and empty content stay as inflated, with no
     * click listener.
     */
    private var contentType: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getInt returns 0 when the bundle lacks "type", so a bundle without that key shows the
        // goals screen.
        arguments?.let {
            contentType = it.getInt("type")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.frag_progress_intro, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The level card width becomes the height of both header and card, so a width of 300 px
        // gives each a height of 300 px.
        val lpWidth: Int = CoachHelpers.Helpers.getLevelCardWidth(requireActivity())
        val layoutParamsCard = requireView().findViewById<View>(ViewIds.progressIntroHeader).getLayoutParams()
        layoutParamsCard.height = lpWidth

        val cardView: CardView = requireView().findViewById(ViewIds.progressIntroCard)
        val params: ViewGroup.LayoutParams = cardView.getLayoutParams()
        params.height = lpWidth

        requireView().findViewById<AppCompatButton>(ViewIds.progressIntroBtnGetStarted).setVisibility(View.VISIBLE)

        setupContent()
    }

    fun setupContent() {
        val cardButton = requireView().findViewById<AppCompatButton>(ViewIds.progressIntroBtnGetStarted)
        // Styling happens before the branch, so the button is styled even when contentType matches
        // no case.
        LevelTheme.applyLevelButtonStyle(requireActivity(), cardButton)
        // Every branch follows the same steps: render the asset's JSON into the content layout
        // with normal text size, large padding and black text, then set the image, the label and
        // the click target.
        when (contentType) {
            0 -> {
                //goals
                ContentRenderer.renderContent(
                    requireActivity(), layoutInflater,
                    requireView().findViewById<LinearLayout>(ViewIds.progressIntroLayoutContent),
                    CoachUtils.readAssetText(requireActivity(),"goal_start_content.json")!!,
                    R.dimen.txt_normal, R.dimen.padding_large, R.color.black,
                    false
                )
                requireView().findViewById<ImageView>(ViewIds.progressIntroImage).setImageResource(R.drawable.img_goals)
                cardButton.setText(R.string.get_started)
                // The content description repeats the label so screen readers announce the same
                // words shown on the button.
                cardButton.setContentDescription(getString(R.string.get_started))
                cardButton.setOnClickListener {
                    launchNewGoal(it)
                }
            }
            1 -> {
                //satisfaction
                ContentRenderer.renderContent(
                    requireActivity(), layoutInflater,
                    requireView().findViewById<LinearLayout>(ViewIds.progressIntroLayoutContent),
                    CoachUtils.readAssetText(requireActivity(),"satisfaction_start_content.json")!!,
                    R.dimen.txt_normal, R.dimen.padding_large, R.color.black,
                    false
                )
                requireView().findViewById<ImageView>(ViewIds.progressIntroImage)
                    .setImageResource(R.drawable.img_progress_satisfaction)
                // The satisfaction and behavior screens share the take-assessment label; only
                // goals uses get started.
                cardButton.setText(R.string.take_assessment_now)
                cardButton.setContentDescription(getString(R.string.take_assessment_now))
                cardButton.setOnClickListener {
                    launchSatisfactionAssessment(it)
                }
            }
            2 -> {
                //behavior
                ContentRenderer.renderContent(
                    requireActivity(), layoutInflater,
                    requireView().findViewById<LinearLayout>(ViewIds.progressIntroLayoutContent),
                    CoachUtils.readAssetText(requireActivity(),"behavior_start_content.json")!!,
                    R.dimen.txt_normal, R.dimen.padding_large, android.R.color.black,
                    false
                )
                requireView().findViewById<ImageView>(ViewIds.progressIntroImage).setImageResource(R.drawable.img_progress_behavior)
                cardButton.setText(R.string.take_assessment_now)
                cardButton.setContentDescription(getString(R.string.take_assessment_now))
                cardButton.setOnClickListener {
                    launchBehaviorAssessment(it)
                }
            }
        }
    }

    /**
     * Only defers to the superclass; no view references are kept, so nothing needs releasing here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * The type goes into the arguments bundle, which Fragment keeps across recreation, so
         * onCreate reads the same contentType again after a configuration change.
         */
        fun newInstance(type: Int): ProgressIntroFragment {
            val fragment =
                ProgressIntroFragment()
            val args = Bundle()
            args.putInt("type", type)
            fragment.arguments = args
            return fragment
        }
    }
}
