/*
 * Maps the user's stored program level to level-specific backgrounds, button drawables, colors,
 * tints and images, and applies them to Android views. Most methods read the level again on each
 * call, either from the object returned by CoachUtils.getPreferences or through
 * CoachHelpers.getLevel. They then pick a resource in a when block and either set it on the view
 * passed in or return its resource id. In most mappings levels 0 and 1 share the level-1 resource,
 * 2 through 5 use the matching number, and any other value falls to level 6, including a null
 * level when no preferences exist; the alternate button style and getFireworksResourceForLevel
 * shift this by one. No state is kept between calls, so a view styled before a level change keeps
 * its old look until a method is called on it again.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.storage

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.R

/**
 * Holds no instance state; every member sits in the companion object, so callers use
 * LevelTheme.methodName(...) without creating an instance.
 */
class LevelTheme {
    companion object {
        /**
         * Sets a whole-screen background drawable on rootView. Unlike the numbered resources
         * elsewhere, levels 0 and 1 both give bg_red and the fallback is bg_green. For example, a
         * missing preferences object makes userLevel null, no branch from 0 to 5 matches, and the
         * else branch sets bg_green.
         */
        fun applyUserLevelBackground(context: Context, rootView: ViewGroup) {
            val pref = CoachUtils.getPreferences(context)
            // Read the user's program level; it stays null when no preferences are available.
            val userLevel = pref?.getInt(AppConstants.getLevelKey(), AppConstants.getDefaultLevel())

            when (userLevel) {
                0 -> rootView.setBackgroundResource(R.drawable.bg_red)
                1 -> rootView.setBackgroundResource(R.drawable.bg_red)
                2 -> rootView.setBackgroundResource(R.drawable.bg_purple)
                3 -> rootView.setBackgroundResource(R.drawable.bg_violet)
                4 -> rootView.setBackgroundResource(R.drawable.bg_blue)
                5 -> rootView.setBackgroundResource(R.drawable.bg_azure)
                else -> rootView.setBackgroundResource(R.drawable.bg_green)
            }
        }

        /**
          * Apply style on user level buttons
         */
        fun applyLevelButtonBackground(context: Context, button: View) {
            // Reads the level through CoachHelpers.getLevel rather than from the preferences
            // directly, and only swaps the background drawable. Text color is left untouched,
            // unlike in applyLevelButtonStyle.
            when (CoachHelpers.getLevel(context)) {
                0 -> button.setBackgroundResource(R.drawable.c_button_level_1)
                1 -> button.setBackgroundResource(R.drawable.c_button_level_1)
                2 -> button.setBackgroundResource(R.drawable.c_button_level_2)
                3 -> button.setBackgroundResource(R.drawable.c_button_level_3)
                4 -> button.setBackgroundResource(R.drawable.c_button_level_4)
                5 -> button.setBackgroundResource(R.drawable.c_button_level_5)
                else -> button.setBackgroundResource(R.drawable.c_button_level_6)
            }
        }

        /**
         * Sets the level button drawable, then sets a text color chosen by the button's enabled
         * state at this moment. The color is a single fixed int, not a state list, so a button
         * enabled or disabled after this call keeps the old text color until the method runs
         * again.
         */
        fun applyLevelButtonStyle(context: Context, button: AppCompatButton) {
            when (CoachHelpers.getLevel(context)) {
                0 -> button.setBackgroundResource(R.drawable.c_button_level_1)
                1 -> button.setBackgroundResource(R.drawable.c_button_level_1)
                2 -> button.setBackgroundResource(R.drawable.c_button_level_2)
                3 -> button.setBackgroundResource(R.drawable.c_button_level_3)
                4 -> button.setBackgroundResource(R.drawable.c_button_level_4)
                5 -> button.setBackgroundResource(R.drawable.c_button_level_5)
                else -> button.setBackgroundResource(R.drawable.c_button_level_6)
            }

            // Enabled buttons get white text, and disabled ones get the black_light color,
            // resolved from resources with ContextCompat.
            if (button.isEnabled) {
                button.setTextColor(Color.WHITE)
            } else {
                button.setTextColor(ContextCompat.getColor(context, R.color.black_light))
            }
        }


        /**
         * Darker button styles
         *
         */
        fun applyLevelButtonDarkStyle(context: Context, button: AppCompatButton) {
            // Uses the same level mapping and text-color rule as applyLevelButtonStyle, but with
            // the _darker drawable variants. Levels 0 and 1 still share level 1, and anything
            // outside 0 to 5 uses level 6.
            when (CoachHelpers.getLevel(context)) {
                0 -> button.setBackgroundResource(R.drawable.c_button_level_1_darker)
                1 -> button.setBackgroundResource(R.drawable.c_button_level_1_darker)
                2 -> button.setBackgroundResource(R.drawable.c_button_level_2_darker)
                3 -> button.setBackgroundResource(R.drawable.c_button_level_3_darker)
                4 -> button.setBackgroundResource(R.drawable.c_button_level_4_darker)
                5 -> button.setBackgroundResource(R.drawable.c_button_level_5_darker)
                else -> button.setBackgroundResource(R.drawable.c_button_level_6_darker)
            }

            if (button.isEnabled) {
                button.setTextColor(Color.WHITE)
            } else {
                button.setTextColor(ContextCompat.getColor(context, R.color.black_light))
            }
        }

        /**
         * Walks the view tree depth-first from v and applies applyLevelButtonStyle to every
         * AppCompatButton found at any depth. Other leaf views are skipped, and v itself only
         * serves as the starting group. Recursion depth equals the nesting depth of the layout.
         */
        fun applyButtonStyles(context: Context, v: ViewGroup) {
            val childCount = v.childCount
            for (i in 0 until childCount) {
                val child = v.getChildAt(i)
                if (child is AppCompatButton) {
                    applyLevelButtonStyle(context, child)
                } else if (child is ViewGroup) {
                    // Nested groups are handled by recursion. For example, a button inside a card
                    // inside a scroll view under v is reached through two recursive calls.
                    applyButtonStyles(context, child)
                }
            }
        }

        /**
         * Returns a color resource id, not a resolved ARGB value, so callers must pass it through
         * ContextCompat.getColor or a similar call before using it as a color. For example, level
         * 3 returns R.color.lev_3_bg_color, while a null preferences object returns
         * R.color.lev_6_bg_color.
         */
        fun getLevelBgColor(context: Context): Int {
            val pref = CoachUtils.getPreferences(context)
            val userLevel = pref?.getInt(AppConstants.getLevelKey(), AppConstants.getDefaultLevel())
            // A when on a nullable Int compares by equality, so a null userLevel matches no
            // numeric branch and goes to else.
            return when (userLevel) {
                0 -> R.color.lev_1_bg_color
                1 -> R.color.lev_1_bg_color
                2 -> R.color.lev_2_bg_color
                3 -> R.color.lev_3_bg_color
                4 -> R.color.lev_4_bg_color
                5 -> R.color.lev_5_bg_color
                else -> R.color.lev_6_bg_color
            }
        }

        /**
         * Unlike getLevelRoundDrawable, takes the level as an argument and reads no preferences,
         * so it can pick the round drawable for any level, not only the stored one.
         */
        fun getRoundDrawableForLevel(level: Int): Int {
            return when (level) {
                0 -> R.drawable.lev_1_round
                1 -> R.drawable.lev_1_round
                2 -> R.drawable.lev_2_round
                3 -> R.drawable.lev_3_round
                4 -> R.drawable.lev_4_round
                5 -> R.drawable.lev_5_round
                // Level 6 has its own branch but yields the same drawable as the else branch, so
                // 6, 7 and -1 all return lev_6_round.
                6 -> R.drawable.lev_6_round
                else -> R.drawable.lev_6_round
            }
        }

        /**
         * Desaturates whatever the ImageView currently shows by installing a color filter. Any
         * color filter already set on the view is replaced.
         */
        fun applyGrayscale(imgv: ImageView) {
            val matrix = ColorMatrix()
            matrix.setSaturation(0f)  // Sets saturation to 0, which means no color

            val filter: ColorMatrixColorFilter = ColorMatrixColorFilter(matrix)
            // The filter changes only how the image is drawn, not the drawable itself, so
            // clearGrayscale can bring back the full color.
            imgv.colorFilter = filter
        }

        /**
         * Removes any color filter on the view, not only one set by applyGrayscale, so a color
         * filter applied elsewhere is cleared as well.
         */
        fun clearGrayscale(imgv: ImageView) {
            imgv.clearColorFilter()
        }

        /**
         * Picks the button drawable one level ahead of applyLevelButtonStyle: level 0 gets
         * c_button_level_1, level 1 gets level 2, and so on up to 5, which gets level 6. Every
         * other value also gets level 6. Text color follows the same enabled-state rule as the
         * other button styles.
         */
        fun applyLevelButtonAltStyle(context: Context, button: AppCompatButton) {
            when (CoachHelpers.getLevel(context)) {
                0 -> button.setBackgroundResource(R.drawable.c_button_level_1)
                1 -> button.setBackgroundResource(R.drawable.c_button_level_2)
                2 -> button.setBackgroundResource(R.drawable.c_button_level_3)
                3 -> button.setBackgroundResource(R.drawable.c_button_level_4)
                4 -> button.setBackgroundResource(R.drawable.c_button_level_5)
                5 -> button.setBackgroundResource(R.drawable.c_button_level_6)
                else -> button.setBackgroundResource(R.drawable.c_button_level_6)
            }

            if (button.isEnabled) {
                button.setTextColor(Color.WHITE)
            } else {
                button.setTextColor(ContextCompat.getColor(context, R.color.black_light))
            }
        }




        /**
         * Apply style on user level views
         */
        fun applyLevelViewColor(context: Context, view: View) {
            // Sets a flat color background from the lev_N_bg_color resources.
            // setBackgroundResource replaces the view's whole background drawable, so any shape or
            // ripple background the view had is lost.
            val pref = CoachUtils.getPreferences(context)
            // Read the user's program level; it stays null when no preferences are available.
            val userLevel = pref?.getInt(AppConstants.getLevelKey(), AppConstants.getDefaultLevel())
            when (userLevel) {
                0 -> view.setBackgroundResource(R.color.lev_1_bg_color)
                1 -> view.setBackgroundResource(R.color.lev_1_bg_color)
                2 -> view.setBackgroundResource(R.color.lev_2_bg_color)
                3 -> view.setBackgroundResource(R.color.lev_3_bg_color)
                4 -> view.setBackgroundResource(R.color.lev_4_bg_color)
                5 -> view.setBackgroundResource(R.color.lev_5_bg_color)
                else -> view.setBackgroundResource(R.color.lev_6_bg_color)
            }
        }

        /**
         * Same mapping as applyLevelViewColor, but for a ViewGroup root; level 4, for example,
         * gives lev_4_bg_color.
         */
        fun applyLevelGroupColor(context: Context, rootView: ViewGroup) {
            val pref = CoachUtils.getPreferences(context)
            // Read the user's program level; it stays null when no preferences are available.
            val userLevel = pref?.getInt(AppConstants.getLevelKey(), AppConstants.getDefaultLevel())
            when (userLevel) {
                0 -> rootView.setBackgroundResource(R.color.lev_1_bg_color)
                1 -> rootView.setBackgroundResource(R.color.lev_1_bg_color)
                2 -> rootView.setBackgroundResource(R.color.lev_2_bg_color)
                3 -> rootView.setBackgroundResource(R.color.lev_3_bg_color)
                4 -> rootView.setBackgroundResource(R.color.lev_4_bg_color)
                5 -> rootView.setBackgroundResource(R.color.lev_5_bg_color)
                else -> rootView.setBackgroundResource(R.color.lev_6_bg_color)
            }
        }

        /**
         * Uses the _alphyzed color variants in the shared level mapping, so 0 and 1 share level 1,
         * and a null or out-of-range level falls to level 6.
         */
        fun applyLevelGroupTranslucentColor(context: Context, rootView: ViewGroup) {
            val pref = CoachUtils.getPreferences(context)
            // Read the user's program level; it stays null when no preferences are available.
            val userLevel = pref?.getInt(AppConstants.getLevelKey(), AppConstants.getDefaultLevel())
            when (userLevel) {
                0 -> rootView.setBackgroundResource(R.color.lev_1_bg_color_alphyzed)
                1 -> rootView.setBackgroundResource(R.color.lev_1_bg_color_alphyzed)
                2 -> rootView.setBackgroundResource(R.color.lev_2_bg_color_alphyzed)
                3 -> rootView.setBackgroundResource(R.color.lev_3_bg_color_alphyzed)
                4 -> rootView.setBackgroundResource(R.color.lev_4_bg_color_alphyzed)
                5 -> rootView.setBackgroundResource(R.color.lev_5_bg_color_alphyzed)
                else -> rootView.setBackgroundResource(R.color.lev_6_bg_color_alphyzed)
            }
        }


        /**
         * Dark colors
         */
        fun applyLevelViewDarkColor(context: Context, view: View) {
            // Darker color variant for a single view. As with the other preference readers, a
            // level of 7 and a missing preferences object both select lev_6_bg_color_darker.
            val pref = CoachUtils.getPreferences(context)
            val userLevel = pref?.getInt(AppConstants.getLevelKey(), AppConstants.getDefaultLevel())
            when (userLevel) {
                0 -> view.setBackgroundResource(R.color.lev_1_bg_color_darker)
                1 -> view.setBackgroundResource(R.color.lev_1_bg_color_darker)
                2 -> view.setBackgroundResource(R.color.lev_2_bg_color_darker)
                3 -> view.setBackgroundResource(R.color.lev_3_bg_color_darker)
                4 -> view.setBackgroundResource(R.color.lev_4_bg_color_darker)
                5 -> view.setBackgroundResource(R.color.lev_5_bg_color_darker)
                else -> view.setBackgroundResource(R.color.lev_6_bg_color_darker)
            }
        }

        /**
         * ViewGroup counterpart of applyLevelViewDarkColor, with the identical mapping.
         */
        fun applyLevelGroupDarkColor(context: Context, rootView: ViewGroup) {
            val pref = CoachUtils.getPreferences(context)
            val userLevel = pref?.getInt(AppConstants.getLevelKey(), AppConstants.getDefaultLevel())
            when (userLevel) {
                0 -> rootView.setBackgroundResource(R.color.lev_1_bg_color_darker)
                1 -> rootView.setBackgroundResource(R.color.lev_1_bg_color_darker)
                2 -> rootView.setBackgroundResource(R.color.lev_2_bg_color_darker)
                3 -> rootView.setBackgroundResource(R.color.lev_3_bg_color_darker)
                4 -> rootView.setBackgroundResource(R.color.lev_4_bg_color_darker)
                5 -> rootView.setBackgroundResource(R.color.lev_5_bg_color_darker)
                else -> rootView.setBackgroundResource(R.color.lev_6_bg_color_darker)
            }
        }

        /**
         * Sets a level gradient drawable as the root background. Level 2 gives gradient_level_2,
         * and any value outside 0 to 5 gives gradient_level_6.
         */
        fun applyLevelGradient(context: Context, rootView: ViewGroup) {
            val pref = CoachUtils.getPreferences(context)
            // Read the user's program level; it stays null when no preferences are available.
            val userLevel = pref?.getInt(AppConstants.getLevelKey(), AppConstants.getDefaultLevel())
            when (userLevel) {
                0 -> rootView.setBackgroundResource(R.drawable.gradient_level_1)
                1 -> rootView.setBackgroundResource(R.drawable.gradient_level_1)
                2 -> rootView.setBackgroundResource(R.drawable.gradient_level_2)
                3 -> rootView.setBackgroundResource(R.drawable.gradient_level_3)
                4 -> rootView.setBackgroundResource(R.drawable.gradient_level_4)
                5 -> rootView.setBackgroundResource(R.drawable.gradient_level_5)
                else -> rootView.setBackgroundResource(R.drawable.gradient_level_6)
            }
        }

        /**
         * Tints the floating action button's background with the level color.
         * ColorStateList.valueOf builds a list holding one color for every state, so pressed and
         * disabled states show the same tint.
         */
        fun applyLevelFabTint(context: Context, fab: FloatingActionButton) {
            val pref = CoachUtils.getPreferences(context)
            val userLevel = pref?.getInt(AppConstants.getLevelKey(), AppConstants.getDefaultLevel())
            when (userLevel) {
                0 -> fab.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.lev_1_bg_color))
                1 -> fab.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.lev_1_bg_color))
                2 -> fab.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.lev_2_bg_color))
                3 -> fab.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.lev_3_bg_color))
                4 -> fab.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.lev_4_bg_color))
                5 -> fab.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.lev_5_bg_color))
                else -> fab.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.lev_6_bg_color))
            }
        }

        /**
         * Resolves the color to an int before setting it, because setBackgroundColor takes an ARGB
         * value, not a resource id.
         */
        fun applyLevelToolbarColor(context: Context, toolbar: Toolbar) {        // Fetch the preferences
            val pref = CoachUtils.getPreferences(context)

            // Read the user's program level; it stays null when no preferences are available.
            val userLevel = pref?.getInt(AppConstants.getLevelKey(), AppConstants.getDefaultLevel())

            // Set the toolbar background color based on the user's level
            when (userLevel) {
                0 -> toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.lev_1_bg_color))
                1 -> toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.lev_1_bg_color))
                2 -> toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.lev_2_bg_color))
                3 -> toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.lev_3_bg_color))
                4 -> toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.lev_4_bg_color))
                5 -> toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.lev_5_bg_color))
                else-> toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.lev_6_bg_color))
            }

        }

        /**
         * Same colors as applyLevelViewColor, but resolved to ints with ContextCompat and set
         * through setBackgroundColor rather than by resource id.
         */
        fun applyLevelViewBackgroundColor(context: Context, view: View) {

            val pref = CoachUtils.getPreferences(context)
            val userLevel = pref?.getInt(AppConstants.getLevelKey(), AppConstants.getDefaultLevel())

            when (userLevel) {
                0 -> view.setBackgroundColor(ContextCompat.getColor(context, R.color.lev_1_bg_color))
                1 -> view.setBackgroundColor(ContextCompat.getColor(context, R.color.lev_1_bg_color))
                2 -> view.setBackgroundColor(ContextCompat.getColor(context, R.color.lev_2_bg_color))
                3 -> view.setBackgroundColor(ContextCompat.getColor(context, R.color.lev_3_bg_color))
                4 -> view.setBackgroundColor(ContextCompat.getColor(context, R.color.lev_4_bg_color))
                5 -> view.setBackgroundColor(ContextCompat.getColor(context, R.color.lev_5_bg_color))
                else-> view.setBackgroundColor(ContextCompat.getColor(context, R.color.lev_6_bg_color))
            }
        }

        /**
         * Returns a drawable id only and touches no view. Negative values and a null level from
         * missing preferences also reach the else branch and get fireworks_6.
         */
        fun getFireworksResourceForLevel(context: Context): Int {
            val pref = CoachUtils.getPreferences(context)

            // Read the user's program level; it stays null when no preferences are available.
            val userLevel = pref?.getInt(AppConstants.getLevelKey(), AppConstants.getDefaultLevel())
            // Each level maps to the next fireworks image; level 5 and above use the last one
            return when (userLevel) {
                0 -> R.drawable.fireworks_1
                1 -> R.drawable.fireworks_2
                2 -> R.drawable.fireworks_3
                3 -> R.drawable.fireworks_4
                4 -> R.drawable.fireworks_5
                else-> R.drawable.fireworks_6
            }
        }

        /**
         * Follows the shared mapping, so for the same stored level this returns the image one step
         * behind getFireworksResourceForLevel. For example, level 3 gives fireworks_3 here and
         * fireworks_4 there. The two agree only at level 0 and for values that reach both else
         * branches.
         */
        fun getFireworksResource(context: Context): Int {
            val pref = CoachUtils.getPreferences(context)

            // Read the user's program level; it stays null when no preferences are available.
            val userLevel = pref?.getInt(AppConstants.getLevelKey(), AppConstants.getDefaultLevel())
            return when (userLevel) {
                0 -> R.drawable.fireworks_1
                1 -> R.drawable.fireworks_1
                2 -> R.drawable.fireworks_2
                3 -> R.drawable.fireworks_3
                4 -> R.drawable.fireworks_4
                5 -> R.drawable.fireworks_5
                else-> R.drawable.fireworks_6
            }
        }

        /**
         * Returns the border drawable id for the stored level without applying it, so the caller
         * sets it on its own view.
         */
        fun getBorderDrawable(context: Context): Int {
            val pref = CoachUtils.getPreferences(context)

            // Read the user's program level; it stays null when no preferences are available.
            val userLevel = pref?.getInt(AppConstants.getLevelKey(), AppConstants.getDefaultLevel())
            return when (userLevel) {
                0 -> R.drawable.border_level_1
                1 -> R.drawable.border_level_1
                2 -> R.drawable.border_level_2
                3 -> R.drawable.border_level_3
                4 -> R.drawable.border_level_4
                5 -> R.drawable.border_level_5
                else-> R.drawable.border_level_6
            }
        }

        /**
         * Returns the same drawable id that applyLevelButtonBackground would set for that level,
         * but reads the level from the preferences instead of through CoachHelpers.getLevel.
         */
        fun getButtonDrawable(context: Context): Int {
            val pref = CoachUtils.getPreferences(context)
            val userLevel = pref?.getInt(AppConstants.getLevelKey(), AppConstants.getDefaultLevel())
            return when (userLevel) {
                0 -> R.drawable.c_button_level_1
                1 -> R.drawable.c_button_level_1
                2 -> R.drawable.c_button_level_2
                3 -> R.drawable.c_button_level_3
                4 -> R.drawable.c_button_level_4
                5 -> R.drawable.c_button_level_5
                else-> R.drawable.c_button_level_6
            }
        }


        /**
         * Preference-reading counterpart of getRoundDrawableForLevel. Its result matches that
         * method whenever the stored level is passed there, and a null level here gives
         * lev_6_round.
         */
        fun getLevelRoundDrawable(context: Context): Int {
            val pref = CoachUtils.getPreferences(context)

            // Read the user's program level; it stays null when no preferences are available.
            val userLevel = pref?.getInt(AppConstants.getLevelKey(), AppConstants.getDefaultLevel())
            return when (userLevel) {
                0 -> R.drawable.lev_1_round
                1 -> R.drawable.lev_1_round
                2 -> R.drawable.lev_2_round
                3 -> R.drawable.lev_3_round
                4 -> R.drawable.lev_4_round
                5 -> R.drawable.lev_5_round
                else-> R.drawable.lev_6_round
            }
        }

        /**
         * Reads the level through CoachHelpers.getLevel and returns the matching
         * button_less_border ... complete_white drawable id. Level 5 gives the lev5 variant, and
         * anything outside 0 to 5 gives the lev6 one.
         */
        fun getButtonBorderDrawable(context: Context): Int {
            val level = CoachHelpers.getLevel(context)

            val borderRes = when (level) {
                0 -> R.drawable.button_less_border_lev1_complete_white
                1 -> R.drawable.button_less_border_lev1_complete_white
                2 -> R.drawable.button_less_border_lev2_complete_white
                3 -> R.drawable.button_less_border_lev3_complete_white
                4 -> R.drawable.button_less_border_lev4_complete_white
                5 -> R.drawable.button_less_border_lev5_complete_white
                else-> R.drawable.button_less_border_lev6_complete_white
            }
            return borderRes
        }

    }
}
