/*
 * Fills a list with the emotion-check entries returned by the repository's getLastThreeEntries and
 * offers a button that starts the detector flow activity. The list's layout manager and the button
 * listener are set once when the view is created. The entries are reloaded on every resume, so the
 * list reflects checks saved while another screen was in front.
 */
package app.tools.emotion.months

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.res.ViewIds
import app.adapters.EmotionAdapter
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_emotion_detector.Act_emotion_detector_flow
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
import gov.va.mobilehealth.ncptsd.couplescoach.R

class LastThreeEntriesFragment : BaseFragment() {


    /**
     * Start the detector flow
     */
    private fun onStartFlowClick(v: View) {
        startActivity(Intent(requireActivity(), Act_emotion_detector_flow::class.java))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_tool_ed_last3, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Loading here rather than in onViewCreated refreshes the list each time the user comes
        // back from the detector flow.
        loadLastThreeEntries()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(ViewIds.lastThreeList).layoutManager =
            LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(ViewIds.lastThreeList).setHasFixedSize(true)

        requireView().findViewById<AppCompatButton>(ViewIds.lastThreeStartButton).setOnClickListener { v ->
            onStartFlowClick(v)
        }
    }

    /**
     * Load the last three emotion checks into the list
     */
    fun loadLastThreeEntries() {
        val changeRepository = ChangeRepository(requireActivity())
        val emotions = changeRepository.getLastThreeEntries()

        // A new adapter is built on every load and replaces the previous one instead of updating
        // it in place.
        requireView().findViewById<RecyclerView>(ViewIds.lastThreeList).adapter =
            EmotionAdapter(requireActivity(), emotions)
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
