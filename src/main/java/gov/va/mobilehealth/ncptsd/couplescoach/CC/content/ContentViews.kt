/*
 * Turns a list of parsed content objects into Android views and appends them to a given
 * LinearLayout. populateLayout gives each object its own vertical container. It picks a factory
 * method by the object's type: body text, heading, bulleted or numbered table rows, a link button
 * or an image. Session-state objects hold a nested list that is rendered the same way into one
 * container. Layout parameter objects are built once per call and shared by every view of the same
 * kind. Buttons act on clicks by the link prefix that getScheme extracts.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.CC.content

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import androidx.browser.customtabs.CustomTabsIntent

import androidx.core.view.ViewCompat

import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_cta_badge
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_learn.Act_learn_tips
import gov.va.mobilehealth.ncptsd.couplescoach.CC.content.state.SessionState
import gov.va.mobilehealth.ncptsd.couplescoach.CC.content.state.Username
import gov.va.mobilehealth.ncptsd.couplescoach.CC.content.labels.Label
import gov.va.mobilehealth.ncptsd.couplescoach.CC.content.labels.Preferences
import gov.va.mobilehealth.ncptsd.couplescoach.CC.content.labels.Subtitle
import gov.va.mobilehealth.ncptsd.couplescoach.CC.content.labels.Thumbnail
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ToolDataStore
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Learn
import gov.va.mobilehealth.ncptsd.couplescoach.R

import java.util.Locale

/**
 * All members live in the companion object, so they are called on the class itself, as
 * ContentViews.populateLayout(...), without an instance.
 */
