/*
 * Serializable, read-only rating with primary and secondary texts, a level, an active flag, a tags
 * string and a timestamp.
 */
package app.model

import java.io.Serializable

class Rating(
    val number: Int,
    val primary: String,
    val secondary: String,
    val level: Int,
    val isActive: Boolean,
    val tags: String,
    val timestamp: Long
) : Serializable
