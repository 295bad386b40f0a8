/*
 * Serializable text with an expanded flag that starts false; the visible flag is private and
 * cannot be read from outside.
 */
package app.model

import java.io.Serializable

class ExpandableText(val text: String, private val visible: Boolean): Serializable {
    var isExpanded = false
}
