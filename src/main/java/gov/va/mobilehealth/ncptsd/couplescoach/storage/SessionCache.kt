package gov.va.mobilehealth.ncptsd.couplescoach.storage

import gov.va.mobilehealth.ncptsd.couplescoach.Data.Notification

/**
 * A shared holder that lets objects be passed between
 * activities without converting them to strings.
 *
 * WARNING: Never assume the object has values until you first check that it's not NULL.
 */
class SessionCache {

    private var extras: ArrayList<*>? = null

    /**
     * Notifications - an array for holding notifications that are pulled from
     * a data source and then used by multiple screens.
     */
    var items: ArrayList<Notification>? = null

    /**
     * Clear
     */
    fun clear() {
        items           = null
        extras          = null
    }

    /**
     * Companion
     */
    companion object SessionCacheCompanion {

        private var instance: SessionCache? = null

        /**
         * Get Existing
         */
        fun getExisting(): SessionCache? {
            return instance
        }

        /**
         * Set Existing
         */
        fun setExisting(obj: SessionCache?) {
            instance = obj
        }

        /**
         * Get or Create
         */
        fun getOrCreate(): SessionCache? {

            if (getExisting() == null) {
                setExisting(SessionCache())
            }

            return getExisting()
        }
    }

}
