/*
 * Serializable set of five mutable Long times: start, end, seen, added and updated.
 */
package app.model

import java.io.Serializable

class EventTimes(
        var timeStart: Long,
        var timeEnd: Long,
        var timeSeen: Long,
        var timeAdded: Long,
        var timeUpdated: Long): Serializable
