/*
 * Serializable option text whose checked state is given at construction and can be changed
 * afterwards.
 */
package app.model

import java.io.Serializable

class Option(val text: String, var isChecked: Boolean) : Serializable
