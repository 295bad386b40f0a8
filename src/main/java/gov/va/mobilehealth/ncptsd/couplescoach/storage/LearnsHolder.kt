/*
 * Keeps one process-wide LearnsHolder in a companion field, created lazily by getOrCreateInstance
 * or swapped through setInstance; its learns list stays null until assigned and again after
 * clearLearns.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.storage

import gov.va.mobilehealth.ncptsd.couplescoach.Data.Learn
import java.util.ArrayList

class LearnsHolder {

    var learns: ArrayList<Learn>? = null

    companion object {

        private var sInstance: LearnsHolder? = null

        val instance: LearnsHolder?
            get() = sInstance

        fun setInstance(n: LearnsHolder?) {
            sInstance = n
        }

        fun getOrCreateInstance(): LearnsHolder? {
            if (instance == null) {
                setInstance(LearnsHolder())
            }
            return instance
        }
    }

    fun clearLearns() {
        learns = null
    }
}
