/*
 * Shows the emotion detector step where the user picks one of twelve top-level emotions, each
 * drawn as a square image inside a clickable row. The id passed to the factory is stored in the
 * fragment's arguments and read back in onCreate. The host must be Act_emotion_detector_flow,
 * because onCreate casts to it and the fragment then relies on that activity for the Next button
 * label and for moving to the next screen. Tapping a row builds a PickSubemotionsFragment from the
 * stored id and that emotion's name, then asks the activity to show it under the pick-your-emotion
 * title.
 */
package app.emotion.detector.subemotion

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_emotion_detector.Act_emotion_detector_flow
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.LinearLayoutClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

class PickEmotionFragment : BaseFragment() {
    /**
     * Stays -1 only when the fragment has no arguments at all. If arguments exist but lack
     * "ed_id", Bundle.getInt returns 0 instead.
     */
    private var emotionId = -1

    /**
     * Assigned in onCreate, so reading it earlier throws UninitializedPropertyAccessException.
     * Every click handler and onResume depend on it.
     */
    lateinit var act: Act_emotion_detector_flow

    companion object Factory {
        /**
         * Create the fragment through this factory rather than the bare constructor. The framework
         * restores arguments when it recreates the fragment, so the id outlives rotation or
         * process death, while a value set any other way would be lost.
         */
        fun newInstance(id: Int): PickEmotionFragment = PickEmotionFragment().apply {
            arguments = Bundle().apply {
                putInt("ed_id", id)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A hard cast, so adding this fragment to any other activity fails with ClassCastException
        // at creation.
        act = activity as Act_emotion_detector_flow
        arguments?.let {
            emotionId = it.getInt("ed_id")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.frag_tool_ed_pick_emotion, container, false)
    }

    /**
     * Runs each time the fragment resumes, so the Next button label set on the shared activity is
     * restored whenever this screen returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        act.setNextButtonText(R.string.next)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each emotion image is sized to a fraction of the screen width.
        val imageSize = (CoachUtils.getScreenWidth(requireActivity()) / 3.5).toInt()
        // The prompt text gets the color of the current level theme before the images are resized.
        val textView = requireView().findViewById<AppCompatTextView>(ViewIds.edPickEmotionTxt)
        LevelTheme.applyLevelViewColor(requireActivity(), textView)

        // Resize each emotion image
        requireView().findViewById<ImageView>(ViewIds.angerImage).layoutParams.width = imageSize
        // Width and height get the same value, so every image is square. For example, a screen
        // width of 1080 gives 1080 / 3.5 = 308.57, which toInt truncates to 308. These params are
        // edited in onViewCreated, before the first layout pass that uses them.
        requireView().findViewById<ImageView>(ViewIds.angerImage).layoutParams.height = imageSize

        requireView().findViewById<ImageView>(ViewIds.happinessImage).layoutParams.width = imageSize
        requireView().findViewById<ImageView>(ViewIds.happinessImage).layoutParams.height = imageSize

        requireView().findViewById<ImageView>(ViewIds.sadImage).layoutParams.width = imageSize
        requireView().findViewById<ImageView>(ViewIds.sadImage).layoutParams.height = imageSize

        requireView().findViewById<ImageView>(ViewIds.powerfulImage).layoutParams.width = imageSize
        requireView().findViewById<ImageView>(ViewIds.powerfulImage).layoutParams.height = imageSize

        requireView().findViewById<ImageView>(ViewIds.safeImage).layoutParams.width = imageSize
        requireView().findViewById<ImageView>(ViewIds.safeImage).layoutParams.height = imageSize

        requireView().findViewById<ImageView>(ViewIds.afraidImage).layoutParams.width = imageSize
        requireView().findViewById<ImageView>(ViewIds.afraidImage).layoutParams.height = imageSize

        requireView().findViewById<ImageView>(ViewIds.caringOrLoveImage).layoutParams.width = imageSize
        requireView().findViewById<ImageView>(ViewIds.caringOrLoveImage).layoutParams.height = imageSize

        requireView().findViewById<ImageView>(ViewIds.hurtOrUpsetImage).layoutParams.width = imageSize
        requireView().findViewById<ImageView>(ViewIds.hurtOrUpsetImage).layoutParams.height = imageSize

        requireView().findViewById<ImageView>(ViewIds.confusedImage).layoutParams.width = imageSize
        requireView().findViewById<ImageView>(ViewIds.confusedImage).layoutParams.height = imageSize

        requireView().findViewById<ImageView>(ViewIds.lonelyImage).layoutParams.width = imageSize
        requireView().findViewById<ImageView>(ViewIds.lonelyImage).layoutParams.height = imageSize

        requireView().findViewById<ImageView>(ViewIds.inadequateImage).layoutParams.width = imageSize
        requireView().findViewById<ImageView>(ViewIds.inadequateImage).layoutParams.height = imageSize

        requireView().findViewById<ImageView>(ViewIds.embarrassedImage).layoutParams.width = imageSize
        requireView().findViewById<ImageView>(ViewIds.embarrassedImage).layoutParams.height = imageSize

        // Attach listeners
        requireView().findViewById<LinearLayoutClickable>(ViewIds.angerButton).setOnClickListener(View.OnClickListener { view -> selectAnger(view) })
        // Each row is wired to its own handler, one per emotion. Adding an emotion means sizing
        // its image above, wiring its button here and writing a handler below, and the view ids
        // must exist in frag_tool_ed_pick_emotion.
        requireView().findViewById<LinearLayoutClickable>(ViewIds.happinessButton).setOnClickListener(View.OnClickListener { view -> selectHappiness(view) })
        requireView().findViewById<LinearLayoutClickable>(ViewIds.sadButton).setOnClickListener(View.OnClickListener { view -> selectSad(view) })
        requireView().findViewById<LinearLayoutClickable>(ViewIds.powerfulButton).setOnClickListener(View.OnClickListener { view -> selectPowerful(view) })
        requireView().findViewById<LinearLayoutClickable>(ViewIds.safeButton).setOnClickListener(View.OnClickListener { view -> selectSafe(view) })
        requireView().findViewById<LinearLayoutClickable>(ViewIds.afraidButton).setOnClickListener(View.OnClickListener { view -> selectAfraid(view) })
        requireView().findViewById<LinearLayoutClickable>(ViewIds.caringOrLoveButton).setOnClickListener(View.OnClickListener { view -> selectCaringOrLove(view) })
        requireView().findViewById<LinearLayoutClickable>(ViewIds.hurtOrUpsetButton).setOnClickListener(View.OnClickListener { view -> selectHurtOrUpset(view) })
        requireView().findViewById<LinearLayoutClickable>(ViewIds.confusedButton).setOnClickListener(View.OnClickListener { view -> selectConfused(view) })
        requireView().findViewById<LinearLayoutClickable>(ViewIds.lonelyButton).setOnClickListener(View.OnClickListener { view -> selectLonely(view) })
        requireView().findViewById<LinearLayoutClickable>(ViewIds.inadequateButton).setOnClickListener(View.OnClickListener { view -> selectInadequate(view) })
        requireView().findViewById<LinearLayoutClickable>(ViewIds.embarrassedButton).setOnClickListener(View.OnClickListener { view -> selectEmbarrassed(view) })
    }

    override fun onDestroyView() {

        super.onDestroyView()
    }

    // region Go to next fragment
    private fun selectAnger(view: View) {
        // Every handler follows this pattern. It passes the unchanged emotionId together with a
        // fixed English label to PickSubemotionsFragment, and the label is not a string resource.
        // The activity then shows that fragment with the pick_your_emotion title.
        val subEmotion = PickSubemotionsFragment.newInstance(emotionId, "Anger")
        act.addFragment(subEmotion, getString(R.string.pick_your_emotion))
    }

    private fun selectHappiness(view: View) {
        val subEmotion = PickSubemotionsFragment.newInstance(emotionId, "Happiness")
        act.addFragment(subEmotion, getString(R.string.pick_your_emotion))
    }

    private fun selectInadequate(view: View) {
        val subEmotion = PickSubemotionsFragment.newInstance(emotionId, "Inadequate")
        act.addFragment(subEmotion, getString(R.string.pick_your_emotion))
    }

    private fun selectEmbarrassed(view: View) {
        // The label is passed exactly as written here. Whatever PickSubemotionsFragment does with
        // the name receives this literal text.
        val subEmotion = PickSubemotionsFragment.newInstance(emotionId, "Embarassed")
        act.addFragment(subEmotion, getString(R.string.pick_your_emotion))
    }

    private fun selectSad(view: View) {
        val subEmotion = PickSubemotionsFragment.newInstance(emotionId, "Sad")
        act.addFragment(subEmotion, getString(R.string.pick_your_emotion))
    }

    private fun selectPowerful(view: View) {
        val subEmotion = PickSubemotionsFragment.newInstance(emotionId, "Powerful")
        act.addFragment(subEmotion, getString(R.string.pick_your_emotion))
    }

    private fun selectSafe(view: View) {
        val subEmotion = PickSubemotionsFragment.newInstance(emotionId, "Safe")
        act.addFragment(subEmotion, getString(R.string.pick_your_emotion))
    }

    private fun selectAfraid(view: View) {
        val subEmotion = PickSubemotionsFragment.newInstance(emotionId, "Afraid")
        act.addFragment(subEmotion, getString(R.string.pick_your_emotion))
    }

    private fun selectCaringOrLove(view: View) {
        // Labels made of several words are passed as one phrase with spaces, not split into
        // separate emotions.
        val subEmotion = PickSubemotionsFragment.newInstance(emotionId, "Caring or Love")
        act.addFragment(subEmotion, getString(R.string.pick_your_emotion))
    }

    private fun selectHurtOrUpset(view: View) {
        // Like the other multi-word label, this one reaches the next fragment as a single string.
        val subEmotion = PickSubemotionsFragment.newInstance(emotionId, "Hurt or Upset")
        act.addFragment(subEmotion, getString(R.string.pick_your_emotion))
    }

    private fun selectConfused(view: View) {
        val subEmotion = PickSubemotionsFragment.newInstance(emotionId, "Confused")
        act.addFragment(subEmotion, getString(R.string.pick_your_emotion))
    }

    /**
     * The last of the twelve handlers. Each click creates a new PickSubemotionsFragment, so
     * tapping twice hands the activity two separate instances to add.
     */
    private fun selectLonely(view: View) {
        val subEmotion = PickSubemotionsFragment.newInstance(emotionId, "Lonely")
        act.addFragment(subEmotion, getString(R.string.pick_your_emotion))
    }
}
