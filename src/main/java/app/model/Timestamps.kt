/*
 * Serializable created, updated and deleted times, each holding -1 until it is assigned.
 */
package app.model

import java.io.Serializable

class Timestamps: Serializable {

    var createdTime: Long = -1L
    var updatedTime: Long = -1L
    var deletedTime: Long = -1L

}
