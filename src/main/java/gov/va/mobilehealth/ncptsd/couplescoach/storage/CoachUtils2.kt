package gov.va.mobilehealth.ncptsd.couplescoach.storage

import android.app.Activity
import android.content.Context
import android.content.res.AssetFileDescriptor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager

import gov.va.mobilehealth.ncptsd.couplescoach.R

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Utility class for common UI operations, including accessibility helpers,
 * view focus, formatting, bitmap manipulation, and more.
 */
class CoachUtils2 {
    /**
     * Every helper lives in the companion object, and the class keeps no state of its own.
     */
    companion object {
        /**
         * Focuses on the given view and sends accessibility events.
         *
         * @param v The view to focus and announce.
         */
        private fun announceAndFocus(v: View) {
            // Both events are sent whether or not requestFocus succeeds; requestFocus returns
            // false for a view that cannot take focus.
            v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
            v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
            v.requestFocus()
        }

        /**
         * The view work is posted to the UI thread here, so the caller of focusViewDelayed can be
         * on any looper thread.
         */
        private fun focusOnUiThread(activity: Activity, v: View) {
            activity.runOnUiThread { announceAndFocusOnUi(v) }
        }

        /**
         * Same steps as announceAndFocus. It is reached only through focusOnUiThread, so it always
         * runs on the UI thread.
         */
        private fun announceAndFocusOnUi(v: View) {
            v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
            v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
            v.requestFocus()
        }

        /**
         * Same steps again. It is reached only from the 1000 ms task that
         * scheduleAnnounceAndFocusDelayed posts to the view's UI thread.
         */
        private fun announceAndFocusDelayed(v: View) {
            v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
            v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
            v.requestFocus()
        }

        /**
         * Sets the activity's title with a heading string appended.
         *
         * @param act   The activity.
         * @param title The main title text.
         */
        fun setHeadingTitle(act: Activity, title: String) {
            // A single space is placed before the heading text, e.g. "Home" becomes "Home "
            // followed by the heading string.
            act.title = title + " " + act.getString(R.string.heading)
        }

        /**
         * Saves a mindfulness image bitmap to the device's public Pictures directory.
         *
         * @param context The context.
         * @param bitmap  The bitmap to save.
         * @return The URI of the saved image, or null if failed.
         */
        fun saveMindfulnessImage(context: Context, bitmap: Bitmap?): Uri? {
            // A failure to create or write the file yields null instead of throwing.
            try { // Create directory if not exists
                val dir = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    "MindfulnessImgs"
                )
                // The .nomedia marker keeps media scanners out of the folder. It is written only
                // when the folder is created in this call.
                if (!dir.exists()) {
                    dir.mkdirs()
                    val nomedia = File(dir, ".nomedia")
                    nomedia.createNewFile()
                }
                // Create image file with unique name
                val file = File(dir, System.currentTimeMillis().toString() + ".jpg")
                val out = FileOutputStream(file)
                // Quality 100 is the JPEG maximum. A null bitmap throws NullPointerException here,
                // which neither catch block handles.
                bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, out)
                out.flush()
                out.close()
                return Uri.fromFile(file)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return null
        }

        /**
         * Posts a delayed focus event on the given view from the given activity.
         *
         * @param activity The activity to run the focus on UI thread.
         * @param v        The view to focus.
         */
        fun focusViewDelayed(activity: Activity, v: View) {
            // Handler() binds to the calling thread's looper, so this must be called from a thread
            // that has one. After 500 ms, focus is routed through runOnUiThread.
            Handler().postDelayed({ focusOnUiThread(activity, v) }, 500)
        }

        /**
         * Schedules the announce and focus event asynchronously after 500ms.
         *
         * @param v The view to focus and announce.
         */
        fun scheduleAnnounceAndFocus(v: View) {
            val focusEvent = Runnable { announceAndFocus(v) }
            // The task runs after 500 ms on the view's UI thread.
            v.postDelayed(focusEvent, 500)
        }

