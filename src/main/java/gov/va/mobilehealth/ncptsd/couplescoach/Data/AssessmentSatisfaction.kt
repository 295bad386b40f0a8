/*
 * Serializable record of one satisfaction score taken at a timestamp, equal when both date and
 * score match.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Data

import java.io.Serializable

class AssessmentSatisfaction(
        val date: Long,
        val score: Int
) : Serializable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AssessmentSatisfaction) return false

        if (date != other.date) return false
        if (score != other.score) return false

        return true
    }

    override fun hashCode(): Int {
        // For date 0 and score 5 the hash is 31 * 0 + 5 = 5.
        var result = date.hashCode()
        result = 31 * result + score
        return result
    }

    override fun toString(): String {
        return "Assessment_Satisfaction(date=$date, score=$score)"
    }
}
