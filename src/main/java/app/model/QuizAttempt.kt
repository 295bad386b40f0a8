/*
 * Serializable numbered attempt holding QuizAnswer results and a completion flag; qa and timestamp
 * are private.
 */
package app.model

import java.io.Serializable

class QuizAttempt (
        val number: Int,
        private val qa: String,
        val quizResults: ArrayList<QuizAnswer>,
        private val timestamp: Long,
        val isCompleted: Boolean): Serializable
