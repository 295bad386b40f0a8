/*
 * Shows the last planning step, a free-text field whose value is kept on the host activity as
 * emergencyNotes. When the view is created it renders the "intro_where_outside" text from a JSON
 * asset and puts the saved notes back into the field. A text watcher keeps the host's next button
 * on or off to match the field. On the app's broadcast action, received only while resumed, it
 * copies the field back to emergencyNotes and shows EndBrareRioFragment, so returning to this step
 * restores what was typed.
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
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.CC.EditTextLoseFocus
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.R
import org.json.JSONObject

class WhereOutsideFragment : BaseFragment() {
    /**
     * Assigned in onCreate by casting the attached activity, which owns emergencyNotes and the
     * next button.
     */
    lateinit var act: Act_my_safety_plan_creation
    private var navReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        act = activity as Act_my_safety_plan_creation
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_where_outside, container, false)
    }

    override fun onPause() {
        // Pairs with the registration in onResume, so the field is only saved and the step only
        // changed while the fragment is resumed.
        activity?.unregisterReceiver(navReceiver)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter(AppConstants.broadcastAction())
        // The host activity broadcasts this action to move on to the next step
        navReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == AppConstants.broadcastAction()) {
                    // The text is stored before navigating, while the field's view still exists,
                    // so that setText in onViewCreated can restore it later.
                    act.emergencyNotes = (getCachedView(ViewIds.where_outside_edit) as EditTextLoseFocus).text.toString()
                    act.showFragment(EndBrareRioFragment(), getString(R.string.finished_planning))
                }
            }
        }
        activity?.registerReceiver(navReceiver, filter)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The next button is only usable while some text is entered
        (getCachedView(ViewIds.where_outside_edit) as EditTextLoseFocus).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {}
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
            // For example, typing "a" enables the button and makes it white, and clearing back to
            // "" disables it and makes it dark gray. The watcher is attached before the setText
            // below, so restoring saved notes also runs it and sets the starting button state.
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                if (charSequence.isEmpty()) {
                    act.nextButton.isEnabled = false
                    act.nextButton.setTextColor(Color.DKGRAY)
                } else {
                    act.nextButton.isEnabled = true
                    act.nextButton.setTextColor(Color.WHITE)
                }
            }
        })

        // The asset name is CONTENT_PATH plus the tool id plus ".json", and getString throws
        // JSONException if "intro_where_outside" is absent.
        val file = AppConstants.CONTENT_PATH+ToolIds.myBrareRio()+".json"
        val obj = JSONObject(CoachUtils.readAssetText(act, file))

        val txt = obj.getString("intro_where_outside")

        ContentRenderer.renderContent(requireActivity(), requireActivity().layoutInflater, getCachedView(ViewIds.where_outside_container) as LinearLayout, txt,
            R.dimen.txt_normal, R.dimen.padding_large, android.R.color.black, false)

        (getCachedView(ViewIds.where_outside_edit) as EditTextLoseFocus).setText(act.emergencyNotes)

        // Runs on the main thread's looper 300 ms after the view is created and announces the
        // title to accessibility services.
        Handler().postDelayed({
            view.announceForAccessibility(getString(R.string.safe_places_in_your_home))
        }, 300)
    }

    /**
     * Holds views of the current hierarchy by id; it is cleared in onDestroyView so a new view
     * never reuses old entries.
     */
    val viewsById = mutableMapOf<Int, View>()

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun clearViewCache() {
        viewsById.clear()
    }

    // Finds a view of the current layout by id and caches it
    fun getCachedView(id: Int): View? {
        // A miss falls back to findViewById on the root view, and a null result is not stored, so
        // the search runs again next time.
        var found = viewsById[id]
        if (found == null) {
            found = view?.findViewById<View>(id)
            if (found != null) {
                viewsById[id] = found
            }
        }
        return found
    }
}
