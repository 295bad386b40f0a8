/*
 * Shows one questionnaire question read from a JSON asset, adds one button per answer, records the
 * chosen answer and moves on to the next question or to the results screen. Each question is a
 * fresh instance of this fragment, created through newInstance with the question index, the
 * answers collected so far and the sameChannel flag. onCreate restores these from saved state if
 * present, otherwise from the arguments. onResume registers a local broadcast receiver that calls
 * advance and works out whether this is the last question. onPause unregisters that receiver.
 */
package app.channel.questionary

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_channel_checking.Act_channel_checking_results
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_channel_checking.Act_chck_questionary
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.Data.TextItem

import org.json.JSONObject

class QuestionaryFragment : BaseFragment() {

    /**
     * Picks the JSON array to read and decides whether more than one question follows; when false,
     * the single question is always treated as the last.
     */
    private var sameChannel: Boolean = false // Either in same channel


    companion object {
        private const val ARG_QUESTION = "ARG_QUESTION"
        private const val ARG_Q_POINTS = "ARG_Q_POINTS"
        private const val ARG_SAME_CHANNEL = "ARG_SAME_CHANNEL"

        /**
         * The answers list is stored as a Serializable, so the list built up by earlier questions
         * travels on to the next fragment.
         */
        fun newInstance(
            sameChannel: Boolean,
            question: Int,
            points: ArrayList<TextItem>?
        ): QuestionaryFragment {
            val fragment = QuestionaryFragment()
            val args = Bundle()
            args.putInt(ARG_QUESTION, question)
            args.putSerializable(ARG_Q_POINTS, points)
            args.putBoolean(ARG_SAME_CHANNEL, sameChannel)
            fragment.arguments = args
            return fragment
        }
    }

    private var questionIndex = 0 // Index of question
    private var points: ArrayList<TextItem>? = null // Answers points sent to results

    lateinit var broadcastReceiver: BroadcastReceiver
    private var isLastQuestion = false

    private var identifier: String = ""


    private var channelActivity: Act_chck_questionary? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host must be an Act_chck_questionary; the cast throws otherwise.
        channelActivity = activity as Act_chck_questionary


