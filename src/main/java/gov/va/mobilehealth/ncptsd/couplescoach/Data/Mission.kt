package gov.va.mobilehealth.ncptsd.couplescoach.Data

import java.io.Serializable

/**
 * Mission entry.
 */
class Mission : Serializable {
    /**
     * The number of this mission
     */
    var number = -1
        private set

    /**
     * The title of this mission
     */
    var title = ""
        private set

    /**
     * The level of this mission
     */
    var level = -1
        private set

    /**
     * The image name for this mission
     */
    var imageName = ""
        private set

    /**
     * A value indicating whether or not this mission is unlocked; defaults to false
     */
    var isUnlocked: Boolean = false
        private set

    constructor(number: Int, name: String, level: Int, img_res_s: String) {
        this.number = number
        this.title = name
        this.level = level
        this.imageName = img_res_s
    }

    /**
     * Leaves number and level at -1, title and imageName empty, and isUnlocked false.
     */
    constructor() {}
}
