/*
 * Wraps a single nullable name string in an immutable holder.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.CC.content.state

class Username(
    val name: String?
)
