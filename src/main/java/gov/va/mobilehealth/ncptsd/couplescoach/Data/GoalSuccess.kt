/*
 * Mutable, serializable record of a completion percentage on a date, compared by value.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Data

import java.io.Serializable

class GoalSuccess(
        var date: Long,
        var perc: Int
) : Serializable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GoalSuccess) return false

        if (date != other.date) return false
        if (perc != other.perc) return false

        return true
    }

    override fun hashCode(): Int {
        // Both fields are var, so changing one alters the hash of an instance already held in a
        // hashed set or map.
        var result = date.hashCode()
        result = 31 * result + perc
        return result
    }

    override fun toString(): String {
        return "GoalSuccess(date=$date, perc=$perc)"
    }

}
