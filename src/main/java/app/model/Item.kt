/*
 * Serializable numbered item with an optional title and detail; its timestamp is private.
 */
package app.model

import java.io.Serializable

class Item(
        val number: Int,
        val title: String?,
        val detail: String?,
        private val timestamp: Long): Serializable
