/*
 * Immutable, serializable record of one behavior assessment: a timestamp and positive, negative
 * and total scores, compared by value across all four fields.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Data

import java.io.Serializable

class AssessmentBehavior (
    val date: Long,
    val score_positive: Int,
    val score_negative: Int,
    val score_total: Int
) : Serializable {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AssessmentBehavior) return false

        if (date != other.date) return false
        if (score_positive != other.score_positive) return false
        if (score_negative != other.score_negative) return false
        if (score_total != other.score_total) return false

        return true
    }

    override fun hashCode(): Int {
        // Mixes the fields with the usual 31 multiplier; for date 0 and scores 1, 2, 3 the result
        // steps through 0, 1, 33, 1026.
        var result = date.hashCode()
        result = 31 * result + score_positive
        result = 31 * result + score_negative
        result = 31 * result + score_total
        return result
    }

    override fun toString(): String {
        return "Assessment_Behavior(date=$date, score_positive=$score_positive, score_negative=$score_negative, score_total=$score_total)"
    }

}
