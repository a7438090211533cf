/*
 * Stateless helpers for the app's screens: permission checks, an image pipeline, date display,
 * keyboard control, notifications, snackbars, Retrofit response checks and string or file
 * encoding. The image path is fixed by processImage: decodeFile downsamples the file,
 * processImageRotation applies its EXIF orientation, compressBitmap writes a full-quality JPEG,
 * and resizerImg hands that file to Compressor. The date helpers share the pattern constants and
 * always format in the device's default locale and time zone. No mutable state is kept between
 * calls. Snackbars from snack must be shown by the caller, while snackDownload shows its own.
 */
package pt.norvatra.companyplus.helpers

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.Html
import android.util.Base64
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CompoundButton
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.exifinterface.media.ExifInterface

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import mimetypes.getMimeType

import retrofit2.Response

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.regex.Matcher
import java.util.regex.Pattern

import imagecompressor.Compressor

import pt.norvatra.companyplus.CompanyPlus
import pt.norvatra.companyplus.R
import pt.norvatra.companyplus.activities.SplashActivity
import pt.norvatra.companyplus.ws.model.ErrorStatusResponse
import pt.norvatra.companyplus.ws.model.Status

/**
 * Singleton holder, so every member is called as utils.name and the only shared values are the
 * pattern constants below.
 */
@SuppressLint("LogNotTimber")
object utils {

    /**
     * Date-only pattern, so formatting two instants with it and comparing the strings compares
     * calendar days and ignores the time of day.
     */
    const val HYPHEN_DATE_FORMAT = "yyyy-MM-dd"
    /**
     * Default pattern for convertDateToStringDate and convertStringDateToDate;
     * parseAndDisplayMessageDate expects message timestamps to arrive in it.
     */
    const val DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"
    /**
     * T and Z are quoted, so they are matched as fixed characters, no zone offset is read from the
     * text, and the default time zone applies.
     */
    const val DATE_TIME_FORMAT_V2 = "yyyy-MM-dd'T'HH:mm:ss'Z'"

    /**
     * Day plus abbreviated month name; the month name follows Locale.getDefault() because every
     * formatter here is built with it.
     */
    const val NO_HYPHEN_DATE_FORMAT_V1 = "dd MMM"
    const val NO_HYPHEN_DATE_FORMAT_V2 = "dd MMM yyyy"

    /**
     * 24-hour clock, used for messages received today.
     */
    const val TIME_FORMAT_V1 = "HH:mm"

    /**
     * Decodes the file at path to a full-size bitmap and re-encodes it as JPEG at quality 100,
     * returning the encoded bytes; only convertBitmapToBase64 calls it.
     */
    private fun convertBitmapToByteArray(path : String): ByteArray {
        val bmp = BitmapFactory.decodeFile(path)
        val baos = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        return baos.toByteArray()
    }

    /**
     * Gives null when encoding produced no bytes; Base64.DEFAULT inserts a line break every 76
     * output characters.
     */
    private fun convertBitmapToBase64(path : String): String? {
        val byteArray = convertBitmapToByteArray(path)
        return if (byteArray.isNotEmpty()) Base64.encodeToString(byteArray, Base64.DEFAULT) else null
    }

