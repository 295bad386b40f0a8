package gov.va.mobilehealth.ncptsd.couplescoach.Data

import java.io.Serializable

/**
 * Start and end of a month
 */
data class TMonth(
   val start: Long,
   val end: Long
) : Serializable
