package gov.va.mobilehealth.ncptsd.couplescoach.Data

import java.io.Serializable

/**
 * Status history record.
 *
 * @param id The id of the record
 * @param mission The mission of this status history record
 * @param level The level of this status history record
 * @param status The status of this status history record
 * @param date The date of this status history record
 */
data class StatusHistory(
    val id: Int,
    val mission: Int,
    val level: Int,
    val status: String,
    val date: Long
) : Serializable {

    /**
     * Uses -1 as the id. Here status comes before level, the reverse of the primary constructor.
     * Because this is a data class, the id takes part in equals.
     */
    constructor(mission: Int, status: String, level: Int, date: Long) : this(-1, mission, level, status, date)
}