    /**
     * Does nothing for an empty list or a null activity; the answer arrives later in the
     * activity's onRequestPermissionsResult with requestCode, so callers match on that code.
     */
    fun requestPermissions(activity: Activity?, permissions: Array<String>, requestCode : Int) {
        try {
            if (permissions.isEmpty()) return
            if (activity != null) ActivityCompat.requestPermissions(activity, permissions, requestCode)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns true only when every permission is granted; a null context, an empty array or an
     * exception during the checks all give false.
     */
    fun checkPermissions(context: Context?, permissions: Array<String>): Boolean {
        var allSuccess = false
        try {
            if (context == null || permissions.isEmpty()) return allSuccess
            for (permission in permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                    return false
                }
            }
            allSuccess = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return allSuccess
    }

    /**
     * Looks up the platform dimen by name at runtime; getIdentifier gives 0 when it is not found,
     * and the method then returns 0, as it does on any exception.
     */
    fun statusBarHeight(context: Context?): Int {
        var result = 0
        try {
            val resources : Resources? = if (context != null) context.resources else null
            val resourceId = if (context != null && resources != null) resources.getIdentifier("status_bar_height", "dimen", "android") else null
            // The -1 fallback covers a null context, so the non-null assertion below is only
            // reached with a positive id.
            if ((resourceId ?: -1) > 0 && context != null) {
                val res = context.resources
                if (res != null) result = res.getDimensionPixelSize(resourceId!!)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * Scale factor from dp to px, e.g. 2.0 means 1 dp is drawn as 2 px.
     */
    fun getDeviceDensity(ctx : Context): Float {
        return ctx.resources.displayMetrics.density
    }

    /**
     * Writes bitmap into a new temp file and returns it; fileName is only the prefix,
     * createTempFile adds random digits before ext, and any exception gives null.
     */
    fun compressBitmap(context : Context?, fileName : String, compressFormat : Bitmap.CompressFormat, bitmap : Bitmap?, quality : Int = 100): File? {
        try {
            // Maps the format to a suffix; any other enum value gives a file with no extension.
            val ext = when (compressFormat) {
                Bitmap.CompressFormat.JPEG -> ".jpg"
                Bitmap.CompressFormat.PNG -> ".png"
                Bitmap.CompressFormat.WEBP -> ".webp"
                else -> ""
            }
            // A null context or external directory makes createTempFile use the system temp
            // directory; a prefix shorter than three characters throws and the method returns
            // null.
            val f = File.createTempFile(fileName, ext, context?.getExternalFilesDir(Environment.DIRECTORY_PICTURES))
            val out = BufferedOutputStream(FileOutputStream(f))
            // A null bitmap writes nothing, yet the empty file is still returned.
            bitmap?.compress(compressFormat, quality, out)
            out.close()
            return f
        } catch (e : Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Builds a rotated copy through a Matrix with filtering on; 90 or 270 degrees swaps the sides,
     * e.g. 4000x3000 becomes 3000x4000.
     */
    @Suppress("SameParameterValue")
    fun rotateImage(source: Bitmap, angle: Float): Bitmap? {
        try {
            val matrix = Matrix()
            matrix.postRotate(angle)
            return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        } catch (e : Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Scales so the longer side equals maxSize with aspect ratio kept, or keeps the size when both
     * sides fit. E.g. 4000x3000 with maxSize 1080: ratio 1.333, newHeight = 1080 / 1.333 = 810,
     * giving 1080x810.
     */
    fun resizeBitmap(bitmap: Bitmap, maxSize: Int): Bitmap? {
        val width = bitmap.width
        val height = bitmap.height
        val bitmapRatio = width.toDouble() / height.toDouble()
        val newWidth: Int
        val newHeight: Int
        if (width >= height && width > maxSize) {
            newWidth = maxSize
            newHeight = (maxSize / bitmapRatio).toInt()
        } else if (height >= width && height > maxSize) {
            newHeight = maxSize
            newWidth = (maxSize / (height.toDouble() / width.toDouble())).toInt()
        } else {
            newWidth = width
            newHeight = height
        }
        // filter=false gives nearest-neighbour scaling; when the size is unchanged
        // createScaledBitmap returns the source bitmap itself.
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false)
    }

    /**
     * Decodes image and scales it to reduce memory consumption
     */
    fun decodeFile(f: File, required_size : Int = 1080): Bitmap? {
        try {
            //Decode image size
            val o = BitmapFactory.Options()
            // In this mode decodeStream returns no bitmap and only fills outWidth and outHeight,
            // which is why the file is opened a second time for the real decode.
            o.inJustDecodeBounds = true
            FileInputStream(f).use { BitmapFactory.decodeStream(it, null, o) }

            //Find the correct scale value. It should be the power of 2.
            var scale = 1
            // E.g. 4000x3000 with required_size 1080: 2000x1500 still fits, so scale becomes 2;
            // 1000x750 does not, so decoding yields about 2000x1500. A file that is not an image
            // leaves outWidth at -1 and scale at 1.
            while (o.outWidth / scale / 2 >= required_size && o.outHeight / scale / 2 >= required_size) {
                scale *= 2
            }

            //Decode with inSampleSize
            val o2 = BitmapFactory.Options()
            // The decoder keeps one pixel in every scale along each side, so scale 2 uses about a
            // quarter of the memory.
            o2.inSampleSize = scale
            return FileInputStream(f).use { BitmapFactory.decodeStream(it, null, o2) }
        } catch (e: FileNotFoundException) {
        }
        // Reached when the file cannot be opened; other I/O errors are not caught here and reach
        // the caller.
        return null
    }

    /**
     * A missing file gives null, but no context or no external Pictures directory returns the
     * input file untouched, so the caller cannot tell whether resizing happened. Otherwise the
     * file built by Compressor with these settings and that directory is returned.
     */
    fun resizerImg(context: Context?, f: File?, fileName : String, maxWidth: Int = 1080, quality : Int = 80): File? {
        try {
            if (f == null || !f.exists()) return null
            if (context == null) return f
            val cachePath = (context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.absolutePath) ?: ""
            if (cachePath.isEmpty()) return f
            return Compressor(context)
                .setMaxWidth(maxWidth)
                .setQuality(quality)
                .setCompressFormat(Bitmap.CompressFormat.JPEG)
                .setFileName(fileName)
                .setDestinationDirectoryPath(cachePath)
                .setSourceFile(f)
                .build()
        } catch (e : Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Reads the EXIF orientation of the file and rotates only for 90, 180 and 270; any other
     * value, including mirrored and undefined, returns the same bitmap. Any exception, such as an
     * unreadable file, gives null.
     */
    fun processImageRotation(photoPath: String, bitmap : Bitmap): Bitmap? {
        try {
            val ei = ExifInterface(photoPath)
            val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
            return when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> {
                    rotateImage(bitmap, 90F)
                }
                ExifInterface.ORIENTATION_ROTATE_180 -> {
                    rotateImage(bitmap, 180F)
                }
                ExifInterface.ORIENTATION_ROTATE_270 -> {
                    rotateImage(bitmap, 270F)
                }
                else -> {
                    bitmap
                }
            }
        } catch (e : Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Step order matters: the EXIF data is read from sourceFile, so the rotation must run before
     * sourceFile is deleted, and resizing runs last on the rotated JPEG. Any failed step returns
     * null.
     */
    fun processImage(context: Context?, sourceFile: File?, fileName : String): File? {
        try {
            if (sourceFile == null || !sourceFile.exists()) return null
            if (!sourceFile.exists()) return null
            // decodeFile gives null for an unreadable or undecodable file, which ends the pipeline
            // here.
            val bmp : Bitmap? = decodeFile(sourceFile) ?: return null
            val pBmp = processImageRotation(sourceFile.path, bmp!!)
            // Quality 100 avoids a lossy pass here; the only lossy step is resizerImg with its
            // default quality 80.
            val cFile = compressBitmap(context, fileName, Bitmap.CompressFormat.JPEG, pBmp, 100) ?: return null
            if (!cFile.exists()) return null
            // The source is removed only once the rotated copy exists; a failed delete is logged
            // and processing continues.
            if (!sourceFile.delete()) Log.e("processImage", "fail to remove cropper image file : ${sourceFile.path}")
            // Uses resizerImg defaults, max width 1080 and quality 80; cFile itself is not deleted
            // here.
            return resizerImg(context, cFile, fileName)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Nothing happens when the context is null or the service is not an InputMethodManager; flag 0
     * requests the keyboard with no extra options.
     */
    fun showKeyboard(context: Context?, view : View) {
        val imm = if(context != null) context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager else null
        imm?.showSoftInput(view, 0)
    }

    /**
     * Uses the window token of the focused view; with nothing focused, a new unattached View
     * supplies the token instead.
     */
    fun hideKeyboard(activity : Activity?) {
        val imm : InputMethodManager? = activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow((activity?.currentFocus ?: View(activity)).windowToken, 0)
    }

    /**
     * Same steps as hideKeyboard but requires a non-null activity.
     */
    fun hideSoftKeyboard(act : Activity) {
        val imm = act.getSystemService(Activity.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow((act.currentFocus ?: View(act)).windowToken, 0)
    }

    /**
     * Scans every camera id and stops at the first lens facing back; a null context, a missing
     * service or no such lens gives false.
     */
    fun hasBackCamera(context : Context?) : Boolean {
        context ?: return false
        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager?
        cameraManager ?: return false

        var backCameraId: String? = null
        for (cameraId in cameraManager.cameraIdList) {
            val cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId)
            val facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING)
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                backCameraId = cameraId
                break
            }
        }
        Log.d("hasBackCamera", "back camera exists ? ${(backCameraId != null)}")
        Log.d("hasBackCamera", "back camera id  :$backCameraId")
        return (backCameraId != null)
    }

    /**
     * A new SimpleDateFormat is built on each call, since one instance must not be shared across
     * threads; a bad pattern throws from the constructor, outside the try, so it reaches the
     * caller.
     */
    fun convertDateToStringDate(date : Date, format : String = DATE_TIME_FORMAT): String? {
        val sdf = SimpleDateFormat(format, Locale.getDefault())
        return try {
            sdf.format(date)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Parsing is lenient by default, so out-of-range fields roll over; text that does not match
     * the pattern gives null.
     */
    fun convertStringDateToDate(strDate: String, format : String = DATE_TIME_FORMAT): Date? {
        val sdf = SimpleDateFormat(format, Locale.getDefault())
        return try {
            sdf.parse(strDate)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun getCurrentDate() : Date {
        val cal = Calendar.getInstance()
        return cal.time
    }

    /**
     * Sets textView to HH:mm for a timestamp from today, the word below for yesterday, or day and
     * month, adding the year when it differs from now. If dateText does not parse as
     * DATE_TIME_FORMAT the view is left unchanged, and the today branch leaves isAllCaps as it
     * was.
     */
    fun parseAndDisplayMessageDate(context: Context?, dateText: String, textView : TextView) {
        if (context != null && dateText.isNotEmpty()) {
            // Comparing yyyy-MM-dd strings ignores the time, e.g. 23:59 yesterday and 00:01 today
            // land in different branches.
            val currentDate = convertDateToStringDate(getCurrentDate(), HYPHEN_DATE_FORMAT)
            val receivedAtDate : Date? = convertStringDateToDate(dateText, DATE_TIME_FORMAT)
            val receivedAtDateStr : String? = if (receivedAtDate != null) convertDateToStringDate(receivedAtDate, HYPHEN_DATE_FORMAT) else null
            val currentDateFull = convertDateToStringDate(getCurrentDate(), DATE_TIME_FORMAT)
            // Round-trips now through text to get a Date cut to whole seconds; it is used only for
            // its year below.
            val currentDateTime = convertStringDateToDate(currentDateFull ?: "0", DATE_TIME_FORMAT)
            var formattedValue : String? = null
            if (receivedAtDateStr != null && currentDate != null && receivedAtDate != null) {
                formattedValue = when {
                    receivedAtDateStr == currentDate -> {
                        convertDateToStringDate(receivedAtDate, TIME_FORMAT_V1)
                    }
                    // A date on the calendar day before today shows as "Ontem".
                    receivedAtDateStr == convertDateToStringDate(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }.time, HYPHEN_DATE_FORMAT) -> {
                        // Caps off so the word keeps its mixed case.
                        textView.isAllCaps = false
                        "Ontem"
                    }
                    else -> {
                        // Show the year only when it differs from the current one
                        val c1 = Calendar.getInstance()
                        val c2 = Calendar.getInstance()
                        c1.time = receivedAtDate
                        c2.time = currentDateTime
                        val isDifferentYear = (c1.get(Calendar.YEAR) != c2.get(Calendar.YEAR))
                        // Caps on so the abbreviated month name shows in capitals.
                        textView.isAllCaps = true
                        val dFormat = if (isDifferentYear) NO_HYPHEN_DATE_FORMAT_V2 else NO_HYPHEN_DATE_FORMAT_V1
                        convertDateToStringDate(receivedAtDate, dFormat).toString()
                    }
                }
                // Only reached when both dates parsed; otherwise the previous text stays.
                textView.text = formattedValue
            }
        }
    }

    /**
     * Posts a sample notification that opens SplashActivity. The channel is created first because
     * on Android 8 and later notify needs an existing channel. Both images are fetched on a
     * background thread, since network access is not allowed on the main thread, and notify runs
     * there once both downloads finish or fail.
     */
    fun demoNotification(context : Context?) {
        if (context == null) return

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        if (notificationManager == null) return

        val channelId = "CPlus_DEMO"
        // With a fixed tag and id, each call replaces the previous demo notification instead of
        // adding another.
        val notificationId = 999
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val primaryColor = CompanyPlus.instance.primaryColor

        val intent = Intent(context, SplashActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
        // request code; FLAG_IMMUTABLE is required when targeting Android 12 or later.
        val pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not reset settings the user changed,
            // so this runs on every call.
            val channel = NotificationChannel(channelId,
                channelId,
                NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = "Application to manage the company"
            channel.enableLights(true)
            channel.enableVibration(true)
            channel.lightColor = primaryColor
            notificationManager.createNotificationChannel(channel)
        }

        val notificationBuilder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.mipmap.ic_stat_cplus_icon)
            .setColor(primaryColor)
            .setContentTitle("CPlus Demo")
            .setContentText("CPlus Demo notification content text")
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        // A new single-thread executor per call; shutdown right after execute lets the queued task
        // finish and then ends the thread.
        val executor: ExecutorService = Executors.newSingleThreadExecutor()
        executor.execute {
            val logoPath = "https://assets.example/storage/shortcuts/shortcut_1557755605.png"
            val insLogo = getAsyncImage(logoPath)
            val largeImageURL = "https://developer.android.com/static/images/ui/notifications/template-image_2x.png"
            val largeImage = getAsyncImage(largeImageURL)

            if (insLogo != null) notificationBuilder.setLargeIcon(insLogo)
            // bigLargeIcon(null) hides the large icon while the picture is expanded; the cast
            // selects the Bitmap overload.
            if (largeImage != null) notificationBuilder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(largeImage).bigLargeIcon(null as Bitmap?))

            notificationManager.notify(channelId, notificationId, notificationBuilder.build())
        }
        executor.shutdown()
    }

    /**
     * Blocking download and decode, so it must run off the main thread as in demoNotification. A
     * null or empty url, a malformed URL, an I/O failure or undecodable data all give null.
     */
    fun getAsyncImage(url: String?): Bitmap? {
        if (url.isNullOrEmpty()) return null
        return try {
            val imageURL = URL(url)
            val connection = imageURL.openConnection()
            connection.doInput = true
            connection.connect()
            val input: InputStream = connection.getInputStream()
            input.use { BitmapFactory.decodeStream(it) }
        } catch (e: MalformedURLException) { // Catch the MalformedURLException
            e.printStackTrace()
            null
        } catch (e: IOException) { // Catch the IOException
            e.printStackTrace()
            null
        }
    }

    /**
     * errorBody().string() consumes the body, so it can be read once per response. A null body
     * makes Gson return null, the status access then throws, and the catch returns null.
     */
    fun statusWSError(response : Response<*>) : Status? {
        return try {
            val gson = Gson()
            val objError = gson.fromJson(response.errorBody()?.string(), ErrorStatusResponse::class.java)
            objError.status
        } catch (e : Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * A negated state id means the state is absent, so the first row gives unchecked buttons
     * unselectedTintColor and the second gives checked ones tintColor; context is used only for
     * the null check.
     */
    fun changeRadioButtonTint(context: Context?, view : CompoundButton, tintColor: Int, unselectedTintColor: Int) {
        context ?: return
        try {
            view.buttonTintList = ColorStateList(
                arrayOf(intArrayOf(-android.R.attr.state_checked), intArrayOf(android.R.attr.state_checked)),
                intArrayOf(unselectedTintColor, tintColor)
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun decodeFromNonLossyAscii(original : String): String {
        return try {
            val oct = Pattern.compile("\\\\u([0-9A-Fa-f]{4})").matcher(original)
            var sb = StringBuffer(original.length)
            while (oct.find()) {
                val s = oct.group(1)
                oct.appendReplacement(sb, Matcher.quoteReplacement(s.toInt(16).toChar().toString()))
            }
            oct.appendTail(sb)

            // The octal pass reads the first pass's output, so a decoded backslash followed by
            // three octal digits is decoded again.
            val oct2 = Pattern.compile("\\\\([0-7]{3})").matcher(sb)
            sb = StringBuffer(sb.length)
            while (oct2.find()) {
                val s = oct2.group(1)
                oct2.appendReplacement(sb, Matcher.quoteReplacement(s.toInt(8).toChar().toString()))
            }
            oct2.appendTail(sb)
            sb.toString()
        } catch (e : Exception) {
            e.printStackTrace()
            original
        }
    }

    /**
     * CASE_INSENSITIVE makes [A-Z]{2,4} accept lower-case endings too; the local part allows word
     * characters, dots and hyphens, and the domain needs at least one label ending in a dot before
     * the final 2 to 4 letters.
     */
    @Suppress("unused")
    fun isEmailValid(email: String): Boolean {
        val expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$"
        val pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE)
        val matcher = pattern.matcher(email)
        return matcher.matches()
    }

    /**
     * The default limit is 1024 * 1024 * 5 = 5,242,880 bytes and a size equal to it passes; a file
     * that does not exist has length 0 and passes, while a null file gives false.
     */
    fun isFileSizePermittedToShare(f : File?, acceptedMaxSize : Int? = null) : Boolean {
        f ?: return false
        return (f.length() <= (acceptedMaxSize ?: (1_024 * 1024 * 5)))
    }

    /**
     * Finds the activity's content root and delegates to the View overload; the Snackbar is
     * returned unshown, so callers must call show().
     */
    fun snack(act: Activity, msg : String = "", duration : Int = Snackbar.LENGTH_LONG, entry: CEntry? = null): Snackbar? {
        try {
            val view = act.findViewById<View?>(android.R.id.content) ?: return null
            return snack(view, msg, duration, entry)
        } catch (e : java.lang.Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * When entry is given it supplies the action label, the click handler and, if hasColor is set,
     * the action text colour; any exception gives null.
     */
    fun snack(view: View, msg: String = "", duration: Int = Snackbar.LENGTH_LONG, entry: CEntry? = null): Snackbar? {
        try {
            val snack = Snackbar.make(view,
                msg,
                duration)
            if (entry != null) {
                snack.setAction(entry.text, entry.action)
                if (entry.hasColor) snack.setActionTextColor(entry.getColor(view.context))
            }
            val snackTextView = snack.view.findViewById<View?>(pt.norvatra.companyplus.R.id.snackbar_text)
            // The is-checks skip styling when the id does not resolve to a TextView; text is white
            // and centred through both gravity and textAlignment.
            if (snackTextView is TextView) snackTextView.setTextColor(ResourcesCompat.getColor(view.resources, R.color.colorWhite, view.context.theme))
            if (snackTextView is TextView) snackTextView.gravity = Gravity.CENTER_HORIZONTAL
            if (snackTextView is TextView) snackTextView.textAlignment = View.TEXT_ALIGNMENT_CENTER
            return snack
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Shown immediately. The action looks for a file with the same name as dFileURI's path in the
     * public Downloads directory; if no URI or type is given, or opening fails, the system
     * downloads list opens instead.
     */
    fun snackDownload(act: Activity, msg : String = "", dFileExtension : String, dFileURI : Uri?, duration : Int = Snackbar.LENGTH_LONG) {
        // msg is parsed as HTML, so tags in it render and literal angle brackets must be escaped.
        val message = Html.fromHtml(msg)
        val snack = Snackbar.make(act.findViewById(android.R.id.content), message, duration)
        val open = "open".lowercase(Locale.ROOT)
        snack.setAction(open) {
            var intent: Intent? = null
            if (dFileURI != null && dFileExtension.isNotEmpty()) {
                try {
                    val f = File(dFileURI.path)
                    val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path, f.name)
                    intent = Intent(Intent.ACTION_VIEW)
                    // packageName + ".provider" must match a provider in the manifest whose paths
                    // include the Downloads file, or getUriForFile throws and the catch opens the
                    // downloads list.
                    val uri = Uri.parse(FileProvider.getUriForFile(act, act.packageName + ".provider", file).toString())
                    // dFileExtension becomes the intent's MIME type, so it must be a type such as
                    // application/pdf rather than a bare extension.
                    intent.setDataAndType(uri, dFileExtension)
                    // Grants the chosen viewer read access to the content URI only.
                    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    act.startActivity(intent)
                } catch (e : Exception) {
                    e.printStackTrace()
                    intent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
                    act.startActivity(intent)
                }
            } else {
                intent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
                act.startActivity(intent)
            }
        }
        val snackTextView = snack.view.findViewById<View?>(pt.norvatra.companyplus.R.id.snackbar_text)
        if (snackTextView is TextView) snackTextView.gravity = Gravity.CENTER_HORIZONTAL
        if (snackTextView is TextView) snackTextView.setTextColor(ResourcesCompat.getColor(act.resources, R.color.colorWhite, act.theme))
        if (snackTextView is TextView) snackTextView.textAlignment = View.TEXT_ALIGNMENT_CENTER
        snack.show()
    }

    /**
     * Needs both a 2xx code and a non-null body, e.g. a 204 with no body gives false.
     */
    fun isValidResponse(response : Response<*>) : Boolean {
        return (response.isSuccessful && response.body() != null)
    }

    /**
     * True only for 400, 401 or 403 responses that carry an error body, the form statusWSError
     * reads.
     */
    fun isInvalidResponse(response: Response<*>) : Boolean {
        return ((response.code() == HttpURLConnection.HTTP_BAD_REQUEST || response.code() == HttpURLConnection.HTTP_UNAUTHORIZED || response.code() == HttpURLConnection.HTTP_FORBIDDEN) && response.errorBody() != null)
    }

    /**
     * Resolves the theme's dialogPreferredPadding and converts it to pixels for the current
     * display; 0 when the theme does not define it.
     */
    fun getAlertDialogDefaultPadding(context : Context) : Int {
        var result = 0
        val typedValue = TypedValue()
        if (context.theme.resolveAttribute(android.R.attr.dialogPreferredPadding, typedValue, true))
            result = TypedValue.complexToDimensionPixelSize(typedValue.data, context.resources.displayMetrics)
        return result
    }

    /**
     * A null context, landscape, square or undefined orientation all give false.
     */
    fun isPortrait(ctx : Context?) : Boolean {
        return (ctx?.resources?.configuration?.orientation == Configuration.ORIENTATION_PORTRAIT)
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, which the regex
     * removes, e.g. "ação" becomes "acao".
     */
    fun getNormalizedString(src: String): String {
        val accentExp = Regex("\\p{InCombiningDiacriticalMarks}+")
        val temp = Normalizer.normalize(src, Normalizer.Form.NFD)
        return accentExp.replace(temp, "")
    }

    /**
     * Reads the whole file into memory in 8 KiB chunks and returns the prefix shown, the MIME type
     * from getMimeType and a Base64 payload with line breaks. Any failure, including a null file,
     * is logged and gives an empty string.
     */
    fun convertFileToBase64(file: File?): String {
        return try {
            val input = FileInputStream(file)
            val responseStream = ByteArrayOutputStream()
            val buff = ByteArray(8 * 1024)
            input.use {
                while (true) {
                    val bytesRead = input.read(buff)
                    if (bytesRead == -1) break
                    responseStream.write(buff, 0, bytesRead)
                }
            }
            val fileBytes = responseStream.toByteArray()
            "data:@file/${file?.getMimeType()};base64,${Base64.encodeToString(fileBytes, Base64.DEFAULT)}"
        } catch (e: Exception) {
            Log.e("convertFileToBase64", e.message.toString(), e)
            ""
        }
    }

    /**
     * Creates the .temp folder under the app's private files directory when missing, then a new
     * uniquely named empty file there; name must be at least three characters or createTempFile
     * throws IllegalArgumentException, and I/O errors reach the caller.
     */
    @Throws(IOException::class)
    fun createAppTemporaryFile(name: String, ext: String, context: Context): File {
        val privateRootDir = File(context.filesDir.absolutePath + "/.temp/")
        if (!privateRootDir.exists()) privateRootDir.mkdirs()
        return File.createTempFile(name, ext, privateRootDir)
    }
}
