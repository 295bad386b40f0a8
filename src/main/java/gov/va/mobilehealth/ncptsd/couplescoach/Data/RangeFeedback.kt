/*
 * Serializable feedback for a score range bounded by minScore and maxScore, with optional extras.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Data

import java.io.Serializable

class RangeFeedback(
    val id: String,
    val message: String,
    val range: String,
    val condition: String,
    val minScore: Int,
    val maxScore: Int,
    val extraTitle: String?,
    val extraText: String?
) : Serializable
