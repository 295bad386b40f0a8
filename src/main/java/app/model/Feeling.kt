/*
 * Serializable feeling whose text may be null, with a selection flag that starts false.
 */
package app.model

import java.io.Serializable

class Feeling(val text: String?): Serializable {
    var isSelected = false
}
