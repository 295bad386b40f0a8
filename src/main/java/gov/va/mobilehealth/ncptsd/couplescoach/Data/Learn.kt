/*
 * Serializable learning entry with mutable nullable fields that can also serve as a section
 * header; setLevel derives its level from the category.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Data

import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants

import java.io.Serializable

class Learn(var id: String?,
            var title: String?,
            var nav_title: String?,
            var text: String?,
            var tips: String?,
            var img: String?,
            var category: String?
) : Serializable {

    /**
     * All seven properties start null.
     */
    constructor() : this(null, null, null, null, null, null, null)

    var isHeader = false

    var level: Int = 0


    //constructor for header
    constructor(title: String?, level: Int, isHeader: Boolean) : this() {
        this.title = title
        this.isHeader = isHeader
        this.level = level
    }
    /**
     * Compares category against the five level constants in order and the first match wins; no
     * match sets 0. Entries keep level 0 until this is called.
     */
    fun setLevel() {
        if (this.category == AppConstants.level1Category) level = 1
        else if (this.category == AppConstants.level2Category) level = 2
        else if (this.category == AppConstants.level3Category) level = 3
        else if (this.category == AppConstants.level4Category) level = 4
        else if (this.category == AppConstants.level5Category) level = 5
        else level = 0
    }
}
