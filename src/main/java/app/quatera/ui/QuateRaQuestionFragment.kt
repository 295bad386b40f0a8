/*
 * Runs one question of a multi-step rating quiz inside Act_love_quiz_flow. It loads the question
 * text from a JSON asset, lets the user pick a score on a slider, and shows a label and ring color
 * for that score. Answers are kept in a list of Range entries that each question fragment hands to
 * the next through newInstance, so the list grows across the flow. A local broadcast, received
 * only while the fragment is resumed, calls advanceQuestion. That method saves the slider value
 * and then either shows the next question or, on the last one, opens the results screen.
 */
package app.quatera.ui

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.github.pavlospt.CircleView
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_love_quiz.Act_love_quiz_flow
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_love_quiz.Act_love_quiz_results
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Range
import gov.va.mobilehealth.ncptsd.couplescoach.R
import org.json.JSONArray

class QuateRaQuestionFragment : BaseFragment(), SeekBar.OnSeekBarChangeListener {

	companion object {
		fun newInstance(questionIndex: Int, points: ArrayList<Range>?): QuateRaQuestionFragment {
			val fragment = QuateRaQuestionFragment()
			fragment.arguments = Bundle().also {
				it.putInt("ARG_QUESTION", questionIndex)
				it.putSerializable("ARG_Q_POINTS", points)
			}
			return fragment
		}
	}

	/**
	 * Host activity, cast in onCreate. The fragment must be attached to Act_love_quiz_flow, or
	 * that cast throws.
	 */
	private var flowActivity: Act_love_quiz_flow? = null
	private var questionIndex = 0
	/**
	 * Answers so far, one Range per question, keyed by question index in first. The list is shared
	 * with later fragments and with the results screen.
	 */
	private var points: ArrayList<Range>? = null

	/**
	 * True only for the final question. It is set in onResume, and advanceQuestion uses it to
	 * choose between finishing and moving on.
	 */
	private var lastQuestion: Boolean = false
	lateinit var bRec: BroadcastReceiver

	/**
	 * Each getter looks the view up again through requireView. These are usable only while the
	 * view exists, between onViewCreated and onDestroyView.
	 */
	private val view_question_slider: SeekBar get() = requireView().findViewById(R.id.view_question_slider)
	private val view_question_image_container: View get() = requireView().findViewById(R.id.view_question_image_container)
	private val view_question_header: TextView get() = requireView().findViewById(R.id.view_question_header)
	private val view_question_bottom_header: TextView get() = requireView().findViewById(R.id.view_question_bottom_header)
	private val view_question_bottom_question: TextView get() = requireView().findViewById(R.id.view_question_bottom_question)
	private val view_question_score_circle: CircleView get() = requireView().findViewById(R.id.view_question_score_circle)
	private val view_question_score: TextView get() = requireView().findViewById(R.id.view_question_score)
	private val view_question_score_text: TextView get() = requireView().findViewById(R.id.view_question_score_text)


	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		flowActivity = activity as Act_love_quiz_flow

