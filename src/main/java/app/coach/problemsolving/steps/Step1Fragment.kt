/*
 * Runs the first step of a problem-solving flow, where the user types the problem while values for
 * later steps are passed along untouched. newInstance packs the problem, the possible solutions,
 * the chosen solution and two date values into the fragment arguments, and onCreate reads them
 * back into fields. The host activity's Next button stays disabled until the problem field holds
 * at least one character, which the TextWatcher callbacks enforce. While the fragment is resumed,
 * a local broadcast receiver waits for the activity's Next broadcast and opens Step2Fragment with
 * the typed text and the passed-along values, so the registration in onResume must be paired with
 * the removal in onPause.
 */
package app.coach.problemsolving.steps

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_jText
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_problem_solving.Act_problem_solving_flow
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import org.json.JSONObject

/**
 * The fragment is its own TextWatcher for the problem field, so onTextChanged can switch the
 * activity's Next button on and off.
 */
class Step1Fragment : BaseFragment(), TextWatcher {



    /**
     * Prefill for the problem field; when it is null, onViewCreated leaves the field as inflated.
     */
    private var problem: String? = null
    /**
     * Never shown or edited on this screen; it is only forwarded to Step2Fragment, along with
     * solution and the two dates below.
     */
    var possibleSolutions: String? = null
        private set
    var solution: String? = null
        private set
    /**
     * Stays -1 only when the fragment has no arguments; with arguments, getLong returns the stored
     * value, or 0 if the key is absent.
     */
    var untilDate = -1L
        private set

    var checkinDate = -1L
        private set

    //receives the "next" broadcast sent by the activity
    lateinit var bRec: BroadcastReceiver

    //reference to the underlying activity that holds this fragment
    lateinit var act: Act_problem_solving_flow
    ///////////////////////////////////////////////////////////

