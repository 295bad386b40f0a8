/*
 * Serializable pair of label and content text with value equality over both strings.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Data

import java.io.Serializable

class AssessmentSatisfactionFeedback (
    val label: String,
    val content: String
) : Serializable {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AssessmentSatisfactionFeedback) return false

        if (label != other.label) return false
        if (content != other.content) return false

        return true
    }

    override fun hashCode(): Int {
        // Order matters: swapping label and content usually gives a different hash, since only the
        // label is multiplied by 31.
        var result = label.hashCode()
        result = 31 * result + content.hashCode()
        return result
    }

    override fun toString(): String {
        return "Assessment_Satisfaction_Feedback(label=$label, content=$content)"
    }
}