		// Saved state takes priority over the arguments, restoring the index and answer list
		// written by onSaveInstanceState.
		if (savedInstanceState != null) {
			questionIndex = savedInstanceState.getInt("ARG_QUESTION")
			points = savedInstanceState.getSerializable("ARG_Q_POINTS") as ArrayList<Range>?
		} else {
			arguments?.let {
				questionIndex = it.getInt("ARG_QUESTION")
				points = it.getSerializable("ARG_Q_POINTS") as ArrayList<Range>
			}
		}
	}


	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		outState.putInt("ARG_QUESTION", questionIndex)
		outState.putSerializable("ARG_Q_POINTS", points)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.frag_love_quiz_questionary, container, false)

	override fun onPause() {
		super.onPause()
		// Paired with the registration in onResume, so only the fragment that is currently resumed
		// reacts to the advance broadcast.
		LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(bRec)
	}

	override fun onResume() {
		super.onResume()
		// Example: with a question count of 3, index 2 gives 2 + 1 == 3, so this is the last
		// question.
		if (questionIndex + 1 == AppConstants.getQuestionCount()) lastQuestion = true

		val filter = IntentFilter(AppConstants.broadcastAction())
		bRec = object : BroadcastReceiver() {
			override fun onReceive(context: Context, intent: Intent) {
				if (intent.action == AppConstants.broadcastAction()) advanceQuestion()
			}
		}
		LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(bRec, filter)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		view_question_slider.setOnSeekBarChangeListener(this)
		// Half the real screen width is used for both sides, which keeps the image container
		// square.
		val sideLength = CoachUtils.getRealScreenWidth(activity) / 2
		view_question_image_container.layoutParams.width = sideLength
		view_question_image_container.layoutParams.height = sideLength
		view_question_header.text = CoachUtils.fromHtml(getString(R.string.how_loved_would_you_feel))
		// The asset is a JSON array with one object per question. The object at questionIndex
		// supplies the header and the question text.
		val raw = CoachUtils.readAssetText(requireActivity(), AppConstants.CONTENT_PATH + ToolIds.quateRa() + ".json")
		val json = JSONArray(raw).getJSONObject(questionIndex)
		view_question_bottom_header.text = CoachUtils.fromHtml(json.getString("header"))
		view_question_bottom_question.text = CoachUtils.fromHtml(json.getString("question"))

		// Starts the ring at the same color updateScoreDisplay uses for a score of -1, animating
		// from the circle's fill color.
		animateStrokeColor(view_question_score_circle.fillColor, Color.rgb(226, 226, 226))
		// Stays disabled until the slider reports a progress change.
		flowActivity!!.setNextButtonEnabled(false)
	}


	override fun onDestroyView() {
		super.onDestroyView()
	}

	
	/**
	 * Runs on each animation frame. The animated value is the ARGB int that ArgbEvaluator
	 * interpolated between the two colors.
	 */
	private fun updateStrokeColor(valueAnimator: ValueAnimator) {
		val circleView = view_question_score_circle
		val color = valueAnimator.animatedValue as Int
		circleView.strokeColor = color
	}

	override fun onStartTrackingTouch(seekBar: SeekBar?) {}

	override fun onStopTrackingTouch(seekBar: SeekBar?) {}

	/**
	 * Fires for user and programmatic changes alike. Each change updates the number, label and
	 * color and enables the next button.
	 */
	override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
		view_question_score.text = progress.toString()
		updateScoreDisplay(progress)
		flowActivity!!.setNextButtonEnabled(true)
	}


	/**
	 * Replaces the first entry for this question in place, keeping its position, or appends one
	 * when none exists. Example: with points [(0,30),(1,50)], index 1 and slider 70, the list
	 * becomes [(0,30),(1,70)].
	 */
	fun saveAnswer() {
		if (this.points == null) {
			// Created on demand, so a question started with a null list still records its answer.
			this.points = ArrayList()
		}
		var found = false
		for (i in this.points!!.indices) {
			val point = this.points!![i]
			if (point.first != questionIndex) {
				continue
			}
			this.points!!.removeAt(i)
			this.points!!.add(i, Range(questionIndex, view_question_slider.progress))
			found = true
			break
		}
		if (!found) {
			this.points!!.add(Range(questionIndex, view_question_slider.progress))
		}
	}

	/**
	 * Picks the ring color by tens band using integer division: 45 / 10 gives band 4, and 100
	 * gives 10. Scores 0 to 9 divide to 0, match no band and fall to else, which sets the stroke
	 * color at once without animating.
	 */
	fun updateScoreDisplay(score: Int) {
		view_question_score_text.setText(getScoreLabel(score))
		when {
			score == -1 -> animateStrokeColor(view_question_score_circle.fillColor, Color.rgb(226, 226, 226))
			score / 10 == 1 -> animateStrokeColor(view_question_score_circle.fillColor, Color.rgb(212, 82, 82))
			score / 10 == 2 -> animateStrokeColor(view_question_score_circle.fillColor, Color.rgb(255, 103, 103))
			score / 10 == 3 -> animateStrokeColor(view_question_score_circle.fillColor, Color.rgb(255, 151, 103))
			score / 10 == 4 -> animateStrokeColor(view_question_score_circle.fillColor, Color.rgb(226, 220, 110))
			score / 10 == 5 -> animateStrokeColor(view_question_score_circle.fillColor, Color.rgb(132, 202, 98))
			score / 10 == 6 -> animateStrokeColor(view_question_score_circle.fillColor, Color.rgb(132, 224, 42))
			score / 10 == 7 -> animateStrokeColor(view_question_score_circle.fillColor, Color.rgb(68, 202, 82))
			score / 10 == 8 -> animateStrokeColor(view_question_score_circle.fillColor, Color.rgb(68, 176, 130))
			score / 10 == 9 -> animateStrokeColor(view_question_score_circle.fillColor, Color.rgb(68, 160, 162))
			score / 10 == 10 -> animateStrokeColor(view_question_score_circle.fillColor, Color.rgb(50, 124, 166))
			else -> view_question_score_circle.strokeColor = Color.rgb(212, 82, 82)
		}
		// Spoken description for accessibility services: the number, its label text and the slider
		// range hint.
		view_question_slider.contentDescription = "$score " + " " + getString(getScoreLabel(score)) + " " + getString(R.string.slider_selecting_value_0_100)
	}

	/**
	 * Animates the ring's stroke color from colorFrom to colorTo over 150 ms.
	 */
	fun animateStrokeColor(colorFrom: Int, colorTo: Int) {
		if (view_question_score_circle != null) {
			val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), colorFrom, colorTo)
			colorAnimation.duration = 150 // milliseconds
			colorAnimation.addUpdateListener { updateStrokeColor(it) }
			colorAnimation.start()
		}
	}

	/**
	 * Maps a score to a label string resource. Zero has its own label, then come bands of twenty;
	 * for example, 45 falls in 40 to 59 and gives somewhat_loved. Scores of 80 and above, and any
	 * value outside the listed ranges, give very_loved.
	 */
	fun getScoreLabel(score: Int): Int {
		return when {
			score == 0 -> R.string.not_loved
			1 <= score && score < 20 -> R.string.a_tiny_bit_loved
			20 <= score && score < 40 -> R.string.a_little_loved
			40 <= score && score < 60 -> R.string.somewhat_loved
			60 <= score && score < 80 -> R.string.loved_a_lot
			else -> R.string.very_loved
		}
	}

	/**
	 * The answer is saved first, so both branches pass on a list that includes this question.
	 */
	fun advanceQuestion() {
		saveAnswer()
		if (lastQuestion) {
			// On the final question, this processes goal check-ins, reports RESULT_OK to the
			// activity that started the flow, opens the results screen with all answers, and
			// finishes the flow activity.
			CoachHelpers.processGoalCheckIns(requireActivity().application, requireActivity())
			activity?.setResult(Activity.RESULT_OK)
			Intent(activity, Act_love_quiz_results::class.java).let {
				it.putExtra("q_points", points)
				it.putExtra("fromNone", flowActivity!!.getFromNone())
				startActivity(it)
			}
			activity?.finish()
		} else {
			val nextQuestionIndex = questionIndex + 1
			// Builds the header for the next question, counting from one. At index 0 the next
			// index is 1, and the header reads item 2 of the total count.
			val header = "${getString(R.string.item)} ${nextQuestionIndex + 1} ${getString(R.string.of)} ${AppConstants.getQuestionCount()}"
			val nextFragment = newInstance(nextQuestionIndex, points)
			flowActivity!!.showFragment(nextFragment, header)
		}
	}
}
