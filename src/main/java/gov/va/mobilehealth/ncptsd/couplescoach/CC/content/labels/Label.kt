package gov.va.mobilehealth.ncptsd.couplescoach.CC.content.labels

/**
 * A label keeps track of its text
 */
class Label(
    val text: String?
)
