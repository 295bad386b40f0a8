/*
 * Builds one full-screen tutorial page per Tutorial for a ViewPager, creating each view on demand
 * in instantiateItem and removing it in destroyItem. Each page is sized from the screen: a top
 * spacer clears the status and action bars, and the circular image area spans the real screen
 * width with a height derived from it. The background comes from the tutorial's own drawable name
 * or, when none is set, from the user's level theme. The returned view itself serves as the page
 * key, which isViewFromObject compares by identity.
 */
package app.adapters

import android.app.Activity
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Space
import androidx.appcompat.widget.AppCompatTextView
import androidx.viewpager.widget.PagerAdapter
import androidx.core.view.ViewCompat
import androidx.core.view.AccessibilityDelegateCompat
import de.hdodenhof.circleimageview.CircleImageView
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Tutorial
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme

class TutorialPagerAdapter(private val act: Activity, private val tutorials: ArrayList<Tutorial>, private val showBorders: Boolean) : PagerAdapter() {

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        // instantiateItem returns the view as the key, so this cast holds for pages created here.
        collection.removeView(view as View)
    }

    override fun getCount(): Int {
        return tutorials.size
    }

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val tutorial = tutorials[position]

        // inflate layout, initialize item variables
        val inflater = LayoutInflater.from(act)
        // With a null root, the layout's root layout attributes are not applied; the view is
        // attached to collection by addView further down.
        val view = inflater.inflate(R.layout.item_pager_tutorial, null)
        val layout = view.findViewById<LinearLayout>(R.id.item_pager_tutorial_layout)
        val imageLayout = view.findViewById<RelativeLayout>(R.id.item_pager_tutorial_layout_img)
        val image = view.findViewById<CircleImageView>(R.id.item_pager_tutorial_img)
        val contentText = view.findViewById<AppCompatTextView>(R.id.item_pager_tutorial_txt_content)
        val titleText = view.findViewById<AppCompatTextView>(R.id.item_pager_tutorial_txt_title)
        val space = view.findViewById<Space>(R.id.item_paget_tutorial_top_space)

        // the top space will have the necessary height so that the top of the image is shown below the toolbar
        val topHeight = CoachUtils.getStatusBarHeight(act) + CoachUtils.getActionBarHeight(act)
        space.layoutParams.height = topHeight

        // set image width to screen width
        imageLayout.layoutParams.width = CoachUtils.getRealScreenWidth(act)

        // Without borders, both the ring and the shadow are removed; elevation is only set on
        // Lollipop and later, where it exists.
        if (!showBorders) {
            image.setBorderWidth(0)
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                image.elevation = 0f
            }
        }

        // On a screen 1080 px wide, the image height is 900 on a tall screen and 771 otherwise,
        // because the double result is truncated by toInt.
        if (CoachUtils.isTallScreen(act)) {
            imageLayout.layoutParams.height = (CoachUtils.getRealScreenWidth(act) / 1.2).toInt()
        } else {
            imageLayout.layoutParams.height = (CoachUtils.getRealScreenWidth(act) / 1.4).toInt()
        }

        // set up background
        if (tutorial.bg != null) {
            // bg is a drawable name that is resolved to a resource id at runtime.
            val backgroundId = CoachUtils.getDrawableResourceId(act, tutorial.bg)
            layout.setBackgroundResource(backgroundId)
        } else {
            LevelTheme.applyUserLevelBackground(act, layout)
        }

        // set up image
        val imageId = CoachUtils.getDrawableResourceId(act, tutorial.image)
        image.setImageResource(imageId)

        // set up content
        titleText.text = tutorial.title
        titleText.contentDescription =  tutorial.title
        // The delegate marks the title as a heading for accessibility services, in addition to the
        // content description set above.
        ViewCompat.setAccessibilityDelegate(titleText, object : AccessibilityDelegateCompat(){
            override fun onInitializeAccessibilityNodeInfo(host: View, info: androidx.core.view.accessibility.AccessibilityNodeInfoCompat) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.setHeading( true)
            }
        })

        contentText.text = CoachUtils.fromHtml(tutorial.text)

        // The page must be added to collection before it is returned, or the pager has nothing to
        // display for this position.
        collection.addView(view)

        return view
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // Identity comparison works because instantiateItem returns the page view itself as the
        // key.
        return view === obj
    }

}
