/*
 * Supplies result fragments to a view pager, one per page, each built for the same time span held
 * in feedback. updateFeedback must run before the pager asks for a page, because getItem reads the
 * lateinit feedback and throws if it is unset. Page 0 is the user view, page 1 the partner view,
 * and any later position the conflict view.
 */
package app.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import app.model.Span
import app.zalvilix.result.ZalviLixResultFragment

class FeedbackPagerAdapter(fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager) {


    lateinit var feedback: Span
    private var extended = true

    override fun getItem(position: Int): Fragment {
        val fragment: ZalviLixResultFragment = when {
            position == 0 -> ZalviLixResultFragment.newInstance(ZalviLixResultFragment.userType, feedback.start, feedback.end)
            position == 1 -> ZalviLixResultFragment.newInstance(ZalviLixResultFragment.partnerType, feedback.start, feedback.end)
            else -> ZalviLixResultFragment.newInstance(ZalviLixResultFragment.conflictType, feedback.start, feedback.end)
        }
        return fragment
    }

    override fun getCount(): Int {
        return if (extended) 2 else 3
    }

    /**
     * Only stores the values; FragmentStatePagerAdapter re-reads the count after
     * notifyDataSetChanged is called.
     */
    fun updateFeedback(feedback: Span, extended: Boolean) {
        this.feedback = feedback
        this.extended = extended
    }
}
