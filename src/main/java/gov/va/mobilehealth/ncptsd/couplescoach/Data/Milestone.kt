/*
 * Serializable milestone record; only progresses and completed can change after creation, and
 * extraText, extraNote and footer may be null.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Data

import java.io.Serializable

/**
 * Has no equals override, so milestones compare by identity.
 */
class Milestone(
        val stage: Int,
        val name: String,
        val congrats_text: String,
        val content_before_completition: String,
        val content_after_completition: String,
        val image: String,
        val extraText: String?, //can be null
        val extraNote: String?, //can be null
        val trigger: String,
        var progresses: String,
        var completed: Boolean,
        val footer: String?, //can be null
        val repeatable: Boolean
) : Serializable
