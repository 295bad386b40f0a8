/*
 * Wraps the zip lookup in a nested class's companion so callers open expansion content with one
 * static-style call. It passes the same arguments to APKExpansionSupport and adds nothing else.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.ExpansionUtils

import android.content.Context
import gov.va.mobilehealth.ncptsd.couplescoach.ExpansionUtils.zipfile.APKExpansionSupport
import gov.va.mobilehealth.ncptsd.couplescoach.ExpansionUtils.zipfile.ZipResourceFile

class ExpansionUtilsHelper {

    class ExpansionFileLoader {
        companion object {
            /**
             * The expansion zip(s) the store left in the OBB folder: main.<mainVersion>.<package>.obb,
             * and patch.<patchVersion>.<package>.obb when patchVersion is above 0.
             * Throws FileNotFoundException when the main file is not there.
             */
            fun getExpansionFile(context: Context, mainVersion: Int, patchVersion: Int): ZipResourceFile {
                return APKExpansionSupport.getAPKExpansionZipFile(context, mainVersion, patchVersion)
            }
        }
    }
}
