/*
 * Gathers stateless helpers that the rest of the app calls through CoachUtils: preference storage,
 * resource lookups by name, keyboard, dialog and accessibility helpers, screen metrics, date and
 * duration text, hashing, image encoding and checks on server responses. The only shared state is
 * two SharedPreferences files, "preferences" and "prefs_nobackup", which hold values across calls.
 * Within "preferences", saveAuthToken, getAuthToken and hasAuthToken share the "AC" key, and
 * markFirstTimeDone and isFirstTimeLaunch share "FT". A value must be saved before it can be read
 * back; until then each reader returns its default. The other methods are independent and need no
 * particular call order.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.CC

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.Base64
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.ImageViewCompat

import com.google.android.material.tabs.TabLayout

import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiConstants

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectOutputStream
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * The class has no instance members, so callers use the companion's functions directly.
 */
class CoachUtils
{
    // Kotlin callers write CoachUtils.name(...). Java callers must go through
    // CoachUtils.Companion, except for withImmutableFlag, which is marked @JvmStatic.
    companion object
    {
        // The current display metrics are used, so orientation matters: in landscape the height is
        // smaller than the width, the ratio is below 1, and the result is false.
        fun isTallScreen(context: Context): Boolean =
        context.resources.displayMetrics.let {
            // The height is converted to float first so the ratio is not truncated. For example,
            // 1080x2160 gives 2.0 (tall), while 1080x1920 gives about 1.78 (not tall).
            it.heightPixels.toFloat() / it.widthPixels > 1.8
        }

        // The context is non-null here, so getPreferencesEditor returns an editor and the block
        // always runs.
        fun markFirstTimeDone(c: Context) {
            getPreferencesEditor(c)?.apply {
                // isFirstTimeLaunch reads "FT" with a default of true, so launches count as
                // first-time until this stores false.
                putBoolean("FT", false)
                // Inside the scope block, this call resolves to the editor's own apply() member
                // rather than Kotlin's scope function. It queues the write to disk asynchronously.
                apply()
            }
        }
        // The view's window token identifies the window whose keyboard is hidden, so the view
        // should be attached to a window. hideKeyboard does the same thing with a nullable cast.
        fun hideSoftKeyboard(act: Activity,v: View) {
            val imm = act.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)
        }

        // Each call creates a new editor. Changes take effect only when apply() or commit() is
        // called on that same editor, and a null context gives null.
        fun getPreferencesEditor(context: Context?): SharedPreferences.Editor? {
            return context?.getSharedPreferences(
                "preferences", Context.MODE_PRIVATE
            )?.edit()
        }

        // getAuthToken, hasAuthToken and getBooleanPreference open this same "preferences" file
        // directly, so they see what is written here.
        fun getPreferences(context: Context?): SharedPreferences? {
            return context?.getSharedPreferences(
                "preferences", Context.MODE_PRIVATE
            )
        }

        fun isFirstTimeLaunch(c: Context): Boolean {
            // getPreferences returns null only for a null context, which the non-null parameter
            // rules out.
            return getPreferences(c)!!.getBoolean("FT", true)
        }

        // For example, a name with no matching string gives R.string.app_name instead of 0. A
        // caller can pass the result to getString without checking it.
        fun getStringResourceId(context: Context, name: String?): Int {
            val resourceId = context.resources.getIdentifier(name, "string", context.packageName)
            // getIdentifier returns 0 when the name is unknown, and a null name also ends in the
            // fallback.
            return if (resourceId != 0 && resourceId != -1) {
                resourceId
            } else {
                // fall back to the app name when the string is not found
                R.string.app_name
            }
        }

