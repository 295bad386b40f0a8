/*
 * Changes how accessibility services describe this layout: the role switches with isClickable at
 * each query, and a click action is added to every node info it fills.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility

import android.content.Context
import android.util.AttributeSet
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.RelativeLayout

/**
 * A RelativeLayout that accessibility services see as a button while it is clickable
 */
class RelativeLayoutClickable(context: Context?, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    override
    fun getAccessibilityClassName(): CharSequence {
        // Evaluated per call, so making the layout clickable later also changes the announced
        // role.
        return if (isClickable) {
            Button::class.java.name
        } else {
            super.getAccessibilityClassName()
        }
    }

    override
    fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.addAction(AccessibilityNodeInfo.ACTION_CLICK)
    }
}
