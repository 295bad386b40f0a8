package gov.va.mobilehealth.ncptsd.couplescoach.Data

import java.io.Serializable

/**
 * The profile the server last returned, saved to the internal file "profile".
 *
 * @param userId The user's id on the server
 * @param level The user's level
 * @param myAvatar The drawable name of the user's avatar, or null when none was chosen
 * @param partnerAvatar The drawable name of the partner's avatar, or null
 * @param partnerLevel The partner's level, 0 when there is no partner
 * @param sameLevel Whether both partners are on the same level
 */
class UserProfile(
    val userId: Long,
    val level: Int,
    val myAvatar: String?,
    val partnerAvatar: String?,
    val partnerLevel: Int,
    val sameLevel: Boolean
) : Serializable
