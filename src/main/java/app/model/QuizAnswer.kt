package app.model

import java.io.Serializable

// To be nested within a QuizAttempt object
class QuizAnswer (val number: Int,
                  val styleString: String): Serializable
