/*
 * Turns a JSON array of content blocks into Android views added to a LinearLayout, and also
 * flattens the same JSON into plain text. renderContent parses the array, builds shared layout
 * params once from dimension resources, and hands each block to createTextView, createTitleView,
 * createImageView, createButton, createBulletRow or createNumberedRow based on its "type". Buttons
 * send clicks through handleLinkClick, which dials, texts, emails, opens an in-app screen through
 * openInternalLink, or opens a custom tab. Every member sits in the companion object and keeps no
 * state between calls. An Activity is needed throughout for resources, fonts and starting intents,
 * and toPlainText walks the same block structure without building views.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.storage

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_cta_badge
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_jText
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions.Act_add_mission
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_starting.Act_share
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Act_couples_counseling_locator
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.R

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ContentRenderer {
    companion object {
        /**
         * Values expected in a block's "gravity" field. createImageView, createTextView and
         * createTitleView compare against these, while createButton matches the literals -1, 0 and
         * 1 directly; any other number leaves the view's default gravity.
         */
        val startGravity = -1
        val centerGravity = 0
        val endGravity = 1

        // constants
        val textType = "text"
        /**
         * Any type starting with "list" goes to the list branch of renderContent. A list type not
         * named here falls through to the bullet path, gets the level-3 indentation, and keeps the
         * layout's default bullet.
         */
        val listType = "list"
        val numericListType = "list_numeric"
        val numericSpecificListType = "list_numeric_specific"
        val level2ListType = "list_l2"
        val level3ListType = "list_l3"
        /**
         * Any type starting with "link" becomes a button. handleLinkClick compares only against
         * the phone, text, email and internal types; every other link type, "link_web" included,
         * opens its url in a custom tab.
         */
        val internalLinkType = "link_internal"
        val phoneLinkType = "link_phone"
        val emailLinkType = "link_email"
        val textLinkType = "link_text"
        private val webLinkType = "link_web"
        val complexListType = "list_complex"
        val imageType = "image"
        val titleType = "title"
        private val dialogButtonType = "dialog_btn"

        // generate view based on string
        fun renderContent(
            activity: Activity,
            inflater: LayoutInflater,
            layout: LinearLayout,
            arr: String,
            textSize: Int,
            padding: Int,
            textColor: Int,
            noPadding: Boolean,
            whiteButtons: Boolean = false
        ) {
            // A JSONException anywhere stops rendering at the failing block. Views already added
            // stay in the layout, and the exception is printed, not rethrown.
            try {
                val contentArray = JSONArray(arr)
                // padding and textSize are dimension resource IDs, not pixel values.
                // getDimensionPixelOffset truncates to whole pixels, while getDimensionPixelSize
                // rounds and keeps a non-zero size at least one pixel.
                val sidePadding = activity.resources.getDimensionPixelOffset(padding)
                val pixSize = activity.resources.getDimensionPixelSize(textSize)

                // One instance is shared by every text view, title and list table built in this
                // call. Its bottom margin of sidePadding spaces consecutive blocks apart.
                val paramsTv = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                paramsTv.setMargins(0, 0, 0, sidePadding)

                val paramsBtn = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )

                // With noPadding, buttons keep only the bottom margin; otherwise they are also
                // inset by sidePadding on both sides. createButton copies these params, so
                // per-button width and gravity changes do not leak into other buttons.
                if (noPadding) {
                    paramsBtn.setMargins(0, 0, 0, sidePadding)
                } else {
                    paramsBtn.setMargins(sidePadding, 0, sidePadding, sidePadding)
                }

                // Used for link buttons inside complex-list rows. These buttons get no side
                // margins, so they line up with the row's text.
                val paramsRow = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                paramsRow.setMargins(0, 0, 0, sidePadding)

                // Left indents are multiples of sidePadding. For example, 16px gives 32 for
                // paramsList, 48 for paramsList2, 64 for paramsList3 and 112 for
                // paramsListComplex. paramsList is also applied to every bullet and numbered row,
                // so row margins stack on the table's own margin.
                val paramsList = TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT
                )
                paramsList.setMargins(sidePadding * 2, 0, 0, 0)

                val paramsList2 = TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT
                )
                paramsList2.setMargins(sidePadding * 3, 0, 0, 0)

                val paramsList3 = TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT
                )
                paramsList3.setMargins(sidePadding * 4, 0, 0, 0)

                val paramsListComplex = TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT
                )
                paramsListComplex.setMargins(sidePadding * 7, 0, 0, 0)

                // Each element must be an object with string "type" and "content" fields, or
                // getString throws and ends rendering. Types that match no branch are skipped
                // silently.
                for (x in 0 until contentArray.length()) {
                    val jBlock = contentArray.getJSONObject(x)
                    val type = jBlock.getString("type")
                    val content = jBlock.getString("content")

                    if (type == textType) {
                        val textView = createTextView(
                            activity,
                            paramsTv,
                            sidePadding,
                            pixSize,
                            content,
                            jBlock,
                            textColor,
                            noPadding
                        )
                        layout.addView(textView)
                    } else if (type.startsWith("list")) {
                        // all list:
                        // *list
                        // list_numeric - dynamic counter
                        // list_numeric_specific - counter is determined by json
                        // list_l2
                        // list_l3
                        if (type == complexListType) {
                            // generate complex list - can inject links
                            val depth = jBlock.getInt("depth")
                            // "depth" must be an int. "content" is itself a JSON-encoded string
                            // holding an array of rows, and each row is an array of {type,
                            // content} objects.
                            val complexListTL = TableLayout(activity)
                            // This is only a starting value: depths 1 to 3 replace it after the
                            // rows are built, and any other depth keeps paramsTv with no extra
                            // indent.
                            complexListTL.layoutParams = paramsTv

                            val contentParsed = JSONArray(content)

                            // iterate over all rows of complex list
                            for (i in 0 until contentParsed.length()) {
                                val row = contentParsed.getJSONArray(i)

                                // inflate each individual row
                                val row_view = inflater.inflate(R.layout.item_row_complex_list, null)
                                // The row is inflated with a null parent, so its root params are
                                // ignored until it is added to the table. Elements go into
                                // rowLayout, after the bullet view.
                                val itemRoundTV = row_view.findViewById<AppCompatTextView>(R.id.item_row_screen_txt_round)
                                val rowLayout = row_view.findViewById<LinearLayout>(R.id.item_row_screen_layout)

                                // iterate over row elements
                                // row elements can be anything - text or links
                                for (k in 0 until row.length()) {
                                    val el = row.getJSONObject(k)
                                    val cont = el.getString("content")
                                    val typ = el.getString("type")

                                    // Text elements get zero side padding so they sit right after
                                    // the bullet. The text and link checks are independent, so an
                                    // element whose type is neither "text" nor a link type is
                                    // dropped.
                                    if (typ == textType) {
                                        // generate textview element
                                        val tv = createTextView(
                                            activity,
                                            paramsTv,
                                            0,
                                            pixSize,
                                            cont,
                                            el,
                                            textColor,
                                            noPadding
                                        )
                                        rowLayout.addView(tv)
                                    }

                                    // The url comes from the element's own "link", but "full" and
                                    // gravity are read from the enclosing block (jBlock). Every
                                    // link in one complex list therefore shares the same width and
                                    // gravity setting.
                                    if (typ.startsWith("link")) {
                                        // generate link button

                                        var url: String? = null
                                        var full: Boolean = false

                                        if (el.has("link")) {
                                            url = el.getString("link")
                                        }

                                        if (CoachUtils.hasNonNullJsonValue(jBlock, "full")) {
                                            full = jBlock.getBoolean("full")
                                        }

                                        val btn = createButton(
                                            activity, paramsRow, sidePadding, pixSize, jBlock,
                                            typ, url, cont, full, whiteButtons
                                        )
                                        rowLayout.addView(btn)
                                    }
                                }

                                // build bullet points for each row
                                when (depth) {
                                    // Depth 1 keeps whatever bullet item_row_complex_list defines.
                                    // Depths 2 and 3 replace it with different bullet characters,
                                    // matching the l2 and l3 bullets in createBulletRow.
                                    1 -> {
                                    }
                                    2 -> itemRoundTV.text = "\u25CB"
                                    3 -> itemRoundTV.text = "\u25C6"
                                }

                                // add ui row to complex list
                                complexListTL.addView(row_view)
                            }

                            // set nesting level
                            when (depth) {
                                // Depth 3 uses paramsListComplex (seven times sidePadding), not
                                // paramsList3, so complex level-3 lists sit further right than
                                // plain level-3 lists.
                                1 -> complexListTL.layoutParams = paramsList
                                2 -> complexListTL.layoutParams = paramsList2
                                3 -> complexListTL.layoutParams = paramsListComplex
                            }

                            // add final complex list
                            layout.addView(complexListTL)

                        } else {
                            // generate regular or numeric list
                            // this is only used for dynamic counter - list with specific numbers
                            // will be parsed distinctively
                            val listObj = JSONArray(content)
                            // A single table is used for the numeric, numeric-specific and bullet
                            // variants. For these variants, "content" is a JSON-encoded array
                            // string.
                            val listTL = TableLayout(activity)

                            // The numbering comes from position, so items are labelled 1), 2), 3)
                            // in array order. The table itself uses paramsTv, and the indentation
                            // comes from the rows' paramsList.
                            if (type == numericListType) {
                                listTL.layoutParams = paramsTv
                                for (k in 0 until listObj.length()) {
                                    val item = listObj.getString(k)

                                    // inflate row
                                    val row = createNumberedRow(
                                        activity, inflater, k, pixSize, item, paramsList,
                                        textColor
                                    )

                                    listTL.addView(row)
                                }

                                layout.addView(listTL)
                            } else if (type == numericSpecificListType) {
                                // generate numeric list with specific numbers
                                listTL.layoutParams = paramsTv
                                for (k in 0 until listObj.length()) {
                                    // Each item is an object with int "number" and string
                                    // "string". num - 1 is passed because createNumberedRow adds
                                    // 1, so {"number":4} shows "4)" whatever its position. Gaps
                                    // and repeats in the numbers are shown as given.
                                    val num = listObj.getJSONObject(k).getInt("number")
                                    val item = listObj.getJSONObject(k).getString("string")

                                    // inflate row
                                    val row = createNumberedRow(
                                        activity, inflater, num - 1, pixSize, item, paramsList,
                                        textColor
                                    )

                                    listTL.addView(row)
                                }

                                layout.addView(listTL)

                            } else {
                                // set nesting level
                                if (type == listType) {
                                    // Table margins set the level. Rows still get paramsList on
                                    // top, so with sidePadding 10 the text starts about 20px in
                                    // for "list", 50px for "list_l2" and 60px for other list
                                    // types.
                                    listTL.layoutParams = paramsTv
                                } else if (type == level2ListType) {
                                    listTL.layoutParams = paramsList2
                                } else {
                                    listTL.layoutParams = paramsList3
                                }

                                // iterate over list items and add as separate rows with
                                // bullet point in front
                                for (k in 0 until listObj.length()) {
                                    val item = listObj.getString(k)

                                    // inflate row
                                    val row = createBulletRow(
                                        activity,
                                        inflater,
                                        type,
                                        pixSize,
                                        item,
                                        paramsList,
                                        textColor
                                    )

                                    listTL.addView(row)
                                }

                                layout.addView(listTL)
                            }
                        }
                    } else if (type.startsWith("link")) {
                        // A missing "link" leaves url null, and handleLinkClick receives that
                        // null. "full" is read only when present and non-null, and defaults to
                        // false.
                        var url: String? = null
                        var full = false

                        if (jBlock.has("link")) {
                            url = jBlock.getString("link")
                        }

                        if (CoachUtils.hasNonNullJsonValue(jBlock, "full")) {
                            full = jBlock.getBoolean("full")
                        }

                        // Top-level buttons use paramsBtn, so they get the noPadding-dependent
                        // side margins. Buttons inside complex lists use paramsRow instead.
                        val btn = createButton(
                            activity, paramsBtn, sidePadding, pixSize, jBlock, type, url, content,
                            full, whiteButtons
                        )
                        layout.addView(btn)
                    } else if (type == imageType) {
                        // Image blocks must carry an int "gravity" and a string
                        // "contentDescription", or a JSONException ends rendering here. content is
                        // handed to CoachUtils.getDrawableResourceId to pick the image.
                        val gravity = jBlock.getInt("gravity")
                        val imgDesc = jBlock.getString("contentDescription")
                        val imgView = createImageView(activity, content, sidePadding, imgDesc, gravity)
                        layout.addView(imgView)
                    } else if (type == titleType) {
                        // Titles get no "##LV" substitution and no tutorial icons, unlike text
                        // blocks.
                        val titleView = createTitleView(
                            activity,
                            paramsTv,
                            sidePadding,
                            pixSize,
                            content,
                            jBlock,
                            textColor,
                            noPadding
                        )
                        layout.addView(titleView)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

        // insert small icons based on tutorial image
        fun insertTutorialIcons(context: Context, text: Spanned): Spanned {
            // Copying into a SpannableString keeps the spans produced by HTML parsing and lets
            // image spans be layered on top.
            val spannable = SpannableString(text)

            // identify tutorial image tags to insert coach and star icon respectively
            val indexS = spannable.indexOf("[imgt1]")
            // Only the first occurrence of each tag is found. Later repeats of a tag stay visible
            // as literal text.
            val indexC = spannable.indexOf("[imgt2]")

            // Both spans are built even when neither tag is present. Each span replaces the
            // drawing of the characters it covers, so the tag text is shown as the icon.
            val coachDrawable = ImageSpan(context, R.drawable.icon_coach_small_tut, ContentRenderer.centerGravity)
            val starDrawable = ImageSpan(context, R.drawable.icon_star_small_tut, ContentRenderer.centerGravity)

            if (indexS != -1) {
                // 7 is the length of the tag itself. For example, "Tap [imgt1] now" finds index 4,
                // and the span covers characters 4 to 11, exactly "[imgt1]".
                spannable.setSpan(coachDrawable, indexS, indexS + 7, 0)
            }

            if (indexC != -1) { // check if the searched word exists in a string
                spannable.setSpan(starDrawable, indexC, indexC + 7, 0)
            }

            return spannable
        }

        // generate image view based on string
        fun createImageView(
            activity: Activity,
            content: String,
            padding: Int,
            contentDescription: String,
            gravity: Int
        ): View {
            // A gravity value outside -1..1 leaves the default gravity, so the image sits at the
            // start of the parent.
            val imgParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )

            // set img position
            if (gravity == centerGravity) {
                imgParams.gravity = Gravity.CENTER
            } else if (gravity == startGravity) {
                imgParams.gravity = Gravity.START
            } else if (gravity == endGravity) {
                imgParams.gravity = Gravity.END
            }

            val imgView = AppCompatImageView(activity)
            imgView.setLayoutParams(imgParams)
            // The same padding goes on all four sides, inside the image's bounds, so the image
            // keeps space around it.
            imgView.setPadding(padding, padding, padding, padding)
            imgView.setImageResource(CoachUtils.getDrawableResourceId(activity, content))
            imgView.setContentDescription(contentDescription)
            imgView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES)
            return imgView
        }

        // generate and return a button based on string params
        fun createButton(
            activity: Activity, params: LinearLayout.LayoutParams, sidePadding: Int,
            pixSize: Int, jData: JSONObject, type: String, url: String?, content: String,
            full: Boolean, whiteButtons: Boolean
        ): AppCompatButton {
            // Copying the passed params means the width and gravity changes below affect only this
            // button, even though the caller shares one params object across many buttons.
            val btn = AppCompatButton(activity)
            val btnParams = LinearLayout.LayoutParams(params)
            btn.layoutParams = btnParams
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixSize.toFloat())
            btn.setPadding(sidePadding, 0, sidePadding, 0)
            // White buttons get black all-caps text on a white drawable. Otherwise the text is
            // white, mixed case, and the background comes from LevelTheme.applyLevelButtonStyle.
            if (whiteButtons) {
                btn.isAllCaps = true
                btn.setTextColor(ContextCompat.getColor(activity, R.color.black))
                btn.setBackgroundResource(R.drawable.custom_btn_white)
            } else {
                btn.isAllCaps = false
                btn.setTextColor(Color.WHITE)
                LevelTheme.applyLevelButtonStyle(activity, btn)
            }
            // content is parsed as HTML for the visible label. Every branch below sets the
            // unparsed content string as the accessibility description.
            btn.text = CoachUtils.fromHtml(content)
            btn.isFocusable = true
            btn.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            btn.typeface = ResourcesCompat.getFont(activity, R.font.font_semibold)

            // Removing the state list animator drops the default elevation change on press from
            // API 21 on, so the button stays flat.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                btn.stateListAnimator = null
            }

            if (type == phoneLinkType) {
                btn.contentDescription = content
            } else if (type == emailLinkType) {
                btn.contentDescription = content
            } else {
                btn.contentDescription = content
            }

            // add width of button
            if (full) {
                // A full-width button ignores "gravity"; gravity is read only when "full" is
                // false.
                btnParams.width = LinearLayout.LayoutParams.MATCH_PARENT
            } else {
                // only add is gravity field is present
                if (CoachUtils.hasNonNullJsonValue(jData, "gravity")) {
                    // If "gravity" is present but not an int, getInt throws, the exception is
                    // printed, and the button keeps its default position. LEFT and RIGHT are
                    // absolute, so they do not mirror in right-to-left layouts.
                    try {
                        val gravity = jData.getInt("gravity")
                        when (gravity) {
                            -1 -> btnParams.gravity = Gravity.LEFT
                            0 -> btnParams.gravity = Gravity.CENTER_HORIZONTAL
                            1 -> btnParams.gravity = Gravity.RIGHT
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }
            }

            // add on click listener to button
            btn.setOnClickListener { v -> handleLinkClick(type, url, activity, v) }

            // The click listener captures type, url and the activity, so later clicks act on the
            // values passed at creation time.
            return btn
        }

        // generate a row of bullet points
        fun createBulletRow(
            activity: Activity,
            inflater: LayoutInflater,
            type: String,
            pixSize: Int,
            content: String,
            params: TableLayout.LayoutParams,
            textColor: Int
        ): View {
            // inflate row to add as bullet
            val row = inflater.inflate(R.layout.item_row_screen, null)
            // All three views come from item_row_screen and must exist with these IDs, or the
            // calls below fail on null.
            val tableRow = row.findViewById<TableRow>(R.id.item_row_screen_layout_row)
            val itemTV = row.findViewById<AppCompatTextView>(R.id.item_row_screen_txt)
            val itemRoundTV = row.findViewById<AppCompatTextView>(R.id.item_row_screen_txt_round)

            // update text element
            itemTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixSize.toFloat())
            itemRoundTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixSize.toFloat())

            // Both child text views are hidden from accessibility. The row's content description
            // below makes a screen reader announce bullet and text as one item.
            itemRoundTV.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
            itemTV.setTextColor(ContextCompat.getColor(activity, textColor))
            itemRoundTV.setTextColor(ContextCompat.getColor(activity, textColor))
            itemTV.text = CoachUtils.fromHtml(content)
            itemTV.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            itemTV.typeface = ResourcesCompat.getFont(activity, R.font.font_regular)
            itemTV.setLineSpacing(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    4f,
                    activity.resources.displayMetrics
                ), 1f
            )

            // determine bullet style
            if (type == level2ListType) {
                // Plain "list" and unknown list types keep the layout's default bullet text.
                itemRoundTV.text = "\u25CB"
            } else if (type == level3ListType) {
                itemRoundTV.text = "\u25C6"
            }

            // read the whole row as one item and apply list indentation
            tableRow.setContentDescription(("Bullet point " + CoachUtils.fromHtml(content)).trim())
            // The params are set on the inflated root, and one params instance is shared by every
            // row in the list.
            row.layoutParams = params
            return row
        }

        // generate a dynamic numbered row
        fun createNumberedRow(
            activity: Activity,
            inflater: LayoutInflater,
            k: Int,
            pixSize: Int,
            content: String,
            params: TableLayout.LayoutParams,
            textColor: Int
        ): View {
            // inflate row to add as bullet
            val row = inflater.inflate(R.layout.item_row_screen, null)
            // This uses the same row layout as createBulletRow. Here the bullet view shows a
            // number instead of a glyph.
            val tableRow = row.findViewById<TableRow>(R.id.item_row_screen_layout_row)
            val itemTV = row.findViewById<AppCompatTextView>(R.id.item_row_screen_txt)
            val itemRoundTV = row.findViewById<AppCompatTextView>(R.id.item_row_screen_txt_round)

            // update text element
            itemTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixSize.toFloat())
            itemRoundTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixSize.toFloat())

            itemTV.setTextColor(ContextCompat.getColor(activity, textColor))
            itemRoundTV.setTextColor(ContextCompat.getColor(activity, textColor))

            itemRoundTV.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
            itemTV.text = CoachUtils.fromHtml(content)
            itemTV.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO

            // k is zero-based, so k = 2 shows "3)". The row description then reads "3 " followed
            // by the item text.
            itemRoundTV.text = (k + 1).toString() + ")"
            itemTV.typeface = ResourcesCompat.getFont(activity, R.font.font_regular)
            itemTV.setLineSpacing(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    4f,
                    activity.resources.displayMetrics
                ), 1f
            )

            // read the whole row as one item and apply list indentation
            tableRow.setContentDescription(((k + 1).toString() + " " + CoachUtils.fromHtml(content)).trim())
            row.layoutParams = params
            return row
        }

        // generate view based on string
        fun createTextView(
            activity: Activity, params: LinearLayout.LayoutParams, sidePadding: Int, pixSize: Int,
            content: String, jObj: JSONObject, textColor: Int, noPadding: Boolean
        ): AppCompatTextView {
            // Used for top-level text blocks and for text inside complex-list rows. In the
            // complex-list case, sidePadding is 0.
            val txtView = AppCompatTextView(activity)
            txtView.layoutParams = params
            if (noPadding) {
                txtView.setPadding(0, 0, 0, 0)
            } else {
                txtView.setPadding(sidePadding, 0, sidePadding, 0)
            }

            // add named "state" to text if necessary
            var contentUpdated = content.replace(
                "##LV",
                LevelManager.getLevelText(activity),
                ignoreCase = false
            )

            // Any "##LV" placeholder, matched case-sensitively, is replaced with
            // LevelManager.getLevelText before HTML parsing, so the inserted text goes through the
            // HTML parser too.
            val spanned = CoachUtils.fromHtml(contentUpdated)

            txtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixSize.toFloat())
            txtView.setTextColor(ContextCompat.getColor(activity, textColor))
            // Tutorial icons are added only in views made here. Titles and bullet or numbered rows
            // show "[imgt1]" and "[imgt2]" as plain text.
            txtView.text = insertTutorialIcons(activity, spanned)
            txtView.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            txtView.typeface = ResourcesCompat.getFont(activity, R.font.font_regular)

            // 4dp of extra line spacing is converted to pixels for the current screen density,
            // with a multiplier of 1. The bullet and numbered rows use the same spacing.
            txtView.setLineSpacing(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    4f,
                    activity.resources.displayMetrics
                ), 1f
            )

            // Text views use absolute LEFT and RIGHT, while createTitleView and createImageView
            // use START and END. A non-int gravity is printed and ignored.
            if (CoachUtils.hasNonNullJsonValue(jObj, "gravity")) {
                try {
                    val gravity = jObj.getInt("gravity")
                    if (gravity == centerGravity) {
                        txtView.gravity = Gravity.CENTER
                    } else if (gravity == startGravity) {
                        txtView.gravity = Gravity.LEFT
                    } else if (gravity == endGravity) {
                        txtView.gravity = Gravity.RIGHT
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
            return txtView
        }

        /**
         * Builds a heading: text size 1.25 times pixSize, semibold font, and a fixed colorAccent
         * colour instead of textColor.
         */
        fun createTitleView(
            activity: Activity, params: LinearLayout.LayoutParams, sidePadding: Int, pixSize: Int,
            content: String, jObj: JSONObject, textColor: Int, noPadding: Boolean
        ): AppCompatTextView {

            val txtView = AppCompatTextView(activity)
            txtView.layoutParams = params
            if (noPadding) {
                txtView.setPadding(0, 0, 0, 0)
            } else {
                txtView.setPadding(sidePadding, 0, sidePadding, 0)
            }

            val spanned = CoachUtils.fromHtml(content)

            // For example, a 16px body size gives a 20px title.
            txtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (pixSize * 1.25).toFloat())
            txtView.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent))
            txtView.text = spanned
            txtView.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            txtView.typeface = ResourcesCompat.getFont(activity, R.font.font_semibold)

            // announce the title as a heading
            ViewCompat.setAccessibilityDelegate(txtView, object : AccessibilityDelegateCompat() {
                // Marking the node as a heading lets screen readers jump between titles with
                // heading navigation.
                override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    info.isHeading = true
                }
            })

            if (CoachUtils.hasNonNullJsonValue(jObj, "gravity")) {
                try {
                    val gravity = jObj.getInt("gravity")
                    if (gravity == centerGravity) {
                        txtView.gravity = Gravity.CENTER
                    } else if (gravity == startGravity) {
                        txtView.gravity = Gravity.START
                    } else if (gravity == endGravity) {
                        txtView.gravity = Gravity.END
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }

            return txtView
        }

        // open internal link based on string
        fun openInternalLink(activity: Activity, s: String?) {
            // open internal link
            if (s == null) {
                // A link block with no "link" field reaches here as null, and nothing happens.
                return
            }

            // Exact keys are checked before the "t" prefix rule at the end. Otherwise "tools"
            // would be taken as a tool id and fail when parsed as a number.
            if (s == "find_therapist") {
                // launch therapist jText viewer
                val intentTherapist = Intent(activity, Act_jText::class.java)
                intentTherapist.putExtra("title", activity.getString(R.string.finding_good_therapist))
                intentTherapist.putExtra("file", ContentFiles.therapistFile())
                activity.startActivity(intentTherapist)
            } else if (s == "tools") {
                // start the tools section
                val intentTools = Intent(activity, Act_cta_badge::class.java)
                // Act_cta_badge reads the "section" extra to decide what to show.
                // "find_professional" sends a different value to the same activity.
                intentTools.putExtra("section", 10)
                activity.startActivity(intentTools)
            } else if (s == "abuse") {
                // launch national domestic abuse hotline phone call
                val abuseBuilder = CoachUtils.createAlertDialog(
                    activity,
                    activity.getString(R.string.if_partner_aggressive_reach_national_domestic_violence)
                )
                    .setTitle(R.string.attention)
                    .setPositiveButton(R.string.call) { dialog, which ->
                        val intent = Intent(Intent.ACTION_DIAL)
                        // ACTION_DIAL only fills in the dialer; the user still has to place the
                        // call.
                        intent.data = Uri.parse("tel:1-800-799-7233")
                        activity.startActivity(intent)
                    }
                    .setNegativeButton(R.string.cancel) { dialog, which -> dialog.dismiss() }
                abuseBuilder.create().show()
            } else if (s == "find_professional") {
                // open find professional section - pre-select an option
                val findProfIntent = Intent(activity, Act_cta_badge::class.java)
                findProfIntent.putExtra("section", 11)
                activity.startActivity(findProfIntent)
            } else if (s == "counseling_locator") {
                // counseling locator
                val countSelectActivity = Intent(activity, Act_couples_counseling_locator::class.java)
                activity.startActivity(countSelectActivity)
            } else if (s == "connect") {
                // connect section
                val connectIntent = Intent(activity, Act_share::class.java)
                activity.startActivity(connectIntent)
            } else if (s == "add_mission") {
                // add mission section
                val intent = Intent(activity, Act_add_mission::class.java)
                activity.startActivity(intent)
            } else if (s.startsWith("t", true)) {
                // Every lowercase "t" is removed and the rest is parsed, so "t12" launches tool
                // 12. Any remainder that is not an integer throws NumberFormatException, which is
                // not caught here.
                val id = Integer.parseInt(s.replace("t", ""))
                ToolDataStore.launchTool(activity, id)
            }
        }

        // handle link button clicks
        private fun handleLinkClick(type: String, url: String?, activity: Activity, v: View) {
            // type is the block's type string, and url is its optional "link" value. Only the
            // email branch guards its startActivity against ActivityNotFoundException.
            if (type == phoneLinkType) {
                // open phone
                val phoneIntent = Intent(
                    Intent.ACTION_DIAL,
                    Uri.fromParts("tel", url, null)
                )
                // Uri.fromParts encodes url as the scheme-specific part of a tel: URI.
                activity.startActivity(phoneIntent)
            } else if (type == textLinkType) {
                // open messaging
                val textIntent = Intent(
                    Intent.ACTION_SENDTO,
                    Uri.fromParts("smsto", url, null)
                )
                activity.startActivity(textIntent)
            } else if (type == emailLinkType) {
                // open email
                val emailIntent = Intent(Intent.ACTION_SEND)
                // The message/rfc822 MIME type keeps the chooser to apps that accept email
                // messages, and the recipient goes in EXTRA_EMAIL.
                emailIntent.type = "message/rfc822"
                // url must be non-null here, or the !! throws NullPointerException before the
                // chooser opens.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf<String>(url!!))
                try {
                    activity.startActivity(
                        Intent.createChooser(
                            emailIntent,
                            "Send mail..."
                        )
                    )
                } catch (ex: ActivityNotFoundException) {
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.no_app_to_handle_content),
                        Toast.LENGTH_LONG
                    ).show()
                }

            } else if (type == internalLinkType) {
                // The url for an internal link is a key such as "tools" or "t12", not a web
                // address.
                openInternalLink(activity, url)
            } else {
                // open external link
                val builder = CustomTabsIntent.Builder()
                builder.setToolbarColor(-1)
                builder.addDefaultShareMenuItem()
                builder.setShowTitle(true)

                val customTabsIntent = builder.build()
                // This branch handles "link_web" and any other link type not matched above, and
                // parses url as a web address in a custom tab.
                customTabsIntent.launchUrl(activity, Uri.parse(url))
            }
        }

        // get plain text out of accessible text
        fun toPlainText(arr: String): String {
            // Builds a plain-text version of the same JSON that renderContent reads. HTML in the
            // content is appended as is and not parsed.
            val stringBuilder = StringBuilder()
            try {
                val contentArray = JSONArray(arr)

                for (x in 0 until contentArray.length()) {
                    // A newline goes between blocks, not after the last. It is added before the
                    // type check, so skipped blocks still add a line: text "a", an image, then
                    // text "b" gives "a\n\nb".
                    if (x != 0) {
                        stringBuilder.append("\n")
                    }

                    val jBlock = contentArray.getJSONObject(x)
                    val type = jBlock.getString("type")
                    val content = jBlock.getString("content")

                    // Text and title blocks append their content verbatim. The "##LV" placeholder
                    // and the tutorial tags are not replaced.
                    if (type == textType) {
                        stringBuilder.append(content)
                    } else if (type.startsWith("list")) {
                        // generate regular list of its numeric type
                        if (type == complexListType) {
                            // complex list - only text elements are read
                            val contentParsed = JSONArray(content)

                            // Only text elements contribute their content, but three spaces are
                            // appended after every element. A row with a link between two texts
                            // gives "x      y   ".
                            for (i in 0 until contentParsed.length()) {
                                val row = contentParsed.getJSONArray(i)
                                for (k in 0 until row.length()) {
                                    val el = row.getJSONObject(k)
                                    val cont = el.getString("content")
                                    val typ = el.getString("type")

                                    if (typ == textType) {
                                        stringBuilder.append(cont)
                                    }
                                    stringBuilder.append("   ")
                                }
                            }
                        } else {
                            val listObj = JSONArray(content)
                            if (type == numericListType) {
                                for (k in 0 until listObj.length()) {
                                    val item = listObj.getString(k)
                                    // Numbering starts at 1 with two spaces before the item. For
                                    // example, ["A","B"] gives "1  A   2  B   ".
                                    stringBuilder.append(Integer.toString(k + 1) + "  " + item)
                                    stringBuilder.append("   ")
                                }
                            } else if (type == numericSpecificListType) {
                                // generate numeric list with specific numbers
                                for (k in 0 until listObj.length()) {
                                    val num = listObj.getJSONObject(k).getInt("number")
                                    val item = listObj.getJSONObject(k).getString("string")
                                    // The specific variant uses the JSON number as is, with five
                                    // spaces on each side of the item. For example,
                                    // {"number":4,"string":"C"} gives "4     C     ".
                                    stringBuilder.append(Integer.toString(num) + "     " + item)
                                    stringBuilder.append("     ")
                                }
                            } else {
                                for (k in 0 until listObj.length()) {
                                    val item = listObj.getString(k)
                                    stringBuilder.append(item)
                                    stringBuilder.append("     ")
                                }
                            }
                        }
                    } else if (type == titleType) {
                        stringBuilder.append(content)
                    }
                }
            } catch (e: JSONException) {
                // On malformed input, the text built before the failing block is still returned.
                e.printStackTrace()
            }

            return stringBuilder.toString()
        }
    }
}
