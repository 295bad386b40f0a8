package app.model

import java.io.Serializable

/**
 * One "our patterns" questionnaire result. Approach and avoidance are the answer sums (bringing up
 * issues, avoiding the talk) for each partner; the patterns are Act_our_patterns_feedback's
 * PATTERN_ values; answers is the JSON object of the answers. isShared turns true once it was sent
 * to the partner.
 */
class ZalviLixResult(
        val id: Int,
        val userApproach: Int,
        val partnerApproach: Int,
        val userAvoidance: Int,
        val partnerAvoidance: Int,
        val userPattern: Int,
        val partnerPattern: Int,
        val answers: String,
        val isShared: Boolean): Serializable
