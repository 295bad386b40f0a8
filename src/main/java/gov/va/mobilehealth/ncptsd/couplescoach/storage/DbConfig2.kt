package gov.va.mobilehealth.ncptsd.couplescoach.storage

// Name and version of the database file
object DbConfig2 {
    /**
     * Raising this makes onUpgrade run, which drops WARNING_SIGNS.
     */
    private const val DB_VERSION: Int = 1
    private const val DB_NAME: String = "to.db"

    fun getDbVersion(): Int { return DB_VERSION }
    fun getDbName(): String { return DB_NAME }
}
