/*
 * Serializable text card with expanded, visible and enabled flags, all starting false.
 */
package app.model

import java.io.Serializable

class TextCard(val text: String): Serializable {
    var isExpanded = false
    var isVisible = false
        private set
    var isEnabled = false

    /**
     * Because the setter of isVisible is private, this constructor is the only way to make a card
     * visible; the one-argument form leaves it false.
     */
    constructor(text: String, visible: Boolean) : this(text) {
        isVisible = visible
    }
}
