/*
 * Serializable contact whose phone number is private, so only the id, name and optional
 * relationship are readable.
 */
package app.model

import java.io.Serializable

class Contact(val id: String, val name: String, val relationship: String?, private val phoneNumber: String): Serializable
