/*
 * Shows one multiple-choice question from a JSON asset, records the picked answer, and moves on
 * when the host activity sends a local broadcast. The question index, the list of answers so far
 * and the same-channel flag travel under the same three keys through the fragment arguments and
 * the saved-state bundle, so each new instance carries the earlier answers forward. Clicking a
 * radio button stores its identifier in the points list and enables submit. While resumed, a
 * receiver handles the broadcast by opening the results screen or by showing a new instance for
 * the next index. The host must be Act_chck_questionary.
 */
package app.channel.questionary

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_channel_checking.Act_channel_checking_results
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_channel_checking.Act_chck_questionary
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.Data.TextItem
import gov.va.mobilehealth.ncptsd.couplescoach.R
import org.json.JSONArray
import org.json.JSONObject

class QuestionaryFragment2: BaseFragment() {
    var questionaryActivity: Act_chck_questionary? = null
        private set
    var questionIndex = 0
        private set
    var points: ArrayList<TextItem>? = null
        private set
    private var identifier = ""
    private var sameChannel = false
    private var lastQuestion = false
    lateinit var bRec: BroadcastReceiver


    companion object {

        /**
         * The keys written here must match those read in onCreate and written in
         * onSaveInstanceState.
         */
        fun newInstance(samechannel: Boolean, questionIndex: Int, points: ArrayList<TextItem>?): QuestionaryFragment2 {
            val fragment = QuestionaryFragment2()
            val args  = Bundle()
            args.putInt("ARG_QUESTION", questionIndex)
            args.putSerializable("ARG_Q_POINTS", points)
            args.putBoolean("ARG_SAME_CHANNEL", samechannel)
            fragment.arguments = args
            return fragment
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if any other activity hosts this fragment, and the later non-null
        // assertions depend on this field being set here.
        questionaryActivity = activity as Act_chck_questionary
        // Saved state wins over the arguments, so a recreated fragment keeps answers chosen after
        // it was first created.
        if(savedInstanceState != null){
            questionIndex = savedInstanceState.getInt("ARG_QUESTION")
            points = savedInstanceState.getSerializable("ARG_Q_POINTS") as ArrayList<TextItem>?
            sameChannel = savedInstanceState.getBoolean("ARG_SAME_CHANNEL")
        }else{
            arguments?.let {
                questionIndex = it.getInt("ARG_QUESTION")
                points = it.getSerializable("ARG_Q_POINTS") as ArrayList<TextItem>?
                sameChannel = it.getBoolean("ARG_SAME_CHANNEL")
            }
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_chck_questionary, container, false)
    }

    override fun onPause() {
        super.onPause()
        // This pairs with the registration in onResume, so only a resumed fragment reacts to the
        // broadcast; onResume always runs before onPause, so the lateinit bRec is set by then.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(bRec)
      }


    override fun onResume() {
        super.onResume()
        val intentFilter = IntentFilter(AppConstants.broadcastAction())


        // A fresh receiver is built on each resume and replaces the earlier one held in bRec.
        bRec = object : BroadcastReceiver() {

            // A submitted answer leads to the results screen after the last question, else to the next question
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action
                if (action == AppConstants.broadcastAction()) {
                    if(isLastQuestion()){
                        val intent = Intent(activity, Act_channel_checking_results::class.java)
                        // This extra takes the activity's sameChannel flag, not this fragment's
                        // own field.
                        intent.putExtra("same_channel", questionaryActivity!!.sameChannel)
                        intent.putExtra("q_points", points)
                        startActivity(intent)
                        activity?.finish()
                    }else{
                        // The header counts from 1, so questionIndex 2 gives nextIndex 3 and the
                        // header reads question 4 of the total.
                        val nextIndex = questionIndex + 1
                        val header = getString(R.string.question) + " ${nextIndex+1} " + getString(R.string.of) + " ${AppConstants.getTotalQuestions()}"
                        // The same points list is passed on, so the next question adds its answer
                        // to the earlier ones.
                        var s = newInstance(isSameChannel(), nextIndex, points)
                        questionaryActivity!!.showFragment(s, header)
                    }
                }
            }
        }

        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
            bRec,
            intentFilter
        )
        // In same-channel mode a question is last when its index plus one equals the total; for
        // example, index 9 of 10. In the other mode every question counts as last, so a single
        // submit goes to the results.
        if(sameChannel){
            if(questionIndex + 1 == AppConstants.getTotalQuestions()) lastQuestion = true
        }else lastQuestion = true
    }

    override fun onSaveInstanceState(outState: Bundle) {

        outState.putInt("ARG_QUESTION", questionIndex)
        outState.putSerializable("ARG_Q_POINTS", points)
        outState.putBoolean("ARG_SAME_CHANNEL", sameChannel)
        super.onSaveInstanceState(outState)
    }

    /**
     * The question is built only after the view exists, because loadQuestion looks up views
     * through requireView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadQuestion()
        // Submit stays off until an answer is clicked, and commitAnswer then turns it on.
        questionaryActivity!!.setSubmitEnabled(false)
    }

    // Replaces the stored answer for the current question, or appends it
    fun saveAnswer(){
        if(points == null) points = ArrayList()
        var found = false

        // Example: with points [(0,a),(1,b)], questionIndex 1 and identifier c, the list becomes
        // [(0,a),(1,c)] and keeps its order; with questionIndex 2, (2,c) is appended instead.
        for(i in 0 until points!!.size){
            val qIndex = points!![i].index
            if(qIndex == questionIndex){
                 points!!.removeAt(i)
                points!!.add(i, TextItem(questionIndex, identifier))
                found = true
                break
            }
        }

        if(!found){
            points!!.add(TextItem(questionIndex, identifier))
        }
    }

    fun isSameChannel(): Boolean{
        return sameChannel
    }

    fun isLastQuestion(): Boolean{
        return lastQuestion
    }


    /**
     * The answer is saved before submit is enabled, so the list already holds it when the
     * broadcast arrives.
     */
    fun commitAnswer(){
        saveAnswer()
        questionaryActivity!!.setSubmitEnabled(true)

    }


    fun loadQuestion(){
        var radio: RadioButton
        val padding = resources.getDimensionPixelSize(R.dimen.padding_large)
        // The whole asset is read and parsed again each time the view is created.
        val assetData = CoachUtils.readAssetText(requireActivity(), AppConstants.CONTENT_PATH + ToolIds.channelChecking() + ".json")

        val jAll = JSONObject(assetData)
        val qData: JSONArray
        // The flag picks the array, and questionIndex indexes into it directly; an index past its
        // end makes getJSONObject throw.
        qData = if(sameChannel){
          jAll.getJSONArray("same_channel_questionary")
        }else{
            jAll.getJSONArray("fine_tuning_questionary")
        }

        val questionData = qData.getJSONObject(questionIndex)
        requireView().findViewById<AppCompatTextView>(ViewIds.fragChckQuestionaryQuestion).text = CoachUtils.fromHtml(questionData.getString("question"))
        val answers = questionData.getJSONArray("answers")
        val margin = resources.getDimensionPixelSize(R.dimen.padding_large)
        val lParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lParams.setMargins(margin, 0, margin, 0)


        val inflater = activity?.layoutInflater
        // The row is inflated with no parent and gets its layout params only inside the loop, so
        // with no answers it keeps the defaults from addView.
        val rgView = inflater!!.inflate(
            R.layout.item_questionary_checkbox, null)
        val radioGroup = rgView.findViewById<RadioGroup>(R.id.item_questionary_checkbox_radiogroup)
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
        val radioButton = group.findViewById<RadioButton>(checkedId)
        }
        for(i in 0 until answers.length()){
            val jA = answers.getJSONObject(i)
            rgView.layoutParams = lParams
            val title = jA.getString("text")
            radio = AppCompatRadioButton(requireActivity())
            radio.layoutParams = RadioGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
            radio.setPadding(0, padding , 0, padding)
            // The ids start at 100 and follow the answer order, so the third answer gets 102; each
            // id is unique within the group, which lets RadioGroup track the checked button.
            radio.id = i + 100
            radio.setTypeface(ResourcesCompat.getFont(requireActivity(), R.font.averta_regular))
            radio.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.txt_normal).toFloat())
            radio.text = title
            // The listener captures this answer's JSON object and reads its identifier only when
            // the button is clicked.
            radio.setOnClickListener {
                identifier = jA.getString("identifier")
                commitAnswer()
            }
            radioGroup.addView(radio)

        }

        // The group is appended to the container, and each call to loadQuestion adds one more
        // group.
        requireView().findViewById<LinearLayout>(ViewIds.fragChckQuestionaryPoints).addView(rgView)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

}
