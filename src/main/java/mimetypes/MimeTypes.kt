package mimetypes

import android.webkit.MimeTypeMap
import java.io.File
import java.util.Locale

/**
 * The MIME type for the file's extension, e.g. "image/jpeg" for "photo.JPG"; null when unknown.
 */
fun File.getMimeType(): String? {
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase(Locale.ROOT))
}
