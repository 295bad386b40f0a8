/*
 * Renders the privacy policy screen from the bundled asset privacy_policy.json. onViewCreated
 * reads the asset as text and hands it to ContentRenderer, which fills privacy_layout using normal
 * text size, large padding and black text.
 */
package app.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import gov.va.mobilehealth.ncptsd.couplescoach.R
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils

class PrivacyPolicyFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_privacy_policy, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val json = CoachUtils.readAssetText(requireActivity().applicationContext, "privacy_policy.json")

        // Because of the !!, a null result from readAssetText throws here, so the asset must be
        // present and readable.
        ContentRenderer.renderContent(
            requireActivity(), requireActivity().layoutInflater, requireView().findViewById<LinearLayout>(ViewIds.privacy_layout),
            json!!, R.dimen.txt_normal, R.dimen.padding_large, android.R.color.black, false, false
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
