/*
 * Serializable pair of a label and general feedback text, compared by value.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Data

import java.io.Serializable

class AssessmentBehaviorFeedback (
    private val label: String,
    val general: String
) : Serializable {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AssessmentBehaviorFeedback) return false

        // The label is private yet still takes part in equality and hashing, so two feedbacks
        // differing only in label are unequal.
        if (label != other.label) return false
        if (general != other.general) return false

        return true
    }

    override fun hashCode(): Int {
        var result = label.hashCode()
        result = 31 * result + general.hashCode()
        return result
    }

    override fun toString(): String {
        return "Assessment_Behavior_Feedback(label=$label, general=$general)"
    }
}
