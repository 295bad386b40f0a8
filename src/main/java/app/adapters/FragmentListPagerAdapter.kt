/*
 * Feeds a ViewPager from a fragment list that callers swap as a whole; getItem hands back the
 * stored instances rather than creating new ones.
 */
package app.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class FragmentListPagerAdapter(fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager) {
    /**
     * Set through replaceFragments before the pager reads the count or items, otherwise the
     * lateinit access throws.
     */
    lateinit var frags: ArrayList<Fragment>

    override fun getCount(): Int {
        return frags.size
    }

    override fun getItem(position: Int): Fragment {
        return frags[position]
    }

    fun replaceFragments(frags: ArrayList<Fragment>) {
        this.frags = frags
    }

    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE // forces the pager to recreate its fragments on every data change
    }
}
