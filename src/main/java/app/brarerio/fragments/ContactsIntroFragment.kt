/*
 * Shows the intro step of the safety-plan creation flow that sits before WhereHouseFragment. When
 * the view is created it reads a JSON asset and renders its "intro_where" text into a container
 * through ContentRenderer. Between onResume and onPause it holds a receiver for the app's
 * broadcast action, and on that action it asks the host activity to show WhereHouseFragment with
 * the where_to_go title. All view lookups go through a per-fragment id cache, which is emptied in
 * onDestroyView.
 */
package app.brarerio.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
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
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.R
import org.json.JSONObject

class ContactsIntroFragment : BaseFragment() {
    /**
     * Assigned in onCreate by casting the attached activity, so any other host activity makes that
     * cast throw ClassCastException.
     */
    lateinit var act: Act_my_safety_plan_creation
    private var navReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        act = activity as Act_my_safety_plan_creation
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_contacts_intro, container, false)
    }

    override fun onPause() {
        // Pairs with the registration in onResume, so the receiver only gets broadcasts while the
        // fragment is resumed; each resume builds a new receiver object.
        activity?.unregisterReceiver(navReceiver)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter(AppConstants.broadcastAction())
        // The host activity broadcasts this action to move on to the next step
        navReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The filter already limits deliveries to this action, and this check repeats it
                // before navigating.
                if (intent.action == AppConstants.broadcastAction()) {
                    act.showFragment(WhereHouseFragment(), getString(R.string.where_to_go))
                }
            }
        }
        activity?.registerReceiver(navReceiver, filter)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The asset name is CONTENT_PATH followed by the tool id and ".json"; getString throws
        // JSONException if the "intro_where" key is absent.
        val file = AppConstants.CONTENT_PATH+ToolIds.myBrareRio()+".json"
        val obj = JSONObject(CoachUtils.readAssetText(act, file))

        val txt = obj.getString("intro_where")

        // The cast throws if the container id is not in this layout, because getCachedView then
        // returns null.
        ContentRenderer.renderContent(act, act.layoutInflater, getCachedView(ViewIds.contact_intro_container) as LinearLayout, txt,
            R.dimen.txt_normal, R.dimen.padding_large, android.R.color.black, false)
    }

    /**
     * Maps view ids to views of the current hierarchy only, which is why onDestroyView clears it
     * and a recreated view cannot be served old views.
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
        // A null result from findViewById is not stored, so a lookup before the view exists, or
        // for an absent id, repeats the search on each call.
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
