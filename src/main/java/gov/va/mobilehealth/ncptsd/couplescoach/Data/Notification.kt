/*
 * Immutable, serializable notification entry: id, timestamp, data string and enabled flag.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Data

import java.io.Serializable

class Notification(
    val id: String,
    val date: Long,
    val data: String,
    val enabled: Boolean
) : Serializable
