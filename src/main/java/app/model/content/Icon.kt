/*
 * Serializable image reference with a content description and a selection flag that starts false.
 */
package app.model.content

import java.io.Serializable

class Icon(
    val image: String,
    val contentDescription: String
): Serializable {
    var isSelected = false
}
