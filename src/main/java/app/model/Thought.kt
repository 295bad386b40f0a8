/*
 * Serializable numbered thought with three editable texts: affect, feel and because.
 */
package app.model

import java.io.Serializable

class Thought(val number: Int, var affect: String, var feel: String, var because: String): Serializable
