/*
 * Turns the stored level into its display title: CoachHelpers reads the level through the context,
 * maps it to a string resource id, and the context resolves that id into the text.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.storage

import android.content.Context
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers

/**
 * Level wording used inside content texts.
 */
class LevelManager {
    companion object {
        /**
         * The title of the user's current level; content texts write it as "##LV".
         */
        fun getLevelText(context: Context): String {
            return context.getString(CoachHelpers.getLevelTitle(CoachHelpers.getLevel(context)))
        }
    }
}
