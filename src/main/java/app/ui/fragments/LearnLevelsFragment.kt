/*
 * Shows the learning items for one level as a vertical list. The level number comes from the
 * newInstance arguments or from saved state and is kept in level. onViewCreated sets up the
 * RecyclerView and copies the shared item list from LearnsHolder into learnLevels. It then calls
 * showLevels, which filters that list down to the level's category and installs a LearnAdapter, so
 * learnLevels must be filled before showLevels runs.
 */
package app.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.LearnAdapter
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LearnsHolder
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ProgressDialog2
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Learn

class LearnLevelsFragment : BaseFragment() {

    private var learnLevels: ArrayList<Learn>? = null
    /**
     * Stays at 1 when neither saved state nor arguments supply a value.
     */
    private var level = 1
    private var learnHelper: ProgressDialog2? = null


    companion object {

        /**
         * Stores the level under the "level" key, which onCreate reads when there is no saved
         * state.
         */
        fun newInstance(level: Int): LearnLevelsFragment {

            val fragment = LearnLevelsFragment()

            val args = Bundle()
            args.putInt("level", level)
            fragment.arguments = args

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state takes priority over arguments, and it is read from the "ARG_QUESTION" key
        // that onSaveInstanceState writes, not from the "level" key.
        if (null != savedInstanceState) {
            level = savedInstanceState.getInt("ARG_QUESTION")
        } else if (arguments != null) {
            level = requireArguments().getInt("level")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("ARG_QUESTION", level)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.frag_learn_levels, container, false)

        learnHelper = ProgressDialog2(requireActivity())

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(ViewIds.learn_levels_rview).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(ViewIds.learn_levels_rview).layoutManager = LinearLayoutManager(activity)
        LevelTheme.applyLevelGroupColor(requireActivity(), requireView().findViewById<RecyclerView>(ViewIds.learn_levels_rview))


        // learnLevels is replaced only when the holder's list is non-null; otherwise it keeps its
        // earlier value.
        if (null != LearnsHolder.getOrCreateInstance()?.learns) {
            learnLevels = LearnsHolder.getOrCreateInstance()?.learns
        }

        showLevels()
    }

    fun showLevels() {

        var learnLevels2: ArrayList<Learn> = ArrayList()

        // Levels 1 to 5 map to their own category constants, and any other number except 0, for
        // example 7 or -1, uses the level 5 category.
        val cat: String = when (level) {
            0 -> ""
            1 -> AppConstants.level1Category
            2 -> AppConstants.level2Category
            3 -> AppConstants.level3Category
            4 -> AppConstants.level4Category
            5 -> AppConstants.level5Category
            else -> AppConstants.level5Category
        }

        for (e in learnLevels!!) {
            // The match is exact and case-sensitive, so an item whose category differs only in
            // letter case is left out.
            if (e.category.equals(cat, ignoreCase = false))
                learnLevels2.add(e)
        }

        requireView().findViewById<RecyclerView>(ViewIds.learn_levels_rview)
            .setPadding(
                0,
                resources.getDimensionPixelSize(R.dimen.padding_mlarge),
                0,
                0
            )

        // A new adapter is built on every call, so calling showLevels again after level changes
        // redraws the list with the new subset.
        requireView().findViewById<RecyclerView>(ViewIds.learn_levels_rview)
            .setAdapter(LearnAdapter(requireActivity(), learnLevels2))
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
