/*
 * Resolves the expansion file paths with the downloader library's Helpers and hands the list to
 * ZipResourceFile, main first. The order matters because ZipResourceFile searches the list from
 * the end.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.ExpansionUtils.zipfile

import android.content.Context
import com.google.android.vending.expansion.downloader.Helpers
import java.io.File
import java.io.FileNotFoundException

class APKExpansionSupport {
    companion object {
        /**
         * Opens the expansion files of the given versions in the OBB folder
         * (Helpers.getSaveFilePath). The main file must be there; a patch file (version above 0)
         * is used when present, and its entries win over the main file's.
         */
        fun getAPKExpansionZipFile(context: Context, mainVersion: Int, patchVersion: Int): ZipResourceFile {
            val folder = Helpers.getSaveFilePath(context)
            val files = ArrayList<File>()
            val main = File(folder, Helpers.getExpansionAPKFileName(context, true, mainVersion))
            // Only the main file is required; a missing patch is skipped without error, and
            // entries then come from the main zip.
            if (!main.isFile) throw FileNotFoundException(main.path)
            files.add(main)
            // A patchVersion of 0 or below means no patch file is looked for.
            if (patchVersion > 0) {
                val patch = File(folder, Helpers.getExpansionAPKFileName(context, false, patchVersion))
                if (patch.isFile) files.add(patch)
            }
            return ZipResourceFile(context, files)
        }
    }
}
