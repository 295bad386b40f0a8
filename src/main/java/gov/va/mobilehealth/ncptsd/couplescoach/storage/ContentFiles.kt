/*
 * Supplies the fixed asset file name that the "find_therapist" link opens, so every caller gets
 * the same JSON asset.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.storage

/**
 * Asset files that content links open in Act_jText (ContentRenderer format).
 */
class ContentFiles {
    companion object {
        /**
         * "Finding a good therapist", opened by the internal link "find_therapist".
         */
        fun therapistFile(): String {
            return "finding_therapist.json"
        }
    }
}
