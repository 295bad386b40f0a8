/*
 * Shows the love-notes screen for a user without a partner: the layout is inflated, content from
 * the JSON asset welcome_love_notes_no_partner.json is rendered into its container, and the share
 * button opens Act_share. Nothing is kept between these steps, and all of them run in
 * onViewCreated once the view exists.
 */
package app.fragments.tabs

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_starting.Act_share
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils

class LoveNotesNoPartnerFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.frag_home_love_notes_no_partner, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The asset text is force-unwrapped when it is passed on, so a missing or unreadable asset
        // makes onViewCreated throw instead of showing an empty screen.
        val jsonAsset = CoachUtils.readAssetText(requireActivity(), "welcome_love_notes_no_partner.json")
        ContentRenderer.renderContent(
            requireActivity(),
            layoutInflater,
            requireView().findViewById<LinearLayout>(ViewIds.homeLoveNotesNoPartnerContainer),
            jsonAsset!!,
            R.dimen.txt_normal,
            R.dimen.padding_large,
            R.color.black,
            noPadding = false,
            whiteButtons = false
        )
        val shareButton = requireView().findViewById<AppCompatButton>(ViewIds.homeLoveNotesNoPartnerButton)
        shareButton.setOnClickListener { v: View -> onShareClick(v) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun onShareClick(v: View) {
        // Starts Act_share with the boolean extra "noDone" set to true and asks for no result
        // back.
        val intent = Intent(activity, Act_share::class.java)
        intent.putExtra("noDone", true)
        startActivity(intent)
    }
}
