/*
 * Serializable text item, possibly null, with a checked flag that starts false and can be toggled
 * later.
 */
package app.model

import java.io.Serializable

class CheckItem(val text: String?): Serializable {
    var isChecked = false
}
