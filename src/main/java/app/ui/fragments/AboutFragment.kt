/*
 * Shows the About screen, a list of four text links that each start another activity when tapped.
 * The views are inflated in onCreateView, and the click listeners are attached in onViewCreated
 * once the view exists. How-to-use opens its own activity with no extras. The project team,
 * references and partners links all open Act_jText and differ only in the AppConstants file
 * constant and the string resource passed as the "file" and "title" extras.
 */
package app.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_how_to_use
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_jText
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.R

/**
 * A fragment showing navigation links to other activities.
 */
class AboutFragment : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Passing false for attachToRoot leaves it to the fragment manager to add the inflated
        // layout to the container.
        return inflater.inflate(R.layout.frag_about, container, false)
    }

    /**
     * requireView() throws before onCreateView has returned a view, so the listeners can only be
     * wired here or later.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup the navigation links
        requireView().findViewById<AppCompatTextView>(R.id.about_txt_how_to_use)
            .setOnClickListener{ view -> openHowToUse(view) }
        requireView().findViewById<AppCompatTextView>(R.id.about_txt_project_team)
            .setOnClickListener{ view -> openProjectTeam(view) }
        requireView().findViewById<AppCompatTextView>(R.id.about_txt_references)
            .setOnClickListener{ view -> openReferences(view) }
        requireView().findViewById<AppCompatTextView>(R.id.about_txt_partners)
            .setOnClickListener{ view -> openPartners(view) }

    }

    private fun openHowToUse(view: View) {
        // Started with no extras, unlike the three links below.
        val intent = Intent(requireActivity(), Act_how_to_use::class.java)
        startActivity(intent)
    }

    private fun openProjectTeam(view: View) {
        val intent = Intent(requireActivity(), Act_jText::class.java)
        // Each Act_jText link sends the same two extra keys, "file" and "title".
        intent.putExtra("file", AppConstants.FILE_PROJECT_TEAM)
        // The title is resolved from a string resource here, so the started activity receives
        // plain text rather than a resource id.
        intent.putExtra("title", getString(R.string.project_team))
        startActivity(intent)
    }

    private fun openReferences(view: View) {
        val intent = Intent(requireActivity(), Act_jText::class.java)
        intent.putExtra("file", AppConstants.FILE_REFERENCES)
        intent.putExtra("title", getString(R.string.references_for_development_of_app))
        startActivity(intent)
    }

    private fun openPartners(view: View) {
        val intent = Intent(requireActivity(), Act_jText::class.java)
        intent.putExtra("file", AppConstants.FILE_PARTNERS)
        intent.putExtra("title", getString(R.string.partners))
        startActivity(intent)
    }
}
