package app.model

import java.io.Serializable

/**
 * Serializable card holding a type, a file, a number, feeling strings, three response strings, a
 * required flag and a content description, all read-only.
 */
class QuestionCard(
        val type: String,
        val file: String,
        val number: Int,
        val feelings: ArrayList<String>,
        val noResp: String,
        val atLeast1Resp: String,
        val multipleResp: String,
        val isRequired: Boolean,
        val contentDescription: String
) : Serializable
