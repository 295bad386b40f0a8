/*
 * Shows the introduction to step 3 of the problem-solving flow, rendered from the problem-solving
 * flow JSON in assets, and offers a button that opens a tips screen. It receives the same five
 * arguments as Step3Fragment. When the app's broadcast action arrives while this fragment is
 * resumed, it opens Step3Fragment with those values unchanged. Next is enabled on every resume
 * because there is nothing to fill in here.
 */
package app.coach.problemsolving.steps

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_jText
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_problem_solving.Act_problem_solving_flow
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import org.json.JSONObject

class Step3InfoFragment : BaseFragment() {

    /**
     * Set in onCreate by casting the host activity, so any other host activity causes a
     * ClassCastException.
     */
    lateinit var act : Act_problem_solving_flow
    var possibleSolutions : String? = null
        private set
    var solution : String? = null
        private set
    lateinit var problem : String
    var untilDate : Long = -1
        private set
    var checkinDate : Long = -1
        private set

    lateinit var bRec: BroadcastReceiver

    companion object {
        /**
         * The keys match those Step3Fragment uses, so values pass between the two fragments under
         * the same names.
         */
        fun newInstance(
            problem : String?,
            solutions : String?,
            solution: String?,
            untilDate : Long,
            checkinDate : Long
        ): Step3InfoFragment {
            val f = Step3InfoFragment()
            val b = Bundle()
            b.putString("problem", problem)
            b.putString("possible_solutions", solutions)
            b.putString("solution", solution)
            b.putLong("until_date", untilDate)
            b.putLong("checkin_date", checkinDate)
            f.arguments = b
            return f
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        act = activity as Act_problem_solving_flow
        arguments?.let {
            // problem must be present and non-null, or the !! throws.
            problem = it.getString("problem")!!
            possibleSolutions = it.getString("possible_solutions")
            solution = it.getString("solution")
            untilDate = it.getLong("until_date")
            checkinDate = it.getLong("checkin_date")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.frag_problem_solving_step3_info, container, false)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, so the receiver is active only while this
        // fragment is resumed.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(bRec)
    }

    override fun onResume() {
        super.onResume()

        val theFilter = IntentFilter(AppConstants.broadcastAction())

        //Map the intent filter to the receiver
        bRec = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == AppConstants.broadcastAction()) {
                    val nextFragment = Step3Fragment.newInstance(
                        problem,
                        possibleSolutions,
                        solution,
                        untilDate,
                        checkinDate
                    )
                    act.openFragment(nextFragment, getString(R.string.step_3))
                }
            }
        }
        act.setTitleResource(R.string.next)
        // Next is always enabled here, unlike Step3Fragment, which ties it to its text box.
        act.setNextEnabled(true)
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(bRec, theFilter)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Load the content from a JSON file in assets
        val contentJson = CoachUtils.readAssetText(requireActivity(), AppConstants.CONTENT_PATH + ToolIds.problemSolving() + "_flow.json")
        val contentObject = JSONObject(contentJson)
        // The entry under key "3" supplies this step's body, drawn into the content layout with
        // normal text size, large padding and black text.
        ContentRenderer.renderContent(
            requireActivity(), layoutInflater, view.findViewById<LinearLayout>(R.id.problem_solving_step3_info_layout_content), contentObject.getString("3"),
            R.dimen.txt_normal, R.dimen.padding_large, android.R.color.black, false)

        // The parsed object is captured by the click handler, so the tips come from the same file
        // contents without reading the asset again.
        view.findViewById<View>(R.id.btn_tips).setOnClickListener { onTipsClick(contentObject, it) }
    }

    private fun onTipsClick(contentObject : JSONObject, v : View) {
        // Opens Act_jText with the "3_tips" entry as its content and the tips string as its title.
        // getString throws JSONException if the key is absent.
        val i = Intent(activity, Act_jText::class.java)
        i.putExtra("content", contentObject.getString("3_tips"))
        i.putExtra("title", getString(R.string.tips))
        startActivity(i)
    }
}
