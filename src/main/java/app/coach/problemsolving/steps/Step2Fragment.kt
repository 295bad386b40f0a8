/*
 * Shows the second step of the problem-solving flow: an explanation loaded from the flow JSON
 * asset and a tips button, with the activity's Next button enabled from the start. The problem
 * text, possible solutions, chosen solution and two date values come in through newInstance
 * arguments and are passed to Step3InfoFragment unchanged. While the fragment is resumed, a local
 * receiver turns the activity's Next broadcast into a confirmation dialog with two checkboxes.
 * Continue becomes usable only when both boxes are checked, and pressing it dismisses the dialog
 * and opens step 3. The receiver is registered in onResume and removed in onPause, so the dialog
 * can only be triggered while this step is in front.
 */
package app.coach.problemsolving.steps

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_jText
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_problem_solving.Act_problem_solving_flow
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import org.json.JSONObject

class Step2Fragment : BaseFragment() {
    ///////////////////////////// VARIABLES //////////////
    lateinit var problem: String


    //receives the "next" broadcast sent by the activity
    lateinit var bRec: BroadcastReceiver
    /**
     * These four values are never shown here; they are only forwarded to step 3.
     */
    private var possibleSolutions: String? = null
    private var solution: String? = null
    private var untilDate = -1L
    private var checkinDate = -1L

    //reference to the underlying activity that holds this fragment
    lateinit var act: Act_problem_solving_flow


    /**
     * Listener for the user's own checkbox: b is its new state, and Continue is enabled only if
     * the partner box is also checked. For example, checking this box while the partner box is
     * unchecked leaves Continue disabled, with the black_light text colour.
     */
    private fun onUnderstandChecked(
        btnContinue: AppCompatButton,
        cbPartnerUnderstands: AppCompatCheckBox, compoundButton: CompoundButton,
        b: Boolean
    ) {
        // isEnabled is read back just below so the text colour follows the enabled state.
        btnContinue.isEnabled =
            b && cbPartnerUnderstands.isChecked
        if (btnContinue.isEnabled) {
            btnContinue.setTextColor(Color.WHITE)
        } else {
            btnContinue.setTextColor(
                ContextCompat.getColor(
                    act,
                    R.color.black_light
                )
            )
        }
    }

    /**
     * Mirror of onUnderstandChecked with the roles swapped; both listeners compute the same AND,
     * so whichever box changed last sets the button state.
     */
    private fun onPartnerUnderstandChecked(
        btnContinue: AppCompatButton,
        cbUnderstand: AppCompatCheckBox, compoundButton: CompoundButton,
        b: Boolean
    ) {
        btnContinue.isEnabled =
            b && cbUnderstand.isChecked
        if (btnContinue.isEnabled) {
            btnContinue.setTextColor(Color.WHITE)
        } else {
            btnContinue.setTextColor(
                ContextCompat.getColor(
                    act,
                    R.color.black_light
                )
            )
        }
    }


    /**
     * The dialog is dismissed before navigation so it does not stay over step 3; the five values
     * are passed in the order newInstance expects.
     */
    private fun onContinueClicked(dialog: AlertDialog?, v: View) {
        dialog?.dismiss()
        val frag = Step3InfoFragment.newInstance(problem,possibleSolutions,solution,untilDate, checkinDate)
        val tag = getString(R.string.step_3)
        act.openFragment(frag, tag)
    }

    private fun onCancelClicked(dialog: AlertDialog?, v: View) {
        dialog?.dismiss()
    }

    /**
     * jsonObj is the object parsed once in onViewCreated, so tapping tips does not read the asset
     * again; getString throws if 2_tips is missing.
     */
    private fun onTipsClicked(jsonObj: JSONObject, v: View) {
        val tipsIntent = Intent(getActivity(), Act_jText::class.java)
        tipsIntent.putExtra(
            "content",
            jsonObj.getString("2_tips")
        )
        tipsIntent.putExtra("title", getString(R.string.tips))
        startActivity(tipsIntent)
    }

    /**
     * Builds a fresh dialog for each Next broadcast, so no checkbox state carries over between
     * showings; Continue's state before the first checkbox change comes from the layout.
     */
    fun showAlertDialog() {
        val dialogBuilder = AlertDialog.Builder(requireActivity())

        // The parent is null because the dialog attaches the view itself through setView.
        val alertView = layoutInflater.inflate(R.layout.alert_problem_solving_step_2, null)
        val cbUnderstand =
            alertView.findViewById<AppCompatCheckBox>(R.id.alert_problem_solving_step_2_checkbox_understand)
        val cbPartnerUnderstands =
            alertView.findViewById<AppCompatCheckBox>(R.id.alert_problem_solving_step_2_checkbox_my_partner_understands)
        val btnContinue =
            alertView.findViewById<AppCompatButton>(R.id.alert_problem_solving_step_2_btn_continue)
        val btnCancel =
            alertView.findViewById<AppCompatButton>(R.id.alert_problem_solving_step_2_btn_cancel)
        dialogBuilder.setView(alertView)

        // Created before the listeners are set so the Continue and Cancel lambdas can capture this
        // dialog and dismiss it.
        val alertDialog = dialogBuilder.create()

        cbUnderstand.setOnCheckedChangeListener { compoundButton, b ->
            onUnderstandChecked(
                btnContinue, cbPartnerUnderstands, compoundButton, b
            )
        }
        cbPartnerUnderstands.setOnCheckedChangeListener { compoundButton, b ->
            onPartnerUnderstandChecked(
                btnContinue, cbUnderstand, compoundButton, b
            )
        }

        btnContinue.setOnClickListener { view -> onContinueClicked(alertDialog, view) }

        btnCancel.setOnClickListener { view -> onCancelClicked(alertDialog, view) }
        LevelTheme.applyLevelButtonStyle(requireActivity(), btnContinue)
        LevelTheme.applyLevelButtonStyle(requireActivity(), btnCancel)
        alertDialog.show()
    }
    ///////////////////////////////////////////////////////////


