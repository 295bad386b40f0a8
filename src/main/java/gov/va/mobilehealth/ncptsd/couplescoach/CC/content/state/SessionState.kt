/*
 * Mutable holder pairing an enabled flag, initially false, with untyped items.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.CC.content.state

class SessionState {
    var enabled: Boolean = false
    var items: ArrayList<Any>? = null
}