        // getDeviceId reads this key back and returns "" until a value has been saved.
        fun saveDeviceId(context: Context, deviceId: String) {
            // commit() writes synchronously, so the id is on disk when this returns. saveAuthToken
            // uses the asynchronous apply() instead.
            getPreferencesEditor(context)!!.putString(AppConstants.DEVICE_ID_KEY, deviceId).commit()
        }
        // The value is read from the system settings on every call and is not stored in the
        // preferences.
        fun getAndroidId(context: Context): String {
            return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }
        // The return type allows null, but the default is "", so a device id that was never saved
        // comes back as an empty string.
        fun getDeviceId(context: Context): String? {
            return getPreferences(context)!!.getString(AppConstants.DEVICE_ID_KEY,"")
        }
        // Because the default is non-null, a missing key returns "dummy" and the !! does not
        // throw.
        fun getAuthToken(context: Context): String {
            return context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("AC", "dummy")!!
        }
        fun hasAuthToken(context: Context): Boolean
        {
            // "dummy" is the sentinel for no token. A stored token equal to "dummy" therefore
            // reads as absent, and getAuthToken returns "dummy" when nothing was saved.
            return (context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("AC", "dummy") != "dummy")
        }
        // Like saveDeviceId, this uses commit(), so the session token is written before the call
        // returns.
        fun saveSessionToken(context: Context, sessionToken: String) {
            getPreferencesEditor(context)!!.putString(AppConstants.SESSION_TOKEN_KEY, sessionToken).commit()
        }
        // A null data writes nothing and leaves any earlier file in place. MODE_PRIVATE replaces
        // the file's previous contents. I/O failures are printed rather than thrown, so callers
        // cannot tell whether the write succeeded.
        fun saveObjectToFile(context: Context, data: Any?, fileName: String) {
            if (data != null) {
                try {
                    // The object is written under a ".part" name and renamed onto fileName only
                    // after both streams are closed. fileName then holds either the earlier object
                    // or the complete new one, never a half-written file.
                    val fos: FileOutputStream = context.openFileOutput("$fileName.part", Context.MODE_PRIVATE)
                    // data must be Serializable. Otherwise writeObject throws
                    // NotSerializableException, a kind of IOException that the second catch
                    // handles.
                    val os = ObjectOutputStream(fos)
                    os.writeObject(data)
                    // Closing the object stream flushes its buffered bytes into the file before
                    // the rename.
                    os.close()
                    fos.close()
                    context.getFileStreamPath("$fileName.part").renameTo(context.getFileStreamPath(fileName))
                }
                catch (fileNotFound: FileNotFoundException)
                {
                    fileNotFound.printStackTrace()
                }
                catch (i: IOException)
                {
                    i.printStackTrace()
                }
            }
        }
        fun isSuccessCode(code: Int): Boolean {
            // Only the value 1 counts as success; every other code, including 0, is failure.
            return if ( code == 1) {
                true
            } else {
                false
            }
        }
        fun isHttpSuccess(code: Int): Boolean {
            // The range covers 200 to 399 inclusive, so 3xx redirects count as success and 400
            // does not.
            return code in 200 until 400
        }
        fun debugLog(log: String) {
            // logging is disabled
        }
        fun getErrorMessage(context: Context?, errorCode: Int): String {
            // Internal errors, server errors and any unknown code all share the internal_error
            // text. Context must be non-null, or the !! throws.
            return if (errorCode == ApiConstants.codeUnknown) {
                context!!.getString(R.string.internal_error)
            } else if (errorCode == AppConstants.ERROR_SERVER) {
                context!!.getString(R.string.internal_error)
            } else if (errorCode == ApiConstants.codeNoConnection) {
                context!!.getString(R.string.no_internet_error)
            } else if (errorCode == ApiConstants.codeTimeout) {
                context!!.getString(R.string.timeout_error)
            } else {
                context!!.getString(R.string.internal_error)
            }
        }
        // The attribute is resolved against the context's theme with references followed, so
        // outValue.resourceId names the theme's selectable-item background drawable.
        fun setSelectableBackground(context: Context, view: View) {
            val outValue = TypedValue()
            context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
            view.setBackgroundResource(outValue.resourceId)
        }
        // Unlike getPreferences, a null context is not passed through: the !! throws.
        fun getBooleanPreference(context: Context?, key: String, defaultValue: Boolean): Boolean {
            val prefs = context?.getSharedPreferences("preferences", Context.MODE_PRIVATE)
            return prefs!!.getBoolean(key, defaultValue)
        }
        // The key "AC" is the one getAuthToken and hasAuthToken read. apply() updates the
        // in-memory preferences at once, so those readers see the token right away even though the
        // disk write finishes later.
        fun saveAuthToken(context: Context, authToken: String) {
            getPreferencesEditor(context)!!.putString("AC", authToken).apply()
        }
        fun hasNonNullJsonValue(jsonObject: JSONObject, name: String): Boolean {
            // A key that is present with a JSON null value counts as missing.
            return jsonObject.has(name) && !jsonObject.isNull(name)
        }
        // Any active network counts. The code does not check whether that network can reach a
        // server.
        fun isNetworkConnected(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            return cm!!.activeNetworkInfo != null
        }
        // A null data hits the !! inside the try, and that exception is caught like any other, so
        // null input and a missing MD5 provider both return an empty string. Otherwise the result
        // is always 32 lowercase hex characters.
        fun md5Hash(data: String?): String {
            return try {
                // Algorithm names are matched without regard to case, so "md5" finds the standard
                // MD5 digest.
                var digest = java.security.MessageDigest.getInstance("md5")
                // Kotlin's toByteArray defaults to UTF-8, so the hash covers the UTF-8 bytes of
                // the text. For example, "abc" hashes 3 bytes.
                digest.update(data!!.toByteArray())
                val messageDigest = digest.digest()

                // Create Hex String
                val hexString = StringBuilder()
                // For a negative Byte, %02X prints the unsigned value (a byte of -1 becomes "FF"),
                // so every byte yields exactly two characters.
                for (aMessageDigest in messageDigest) hexString.append(
                    String.format(
                        "%02X", aMessageDigest
                    )
                )
                // This return leaves the function directly with the hex text, so the value of the
                // try expression is used only on the catch path. A 16-byte MD5 digest gives 32
                // characters.
                return hexString.toString().lowercase()
            } catch (e: Exception) {
                ""
            }
        }
        // Toggling shows the keyboard when it is hidden and hides it when it is shown, so two
        // calls in a row restore the starting state.
        fun toggleKeyboard(context: Context) {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm!!.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        }
        // This also goes through toggleSoftInput, so the outcome depends on whether the keyboard
        // is already showing.
        fun showKeyboard(act: Activity) {
            val imm = act.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm!!.toggleSoftInput(2, InputMethodManager.HIDE_IMPLICIT_ONLY)
        }
        fun loadDrawableFromAssets(context: Context, assetPath: String): Drawable? {
            var drawable: Drawable? = null
            try {
                val inputStream = context.assets.open(assetPath)
                // A missing or unreadable asset leaves drawable null.
                drawable = Drawable.createFromStream(inputStream, null)
            } catch (ex: IOException) {
                // missing or unreadable asset: return null
            }
            return drawable
        }
        // Kotlin's bufferedReader defaults to UTF-8, so the asset is decoded as UTF-8 text.
        fun readAssetText(context: Context, assetName: String): String? {
            return try {
                // use closes the reader even when readText throws; a missing asset gives null.
                context.assets.open(assetName).bufferedReader().use { it.readText() }
            } catch (ex: IOException) {
                null
            }
        }

