/*
 * Serializable goal with text, an optional success history, last edit time and order; equality and
 * hashing cover all five fields.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Data

import java.io.Serializable

class Goal(
        val id: Int,
        var content: String,
        val successes: ArrayList<GoalSuccess>?,
        var lastEdit: Long,
        val order: Int
): Serializable {

    /**
     * Builds an unsaved goal from text and history, with id -1, lastEdit -1 and order 0.
     */
    constructor(content: String, successes: ArrayList<GoalSuccess>?) : this(
            -1,
            content,
            successes,
            -1,
            0
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Goal) return false

        if (id != other.id) return false
        if (content != other.content) return false
        // Null equals only null; otherwise the lists are compared element by element using
        // GoalSuccess equality.
        if (successes != other.successes) return false
        if (lastEdit != other.lastEdit) return false
        if (order != other.order) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + content.hashCode()
        // A null history contributes 0.
        result = 31 * result + (successes?.hashCode() ?: 0)
        result = 31 * result + lastEdit.hashCode()
        result = 31 * result + order
        return result
    }

    override fun toString(): String {
        return "Goal(id=$id, content=$content, successes=$successes, lastEdit=$lastEdit, order=$order)"
    }

}
