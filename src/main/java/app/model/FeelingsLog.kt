/*
 * Serializable snapshot of feeling groups with a count and a timestamp. The count is passed in
 * rather than derived from the list, and progress starts at zero.
 */
package app.model

import java.io.Serializable

class FeelingsLog(val feelings: ArrayList<FeelingGroup>,
                  val count: Int,
                  val timestamp : Long): Serializable {
    var progress = 0
}
