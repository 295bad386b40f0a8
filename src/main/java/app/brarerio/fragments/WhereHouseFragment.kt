/*
 * Collects a free-text answer about safe places in the home: it renders intro rich text from a
 * JSON asset, fills an edit field from the host activity's reasonsForLiving, and keeps the host's
 * Next button enabled only while the field holds text. When the app's broadcast action arrives
 * while resumed, it copies the field text back into reasonsForLiving and shows
 * WhereOutsideFragment. Because that activity field is both the starting value and the saved
 * result, coming back to this step shows the last saved answer.
 */
package app.brarerio.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import app.res.ViewIds

import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_my_safety_plan.Act_my_safety_plan_creation
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.CC.EditTextLoseFocus
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds

import org.json.JSONObject

class WhereHouseFragment : BaseFragment() {

    /**
     * Set in onCreate; holds the shared answer field and the Next button.
     */
    lateinit var act:Act_my_safety_plan_creation
    /**
     * Created in each onResume and unregistered in onPause.
     */
    private var receiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Throws ClassCastException under any host other than Act_my_safety_plan_creation.
        act  = activity as Act_my_safety_plan_creation
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.frag_where_house, container, false)
    }

    override fun onPause() {
        // The safe call skips unregistering when the fragment has no activity.
        activity?.unregisterReceiver(receiver)
        super.onPause()
    }
    override fun onResume() {
        super.onResume()
        // Only intents whose action is AppConstants.broadcastAction() are delivered to the
        // receiver.
        val filter = IntentFilter(AppConstants.broadcastAction())
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action
                // On the broadcast action, save the text and show the next fragment
                if (action == AppConstants.broadcastAction()) {
                    // Save text
                    val where = requireView().findViewById<EditTextLoseFocus>(ViewIds.where_house_edit).text.toString()
                    // The text is saved on the activity before navigation, so the next fragment
                    // and a later return see it.
                    act.reasonsForLiving = where
                    // Moves on to the outside places step under the where_to_go title.
                    val nextFrag = WhereOutsideFragment()
                    val title = getString(R.string.where_to_go)
                    act.showFragment(nextFrag, title)
                }
            }
        }
        // Registers only when attached to an activity, matching the safe call in onPause.
        activity?.registerReceiver(receiver, filter)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Disable Next button while edittext is empty
        requireView().findViewById<EditTextLoseFocus>(ViewIds.where_house_edit)
                .addTextChangedListener(object : TextWatcher {
                    // Example: deleting the last character leaves cs empty, so Next is disabled
                    // and grayed; typing one letter enables it and turns it white. The watcher is
                    // added before the setText below, so the restored text sets the button state
                    // straight away.
                    override fun onTextChanged(cs: CharSequence, start: Int,
                                               before: Int, count: Int) {
                        if (cs.isEmpty()) {
                            act.nextButton.isEnabled = false
                            act.nextButton.setTextColor(Color.DKGRAY)
                        } else {
                            act.nextButton.isEnabled = true
                            act.nextButton.setTextColor(Color.WHITE)
                        }
                    }
                    // Only the text after each change matters, so this callback does nothing.
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int,
                                                   after: Int) {}
                    // Unused callback; the state is handled in onTextChanged.
                    override fun afterTextChanged(s: Editable) {}
                })
        // Read intro asset
        val wrongString = CoachUtils.readAssetText(
                act, AppConstants.CONTENT_PATH+ ToolIds.myBrareRio()+".json")
        // JSONObject throws JSONException if the asset text is not valid JSON.
        val json = JSONObject(wrongString)
        // getString throws JSONException if the intro_where_home key is missing.
        val intro = json.getString("intro_where_home")
        // And render the rich text version
        val inflater = requireActivity().layoutInflater
        val container = requireView().findViewById<LinearLayout>(ViewIds.where_house_container)
        // Renders the intro text into the container with normal text size, large padding and black
        // text.
        ContentRenderer.renderContent(requireActivity(),inflater,
                container, intro, R.dimen.txt_normal, R.dimen.padding_large,
                android.R.color.black, false)
        // Set text
        requireView().findViewById<EditTextLoseFocus>(ViewIds.where_house_edit).setText(act.reasonsForLiving)

        val handler = Handler()
        // The hint is posted to be announced 300 ms after the view is set up.
        handler.postDelayed({ announceHint(view) }, 300)
    }
    private fun announceHint(view: View){
        // Speaks the screen's topic to accessibility services.
        view.announceForAccessibility(
                getString(R.string.safe_places_in_your_home))
    }
}
