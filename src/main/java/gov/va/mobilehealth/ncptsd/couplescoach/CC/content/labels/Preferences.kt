/*
 * Holds visibility (false), level (1) and optional names as mutable defaults.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.CC.content.labels

class Preferences {
    var visible: Boolean = false
    var level: Int = 1
    var names: ArrayList<String>? = null
}
