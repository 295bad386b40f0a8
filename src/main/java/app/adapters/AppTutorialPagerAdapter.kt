/*
 * Builds one full-page tutorial view for each Tutorial, so a ViewPager can show them as pages. The
 * pager calls instantiateItem to inflate, size and fill a page and attach it, then calls
 * destroyItem to detach it later. The page view itself is the key returned to the pager, so
 * isViewFromObject only has to compare the two objects. The page count is the size of the
 * tutorials list, which this adapter reads but never changes.
 */
package app.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Space
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.viewpager.widget.PagerAdapter
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Tutorial
import gov.va.mobilehealth.ncptsd.couplescoach.R
import java.util.ArrayList

class AppTutorialPagerAdapter(act: Activity, private val tutorials: ArrayList<Tutorial>) : PagerAdapter() {

	private val activity: Activity = act

	/**
	 * The cast always succeeds because instantiateItem returns the inflated View as the page key.
	 */
	override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
		collection.removeView(view as View)
	}

	override fun getCount(): Int {
		return tutorials.size
	}

	override fun instantiateItem(collection: ViewGroup, position: Int): Any {
		val tutorial: Tutorial = tutorials[position]
		// Because it is inflated with a null parent, the root's layout_* attributes are ignored;
		// the view is attached later by collection.addView.
		val view: View = LayoutInflater.from(activity).inflate(R.layout.item_pager_app_tutorial, null)

		val layout: LinearLayout = view.findViewById(R.id.item_pager_tutorial_layout)
		val imageLayout: RelativeLayout = view.findViewById(R.id.item_pager_tutorial_layout_img)
		val image: ImageView = view.findViewById(R.id.item_pager_tutorial_img)
		val contentLayout: LinearLayout = view.findViewById(R.id.item_pager_tutorial_layout_content)
		val title: AppCompatTextView = view.findViewById(R.id.item_pager_tutorial_txt_title)
		val topSpace: Space = view.findViewById(R.id.item_paget_tutorial_top_space)

		// The spacer is as tall as the status bar and action bar together, which pushes the page
		// content down below both bars.
		val size: Int = CoachUtils.getStatusBarHeight(activity) + CoachUtils.getActionBarHeight(activity)
		topSpace.layoutParams.height = size

		imageLayout.layoutParams.width = CoachUtils.getRealScreenWidth(activity)
		// On tall screens the image area is square; otherwise its height is the width divided by
		// 1.3 and truncated, e.g. a width of 1080 gives a height of 830.
		if (CoachUtils.isTallScreen(activity)) {
			imageLayout.layoutParams.height = CoachUtils.getRealScreenWidth(activity)
		} else {
			imageLayout.layoutParams.height = (CoachUtils.getRealScreenWidth(activity) / 1.3).toInt()
		}

		// A tutorial with its own bg drawable uses it as the background; a null bg falls back to
		// the background for the user's level from LevelTheme.
		if (tutorial.bg != null) {
			layout.setBackgroundResource(CoachUtils.getDrawableResourceId(activity, tutorial.bg))
		} else {
			LevelTheme.applyUserLevelBackground(activity, layout)
		}

		image.setImageResource(CoachUtils.getDrawableResourceId(activity, tutorial.image))
		title.text = tutorial.title
		title.contentDescription = tutorial.title

		// custom accessibility delegate for the title
		ViewCompat.setAccessibilityDelegate(title, object: AccessibilityDelegateCompat() {
			override fun onInitializeAccessibilityNodeInfo(host: View,
			                                               info: AccessibilityNodeInfoCompat) {
				super.onInitializeAccessibilityNodeInfo(host, info)
				// Marks the title as a heading, so screen-reader users can jump to it with heading
				// navigation.
				info.setHeading(true)
			}

		})

		// tutorial.text must not be null, because !! throws here; the body is rendered into
		// contentLayout with normal text size, large padding and black text.
		ContentRenderer.renderContent(
			activity = activity,
			inflater = activity.layoutInflater,
			layout = contentLayout,
			arr = tutorial.text!!,
			textSize = R.dimen.txt_normal,
			padding = R.dimen.padding_large,
			textColor = android.R.color.black,
			noPadding = false
		)

		// The page has to be in the container before it is returned, or the pager has nothing to
		// show for this position.
		collection.addView(view)

		return view
	}

	override fun isViewFromObject(view: View, obj: Any): Boolean {
		return view == obj
	}
}