    /**
     * onCreate (override)
     * See [androidx.fragment.app.Fragment.onCreate]
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast throws ClassCastException under any other activity; setTitleResource,
        // setNextEnabled and openFragment all need this concrete type.
        act = getActivity() as Act_problem_solving_flow
        //sets needed variables that were passed in via newInstance
        if (arguments != null) {

            problem = arguments!!.getString(KEY_PROBLEM)
            possibleSolutions = arguments!!.getString(KEY_POSSIBLE_SOLUTIONS)
            solution = arguments!!.getString(KEY_SOLUTION)
            untilDate = arguments!!.getLong(KEY_UNTIL_DATE)
            checkinDate = arguments!!.getLong(KEY_CHECKIN_DATE)
        }
    }

    /**
     * onResume (override)
     * See [androidx.fragment.app.Fragment.onResume]
     */
    override fun onResume() {
        super.onResume()
        act.setTitleResource(R.string.next)
        val filter = IntentFilter(AppConstants.broadcastAction())

        // A new receiver is built on each resume, replacing the one onPause already unregistered.
        bRec = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == AppConstants.broadcastAction()) {
                    // The problem is read from the live text field, not from the problem field, so
                    // edits made on this screen are what reach step 2.
                    val frag = Step2Fragment.newInstance(
                        view!!.findViewById<AppCompatEditText>(R.id.comi_edittext_enter_problem).text.toString(),
                        possibleSolutions, solution, untilDate, checkinDate
                    )
                    val tag = getString(R.string.step_2)
                    act.openFragment(frag, tag)
                }
            }
        }
        act.setTitleResource(R.string.next)
        // Registered only while resumed, so a Next broadcast sent while another step is in front
        // does not reach this fragment.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(bRec, filter)
    }

    /**
     * onCreateView (override)
     * See [androidx.fragment.app.Fragment.onCreateView]
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.frag_problem_solving_step1, container, false)
    }

    /**
     * onViewCreated (override)
     * See [androidx.fragment.app.Fragment.onViewCreated]
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view!!.findViewById<AppCompatEditText>(R.id.comi_edittext_enter_problem).addTextChangedListener(this)

        view!!.findViewById<AppCompatTextView>(R.id.comi_txt_problem_solving_step_1_example).setText(
            CoachUtils.fromHtml(
                getString(R.string.problem_solving_step_1_example)
            )
        )
        val tipsBtn = view!!.findViewById<AppCompatButton>(R.id.problem_solving_step1_btn_tips)
        tipsBtn.setOnClickListener { v -> onTipsClicked(v) }
        LevelTheme.applyLevelButtonStyle(requireActivity(), tipsBtn)

        //disables next button
        act.setNextEnabled(false)

        // Runs after Next was disabled above: setting non-empty text fires onTextChanged, which
        // enables Next again, so a restored problem such as "chores" leaves Next enabled, while an
        // empty string leaves it off.
        if (problem != null) {
            view!!.findViewById<AppCompatEditText>(R.id.comi_edittext_enter_problem).setText(problem)
        }
    }

    /**
     * onDestroyView (override)
     * See [androidx.fragment.app.Fragment.onDestroyView]
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * onPause (override)
     * See [androidx.fragment.app.Fragment.onPause]
     */
    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume; bRec is already initialized here because
        // onResume always runs before onPause.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(bRec)
    }

    /**
     * onTextChanged (override)
     * See [android.text.TextWatcher.onTextChanged]
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        // Any non-empty text, even one space, enables Next; only a length of zero disables it.
        if (s!!.length == 0)
            act.setNextEnabled(false)
        else
            act.setNextEnabled(true)
    }

    /**
     * afterTextChanged (override)
     * See [android.text.TextWatcher.afterTextChanged]
     */
    override fun afterTextChanged(s: Editable?) {

    }

    /**
     * beforeTextChanged (override)
     * See [android.text.TextWatcher.beforeTextChanged]
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    /**
     * onTipsClicked
     * Triggers the Act_jText view to display the 1_tips section from the problem solving flow json
     * @param v - The view that was clicked
     */
    private fun onTipsClicked(v: View) {
        // The whole flow JSON is read and parsed on every tap; getString throws JSONException if
        // the 1_tips key is missing.
        val json = CoachUtils.readAssetText(
            requireActivity(),
            AppConstants.CONTENT_PATH + ToolIds.problemSolving() + "_flow.json"
        )
        val jsonObj = JSONObject(json)

        val tipsIntent = Intent(getActivity(), Act_jText::class.java)
        tipsIntent.putExtra(
            "content",
            jsonObj.getString("1_tips")
        )
        tipsIntent.putExtra("title", getString(R.string.tips))
        startActivity(tipsIntent)
    }

    companion object {

        //intent argument keys
        const val KEY_PROBLEM = "problem"
        /**
         * These key strings match Step2Fragment's keys, so both fragments read the same bundle
         * layout.
         */
        private const val KEY_SOLUTION = "solution"
        const val KEY_POSSIBLE_SOLUTIONS = "possible_solutions"
        private const val KEY_UNTIL_DATE = "until_date"
        private const val KEY_CHECKIN_DATE = "checkin_date"

        //creates an instance of this fragment with the given arguments
        fun newInstance(
            problem: String?,
            possibleSolutions: String?,
            solution : String?, untilDate : Long, checkinDate : Long
        ): Step1Fragment {
            val frag = Step1Fragment()
            val args = Bundle()
            // The keys written here must match the ones read in onCreate; a null problem is stored
            // as null and leaves the field unfilled.
            args.putString(KEY_PROBLEM, problem)
            args.putString(KEY_POSSIBLE_SOLUTIONS, possibleSolutions)
            args.putString(KEY_SOLUTION, solution)
            args.putLong(KEY_CHECKIN_DATE,checkinDate)
            args.putLong(KEY_UNTIL_DATE, untilDate)
            frag.arguments = args

            return frag
        }
    }
}
