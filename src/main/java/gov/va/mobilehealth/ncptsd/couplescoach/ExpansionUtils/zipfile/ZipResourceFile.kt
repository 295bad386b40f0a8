/*
 * Searches the given zips from the last to the first for an entry, and serves it from an extracted
 * copy in the app's cache. Callers therefore get a descriptor over a plain file instead of one
 * pointing into the zip.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.ExpansionUtils.zipfile

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.os.ParcelFileDescriptor
import java.io.File
import java.util.zip.ZipFile

/**
 * Entries of the expansion zip(s), by their full name in the zip
 * (e.g. "main.50.<package>/audio/x.mp3"). An entry is copied once into the cache folder, stored or
 * deflated alike, and handed out as a descriptor over that copy for MediaPlayer.setDataSource.
 */
class ZipResourceFile(private val context: Context, private val files: List<File>) {

    /** The entry as a descriptor (offset and length select its bytes), or null when no file has it. */
    fun getAssetFileDescriptor(assetPath: String): AssetFileDescriptor? {
        // A later file (the patch) wins over an earlier one, as in the store's library
        for (zipPath in files.reversed()) {
            // The zip is opened and closed on each lookup. return@use leaves only this zip, and
            // the search moves on to the earlier file.
            ZipFile(zipPath).use { zip ->
                val entry = zip.getEntry(assetPath) ?: return@use
                // A directory entry ends the whole search with null, without falling back to an
                // earlier zip.
                if (entry.isDirectory) return null
                val copy = File(context.cacheDir, "expansion/" + zipPath.name + "/" + assetPath)
                // An existing copy is reused without being compared to the entry, so the cache is
                // keyed only by zip file name and entry path.
                if (!copy.isFile) {
                    copy.parentFile?.mkdirs()
                    zip.getInputStream(entry).use { input ->
                        copy.outputStream().use { input.copyTo(it) }
                    }
                }
                val pfd = ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY)
                // The descriptor spans the whole copy from offset 0, and the caller must close it.
                return AssetFileDescriptor(pfd, 0, copy.length())
            }
        }
        return null
    }
}