class ContentViews {
    companion object {
        /**
         * Builds one vertical container per parsed content block and adds it to [layout].
         */
        fun populateLayout(
            activity: Activity,
            inflater: LayoutInflater,
            layout: LinearLayout,
            objects: ArrayList<Any>,
            itemTextResId: Int,
            itemPaddingResId: Int,
            itemColorResId: Int,
            learn: Learn,
            noVerticalPadding: Boolean
        ) {
            // Both dimension resources are read as whole pixels. padding serves as the bottom
            // margin between blocks and as side padding inside text views and buttons.
            val padding = activity.resources.getDimensionPixelSize(itemPaddingResId)
            val itemTextSize = activity.resources.getDimensionPixelSize(itemTextResId)
            // One LayoutParams instance is assigned to every block container, so changing it later
            // would change all of them at once.
            val commonItemParams =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            commonItemParams.setMargins(0, 0, 0, padding)
            val textItemParams =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            textItemParams.setMargins(0, 0, 0, padding)
            // Buttons start out wrapping their content. createButton then overwrites width and
            // gravity on this shared instance the first time it runs.
            val buttonParams =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // With noVerticalPadding set, buttons get only a bottom margin. Otherwise they are
            // also inset by padding on the left and right.
            if (noVerticalPadding) buttonParams.setMargins(0, 0, 0, padding) else buttonParams.setMargins(
                padding,
                0,
                padding,
                padding
            )
            val imageParams =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            imageParams.setMargins(0, 0, 0, padding)

            // Table rows are indented on the left by twice the padding and get no other margin.
            // For example, a padding of 16 px gives a 32 px indent.
            val rowParams = TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            rowParams.setMargins(padding * 2, 0, 0, 0)

            // Each entry gets its own container even when its type matches none of the branches
            // below. An unmatched entry therefore still adds an empty block that carries a bottom
            // margin.
            for (block in objects.indices) {
                val columnLayout = LinearLayout(activity)
                columnLayout.orientation = LinearLayout.VERTICAL
                columnLayout.layoutParams = commonItemParams
                val item = objects[block]

                when (item){
                    is SessionState -> {
                        // An enabled session state is shaded light gray and gets padding on top,
                        // which sets it apart from neighboring blocks.
                        if (item.enabled) {
                            columnLayout.setBackgroundColor(Color.LTGRAY)
                            columnLayout.setPadding(0, padding, 0, 0)
                        }

                        // The nested list must be non-null, or the !! throws NullPointerException.
                        // Entries are rendered in list order into the same container, and entries
                        // of other types are skipped.
                        val stateItems = item.items!!
                        for (stateItem in stateItems){
                            when (stateItem){
                                is Thumbnail -> {
                                    val textView = createTextView(
                                        activity, textItemParams, padding, itemTextSize, stateItem.path!!, itemColorResId, noVerticalPadding
                                    )
                                    columnLayout.addView(textView)
                                }
                                is Preferences -> {
                                    // visible selects numbered rows that start at level. Otherwise
                                    // the same names become bullet rows. In both cases names must
                                    // be non-null.
                                    val table = TableLayout(activity)
                                    if(stateItem.visible) {
                                        table.layoutParams = textItemParams
                                        for (i in stateItem.names!!.indices){
                                            // Numbers count up from level. With level 3, the first
                                            // three names read 3), 4) and 5).
                                            val item_row = createNumberedRow(
                                                activity,
                                                inflater,
                                                i,
                                                itemTextSize,
                                                stateItem.names!![i],
                                                rowParams,
                                                itemColorResId,
                                                stateItem.level
                                            )
                                            table.addView(item_row)
                                        }
                                        columnLayout.addView(table)
                                    }
                                    else {
                                        table.layoutParams = textItemParams
                                        for (todoItem in stateItem.names!!){
                                            val item_row = createBulletRow(
                                                activity,
                                                inflater,
                                                itemTextSize,
                                                todoItem,
                                                rowParams,
                                                itemColorResId
                                            )
                                            table.addView(item_row)
                                        }
                                        columnLayout.addView(table)
                                    }
                                }
                                is Subtitle -> {
                                    // title is passed as the click link and description as the
                                    // visible label, following createButton's parameter order.
                                    val button = createButton(
                                        activity,
                                        buttonParams,
                                        padding,
                                        itemTextSize,
                                        stateItem.title!!,
                                        stateItem.description!!,
                                        learn
                                    )
                                    columnLayout.addView(button)
                                }
                                is Label -> {
                                    // The Label's text names a drawable, which createImageView
                                    // resolves and sizes.
                                    val imageView = createImageView(activity, padding, stateItem, learn)
                                    columnLayout.addView(imageView)
                                }
                                is Username -> {
                                    // A Username is drawn as a semibold accessibility heading
                                    // rather than as plain text.
                                    val textView = createHeadingView(
                                        activity, textItemParams, padding, itemTextSize, stateItem.name!!, itemColorResId, noVerticalPadding
                                    )
                                    columnLayout.addView(textView)
                                }
                            }
                        }
                    }
                    is Preferences -> {
                        // Top-level Preferences repeat the nested branch step for step, so a
                        // change to one needs the same change in the other.
                        val table = TableLayout(activity)
                        if(item.visible) {
                            table.layoutParams = textItemParams
                            for (i in item.names!!.indices){
                                val item_row = createNumberedRow(
                                    activity,
                                    inflater,
                                    i,
                                    itemTextSize,
                                    item.names!![i],
                                    rowParams,
                                    itemColorResId,
                                    item.level
                                )
                                table.addView(item_row)
                            }
                            columnLayout.addView(table)
                        }
                        else{
                            table.layoutParams = textItemParams
                            for (todoItem in item.names!!){
                                val item_row = createBulletRow(
                                    activity,
                                    inflater,
                                    itemTextSize,
                                    todoItem,
                                    rowParams,
                                    itemColorResId
                                )
                                table.addView(item_row)
                            }
                            columnLayout.addView(table)
                        }
                    }
                    is Username -> {
                        val textView = createHeadingView(
                            activity, textItemParams, padding, itemTextSize, item.name!!, itemColorResId, noVerticalPadding
                        )
                        columnLayout.addView(textView)
                    }
                }

                // Containers are appended in the order of objects, so list order is on-screen
                // order.
                layout.addView(columnLayout)
            }
        }

        /**
         * Builds a body-text view with a pixel text size, a color taken from a resource id, the
         * regular font, and 4 dp of extra line spacing.
         */
        fun createTextView(
            activity: Activity,
            params: LinearLayout.LayoutParams,
            padding: Int,
            itemTextSize: Int,
            content: String,
            textColor: Int,
            noVerticalPadding: Boolean
        ): AppCompatTextView {
            val textTemp = AppCompatTextView(activity)
            textTemp.layoutParams = params
            // When noVerticalPadding is true, no padding is applied at all. Otherwise padding is
            // added on the left and right only.
            if (noVerticalPadding) textTemp.setPadding(
                0,
                0,
                0,
                0
            ) else textTemp.setPadding(padding, 0, padding, 0)
            textTemp.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                itemTextSize.toFloat()
            )
            textTemp.setTextColor(ContextCompat.getColor(activity, textColor))
            // The displayed text is the result of CoachUtils.fromHtml(content), the same
            // conversion every factory here uses.
            textTemp.text = CoachUtils.fromHtml(content)
            val regular = ResourcesCompat.getFont(
                activity,
                R.font.font_regular
            )
            textTemp.typeface = regular
            textTemp.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            // applyDimension converts 4 dp to pixels for this screen, for example 8 px at density
            // 2.0. The multiplier 1.0 leaves the base line height unchanged.
            textTemp.setLineSpacing(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    4.0f,
                    activity.resources.displayMetrics
                ), 1.0f
            )
            return textTemp
        }

        /**
         * Heading variant of createTextView. It keeps the same padding rule but uses the semibold
         * font, text 10% larger, and no extra line spacing.
         */
        fun createHeadingView(
            activity: Activity,
            params: LinearLayout.LayoutParams,
            padding: Int,
            itemTextSize: Int,
            content: String,
            textColor: Int,
            noVerticalPadding: Boolean
        ): TextView {
            val textTemp = TextView(activity)
            textTemp.layoutParams = params
            if (noVerticalPadding) textTemp.setPadding(
                0,
                0,
                0,
                0
            ) else textTemp.setPadding(padding, 0, padding, 0)
            // The delegate marks the node as a heading, so screen readers can jump between
            // headings and land on this view.
            ViewCompat.setAccessibilityDelegate(textTemp, object : androidx.core.view.AccessibilityDelegateCompat() {
                override fun onInitializeAccessibilityNodeInfo(host: View, info: androidx.core.view.accessibility.AccessibilityNodeInfoCompat) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    info.isHeading = true
                }
            })
            // The size is scaled by 1.1, so 40 px becomes 44 px. The Double result is narrowed to
            // Float.
            textTemp.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                (itemTextSize * 1.1).toFloat()
            )
            textTemp.setTextColor(ContextCompat.getColor(activity, textColor))
            textTemp.text = CoachUtils.fromHtml(content)
            val semibold = ResourcesCompat.getFont(
                activity,
                R.font.font_semibold
            )
            textTemp.typeface = semibold
            textTemp.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            return textTemp
        }

        /**
         * Inflates item_row_screen with no parent, so root layout attributes are not applied;
         * params is set on the row at the end instead.
         */
        fun createBulletRow(
            activity: Activity,
            inflater: LayoutInflater,
            itemTextSize: Int,
            content: String,
            params: TableLayout.LayoutParams,
            textColor: Int
        ): View {
            val row = inflater.inflate(R.layout.item_row_screen, null)
            val item_row_temp = row.findViewById<TableRow>(R.id.item_row_screen_layout_row)
            val firstTextTemp =
                row.findViewById<AppCompatTextView>(R.id.item_row_screen_txt)
            val NumberTextTemp =
                row.findViewById<AppCompatTextView>(R.id.item_row_screen_txt_round)

            firstTextTemp.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemTextSize.toFloat())
            NumberTextTemp.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemTextSize.toFloat())
            // Both inner text views are hidden from accessibility. The row's content description
            // is read instead, giving one announcement per row.
            NumberTextTemp.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO

            firstTextTemp.setTextColor(ContextCompat.getColor(activity, textColor))
            firstTextTemp.text = CoachUtils.fromHtml(content)
            val regular = ResourcesCompat.getFont(
                activity,
                R.font.font_regular
            )
            firstTextTemp.typeface = regular

            firstTextTemp.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            firstTextTemp.setLineSpacing(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    4.0f,
                    activity.resources.displayMetrics
                ), 1.0f
            )

            // Produces a description such as "Bullet point Call your partner". trim drops
            // whitespace at either end of the combined text.
            item_row_temp.contentDescription =
                ("Bullet point " + CoachUtils.fromHtml(content)).trim()
            row.layoutParams = params
            return row
        }

        /**
         * Uses the same row layout as createBulletRow, but the small text view shows a number:
         * index plus sessionNumber, followed by a parenthesis.
         */
        fun createNumberedRow(
            activity: Activity,
            inflater: LayoutInflater,
            index: Int,
            itemTextSize: Int,
            content: String,
            params: TableLayout.LayoutParams,
            textColor: Int,
            sessionNumber: Int
        ): View {
            val row = inflater.inflate(R.layout.item_row_screen, null)
            val item_row_temp = row.findViewById<TableRow>(R.id.item_row_screen_layout_row)
            val firstTextTemp =
                row.findViewById<AppCompatTextView>(R.id.item_row_screen_txt)
            val NumberTextTemp =
                row.findViewById<AppCompatTextView>(R.id.item_row_screen_txt_round)

            firstTextTemp.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemTextSize.toFloat())
            NumberTextTemp.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemTextSize.toFloat())
            firstTextTemp.setTextColor(ContextCompat.getColor(activity, textColor))
            NumberTextTemp.setTextColor(ContextCompat.getColor(activity, textColor))
            NumberTextTemp.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO

            firstTextTemp.text = CoachUtils.fromHtml(content)
            val regular = ResourcesCompat.getFont(
                activity,
                R.font.font_regular
            )
            firstTextTemp.typeface = regular

            firstTextTemp.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            // With index 0 and sessionNumber 4 this gives "4", which is shown as "4)". The content
            // description uses "4" without the parenthesis.
            val num = "" + (index + sessionNumber)
            NumberTextTemp.text = "$num)"
            firstTextTemp.setLineSpacing(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    4.0f,
                    activity.resources.displayMetrics
                ), 1.0f
            )

            item_row_temp.contentDescription =
                ("$num ${CoachUtils.fromHtml(content)}").trim()
            row.layoutParams = params
            return row
        }

        /**
         * Builds a button labelled with content. Its click opens link in a way chosen by the
         * scheme that getScheme returns.
         */
        fun createButton(
            activity: Activity,
            params: LinearLayout.LayoutParams,
            padding: Int,
            itemTextSize: Int,
            link: String,
            content: String,
            learn: Learn
        ): View {
            val buttonTemp = AppCompatButton(activity)
            buttonTemp.layoutParams = params
            buttonTemp.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemTextSize.toFloat())
            buttonTemp.setTextColor(Color.WHITE)
            buttonTemp.setPadding(padding, 0, padding, 0)
            buttonTemp.text = CoachUtils.fromHtml(content)
            // LevelTheme.applyLevelButtonStyle runs after the size, color and padding are set. The
            // font, caps and focus settings are applied after it.
            LevelTheme.applyLevelButtonStyle(activity, buttonTemp)
            val semibold = ResourcesCompat.getFont(
                activity,
                R.font.font_semibold
            )
            buttonTemp.typeface = semibold
            buttonTemp.isAllCaps = false
            buttonTemp.isFocusable = true
            buttonTemp.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            // These writes change the caller's params object. populateLayout shares that object
            // across all buttons, so every button ends up full width and horizontally centered.
            params.gravity = Gravity.CENTER_HORIZONTAL
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            buttonTemp.gravity = Gravity.CENTER
            // Clearing stateListAnimator on API 21 and up removes the default elevation animation
            // when the button is pressed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                buttonTemp.stateListAnimator = null
            }
            buttonTemp.setOnClickListener { view: View ->
                val scheme = getScheme(link)
                if ("phone" == scheme || "tel" == scheme) {
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call. The whole link, scheme included, is parsed as the URI.
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse(link))
                    activity.startActivity(intent)
                } else if ("http" == scheme || "https" == scheme) {
                    // http and https links open in a Custom Tab with a white toolbar, the page
                    // title shown, and the default share menu item.
                    val builder = CustomTabsIntent.Builder()
                    builder.setToolbarColor(Color.WHITE)
                    builder.addDefaultShareMenuItem()
                    builder.setShowTitle(true)
                    val customTabsIntent = builder.build()
                    customTabsIntent.launchUrl(activity, Uri.parse(link))
                } else if ("text" == scheme) {
                    // The part of the link after its scheme prefix follows "smsto:".
                    val sendIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + link.substringAfter("://")))
                    // Without "://", getScheme returns the whole link, so this branch is reached
                    // only when the link is exactly "text". substringAfter then returns the whole
                    // link, giving "smsto:text".
                    activity.startActivity(sendIntent)
                } else if ("tips" == scheme) {
                    // The caller's Learn object goes to the tips screen under the "file" extra.
                    val intent = Intent(activity, Act_learn_tips::class.java)
                    intent.putExtra("file", learn)
                    activity.startActivity(intent)
                } else if ("ProfessionalResources" == scheme) {
                    // The section extra is fixed at 11 for every ProfessionalResources link;
                    // nothing after the scheme is read.
                    val intent = Intent(activity, Act_cta_badge::class.java)
                    intent.putExtra("section", 11)
                    activity.startActivity(intent)
                } else if ("tool" == scheme) {
                    // Takes everything after the first "://", or null when the separator is
                    // missing. Only the exact value ActiveListening launches a tool; any other
                    // value is ignored.
                    val uriApp =
                        link.indexOf("://").takeIf { it != -1 }?.let { link.substring(it + 3) }
                    if (uriApp == "ActiveListening") {
                        ToolDataStore.launchTool(activity, ToolIds.activeListening())
                    }
                }
            }
            return buttonTemp
        }

        /**
         * Builds an image block whose height is half the real screen width, for example 540 px on
         * a 1080 px wide screen. The drawable is scaled to fit inside the padding on all four
         * sides.
         */
        fun createImageView(
            activity: Activity,
            padding: Int,
            image: Label,
            learn: Learn
        ): View {
            // These params are created fresh for each call, so unlike the other factories, nothing
            // here is shared with other views.
            val layoutParms =
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    CoachUtils.getRealScreenWidth(activity) / 2
                )
            val imgView = AppCompatImageView(activity)
            imgView.layoutParams = layoutParms
            imgView.setPadding(padding, padding, padding, padding)
            imgView.scaleType = ImageView.ScaleType.FIT_CENTER
            val resourceName =
                image.text!!.replace("file://", "").lowercase(Locale.getDefault())
            // CoachUtils.getDrawableResourceId maps the name to an id, and the result goes
            // straight to setImageResource.
            val resId = CoachUtils.getDrawableResourceId(activity, resourceName)
            imgView.setImageResource(resId)
            // Every image gets the same generic description, "Image".
            imgView.contentDescription = "Image"
            imgView.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            return imgView
        }

        fun getScheme(link: String): String {
            val index = link.indexOf("://")
            return if (index == -1) link else link.substring(0, index)
        }
    }
}
