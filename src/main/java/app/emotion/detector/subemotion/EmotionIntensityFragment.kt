/*
 * Asks the user how strongly they feel the chosen emotion and up to two sub-emotions, using a seek
 * bar, and passes that strength on to a TagsFragment. newInstance packs the arguments, and
 * onCreate unpacks them and takes the host activity. onViewCreated builds the question text,
 * disables Next and attaches the seek bar listener. Each seek bar change stores progress, updates
 * the number, label and circle colour, and enables Next. A local broadcast receiver lives from
 * onResume to onPause; when the flow's broadcast arrives, it adds TagsFragment with the stored
 * progress.
 */
package app.emotion.detector.subemotion

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.github.pavlospt.CircleView
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_emotion_detector.Act_emotion_detector_flow
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import org.json.JSONArray

class EmotionIntensityFragment : BaseFragment (), SeekBar.OnSeekBarChangeListener{
    companion object {
        /**
         * The keys written here must match those read in onCreate. subEmotions must be a JSON
         * array string, because onViewCreated parses it with JSONArray.
         */
        fun newInstance(ed_id: Int, emotion: String, positive: Boolean, subEmotions: String): EmotionIntensityFragment {
            val fragment = EmotionIntensityFragment()
            val bundle = Bundle()
            bundle.putInt("ed_id", ed_id)
            bundle.putString("emotion", emotion)
            bundle.putBoolean("positive", positive)
            bundle.putString("subEmotions", subEmotions)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Holds the last seek bar value and stays 0 until the first change; the receiver forwards it
     * unchanged to TagsFragment.
     */
    var progress = 0
        private set
    var edId = -1
        private set
    lateinit var emotion: String
    /**
     * Chooses the colour scale: when true, low values are red and high values are blue, and when
     * false the order is reversed.
     */
    var positive = false
        private set
    lateinit var subEmotions: String
    lateinit var flow: Act_emotion_detector_flow

    /**
     * Runs on each animation frame, so the fragment's view must still exist for requireView to
     * return it.
     */
    private fun updateStrokeColor(animator: ValueAnimator) {
        val intensityCircle = requireView().findViewById<CircleView>(R.id.ed_intensity_level_circle)
        val animatedValue = animator.animatedValue as Int
        intensityCircle.setStrokeColor(animatedValue)
    }


    /**
     * ArgbEvaluator blends each colour channel separately from startColor to endColor over 150 ms.
     */
    fun animateStrokeColor(startColor: Int, endColor: Int) {
        val colorAnimator = ValueAnimator.ofObject(ArgbEvaluator (), startColor, endColor)
        colorAnimator.setDuration(150)
        colorAnimator.addUpdateListener { animator -> updateStrokeColor(animator) }
        colorAnimator.start()
    }


    /**
     * Sets the label text first, then picks the stroke colour from the tens digit of progress.
     */
    fun updateIntensityLevel(progress: Int) {
        val intensityLabel = this.requireView().findViewById<AppCompatTextView>(R.id.ed_intensity_level_txt_label)
        intensityLabel.setText(getIntensityLabel(progress))
        val intensityCircle = this.requireView().findViewById<CircleView>(R.id.ed_intensity_level_circle)

        if (this.positive) {
            if (progress == -1) {
                this.animateStrokeColor(intensityCircle.getFillColor(), Color.rgb(226, 226, 226))
            } else {
                // For example, progress 45 gives 45/10 = 4, which is yellow. Values 0 to 9 give 0
                // and fall to else, which sets red at once without animating. Each animated case
                // starts from the circle's fill colour, not its current stroke.
                when (progress / 10) {
                    1 -> this.animateStrokeColor(intensityCircle.getFillColor(), Color.rgb(212, 82, 82))
                    2 -> this.animateStrokeColor(intensityCircle.getFillColor(), Color.rgb(255,103,103))//off red-pink
                    3 -> this.animateStrokeColor(intensityCircle.getFillColor(), Color.rgb(255,151,103))//orange
                    4 -> this.animateStrokeColor(intensityCircle.getFillColor(), Color.rgb(226, 220, 110))//yellow
                    5 -> this.animateStrokeColor(intensityCircle.getFillColor(), Color.rgb(132,202,98))
                    6 -> this.animateStrokeColor(intensityCircle.getFillColor(), Color.rgb(132,224,42))//green light
                    7 -> this.animateStrokeColor(intensityCircle.getFillColor(), Color.rgb(68,202,82))//green medium
                    8 -> this.animateStrokeColor(intensityCircle.getFillColor(), Color.rgb(68,176,130))//green teal
                    9 -> this.animateStrokeColor(intensityCircle.getFillColor(), Color.rgb(68,160,162))//teal
                    10 -> this.animateStrokeColor(intensityCircle.getFillColor(), Color.rgb(50,124,166))//blue
                    else -> intensityCircle.setStrokeColor(Color.rgb(212, 82, 82))
                }
            }
        } else {
            if (progress == -1) {
                this.animateStrokeColor(intensityCircle.getFillColor(), Color.rgb(226, 226, 226))
            } else {
                // Uses the same buckets in reverse, so 45 still maps to yellow, while 0 to 9 set
                // blue directly.
                when (progress / 10) {
                    1 -> this.animateStrokeColor(intensityCircle.getFillColor(), Color.rgb(50, 124, 166))
                    2 -> this.animateStrokeColor(intensityCircle.getFillColor(),Color.rgb(68,160,162))//teal
                    3 -> this.animateStrokeColor(intensityCircle.getFillColor(),Color.rgb(68,176,130))//green teal
                    4 -> this.animateStrokeColor(intensityCircle.getFillColor(), Color.rgb(68,202,82))//green medium
                    5 -> this.animateStrokeColor(intensityCircle.getFillColor(), Color.rgb(132,224,42))//green light
                    6 -> this.animateStrokeColor(intensityCircle.getFillColor(), Color.rgb(132,202,98))
                    7 -> this.animateStrokeColor(intensityCircle.getFillColor(), Color.rgb(226, 220, 110))//yellow
                    8 -> this.animateStrokeColor(intensityCircle.getFillColor(), Color.rgb(255,151,103))//orange
                    9 -> this.animateStrokeColor(intensityCircle.getFillColor(), Color.rgb(255,103,103))//off red-pink
                    10 -> this.animateStrokeColor(intensityCircle.getFillColor(), Color.rgb(212, 82, 82))
                    else -> intensityCircle.setStrokeColor(Color.rgb(50, 124, 166))
                }
            }
        }
    }

    /**
     * Returns a string resource id for ranges of ten. Anything outside 0 to 99, including 100 and
     * -1, falls to else and gives extreme.
     */
    fun getIntensityLabel(progress: Int): Int {
        return when (progress) {
            in 0..9 -> R.string.very_little
            in 10..19 -> R.string.a_little
            in 20..29 -> R.string.slight
            in 30..39 -> R.string.low_or_mild
            in 40..49 -> R.string.mild
            in 50..59 -> R.string.mild_to_moderate
            in 60..69 -> R.string.moderate
            in 70..79 -> R.string.moderately_high
            in 80..89 -> R.string.high
            in 90..99 -> R.string.high_to_extreme
            else -> R.string.extreme
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment must be hosted by Act_emotion_detector_flow, or this cast throws.
        flow = activity as Act_emotion_detector_flow

        // getString returns null for a missing key, so the !! on emotion or subEmotions throws.
        // getBoolean and getInt return defaults, so their !! cannot fail.
        if (arguments != null) {
            emotion = arguments?.getString("emotion")!!
            positive = arguments?.getBoolean("positive")!!
            subEmotions = arguments?.getString("subEmotions")!!
            edId = arguments?.getInt("ed_id")!!
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View{
        return inflater.inflate(R.layout.frag_tool_ed_intensity_level, container, false)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, so the fragment reacts to the broadcast only
        // while it is resumed.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(receiver)
    }

    /**
     * A new receiver object is built on each onResume, and that same object is the one onPause
     * unregisters.
     */
    lateinit var receiver: BroadcastReceiver
    override fun onResume() {
        super.onResume()
        val filter = IntentFilter(AppConstants.broadcastAction())

        flow.setNextButtonText(R.string.next)
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Checks the action again even though the filter already limits it. The progress
                // read here is the value at the moment the broadcast arrives.
                if (intent.action == AppConstants.broadcastAction()) {
                    val tags_frag = TagsFragment.newInstance(edId, emotion, positive, subEmotions, progress)
                    flow.addFragment(tags_frag, getString(R.string.tags))
                }
            }
        }
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(receiver, filter)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}

    /**
     * fromUser is ignored, so changes made in code also enable Next. progress is stored before the
     * colour update reads it.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progressValue: Int, fromUser: Boolean) {
        progress = progressValue
        val intensityValue = this.requireView().findViewById<AppCompatTextView>(R.id.ed_intensity_level_txt_value)
        intensityValue.text = progress.toString()
        updateIntensityLevel(progress)
        flow.setNextButtonEnabled(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ctx = requireActivity()

        val titleTten = view.findViewById<AppCompatTextView>(R.id.ed_intensity_level_txt)
        LevelTheme.applyLevelViewColor(ctx, titleTten)


        var rightRl = view.findViewById<RelativeLayout>(R.id.frag_ed_intensity_level_right_rl)
        val rightRlParams = rightRl.layoutParams
        // Sets width and height to half the real screen width each, which makes the right-hand
        // layout square.
        rightRlParams.width = CoachUtils.getRealScreenWidth(activity) / 2
        rightRl.layoutParams.height = CoachUtils.getRealScreenWidth(activity)/2

        var intensityCircle = this.requireView().findViewById<CircleView>(R.id.ed_intensity_level_circle)
        // Shows dark grey until the first progress change replaces it.
        intensityCircle.setStrokeColor(Color.DKGRAY)

        val textToSpeak = StringBuilder()
        val subEmotionsArray: JSONArray = JSONArray(subEmotions)
        // At most two sub-emotions are listed; a lone "not feeling any" entry lists none
        val subEmotionLength = if (subEmotionsArray.length() < 2) {
            // An empty array also reaches get(0), which throws JSONException. For example, ["Joy"]
            // gives 1, ["not feeling any" entry] gives 0 and a three-entry array gives 2.
            if (subEmotionsArray.get(0) == getString(R.string.im_not_feeling_any)) {
                0
            } else {
                subEmotionsArray.length()
            }
        } else {
            2
        }

        // With emotion Anger and sub-emotions Hurt and Fear, this builds the prompt, a space, then
        // "Anger + Hurt + Fear".
        textToSpeak.append(getString(R.string.how_much_strongly_feel)).append(" ")
        textToSpeak.append(emotion)

        if (subEmotionLength != 0) {
            textToSpeak.append(" + ")
            // Puts " + " between entries but not after the last one.
            for (i in 0..subEmotionLength - 1) {
                textToSpeak.append(subEmotionsArray.get(i))
                if (i != subEmotionLength - 1) {
                    textToSpeak.append(" + ")
                }
            }
        }

        // Next stays disabled until onProgressChanged first runs.
        flow.setNextButtonEnabled(false)

        // This is the same view that LevelTheme coloured earlier, so its text is replaced but its
        // colour is kept.
        val howMuchTextView = this.requireView().findViewById<AppCompatTextView>(R.id.ed_intensity_level_txt)
        howMuchTextView.text = textToSpeak.toString()

        val intensityBar = this.requireView().findViewById<AppCompatSeekBar>(R.id.ed_intensity_level_seekbar)
        // The listener is attached last, so the first progress callback finds the label, circle
        // and value views already in place.
        intensityBar.setOnSeekBarChangeListener(this)
    }
}
