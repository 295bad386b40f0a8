/*
 * Serializable pair of start and end integers, both fixed at construction.
 */
package app.model

import java.io.Serializable

class Span(
        val start: Int,
        val end: Int): Serializable
