/*
 * Serializable tile with fixed index and description and a mutable completion flag.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Data

import java.io.Serializable

class Tile(
        val index: Int,
        var completed: Boolean,
        val contentDescription: String
) : Serializable
