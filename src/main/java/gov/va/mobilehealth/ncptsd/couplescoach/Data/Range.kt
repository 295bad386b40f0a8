package gov.va.mobilehealth.ncptsd.couplescoach.Data

import java.io.Serializable

/**
 * Pair of int bounds
 */
class Range(
   val first: Int,
   val last: Int
) : Serializable
