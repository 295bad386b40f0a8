/*
 * Builds one "how to use" page for each Tutorial, for a ViewPager. Each page has a square image
 * card inset from the screen edges, a title and the rendered body text. As in other view-based
 * pagers, each page is keyed by its own view: it is added in instantiateItem and removed in
 * destroyItem.
 */
package app.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.viewpager.widget.PagerAdapter
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Tutorial
import gov.va.mobilehealth.ncptsd.couplescoach.R
import java.util.ArrayList

class HowToUsePagerAdapter(act: Activity, private val tutorials: ArrayList<Tutorial>) : PagerAdapter() {

	private val activity: Activity = act

	/**
	 * The cast holds because instantiateItem always returns the inflated View.
	 */
	override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
		collection.removeView(view as View)
	}

	override fun getCount(): Int {
		return tutorials.size
	}

	override fun instantiateItem(collection: ViewGroup, position: Int): Any {
		val tutorial: Tutorial = tutorials[position]
		val view: View = LayoutInflater.from(activity).inflate(R.layout.item_how_to_use, null)

		val layout: CardView = view.findViewById(R.id.htu_card_img)
		val image: AppCompatImageView = view.findViewById(R.id.htu_img)
		val title: AppCompatTextView = view.findViewById(R.id.htu_txt_title)
		val contentLayout: LinearLayout = view.findViewById(R.id.htu_layout_description)
		val topSpace: View = view.findViewById(R.id.htu_top_space)

		(layout.layoutParams as LinearLayout.LayoutParams).topMargin = CoachUtils.getStatusBarHeight(activity) +
			CoachUtils.getActionBarHeight(activity) +
			activity.resources.getDimensionPixelSize(R.dimen.padding_mmlarge)
		// The card's side is the screen width minus large padding on both sides, e.g. 1080 − 2×48
		// = 984 if padding_large is 48 px; the top margin set just above places the card below the
		// status bar and action bar.
		val size: Int = CoachUtils.getRealScreenWidth(activity) -
			activity.resources.getDimensionPixelSize(R.dimen.padding_large)*2
		layout.layoutParams.width = size
		layout.layoutParams.height = size
		image.setImageResource(CoachUtils.getDrawableResourceId(activity, tutorial.image))

		// The spacer spans the card's side plus both bar heights, so the description starts below
		// the card region; unlike the card's top margin, it leaves out padding_mmlarge.
		val sizeTopSpace: Int = size +
			CoachUtils.getStatusBarHeight(activity) +
			CoachUtils.getActionBarHeight(activity)
		topSpace.layoutParams.height = sizeTopSpace

		image.setImageResource(CoachUtils.getDrawableResourceId(activity, tutorial.image))

		title.text = tutorial.title
		// Screen readers hear the title followed by the localized "heading" string.
		title.contentDescription = tutorial.title + " " + activity.getString(R.string.heading)

		// tutorial.text must not be null, because !! throws here; the body text uses mlarge
		// padding with noPadding set.
		ContentRenderer.renderContent(
			activity = activity,
			inflater = activity.layoutInflater,
			layout = contentLayout,
			arr = tutorial.text!!,
			textSize = R.dimen.txt_normal,
			padding = R.dimen.padding_mlarge,
			textColor = R.color.black,
			noPadding = true
		)

		collection.addView(view)

		return view
	}

	override fun isViewFromObject(view: View, obj: Any): Boolean {
		return view == obj
	}
}
