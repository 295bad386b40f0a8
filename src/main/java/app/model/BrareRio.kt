/*
 * Serializable bundle of contacts, four suggestion lists and two location strings. The references
 * are fixed at construction, but the ArrayLists can still be changed in place.
 */
package app.model

import java.io.Serializable

class BrareRio(
        val contacts: ArrayList<Contact>,
        val packList: ArrayList<Suggestion>,
        val paperList: ArrayList<Suggestion>,
        val childrenList: ArrayList<Suggestion>, // Children
        val petList: ArrayList<Suggestion>, // Pets
        val whereHome: String,
        val whereOutside: String): Serializable
