/*
 * Serializable plan holding a fixed warning-sign list plus a code word and three location strings
 * that can be edited.
 */
package app.model

import java.io.Serializable

class EscapePlan(val warningSigns: ArrayList<String>,
                 var codeWord: String,
                 var toLocationYou: String,
                 var toLocationPartner: String,
                 var whereComeTogether: String):Serializable
