package gov.va.mobilehealth.ncptsd.couplescoach.CC.store

/**
 * A request kept in the REQUESTS table of RequestDatabase; params holds the encoded parameters.
 */
class ApiRequest(
        var time: Long = 0,
        var api: String = "",
        var type: Int = 0,
        var params: String = "")
