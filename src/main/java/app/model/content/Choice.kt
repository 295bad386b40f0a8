/*
 * Serializable choice with an integer id, a message and an image, plus a selection flag that
 * starts false.
 */
package app.model.content

import java.io.Serializable

class Choice(
    val id: Int,
    val message: String,
    val image: String
): Serializable {
    var isSelected = false
}
