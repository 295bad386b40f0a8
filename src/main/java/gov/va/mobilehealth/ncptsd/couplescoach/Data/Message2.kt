/*
 * Holds one serializable message record; its id and text are read through getter methods, and the
 * image name and flags through read-only properties.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Data

import java.io.Serializable

/**
 * No member changes itemId or text after construction, because neither has a setter.
 */
class Message2(
    private var itemId: Long,
    private var text: String,
    val imageName: String?,
    val isRead: Boolean,
    val isPinned: Boolean,
    val isHighlighted: Boolean,
) : Serializable
{
    fun getItemId(): Long {
        return itemId
    }

    fun getText(): String {
        return text
    }
}
