/*
 * Serializable question with its answer strings. The answered flag starts false, and nothing here
 * sets it to true.
 */
package app.model.content

import java.io.Serializable

class Question(
    val question: String,
    val answers: ArrayList<String>,
) : Serializable {
    var isAnswered = false
}
