package gov.va.mobilehealth.ncptsd.couplescoach.Data

import java.io.Serializable

/**
 * The profile the server keeps for this user and the partner, saved to the internal file "profile"
 * by the profile sync tasks. The avatars are drawable names, null when none was chosen.
 */
class UserProfile(
    val userId: Long,
    val level: Int,
    val myAvatar: String?,
    val partnerAvatar: String?,
    val partnerLevel: Int,
    val sameLevel: Boolean
) : Serializable {

    /**
     * The partner's level, or null without a partner: the server sends partner_level only for a
     * paired user, and the sync tasks store 0 when it is absent.
     */
    fun getPartner(): Int? = if (partnerLevel > 0) partnerLevel else null
}
