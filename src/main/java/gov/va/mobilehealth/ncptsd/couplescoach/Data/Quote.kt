package gov.va.mobilehealth.ncptsd.couplescoach.Data

import java.io.Serializable

/**
 * Quote class for storing quote info
 */
class Quote(val quote: String,
            val author: String
) : Serializable {
}
