/*
 * Serializable suggestion with an id, a title and an enabled flag. Selection starts false and is
 * set separately from the enabled flag.
 */
package app.model

import java.io.Serializable

class Suggestion(val id: String, val title: String, val isEnabled: Boolean) : Serializable {
    var isSelected = false
}