        // Only the entry name is returned: R.string.app_name gives "app_name". An id that names no
        // resource makes getResourceEntryName throw Resources.NotFoundException.
        fun getResourceName(context: Context,resId: Int): String {
            return context.resources.getResourceEntryName(resId)
        }

        fun getDrawableResourceId(context: Context,name: String?): Int {
            // As with strings, an unknown or null name yields the placeholder rather than 0.
            val resourceId = context.resources.getIdentifier(name, "drawable", context.packageName)
            return if (resourceId != 0 && resourceId != -1) {
                resourceId
            } else {
                // fall back to the placeholder when the drawable is not found
                R.drawable.placeholder
            }
        }
        // Passing a null tint list removes any tint that setImageTint applied earlier.
        fun clearImageTint(imgv: ImageView) {
            ImageViewCompat.setImageTintList(imgv, null)
        }
        // This sets the text that screen readers announce for v. Unlike the heading and selected
        // variants, nothing is appended to desc.
        fun setDescription(context: Context, v: View, desc: String) {
            v.contentDescription = desc
        }
        // A space and the heading string are appended to desc, so screen readers announce the view
        // as a heading.
        fun setHeadingDescription(context: Context, v: View, desc: String) {
            v.contentDescription = desc + " " + context.getString(R.string.heading)
        }
        // When selected is false, the description goes back to plain desc. Each change in
        // selection needs another call to keep the announcement current.
        fun setSelectedDescription(context: Context, v: View, desc: String, selected: Boolean) {
            if (selected) {
                v.contentDescription = desc + " " + context.getString(R.string.selected)
            } else {
                v.contentDescription = desc
            }
        }
        // This returns the builder, not a shown dialog, so the caller adds buttons and calls
        // show(). Because it is not cancelable, back presses and touches outside do not close it,
        // and a button is the only way for the user to close it.
        fun createAlertDialog(context: Context, alertText: String): AlertDialog.Builder {
            val builder = AlertDialog.Builder(context)
            builder.setMessage(alertText).setCancelable(false)
            return builder
        }
        // The user's answer arrives in act's onRequestPermissionsResult with the same requestCode,
        // which lets the activity match it to this request.
        fun requestPermissions(act: Activity,permission: Array<String>,requestCode: Int) {
            ActivityCompat.requestPermissions(act, permission, requestCode)
        }
        fun createImageUri(activity: Activity, type: Int): Uri? {

            // Both media types resolve a directory, but only MEDIA_TYPE_IMAGE produces a Uri. Any
            // other type returns null after the directory is ensured.
            val mediaStorageDir: File = if (type == AppConstants.MEDIA_TYPE_IMAGE) {
                // Images go under the public DCIM folder and other types under Movies, but only
                // the image branch below builds a Uri.
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            } else {
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
            }!!
            // Create the storage directory if it does not exist
            if (!mediaStorageDir.exists()) {
                // If the directory cannot be created, no Uri is returned.
                if (!mediaStorageDir.mkdirs()) {
                    return null
                }
            }
            // Create a media file name
            val timeStamp =
                SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            var cameraUri: Uri? = null
            var mediaFile: File? = null
            // The file name is "IMG_", then the timestamp, then ".jpg". The timestamp has
            // one-second resolution, so two calls within the same second produce the same path.
            if (type == AppConstants.MEDIA_TYPE_IMAGE) {
                mediaFile =
                    File(mediaStorageDir.path + File.separator + "IMG_" + timeStamp + ".jpg")
                // Only a Uri is built here; the file itself is not created. The authority must
                // match a FileProvider declared for this package, or getUriForFile throws
                // IllegalArgumentException.
                cameraUri = FileProvider.getUriForFile(
                    activity,
                    activity.applicationContext.packageName.toString() + ".gov.va.mobilehealth.provider",
                    mediaFile
                )
            }
            return cameraUri
        }
        // imgResourceId is passed to ContextCompat.getColor, so it must be a color resource id.
        // ColorStateList.valueOf applies that single color to every view state.
        fun setImageTint(context: Context, imgv: ImageView, imgResourceId: Int) {
            ImageViewCompat.setImageTintList(
                imgv,
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        context, imgResourceId
                    )
                )
            )
        }

        // Year plus day-of-year identifies a calendar date. Each calendar is read in its own time
        // zone.
        fun isSameDay(cal1: Calendar, cal2: Calendar): Boolean {
            // For example, DAY_OF_YEAR 365 in one year and 1 in the next differ on both fields.
            // Equal day numbers in different years fail the YEAR check.
            return cal1[Calendar.YEAR] == cal2[Calendar.YEAR] &&
                    cal1[Calendar.DAY_OF_YEAR] == cal2[Calendar.DAY_OF_YEAR]
        }
        fun isSameDayMillis(m1: Long, m2: Long): Boolean {
            // Both instants are read in the default time zone, so the result depends on the
            // device's local date.
            val dateCalendar1 = Calendar.getInstance()
            dateCalendar1.timeInMillis = m1
            val dateCalendar2 = Calendar.getInstance()
            dateCalendar2.timeInMillis = m2
            return dateCalendar1[Calendar.YEAR] == dateCalendar2[Calendar.YEAR] && dateCalendar1[Calendar.DAY_OF_YEAR] == dateCalendar2[Calendar.DAY_OF_YEAR]
        }
        // A result key that is present with a null value also throws at the "as Int" cast, because
        // null cannot be cast to a non-null Int.
        fun isSuccessResponse(response: Map<String, Any?>?, needsPayload: Boolean): Boolean
        {
            // The response counts only when its result is OK and it carries no error. When a
            // payload is needed it must also carry the payload key. The "as Int" cast throws if the
            // result value is not an Int.
            return (response != null && response.containsKey(ApiConstants.resultKey) &&
                    (response[ApiConstants.resultKey] as Int) == ApiConstants.codeOk &&
                    !response.containsKey(ApiConstants.errorKey) &&
                    (needsPayload == false ||
                            response.containsKey(ApiConstants.payloadKey)))
        }
        // This is the same as hideSoftKeyboard, except that the service is cast as nullable and
        // then asserted with !!.
        fun hideKeyboard(act: Activity, view: View) {
            val imm = act.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm!!.hideSoftInputFromWindow(view.windowToken, 0)
        }

        fun getRawResourceId(activity: Activity, strName: String): Int {
            // Unlike the string and drawable lookups, this returns 0 when the raw resource is
            // missing.
            return activity.resources.getIdentifier(
                strName, "raw",
                activity.packageName
            )
        }

        fun getRealScreenHeight(act: Activity): Int {
            val realHeight: Int
            // getRealMetrics includes system decoration areas such as the navigation bar. The
            // older path reports only the usable display height.
            if (Build.VERSION.SDK_INT >= 17) {
                //new pleasant way to get real metrics
                val realMetrics = DisplayMetrics()
                act.windowManager.defaultDisplay.getRealMetrics(realMetrics)
                realHeight = realMetrics.heightPixels
            } else {
                realHeight = (act.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.height
            }
            return realHeight
        }

        // This follows the same API-level branching as getRealScreenHeight. The parameter is
        // nullable, but a null activity throws at the !!.
        fun getRealScreenWidth(activity: Activity?): Int {
            val realWidth: Int
            if (Build.VERSION.SDK_INT >= 17) {
                //new pleasant way to get real metrics
                val realMetrics = DisplayMetrics()
                activity!!.windowManager.defaultDisplay.getRealMetrics(realMetrics)
                realWidth = realMetrics.widthPixels
            } else {
                realWidth = (activity!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.width
            }
            return realWidth
        }

        // Each call builds its own formatter, so concurrent callers never share a
        // SimpleDateFormat. The default locale and time zone apply.
        fun getCurrentDateString(): String
        {
            val simpleDateFormat: DateFormat = SimpleDateFormat(AppConstants.DATE_FORMAT)
            return simpleDateFormat.format(Date())
        }

        fun encodeImageToBase64(context: Context, imageUri: Uri): String {
            // The whole bitmap is decoded into memory before compression.
            val bitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, imageUri)
            val byteArrayOutputStream = ByteArrayOutputStream()
            bitmap.compress(
                Bitmap.CompressFormat.JPEG,
                85,
                byteArrayOutputStream
            ) // 85 is the quality for JPEG
            // NO_WRAP leaves out line breaks, so the string can be embedded in a single JSON
            // value.
            val encodedImage = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP)
            // Base64 output is about four characters for every three bytes. For example, 300 bytes
            // of JPEG become 400 characters.
            return encodedImage
        }

        // Only tabs that already exist are visited. Tabs added after this call keep the default
        // font, so it should run after the tabs are set up.
        fun applyTabFont(context: Context, tabLayout: TabLayout) {


            // This assumes the tab strip is the TabLayout's first child and that each tab is a
            // ViewGroup. Any other hierarchy makes these casts throw ClassCastException.
            val tabsCount = (tabLayout.getChildAt(0) as ViewGroup).childCount

            (0..<tabsCount).forEach { j ->

                val tabViewChildCount = ((tabLayout.getChildAt(0) as ViewGroup).getChildAt(j) as ViewGroup).childCount
                (0..<tabViewChildCount).forEach { i ->
                    val tabViewChild = ((tabLayout.getChildAt(0) as ViewGroup).getChildAt(j) as ViewGroup).getChildAt(i)

                    if (tabViewChild is TextView) {
                        // Each TextView found inside a tab, at any child position, gets the
                        // semibold font. Other kinds of children are left unchanged.
                        tabViewChild.typeface = ResourcesCompat.getFont(context, R.font.font_semibold)
                    }
                }
            }
        }

        // Setting isEnabled to false also stops the view responding to clicks. Nothing here turns
        // it back on; the view stays disabled until something sets isEnabled to true.
        fun setDisabledDescription(context: Context, v: View, desc: String) {
            v.contentDescription = desc
            v.isEnabled = false
        }

        fun fromHtml(source: String?): Spanned {
            // Null and empty input both give an empty Spanned instead of reaching Html.fromHtml.
            if (source == null || source.isEmpty()) {
                return SpannableStringBuilder("")
            }
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On N and later, FROM_HTML_MODE_LEGACY matches what the single-argument call does
                // on older versions, so the rendered text is the same across API levels.
                Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
            } else {
                @Suppress("DEPRECATION")
                Html.fromHtml(source)
            }
        }

        fun formatDate(timestamp: Long): String {
            // -1 marks a missing timestamp and formats as an empty string.
            if (timestamp == -1L) {
                return ""
            }
            val dateFormat = SimpleDateFormat("MM/dd/yy", Locale.getDefault())
            return dateFormat.format(timestamp)
        }

        fun formatDateTime(timestamp: Long): String {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = timestamp
            // hh with aa gives a 12-hour clock with an AM/PM marker. The month is the full name,
            // and the day is not zero-padded.
            val timeFormat = SimpleDateFormat("hh:mm aa")
            val year = calendar[Calendar.YEAR].toString()
            // "MMMM" gives the full month name in the default locale, and the day comes from the
            // calendar field without padding.
            val month = SimpleDateFormat("MMMM").format(calendar.time)
            val day = calendar[Calendar.DAY_OF_MONTH].toString()
            return month + " " + day + " " + year + " at " + timeFormat.format(timestamp)
        }

        // This produces the same month, day and year text as formatDateTime, without the " at "
        // time part.
        fun formatLongDate(timestamp: Long): String {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = timestamp
            val year = calendar[Calendar.YEAR].toString()
            val month = SimpleDateFormat("MMMM").format(calendar.time)
            val day = calendar[Calendar.DAY_OF_MONTH].toString()
            return month + " " + day + " " + year
        }

        // The time is shown on a 12-hour clock with an AM/PM marker. In an English locale, a local
        // time of 13:05 formats as "01:05 PM".
        fun formatTime(timestamp: Long): String {
            val dateFormat = SimpleDateFormat("hh:mm aa")
            return dateFormat.format(timestamp)
        }

        // Hours are not capped at a day: 1500 minutes gives "25 hours, 00 minutes", because 1500 /
        // 60 = 25 with remainder 0.
        fun formatDuration(timestamp: Long): String {
            // The input is a count of minutes. For example, 125 gives "02 hours, 05 minutes".
            val hours = timestamp / 60
            val minutes = timestamp.rem(60)
            return "${"%02d".format(hours)} hours, ${"%02d".format(minutes)} minutes"
        }

        // Only the first character changes: "hello" becomes "Hello", and the rest of the string is
        // kept as it is.
        fun capitalize(pS: String): String
        {
            // pS must be non-empty, since substring(0,1) throws on an empty string.
            return (pS.substring(0,1)).uppercase(Locale.getDefault()) + pS.substring(1)
        }

        // The dimen is looked up by name in the platform "android" package, and
        // getDimensionPixelSize converts it to pixels for the device's density.
        fun getStatusBarHeight(context: Context): Int {
            var result = 0
            val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
            // A missing dimen gives 0, so callers get no status bar offset.
            if (resourceId > 0) {
                result = context.resources.getDimensionPixelSize(resourceId)
            }
            return result
        }

        // For example, FLAG_UPDATE_CURRENT passed in comes back as FLAG_UPDATE_CURRENT |
        // FLAG_IMMUTABLE on M and later. Any flags the caller already set are kept.
        @JvmStatic
        fun withImmutableFlag(flags: Int): Int {
            // Below M the flags pass through unchanged.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags or PendingIntent.FLAG_IMMUTABLE
            } else {
                flags
            }
        }

        // getDimension returns the theme's action bar size as a float in pixels, and toInt drops
        // the fraction. If the theme lacks the attribute, the default 0 is returned.
        fun getActionBarHeight(activity: Activity): Int {
            val attrs = intArrayOf(android.R.attr.actionBarSize)
            val typedArray = activity.theme.obtainStyledAttributes(attrs)
            val actionBarHeight = typedArray.getDimension(0, 0f).toInt()
            // The TypedArray is recycled after its value is read, and must not be used afterward.
            typedArray.recycle()
            return actionBarHeight
        }

        // Since the dialog is not cancelable, OK is the only way for the user to close it, and OK
        // only dismisses it.
        fun showOkDialog(act: Activity,message: String)
        {
            createAlertDialog(act,message).setCancelable(false).setPositiveButton(R.string.ok) { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
            }.create().show()
        }

        // Since the dialog is not cancelable, the user can close it only with OK, which finishes
        // act as well as dismissing the dialog.
        fun showFinishDialog(act: Activity,message: String)
        {
            createAlertDialog(act,message).setCancelable(false).setPositiveButton(R.string.ok) { dialog: DialogInterface, _: Int ->
                act.finish()
                dialog.dismiss()
            }.create().show()
        }
        // This reads the resources' display metrics rather than getRealMetrics, so the value can
        // differ from getRealScreenWidth.
        fun getScreenWidth(context: Context): Int {
            return context.resources.displayMetrics.widthPixels
        }
        // This also reads the resources' display metrics, and a null context throws at the !!. The
        // value can differ from getRealScreenHeight.
        fun getScreenHeight(context: Context?): Int {
            return context!!.resources.displayMetrics.heightPixels
        }

        // This uses a separate file from "preferences", so keys stored here never collide with
        // those.
        fun getNoBackupPreferencesEditor(context: Context?): SharedPreferences.Editor? {
            return context?.getSharedPreferences("prefs_nobackup", Context.MODE_PRIVATE)?.edit()
        }
        fun getNoBackupPreferences(context: Context?): SharedPreferences? {
            return context?.getSharedPreferences("prefs_nobackup", Context.MODE_PRIVATE)
        }
        // Together with intToBoolean this maps booleans to 1 and 0 and back.
        fun booleanToInt(value: Boolean): Int
        {
            return (if (value) 1 else 0)
        }
        // Any non-zero value is true, so a round trip normalizes: intToBoolean(5) is true, and
        // booleanToInt of that is 1.
        fun intToBoolean(value: Int): Boolean
        {
            return value != 0
        }
    }
}
