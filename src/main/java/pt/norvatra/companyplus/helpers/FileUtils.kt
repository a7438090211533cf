package pt.norvatra.companyplus.helpers

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream

object FileUtils {

    private const val PICKED_DIR = "picked"

    /**
     * A readable file path for a picked Uri: a file or content Uri is copied, under its display name,
     * into the app's cache folder, so callers may delete it. Null when the Uri cannot be read.
     */
    fun getPath(uri: Uri?, context: Context): String? {
        uri ?: return null
        return try {
            when (uri.scheme) {
                ContentResolver.SCHEME_FILE, ContentResolver.SCHEME_CONTENT -> copyToCache(uri, context)?.absolutePath
                else -> null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun copyToCache(uri: Uri, context: Context): File? {
        val resolver = context.contentResolver
        val name = getDisplayName(uri, context) ?: uri.lastPathSegment ?: return null
        val dir = File(context.cacheDir, PICKED_DIR)
        if (!dir.exists()) dir.mkdirs()
        val file = File(dir, File(name).name)
        val input = resolver.openInputStream(uri) ?: return null
        input.use { FileOutputStream(file).use { output -> it.copyTo(output) } }
        return file
    }

    private fun getDisplayName(uri: Uri, context: Context): String? {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (index >= 0) return cursor.getString(index)
            }
        }
        return null
    }
}