        /**
         * Schedules the delayed announce and focus event after 1 second.
         *
         * @param v The view to focus and announce.
         */
        fun scheduleAnnounceAndFocusDelayed(v: View) {
            val focusEvent = Runnable { announceAndFocusDelayed(v) }
            // Same as scheduleAnnounceAndFocus, but with a 1000 ms delay.
            v.postDelayed(focusEvent, 1000)
        }

        /**
         * Opens an asset file descriptor for the given asset path.
         *
         * @param context   The context.
         * @param assetPath The asset path.
         * @return AssetFileDescriptor or null on error.
         */
        fun openAssetFd(context: Context, assetPath: String): AssetFileDescriptor? {
            try {
                // Returns null when the asset is missing or cannot be opened as a descriptor, e.g.
                // because it is stored compressed.
                return context.assets.openFd(assetPath)
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return null
        }

        /**
         * Returns the current date with the time of day set to 01:01:01.001.
         */
        fun getBaseCalendar(): Calendar {
            // Keeps today's date in the default time zone. Any two calls on the same day therefore
            // give equal 01:01:01.001 values, which makes them comparable by date only.
            val calendarNow = Calendar.getInstance()
            calendarNow[Calendar.HOUR_OF_DAY] = 1
            calendarNow[Calendar.MINUTE] = 1
            calendarNow[Calendar.SECOND] = 1
            calendarNow[Calendar.MILLISECOND] = 1
            return calendarNow
        }

        /**
         * Resolves a rotated image URI by reading EXIF orientation, rotating bitmap, and saving it.
         *
         * @param context  The context.
         * @param sourceUri The original image URI.
         * @return URI string of the rotated saved image or null if failed.
         */
        fun resolveRotatedImageUri(context: Context, sourceUri: Uri): String? {
            // get the Authority if given
            val authority = sourceUri.authority ?: return null
            // Open an InputStream for the URI
            var fin: InputStream? = null
            // A Uri without an authority has already returned null. The authority is used for
            // nothing else.
            try {
                // If openInputStream returns null, a NullPointerException is thrown here, and it
                // is not caught below.
                fin = context.contentResolver.openInputStream(sourceUri)!!
                val bm = BitmapFactory.decodeStream(fin)
                var ei: ExifInterface? = null
                // From API 24 (N), EXIF is read from the stream. Below that it is read from the
                // Uri's path, which must then be a readable file path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    fin.close()
                    fin = context.contentResolver.openInputStream(sourceUri)!!
                    ei = ExifInterface(fin)
                } else {
                    ei = ExifInterface(sourceUri.path!!)
                }
                // A missing tag gives ORIENTATION_UNDEFINED, which rotateBitmapByExif returns
                // unchanged.
                val orientation: Int = ei.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED
                )
                // Let's make the bitmap right side up and save it
                val rotated: Bitmap? = rotateBitmapByExif(bm, orientation)
                // The result is written as a new JPEG in the pictures folder, and the source image
                // is left untouched. A failed save gives null, which is returned.
                val rotatedUri = saveMindfulnessImage(context, rotated)
                val rotatedUriStr = rotatedUri?.toString()
                bm.recycle() // cleanup the original bitmap
                return rotatedUriStr
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                // The stream is closed on every path, including the successful return.
                try {
                    if (fin != null) fin.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return null
        }

        /**
         * Converts a Calendar day of the week to its index in the Monday-first weekday picker.
         *
         * @param dayOfWeek Calendar day of the week.
         * @return Index corresponding to the day.
         */
        fun weekDayToIndex(dayOfWeek: Int): Int {
            // Maps Monday to Saturday to 0–5. Sunday and any unknown value give 6.
            when (dayOfWeek) {
                Calendar.MONDAY -> return 0
                Calendar.TUESDAY -> return 1
                Calendar.WEDNESDAY -> return 2
                Calendar.THURSDAY -> return 3
                Calendar.FRIDAY -> return 4
                Calendar.SATURDAY -> return 5
                Calendar.SUNDAY -> return 6
                else -> return 6
            }
        }

        /**
         * Formats remaining time into minutes and seconds with language appropriate suffixes.
         *
         * @param context    The context.
         * @param remaining_time  Remaining time in milliseconds.
         * @return Formatted remaining time string.
         */
        fun formatRemainingTime(context: Context, remaining_time: Long): String {
            // Hours are discarded: 125 000 ms gives 02 and 05, and 3 725 000 ms (1 h 2 min 5 s)
            // gives the same.
            val rem_mins: Long = (remaining_time % (60 * 60 * 1000)) / (60 * 1000)
            val rem_secs: Long = (remaining_time % (60 * 1000)) / 1000
            val min_string = String.format("%02d", rem_mins)
            val sec_string = String.format("%02d", rem_secs)
            val strRemaining = StringBuilder()
            // The minute part is left out when it is zero, so 5 000 ms yields " 05 " plus the
            // seconds word and the remained word.
            if (rem_mins > 0) {
                if (rem_mins == 1L)
                // Give proper singular vs. plural for minutes
                    strRemaining.append(min_string + " " + context.getString(R.string.minute)) else strRemaining.append(
                    min_string + " " + context.getString(R.string.minutes)
                )
            }
            strRemaining.append( " ")
                // Only exactly 1 takes the singular; 0 uses the plural.
                if (rem_secs == 1L) // Give proper singular vs. plural for seconds
                    strRemaining.append(sec_string + " " + context.getString(R.string.second)) else strRemaining.append(
                    sec_string + " " + context.getString(R.string.seconds)
                )
            strRemaining.append( " ").append(context.getString(R.string.remained))
            return strRemaining.toString()
        }

        /**
         * Formats the difference between two times into localized minutes and seconds string.
         *
         * @param context    The context.
         * @param endTime    End time in ms.
         * @param startTime  Start time in ms.
         * @return Formatted string.
         */
        fun formatRemainingTimeBetween(context: Context, endTime: Long, startTime: Long): String {
            // Same format as formatRemainingTime, applied to endTime − startTime, with hours
            // discarded in the same way.
            val remaining_time = endTime - startTime
            val rem_mins: Long = (remaining_time % (60 * 60 * 1000)) / (60 * 1000)
            val rem_secs: Long = (remaining_time % (60 * 1000)) / 1000
            val min_string = String.format("%02d", rem_mins)
            val sec_string = String.format("%02d", rem_secs)
            val strRemaining = StringBuilder()
            if (rem_mins > 0) {
                if (rem_mins == 1L)
                // Give proper singular vs. plural for minutes
                    strRemaining.append(min_string + " " + context.getString(R.string.minute)) else strRemaining.append(
                    min_string + " " + context.getString(R.string.minutes)
                )
            }
            strRemaining.append( " ")
            if (rem_secs == 1L) // Give proper singular vs. plural for seconds
                strRemaining.append(sec_string + " " + context.getString(R.string.second)) else strRemaining.append(
                sec_string + " " + context.getString(R.string.seconds)
            )
            strRemaining.append( " ").append(context.getString(R.string.remained))
            return strRemaining.toString()
        }

        /**
         * Formats milliseconds into minutes:seconds string.
         *
         * @param milliseconds Time in milliseconds.
         * @return String in format "mm:ss".
         */
        fun formatMinutesSeconds(milliseconds: Long): String {
            // Minutes are not capped at 59: 3 725 000 ms gives "62:05".
            return String.format(
                "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(milliseconds),
                TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.MINUTES
                    .toSeconds(
                        TimeUnit.MILLISECONDS
                            .toMinutes(milliseconds)
                    )
            )
        }

        /**
         * Formats a time range as a string of the form "minutes:seconds".
         *
         * @param endTime    End time in ms.
         * @param startTime  Start time in ms.
         * @return Formatted time range string.
         */
        fun formatTimeRange(endTime: Long, startTime: Long): String {
            val strRange = StringBuffer()
            val remaining_time = endTime - startTime
            // Hours are dropped: a difference of 65 000 ms gives "-01:05", and so does 3 665 000
            // ms.
            val rem_mins: Long = (remaining_time % (60 * 60 * 1000)) / (60 * 1000)
            val rem_secs: Long = (remaining_time % (60 * 1000)) / 1000
            strRange.append(String.format("%02d", rem_mins)).append(":")
            strRange.append(String.format("%02d", rem_secs))
            // The result always starts with "-", whatever the order of the two times.
            return "-$strRange"
        }

        /**
         * Formats milliseconds into hours:minutes:seconds or days format.
         *
         * @param milliseconds Time in milliseconds.
         * @return Formatted duration string.
         */
        fun formatDuration(milliseconds: Long): String {
            // Example: 90 061 000 ms is 25 h 1 min 1 s, which gives "01 day, 01:01:01".
            var duration_hours: Int = TimeUnit.MILLISECONDS.toHours(milliseconds).toInt()
            val duration_mins: Int = (TimeUnit.MILLISECONDS.toMinutes(milliseconds) % TimeUnit.HOURS.toMinutes(
                1
            )).toInt()
            val duration_secs: Int =
                (TimeUnit.MILLISECONDS.toSeconds(milliseconds) % TimeUnit.MINUTES.toSeconds(1)).toInt()
            val duration_days: Int
            // Exactly 24 h is not converted to days: 86 400 000 ms shows "24:00:00". Digits follow
            // the default locale.
            if (duration_hours > 24) {
                duration_days = TimeUnit.MILLISECONDS.toDays(milliseconds).toInt()
                duration_hours =
                    TimeUnit.MILLISECONDS.toHours(milliseconds).toInt() % 24
                if (duration_days == 1) // use the singular form of the word "day"
                    return String.format(
                        Locale.getDefault(),
                        "%02d day, %02d:%02d:%02d",
                        duration_days,
                        duration_hours,
                        duration_mins,
                        duration_secs
                    ) else return String.format(
                    Locale.getDefault(),
                    "%02d days, %02d:%02d:%02d",
                    duration_days,
                    duration_hours,
                    duration_mins,
                    duration_secs
                )
            } else return String.format(
                Locale.getDefault(),
                "%02d:%02d:%02d", duration_hours, duration_mins, duration_secs
            )
        }

        /**
         * Formats milliseconds into clock time minute:second.
         *
         * @param milliseconds Time in milliseconds.
         * @return String in format "mm:ss".
         */
        fun formatClock(milliseconds: Long): String {
            val strClock = StringBuffer()
            val remaining_time = milliseconds
            // Same as formatTimeRange without the sign: 3 725 000 ms gives "02:05".
            val rem_mins = (remaining_time % (60 * 60 * 1000)) / (60 * 1000)
            val rem_secs = (remaining_time % (60 * 1000)) / 1000
            strClock.append(String.format("%02d", rem_mins)).append(":")
            return strClock.append(String.format("%02d", rem_secs)).toString()
        }

        /**
         * Formats seconds remaining into minutes and seconds with localized suffixes.
         *
         * @param context         The context.
         * @param _remaining_time Remaining seconds.
         * @return Formatted remaining time string.
         */
        fun formatSecondsRemaining(context: Context, _remaining_time: Int): String {
            // Convert the remaining time to a string
            //
            val remaining_time: Int = _remaining_time
            // Input is in seconds. Hours fold into the printed minutes: 3 725 s gives hours 1,
            // rem_mins 2 and rem_secs 5, so 62 is printed with the minutes word, then 05.
            val hours = remaining_time / 3600
            val rem_mins = remaining_time % 3600 / 60
            val rem_secs = remaining_time % 60
            val totalMins = hours * 60 + rem_mins
            val min_string = String.format("%02d", totalMins)
            val sec_string = String.format("%02d", rem_secs)
            val strRemaining = StringBuilder()
            // Whether the minutes are shown, and which word is used, depends on rem_mins (minutes
            // within the hour), not on totalMins.
            if (rem_mins > 0) {
                if (rem_mins == 1)
                // Give proper singular vs. plural for minutes
                    strRemaining.append(min_string + " " + context.getString(R.string.minute)) else strRemaining.append(
                    min_string + " " + context.getString(R.string.minutes)
                )
            }
            strRemaining.append( " ")
            if (rem_secs == 1) // Give proper singular vs. plural for seconds
                strRemaining.append(sec_string + " " + context.getString(R.string.second)) else strRemaining.append(
                sec_string + " " + context.getString(R.string.seconds)
            )
            // Unlike the other formatters, no "remained" word is appended.
            return strRemaining.toString()
        }

        /**
         * Checks whether the current font scale is larger than normal.
         *
         * @param context The context.
         * @return True if font scale is greater than 1, false otherwise.
         */
        fun isLargeFontScale(context: Context): Boolean {
            // Only a scale strictly above 1.0 counts; the default 1.0 returns false.
            return context.resources.configuration.fontScale > 1
        }

        /**
         * Checks whether touch exploration accessibility mode is active.
         *
         * @param context The context.
         * @return True if touch exploration is enabled, false otherwise.
         */
        fun isTouchExplorationActive(context: Context): Boolean {
            val am = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
            // Accessibility must be enabled as well as touch exploration.
            return am.isEnabled && am.isTouchExplorationEnabled
        }

        /**
         * Returns true if the given time falls on a 10-second mark.
         *
         * @param millis The current time in milliseconds.
         * @return True if this is a 10-second marker, false otherwise.
         */
        fun isTenSecondTick(millis: Long): Boolean {
            // Uses whole seconds, so every millis from 10 000 to 10 999 is a tick; a tick lasts a
            // full second.
            if (((millis / 1000).toInt() % 10) == 0) return true
            return false
        }

        /**
         * Applies rotation and flipping to a Bitmap based on EXIF orientation.
         *
         * @param source         The original bitmap.
         * @param orientationIdx EXIF orientation constant.
         * @return Rotated/flipped bitmap or null if error occurs.
         */
        fun rotateBitmapByExif(source: Bitmap, orientationIdx: Int): Bitmap? {
            // Expects an EXIF orientation constant.
            val m = Matrix()
            when (orientationIdx) {
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.setScale(-1f, 1f)
                ExifInterface.ORIENTATION_ROTATE_180 -> m.setRotate(180f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                    // A vertical flip is done as a 180° rotation followed by a horizontal mirror.
                    m.setRotate(180f)
                    m.postScale(-1f, 1f)
                }

                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    // Transpose is 90° then mirror; transverse below is −90° then mirror.
                    m.setRotate(90f)
                    m.postScale(-1f, 1f)
                }

                ExifInterface.ORIENTATION_ROTATE_90 -> m.setRotate(90f)
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    m.setRotate(-90f)
                    m.postScale(-1f, 1f)
                }

                // Any other value, including NORMAL and UNDEFINED, returns the same object,
                // neither rotated nor recycled.
                ExifInterface.ORIENTATION_ROTATE_270 -> m.setRotate(-90f)
                else                                         // Assume no need to rotate the image based on orientationIdx
                    -> return source
            }

            return try {
                // With filter set to true the result is smoothed. For 90° turns the output swaps
                // width and height.
                val bitmapRotatedOrigSize = Bitmap.createBitmap(
                    source, 0, 0, source
                        .width,
                    source.height,
                    m,
                    true
                )
                // The source is recycled only after a successful copy, so callers must not use it
                // afterwards. On OutOfMemoryError the source is kept and null is returned.
                source.recycle() // recycle the original bitmap to save memory
                bitmapRotatedOrigSize
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
                null
            }
        }
    }
}
