/*
 * Wraps a single nullable path string in an immutable holder.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.CC.content.labels

class Thumbnail(
    val path: String?
)
