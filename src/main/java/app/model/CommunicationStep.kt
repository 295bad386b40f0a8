/*
 * Serializable numbered step whose communication and change texts can be edited while the number
 * stays fixed.
 */
package app.model

import java.io.Serializable

class CommunicationStep(
        val number: Int,
        var communication: String,
        var change: String): Serializable
