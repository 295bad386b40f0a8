/*
 * Serializable record of a numbered practice audio file and the names of its response files.
 */
package app.model

import java.io.Serializable

class AudioPractice(
        val practiceAudioFile: String,
        val number: Int,
        val responsesFiles: ArrayList<String>
) : Serializable
