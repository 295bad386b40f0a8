package gov.va.mobilehealth.ncptsd.couplescoach.Data

import java.io.Serializable

/**
 * Text paired with an index.
 */
class TextItem(
    val index: Int,
    val txt: String
) : Serializable {
}
