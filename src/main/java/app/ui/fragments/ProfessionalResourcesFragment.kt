/*
 * Shows a list of professional-resource entries and opens a different screen for each: the
 * counseling locator, a text screen with other resources, or crisis resources. Every entry is
 * found through findViewCached and given its click handler in onViewCreated. The cache is emptied
 * in onDestroyView so a recreated view never reuses views from the old hierarchy.
 */
package app.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_crisis_resources
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_jText
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Act_couples_counseling_locator
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

class ProfessionalResourcesFragment : BaseFragment() {

    /**
     * View cache keyed by id, valid only while the current view hierarchy exists.
     */
    val viewsById: MutableMap<Int, View> = mutableMapOf()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.frag_professional_resources, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (findViewCached(ViewIds.professional_resources_txt_counseling_locator) as TextViewClickable).setOnClickListener {
            startActivity(Intent(context, Act_couples_counseling_locator::class.java))
        }
        (findViewCached(ViewIds.professional_resources_txt_other) as TextViewClickable).setOnClickListener {
            // Act_jText receives its heading under the extra key "title" and its content file
            // under "file", so these keys must match what that activity reads.
            val file = Intent(context, Act_jText::class.java)
            file.putExtra("title", getString(R.string.other_resources))
            file.putExtra("file", AppConstants.getOtherResourcesFile())
            startActivity(file)
        }
        (findViewCached(ViewIds.professional_resources_txt_crisis) as TextViewClickable).setOnClickListener {
            startActivity(
                Intent(context, Act_crisis_resources::class.java)
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Overrides the BaseFragment hook and is also called from onDestroyView here.
     */
    override fun clearViewCache() {
        viewsById.clear()
    }

    // Looks a view up in the fragment's view and caches it by id.
    fun findViewCached(id: Int): View? {
        var v = viewsById[id]
        if (v == null) {
            v = view?.findViewById(id)
            // Misses are not cached, so an id that is not found yet is searched again on the next
            // call.
            if (v != null) viewsById[id] = v
        }
        return v
    }

}
