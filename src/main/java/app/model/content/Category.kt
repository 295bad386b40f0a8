/*
 * Serializable category with father and image strings, a list of sub names, and an expanded flag
 * that starts false.
 */
package app.model.content

import java.io.Serializable

class Category(
    val father: String,
    val image: String,
    val subs: ArrayList<String>
) : Serializable {
    var isExpanded = false
}
