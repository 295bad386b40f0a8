/*
 * Serializable problem record with its solutions, the decided solution, and created, updated and
 * decided times. The closed time is private.
 */
package app.model

import java.io.Serializable

class SafetyProblem(
    val number: Int,
    val problem: String,
    val solutions: String,
    val solutionDecided: String,
    val createdTime: Long,
    val updatedTime: Long,
    val decidedTime: Long,
    private val closedTime: Long) : Serializable
