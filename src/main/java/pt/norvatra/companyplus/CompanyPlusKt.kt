/*
 * Top-level helpers used across the app: a toast wrapper, dp-to-pixel conversion, date formatting
 * and parsing, a salted SHA-256 hex digest, Base64 encoding, name shortening, screen width lookup,
 * PNG bytes from a bitmap, dialog button colouring, and URL joining plus host overriding. Most of
 * them catch any exception, print its stack trace and return a fallback (empty string, null, 0 or
 * the receiver) instead of throwing. The only shared state is the constant appended before
 * hashing.
 */
@file:JvmName("CompanyPlusKt")

package pt.norvatra.companyplus

import android.app.AlertDialog
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.os.Build
import android.util.Base64
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.WindowManager
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat

import java.io.ByteArrayOutputStream
import java.net.URI
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date

// Appended to the input before hashing in getEncrypt
private const val _SK = "SALT_PLACEHOLDER"

/**
 * Any exception from creating or showing the toast is only printed, so the caller never sees it.
 */
fun Context.toast(message: String?, length: Int = Toast.LENGTH_LONG) {
    try {
        Toast.makeText(this, message, length).show()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Number Extensions Start Here
 */

fun getDpToPx(value: Number): Float = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP,
    value.toFloat(),
    Resources.getSystem().displayMetrics)


/**
 * Date Extensions Start Here
 */

fun Date.format(format: String = "dd-MM-yyyy HH:mm:ss"): String {
    try {
        // An empty pattern yields "", whereas formatedDate falls back to Date.toString() in that
        // case.
        return if (format.isEmpty()) "" else {
            val formatter = SimpleDateFormat(format)
            formatter.format(this)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // An invalid pattern makes SimpleDateFormat throw IllegalArgumentException, which ends
        // here as "".
        return ""
    }

}

fun Date.formatedDate(format: String = "dd-MM-yyyy HH:mm:ss") : String {
    return try {
        // Both the empty pattern and any failure at the catch below return the date's default
        // toString() form.
        if (format.isEmpty())
            this.toString()
        else {
            val formatter = SimpleDateFormat(format)
            formatter.format(this)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        this.toString()
    }
}

/**
 * String Extensions Start Here
 */

fun String.toDate(format: String = "dd-MM-yyyy HH:mm:ss"): Date? {
    try {
        return if (format.isEmpty()) null else {
            val formatter = SimpleDateFormat(format)
            // SimpleDateFormat is lenient by default, so "32-01-2020 00:00:00" parses as 1
            // February; unparseable text throws ParseException and returns null.
            formatter.parse(this)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        return null
    }
}

fun String.getEncrypt(): String {
    try {
        val hexString = StringBuffer()
        val md: MessageDigest = MessageDigest.getInstance("SHA-256")
        // The receiver and _SK are hashed together as one string, using the platform default
        // charset for the bytes.
        md.update("$this$_SK".toByteArray())
        val bytes = md.digest()
        for (i in bytes.indices) {
            // Masking with 0xff turns a signed byte such as -1 into 255 ("ff"); a byte of 10 gives
            // "a", padded below to "0a", so the result is always 64 hex characters.
            val hex = Integer.toHexString(0xff and bytes[i].toInt())
            if (hex.length == 1) hexString.append('0')
            hexString.append(hex)
        }
        return hexString.toString()

    } catch (e: Exception) {
        e.printStackTrace()
        return ""
    }

}

fun String.getEncodeBase64(): String {
    try {
        val data: ByteArray = this.toByteArray()
        // Base64.DEFAULT wraps long output and ends it with a newline, e.g. "abc" becomes
        // "YWJj\n".
        return Base64.encodeToString(data, Base64.DEFAULT)
    } catch (e: Exception) {
        e.printStackTrace()
        return ""
    }
}

fun String.getFirstAndLast(): String {
    try {
        // Splits on single spaces only: "Ana Maria Silva" gives "Ana Silva", "Ana" stays "Ana",
        // and "Ana " gives "Ana " because the last token is empty.
        val names = this.split(" ")
        return if (names.size > 1)
            "${names.first()} ${names.last()}"
        else
            names.first()
    } catch (e: Exception) {
        e.printStackTrace()
        return this
    }
}

/**
 * Context Extensions Start Here
 */

fun Context.getScreenWidth(): Int {
    return try {
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Screen Width
        val outMetrics = DisplayMetrics()
        wm.defaultDisplay.getMetrics(outMetrics)
        // Screen Width Api +30
        val screenWidth: Int
        // From API 30 the context's own display width is preferred, and the metrics width is the
        // fallback when it is 0 or missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val width = display?.width ?: 0
            screenWidth = if (width > 0) width else outMetrics.widthPixels
        } else
            screenWidth = outMetrics.widthPixels
        screenWidth
    } catch (e: Exception) {
        e.printStackTrace()
        0
    }
}

/**
 * Bitmap Extensions Start Here
 */

val Bitmap.toByteArray: ByteArray? get() {
    return try {
        val stream = ByteArrayOutputStream()
        // PNG is lossless, so the quality value 100 has no effect on the output.
        this.compress(Bitmap.CompressFormat.PNG, 100, stream)
        stream.toByteArray()
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

/**
 * Alert Dialog Extensions Start Here
 */

fun AlertDialog.applyTextColor(textColor: Int? = null): AlertDialog {
    try {
        val color: Int = textColor ?: ResourcesCompat.getColor(
            context.resources,
            R.color.colorPrimary,
            context.theme
        )
        // Colours are set on show because getButton returns null before the dialog is shown; this
        // replaces any OnShowListener set earlier.
        this.setOnShowListener {
            this.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color)
            this.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color)
            this.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(color)
        }
    } catch (e: Exception) { e.printStackTrace() }
    return this
}

fun getUrlWith(baseUrl: String?, serviceUrl: String?): String {
    val serviceSet = serviceUrl ?: ""
    var common = baseUrl ?: ""
    common = common.trim()
    var servicePath = serviceSet.trim()

    if (common.endsWith("/"))
        common = common.removeRange(common.length - 1, common.length)
    if (servicePath.startsWith("/"))
        servicePath = servicePath.removeRange(0,1)

    return "$common/$servicePath"
}

/**
 * The fixed hosts the code names are read through here. With the JVM system property
 * "companyplus.host" set (e.g. "https://127.0.0.1"), the scheme and host (and port) of the URL are
 * replaced by its value, keeping path and query; unset, the URL is returned as given.
 */
fun hostSetting(url: String): String {
    val host = System.getProperty("companyplus.host")
    if (host.isNullOrEmpty()) return url
    // A malformed URL makes URI throw here, and that is not caught.
    val uri = URI(url)
    val query = if (uri.rawQuery != null) "?" + uri.rawQuery else ""
    return host.trimEnd('/') + (uri.rawPath ?: "") + query
}
