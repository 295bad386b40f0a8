/*
 * Immutable, serializable lesson record with position, title, image, text and audio file.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Data

import java.io.Serializable

class Lesson(
    val position: Int,
    val title: String,
    val image: String,
    val description: String,
    val subtitle: String,
    val audioFile: String
) : Serializable
