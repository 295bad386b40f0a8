/*
 * Serializable numbered reminder, shaped like Note, with mutable content and an optional label.
 */
package app.model

import java.io.Serializable

class Reminder (val number: Int, var content: String, var label:String?): Serializable
