/*
 * Fourth step of a problem-solving flow: the user types a solution, and the problem, possible
 * solutions, solution and two dates from the arguments are carried forward to step 5. The host
 * Act_problem_solving_flow drives navigation. This fragment keeps Next disabled until the edit box
 * holds text. Between onResume and onPause it listens for the activity's local broadcast and then
 * opens ProblemSolvingStep5Fragment, built from the current text. A tips button reads step 4's
 * tips from a JSON asset and shows them in Act_jText.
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_jText
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_problem_solving.Act_problem_solving_flow
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import org.json.JSONObject

class ProblemSolvingStep4Fragment : BaseFragment(), TextWatcher {

    /**
     * Assigned in onCreate by casting the host activity, so hosting this fragment in any other
     * activity throws there; used to toggle Next, set the title and open step 5.
     */
    lateinit var act: Act_problem_solving_flow



    /**
     * A new receiver is created and registered on every onResume, and onPause unregisters it, so
     * step 5 can only be opened while this screen is in the foreground.
     */
    lateinit var bRec: BroadcastReceiver

    /**
     * Text to prefill the edit box, or null for an empty box; it is read only in onViewCreated.
     */
    private var solution: String? = null

    /**
     * Keeps -1 only when no arguments were given, since newInstance always stores both dates; both
     * dates are passed to step 5 unchanged.
     */
    var untilDate = -1L
        private set

    var checkinDate = -1L
        private set



    /**
     * Declared lateinit, so with no arguments it stays unset and the broadcast handler would throw
     * when it reads it.
     */
    lateinit var problem : String



    lateinit var possible_solutions : String



    private fun openTips() {
        // The asset path is CONTENT_PATH plus the problem-solving tool id plus "_flow.json".
        // JSONObject throws on invalid JSON, and getString throws if the "4_tips" key is missing.
        val raw = CoachUtils.readAssetText(requireActivity(), AppConstants.CONTENT_PATH + ToolIds.problemSolving() + "_flow.json")
        val json = JSONObject(raw)

        val intent = Intent(activity, Act_jText::class.java)
        intent.putExtra("content", json.getString("4_tips"))
        intent.putExtra("title", getString(R.string.tips))
        startActivity(intent)
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        act = activity as Act_problem_solving_flow

        arguments?.let {

            // The !! makes onCreate throw if newInstance was given a null problem, and the same
            // holds for possible_solutions.
            problem = it.getString("problem")!!

            possible_solutions = it.getString("possible_solutions")!!

            solution = it.getString("solution")
            untilDate = it.getLong("until_date")
            checkinDate = it.getLong("checkin_date")
        }
    }



    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_problem_solving_step4, container, false)
    }



    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume; the receiver is always initialized here because
        // onResume runs before any onPause.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(bRec)
    }


    override fun onResume() {
        super.onResume()



        val f = IntentFilter(AppConstants.broadcastAction())
        // On the activity's broadcast, move on to step 5 with the entered solution
        bRec = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == AppConstants.broadcastAction()) {
                    // The solution is read from the edit box when the broadcast arrives, not from
                    // the solution field, so the latest typed text goes to step 5.
                    val fragment = ProblemSolvingStep5Fragment.newInstance(

                        problem,
                        possible_solutions,
                        requireView().findViewById<AppCompatEditText>(ViewIds.solution_edit).text.toString(),
                        untilDate,
                        checkinDate
                    )
                    act.openFragment(fragment, getString(R.string.step_5))
                }
            }
        }
        // Sets the activity's action label to Next each time the screen resumes.
        act.setTitleResource(R.string.next)

        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(bRec, f)
    }



    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Any non-empty text enables Next, including whitespace only; for example "  " enables it,
        // while clearing the box disables it.
        if (s!!.isEmpty()) {
            act.setNextEnabled(false)
        } else {
            act.setNextEnabled(true)
        }
    }
    override fun afterTextChanged(editable: Editable?) {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)



        view.findViewById<AppCompatEditText>(ViewIds.solution_edit).addTextChangedListener(this)
        view.findViewById<AppCompatButton>(ViewIds.tips_button).setOnClickListener {
            openTips()
        }
        // Next starts disabled. Because the listener is added before setText, a non-empty
        // prefilled solution triggers onTextChanged and re-enables Next; reversing the order would
        // leave Next disabled with text in the box.
        act.setNextEnabled(false)
        if (solution != null) {
            view.findViewById<AppCompatEditText>(ViewIds.solution_edit).setText(solution)
        }
    }



    companion object Factory {
        /**
         * The keys written here must match the ones onCreate reads, and both dates are stored as
         * given.
         */
        fun newInstance(
            problem: String?,

            possibleSolutions: String?,
            solution: String?,
            untilDate: Long,
            checkinDate: Long
        ): ProblemSolvingStep4Fragment {
            val f = ProblemSolvingStep4Fragment()

            val b = Bundle()
            b.putString("problem", problem)

            b.putString("possible_solutions", possibleSolutions)
            b.putString("solution", solution)
            b.putLong("until_date", untilDate)
            b.putLong("checkin_date", checkinDate)
            f.arguments = b
            return f
        }
    }
}
