/*
 * Serializable named group of Feeling entries with an expanded flag that starts false, so groups
 * begin collapsed.
 */
package app.model

import java.io.Serializable

class FeelingGroup(
    val name: String?,
    val subfeelings: ArrayList<Feeling>
) : Serializable {
    var isExpanded = false
}
