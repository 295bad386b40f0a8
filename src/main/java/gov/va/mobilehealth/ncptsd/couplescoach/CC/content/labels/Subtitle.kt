package gov.va.mobilehealth.ncptsd.couplescoach.CC.content.labels

/**
 * A subtitle keeps track of its title and an optional description
 */
class Subtitle(
    val title: String?
) {
    /**
     * The constructor does not set this; it stays null until assigned.
     */
    var description: String? = null
}