    //////////////////////////////////////////////////////////
    //////////////override methods/////////////////////////////
    //////////////////////////////////////////////////////////
    /**
     * onCreate (override)
     *
     * See [androidx.fragment.app.Fragment.onCreate]
     *
     * @param savedInstanceState The frag's saved state
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        act = getActivity() as Act_problem_solving_flow

        //sets needed variables that were passed in via newInstance
        if (arguments != null) {

            // The !! throws if the problem argument is missing or null, which is why newInstance
            // takes a non-null problem.
            problem = arguments!!.getString(KEY_PROBLEM)!!
            // Uses Step1Fragment's key, the same key newInstance writes with, so both must stay in
            // step.
            possibleSolutions = arguments!!.getString(Step1Fragment.KEY_POSSIBLE_SOLUTIONS)
            solution = arguments!!.getString(KEY_SOLUTION)
            untilDate = arguments!!.getLong(KEY_UNTIL_DATE)
            checkinDate = arguments!!.getLong(KEY_CHECKIN_DATE)
        }
    }

    /**
     * onCreateView (override)
     *
     * See [androidx.fragment.app.Fragment.onCreateView]
     *
     * @param inflater           The inflater
     * @param container          The container
     * @param savedInstanceState The frag's saved state
     * @return [View] The frag's view
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_problem_solving_step2, container, false)
    }

    /**
     * onViewCreated (override)
     *
     * See [androidx.fragment.app.Fragment.onViewCreated]
     *
     * @param view               The frag's view
     * @param savedInstanceState The frag's saved state
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Read once per view creation; the same parsed object serves the explanation under key 2
        // and the tips under key 2_tips.
        val json = CoachUtils.readAssetText(
            requireActivity(),
            AppConstants.CONTENT_PATH + ToolIds.problemSolving() + "_flow.json"
        )
        val jsonObj = JSONObject(json)
        //content explanation
        val localInflater = layoutInflater
        val infoContainer = view!!.findViewById<LinearLayout>(R.id.problem_solving_step2_layout_content)
        val explanationText = jsonObj.getString("2")
        // Renders the explanation text into the content container using the given text-size,
        // padding and colour resources.
        ContentRenderer.renderContent(
            requireActivity(),
            localInflater, infoContainer, explanationText,
            R.dimen.txt_normal,
            R.dimen.padding_large,
            android.R.color.black,
            false
        )

        val btnTips = view.findViewById<AppCompatButton>(R.id.comi_btn_problem_solving_step2_see_tips)
        btnTips.setOnClickListener { v -> onTipsClicked(jsonObj, v) }
    }

    /**
     * onResume (override)
     *
     * See [androidx.fragment.app.Fragment.onResume]
     */

    override fun onResume() {
        super.onResume()
        act.setTitleResource(R.string.next)
        val filter = IntentFilter(AppConstants.broadcastAction())

        bRec = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == AppConstants.broadcastAction()) {
                    // Step 3 is never opened directly from Next; only Continue inside this dialog
                    // opens it.
                    showAlertDialog()
                }
            }
        }
        act.setTitleResource(R.string.next)
        // Unlike step 1, Next is enabled with no input, because the only gate on this step is the
        // dialog's two checkboxes.
        act.setNextEnabled(true)
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(bRec, filter)


    }

    /**
     * onDestroyView (override)
     *
     * See [androidx.fragment.app.Fragment.onDestroyView]
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * onPause (override)
     *
     * See [androidx.fragment.app.Fragment.onPause]
     */
    override fun onPause() {
        super.onPause()


        // Pairs with onResume; once unregistered, a later Next broadcast cannot open this
        // fragment's dialog while another step is in front.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(bRec)
    }
    ///////////////////////////////////////////////////////////

    companion object {
        //intent argument keys
        const val KEY_PROBLEM = "problem"
        private const val KEY_SOLUTION = "solution"
        private const val KEY_UNTIL_DATE = "until_date"
        private const val KEY_CHECKIN_DATE = "checkin_date"

        //creates an instance of this fragment with the given arguments
        fun newInstance(
            problem: String,
            possibleSolutions: String?,
            solution: String?,
            untilDate: Long, checkinDate: Long
        ): Step2Fragment {
            val frag = Step2Fragment()
            val args = Bundle()
            // problem is non-null here, which matches the !! read in onCreate.
            args.putString(KEY_PROBLEM, problem)
            args.putString(Step1Fragment.KEY_POSSIBLE_SOLUTIONS, possibleSolutions)
            args.putString(KEY_SOLUTION, solution)
            args.putLong(KEY_UNTIL_DATE, untilDate)
            args.putLong(KEY_CHECKIN_DATE, checkinDate)
            frag.arguments = args
            return frag
        }
    }
}
