/*
 * Serializable numbered note whose content and optional label can change after creation.
 */
package app.model

import java.io.Serializable

class Note(val number: Int, var content: String, var label: String?): Serializable
