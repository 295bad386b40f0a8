package gov.va.mobilehealth.ncptsd.couplescoach.Data

import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONException

/**
 * A progress item.
 *
 * @property title The title of this item
 * @property order The order of this item
 * @property history (optional) A JSON-formatted array of entries, each with a "date" value
 * @property extraHistory (optional) A second JSON-formatted array of entries, each with a "date" value
 * @property defaultDate The date returned by [getLatestDate] when no entry date is available
 * @property emptyDate The date returned by [getLatestEntryDate] for a recurring item with an empty [history]
 */

class UserProgress (val id :Int? ,
                    val step :Int? ,
                    val title :String? ,
                    val isRecurring :Boolean ,
                    val isEnabled :Boolean ,
                    val label :String? ,
                    val subtitle :String? ,
                    val goalCount :Int? ,
                    val summary :String? ,
                    val detail :String? ,
                    val code :String? ,
                    val order :Int? ,
                    val isComplete :Boolean ,
                    val iconName :String? ,
                    var history :String? ,
                    val extraHistory :String? ,
                    val isFinished :Boolean ,
                    private var defaultDate :Long ,
                    val isVisible :Boolean ,
                    val emptyDate :Long ,
                    val endDate :Long ,
                    val isLinked :Boolean ,
                    val tag :String? ,
                    val level :Int ,
                    val isPaused :Boolean ,
                    val lastUpdated :Long ,
                    val isOptional :Boolean )
    : Serializable
{
    //Creates an item that only carries a title, an order and the marked flag; every other value keeps its default
    constructor(title :String?, order :Int?, isMarked :Boolean) : this(null, null, title, false, false, null, null, null, null, null, null,
        order, false, null, null, null, false, -1, false, -1, -1, false, null, AppConstants.getStatusPending(), false, -1, false) {
        // isMarked has a private setter, and only this constructor assigns it, so items built with
        // the primary constructor always stay unmarked.
        this.isMarked = isMarked
    }

    //Date returned by getLatestDate for a recurring item once it is set; -1 when unset
    private var cachedDate :Long = -1

    var isMarked = false ; private set

    /**
     * Returns [defaultDate]
     */
    fun getDefaultDate() :Long {
        return defaultDate
    }

    /**
     * Sets [defaultDate]
     */
    fun setDefaultDate(defaultDate :Long) {
        this.defaultDate = defaultDate
    }

    /**
     * Returns [cachedDate]
     */
    fun getCachedDate() :Long {
        return cachedDate
    }

    /**
     * Sets [cachedDate]
     */
    fun setCachedDate(cachedDate :Long) {
        this.cachedDate = cachedDate
    }

    // Recurring items count only history; non-recurring items count entries in either history or
    // extraHistory. A null or "[]" array counts as no entries, and malformed JSON throws
    // JSONException.
    fun hasEntries() :Boolean {
        var hasEntries = false
        if(isRecurring) {
            if(history != null) {
                hasEntries = JSONArray(history).length() != 0
            }
        }
        else {
            if(history != null && JSONArray(history).length() != 0) {
                hasEntries = true
            }
            if(extraHistory!= null && JSONArray(extraHistory).length() != 0) {
                hasEntries = true
            }
        }
        return hasEntries
    }

    /**
     * Returns a value indicating if there is useable history (JSON isn't blank)
     */
    @Throws(JSONException::class)
    fun hasHistory() :Boolean {
        // extraHistory is ignored here even for non-recurring items, so this can be false while
        // hasEntries is true.
        return history != null && JSONArray(history).length() != 0
    }

    /**
     * Recurring items: returns [cachedDate] when it is set, otherwise the latest "date" in [history],
     * or [defaultDate] when there is no history.
     * Non-recurring items: returns the latest "date" in [history] and [extraHistory], or [defaultDate] when none is found.
     *
     * @return the latest date entered for the item
     */
    fun getLatestDate() :Long {
        if(isRecurring) {
            // -1 marks an unset cache, so a cached date of -1 behaves as if nothing were cached.
            if(cachedDate != -1L) {
                return cachedDate
            }

            if (history != null) {
                var latestDate :Long = -1
                val holdHistory = JSONArray(history)

                for (i in 0 until holdHistory.length()) {
                    // Every entry must have a numeric "date" or JSONException is thrown; dates of
                    // -1 or below never replace the starting value.
                    val thisDate = holdHistory.getJSONObject(i).getLong("date")

                    if(thisDate > latestDate)
                        latestDate = thisDate
                }

                // With no date in the history, as in "[]", the default date is returned
                return if (latestDate != -1L) latestDate else defaultDate
            }
            else {
                //If the recurring activity had no history yet, return the default date
                return defaultDate
            }
        }
        else {
            // Both arrays feed one maximum. For history [{"date":5}] and extraHistory
            // [{"date":9}], 9 is returned.
            var latestDate :Long = -1

            if(history != null) {
                val holdHistory = JSONArray(history)

                for (i in 0 until holdHistory.length()) {
                    val thisDate = holdHistory.getJSONObject(i).getLong("date")

                    if(thisDate > latestDate)
                        latestDate = thisDate
                }
            }

            if(extraHistory != null) {
                val holdHistory = JSONArray(extraHistory)

                for (i in 0 until holdHistory.length()) {
                    val thisDate = holdHistory.getJSONObject(i).getLong("date")

                    if(thisDate > latestDate)
                        latestDate = thisDate
                }
            }

            // -1 means no date was found in either array, including when both are null or empty.
            return if(latestDate != -1L) {
                latestDate
            }
            else {
                //If no date was found, return the default date
                defaultDate
            }
        }
    }

    /**
     * Returns the latest "date" in [history] for a recurring item, [emptyDate] if that history is empty,
     * or -1 for a non-recurring item or a missing history.
     *
     * @return the latest date someone entered or completed an entry on a recurring item
     */
    @Throws(JSONException::class)
    fun getLatestEntryDate() :Long {
        // Non-recurring items always return -1, whatever their history holds.
        if(!isRecurring)
            return -1

        if(history != null) {
            val holdHist = JSONArray(history)

            // An empty history returns emptyDate, while a null history falls through to -1.
            return if(holdHist.length() == 0) {
                //No history entries yet
                emptyDate
            } else {
                //There has been a history entry, find the latest one
                var latestDate :Long = -1
                for (j in 0 until holdHist.length()) {
                    val date = holdHist.getJSONObject(j).getLong("date")
                    if (date > latestDate)
                        latestDate = date
                }
                latestDate
            }
        }

        return -1
    }
}
