/*
 * Feeds goal fragments from goals to a ViewPager, one per entry, created through
 * GoalFragmentFactory.
 */
package app.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.fragment.app.FragmentManager
import app.goal.progress.GoalFragmentFactory
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Goal
import java.util.ArrayList

class GoalsPagerAdapter(fragmentManager: FragmentManager):
	FragmentStatePagerAdapter(fragmentManager) {

	/**
	 * Must be set before the pager queries it; getCount and getItem throw while it is null.
	 */
	var goals: ArrayList<Goal>? = null

	override fun getCount(): Int {
		return goals!!.size
	}

	override fun getItem(position: Int): Fragment {
		return GoalFragmentFactory.newInstance(goals!![position])
	}
}
