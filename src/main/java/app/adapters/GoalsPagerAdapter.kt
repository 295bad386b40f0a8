package app.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.e0
import androidx.fragment.app.w
import app.goal.progress.GoalFragmentFactory
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Goal
import java.util.ArrayList

/**
 * goals must be assigned before the pager asks for count or items; both use `!!`.
 */
class GoalsPagerAdapter(fragmentManager: w):
	e0(fragmentManager) {

	var goals: ArrayList<Goal>? = null

	override fun getCount(): Int {
		return goals!!.size
	}

	override fun getItem(position: Int): Fragment {
		return GoalFragmentFactory.newInstance(goals!![position])
	}
}
