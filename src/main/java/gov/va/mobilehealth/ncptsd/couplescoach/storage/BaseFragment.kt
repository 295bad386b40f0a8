package gov.va.mobilehealth.ncptsd.couplescoach.storage

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * BaseFragment - Fragment cơ sở, áp dụng style cho view gốc khi onResume
 */
abstract class BaseFragment : Fragment() {
    // Cache views
    open val viewCache = mutableMapOf<Int, View>()

    /**
     * Open so subclasses can clear extra per-view state. It is called after super.onDestroyView.
     */
    open fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * Called by a host that shows and hides its fragments (the home tabs) when this one is shown
     * (true) or hidden (false).
     */
    open fun onVisibilityChanged(visible: Boolean) {}

    override fun onResume() {
        super.onResume()
        // Styles are reapplied on every resume. A missing view or a root that is not a ViewGroup
        // is skipped.
        view?.let { fragmentView ->
            if (fragmentView is ViewGroup) {
                LevelTheme.applyButtonStyles(requireActivity(), fragmentView)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the destroyed hierarchy; clearing keeps them from outliving it.
        clearViewCache()
    }
}