        // Saved state takes precedence over arguments, so the index and answers written by
        // onSaveInstanceState survive recreation.
        if (savedInstanceState != null) {
            questionIndex = savedInstanceState.getInt(ARG_QUESTION)
            points =
                savedInstanceState.getSerializable(ARG_Q_POINTS) as ArrayList<TextItem>?
            sameChannel = savedInstanceState.getBoolean(ARG_SAME_CHANNEL)
        } else if (arguments != null) {
            questionIndex = requireArguments().getInt(ARG_QUESTION)
            points = arguments?.getSerializable(ARG_Q_POINTS) as
                    ArrayList<TextItem>?
            sameChannel = arguments?.getBoolean(ARG_SAME_CHANNEL)!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.frag_chck_questionary, container, false)
    }

    override fun onPause() {
        super.onPause()
        // Matches the registration in onResume; a new receiver is created on every resume, so each
        // register call has this one unregister.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver)
    }

    override fun onResume() {
        super.onResume()
        val intentFilter = IntentFilter(AppConstants.broadcastAction())
        // Any broadcast with the app's action advances without recording an answer, since it calls
        // advance rather than saveAnswerAndAdvance.
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == AppConstants.broadcastAction()) {
                    advance()
                }
            }
        }
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
            broadcastReceiver,
            intentFilter
        )

        // Is this last question to know if when pressed we go to results
        if (sameChannel) {
            // For example, if getTotalQuestions returns 3, index 2 is the last because 2 + 1 == 3.
            if (questionIndex + 1 == AppConstants.getTotalQuestions()) {
                isLastQuestion = true
            }
        } else {
            isLastQuestion = true
        }


    }

    /**
     * Uses the same three keys as the arguments, so onCreate reads either source the same way.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(ARG_QUESTION, questionIndex)
        outState.putSerializable(ARG_Q_POINTS, points)
        outState.putBoolean(ARG_SAME_CHANNEL, sameChannel)
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadQuestion()
        // The host's submit button stays disabled; progress comes only from the answer buttons or
        // the broadcast.
        channelActivity!!.setSubmitEnabled(false) // disable the submit button
    }

    private fun onAnswerClick(`object`: JSONObject, view: View) {
        // The chosen answer's identifier is kept in a field because updateAnswers reads it from
        // there.
        identifier = `object`.getString("identifier")
        saveAnswerAndAdvance()
    }

    /**
     * Keeps at most one entry per question index: an existing entry is replaced in place so the
     * order is kept, otherwise a new entry is appended. For example, [(0,"me"),(1,"a")] with "b"
     * chosen at index 1 becomes [(0,"me"),(1,"b")].
     */
    fun updateAnswers() {
        if (points == null) {
            points = ArrayList()
        }
        var pointIndex = 0
        var questionAnswered = false
        for (answeredQuestion in points!!) {
            if (answeredQuestion.index == questionIndex) {
                // Remove then insert at the same position acts as a replacement; the break right
                // after means the loop never continues over the changed list.
                points!!.removeAt(pointIndex)
                points!!.add(pointIndex, TextItem(questionIndex, identifier))
                questionAnswered = true
                break
            }
            pointIndex++
        }
        if (!questionAnswered) {
            points!!.add(TextItem(questionIndex, identifier))
        }
    }

    fun saveAnswerAndAdvance() {
        updateAnswers()
        advance()
    }

    fun loadQuestion() {
        val resources = resources
        val padding = resources.getDimensionPixelSize(R.dimen.padding_large)
        // The whole channel-checking asset is read and parsed again every time a question loads.
        val tText = CoachUtils.readAssetText(requireActivity(), AppConstants.CONTENT_PATH + ToolIds.channelChecking() + ".json")
        val jObject = JSONObject(tText)


        val fine_tuning_questionary = if (sameChannel) {
            jObject.getJSONArray("same_channel_questionary")
        } else {
            jObject.getJSONArray("fine_tuning_questionary")
        }

        // In the same-channel flow, the first recorded answer sets the offset for every later
        // question. If that answer is "me", index N reads entry N; for example, index 1 with any
        // other first answer reads entry 3.
        val currentQuestionObject: JSONObject = if (sameChannel) {
            if (questionIndex > 0) {
                if (points!![0]
                    .txt == "me"
                ) {
                    fine_tuning_questionary.getJSONObject(
                        questionIndex
                    )
                } else { // Otherwise the question sits two entries further on
                    fine_tuning_questionary.getJSONObject(questionIndex + 2)
                }
            } else {
                fine_tuning_questionary.getJSONObject(questionIndex)
            }
        } else {
            fine_tuning_questionary.getJSONObject(questionIndex)
        }
        val questionTV = requireView().findViewById<View>(R.id.txt_question) as AppCompatTextView
        questionTV.text = CoachUtils.fromHtml(currentQuestionObject.getString("question"))
        val answers = currentQuestionObject.getJSONArray("answers")
        val margin = resources.getDimensionPixelSize(R.dimen.padding_large)
        // One params object is shared by every button, giving side and bottom margins but no top
        // margin.
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.setMargins(margin, 0, margin, margin)
        // Buttons are appended to ll_buttons in the order of the JSON answers array.
        for (index in 0 until answers.length()) {
            val answer = answers.getJSONObject(index)
            val currentButton = AppCompatButton(requireActivity())
            currentButton.setPadding(padding, 0, padding, 0)
            currentButton.layoutParams = params
            currentButton.text = answer.getString("text")
            // Talk back
            currentButton.contentDescription =
                answer.getString("text") + " " + getString(R.string.select_and_continue)


            currentButton.setTextColor(Color.WHITE)

            LevelTheme.applyLevelButtonStyle(channelActivity!!, currentButton)


            currentButton.isAllCaps = false
            // stateListAnimator exists only from API 21; clearing it removes the default press
            // elevation animation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                currentButton.stateListAnimator = null
            }

            currentButton.typeface =
                ResourcesCompat.getFont(requireActivity(), R.font.font_semibold)
            // The dimension is already in pixels, so COMPLEX_UNIT_PX stops the size from being
            // scaled a second time.
            currentButton.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimensionPixelSize(R.dimen.txt_normal).toFloat()
            )


            // Each listener captures its own answer object, so a click records the answer shown on
            // that button.
            currentButton.setOnClickListener { view -> onAnswerClick(answer, view) }
            requireView().findViewById<LinearLayout>(R.id.ll_buttons).addView(currentButton)
        }
    }

    /**
     * On the last question, opens the results screen with the answers and finishes the host
     * activity. Otherwise it asks the host to show the next question's fragment. The title is
     * one-based: moving from index 0 to index 1 gives "question 2 of" the total.
     */
    fun advance() {
        if (isLastQuestion) {
            val intent = Intent(activity, Act_channel_checking_results::class.java)
            // The same_channel extra comes from the host activity's own flag, not from this
            // fragment's field.
            intent.putExtra("same_channel", channelActivity!!.sameChannel)
            intent.putExtra("q_points", points)
            startActivity(intent)
            activity?.finish()
        } else {
            val newQuestionIndex = questionIndex + 1
            val title =
                getString(R.string.question) + " " + (newQuestionIndex + 1) + " " + getString(R.string.of) + " " + AppConstants.getTotalQuestions()
            // The same answers list is handed to the next fragment, so the answers keep building
            // up across the questions.
            val newFragment = newInstance(
                sameChannel,
                newQuestionIndex,
                points
            )

            channelActivity!!.showFragment(
                newFragment,
                title
            )
        }
    }
}
