/*
 * One RESULTS row; params is the key, time starts its cache age.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.CC.store

class CachedResult(
        var params: String = "",
        var time: Long = 0,
        var type: Int = 0,
        var api: String = "",
        var payload: String = "")
