package imagecompressor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream

/**
 * Writes a smaller copy of an image: scaled down to the maximum width (keeping its ratio; narrower
 * images keep their size) and compressed in the given format and quality, as fileName plus the
 * format's extension in the destination folder (the app's cache folder unless set).
 */
class Compressor(context: Context) {

    private var maxWidth = 1080
    private var quality = 80
    private var compressFormat = Bitmap.CompressFormat.JPEG
    private var fileName: String? = null
    private var destinationDirectoryPath: String = context.cacheDir.absolutePath
    private var sourceFile: File? = null

    fun setMaxWidth(maxWidth: Int): Compressor {
        this.maxWidth = maxWidth
        return this
    }

    fun setQuality(quality: Int): Compressor {
        this.quality = quality
        return this
    }

    fun setCompressFormat(compressFormat: Bitmap.CompressFormat): Compressor {
        this.compressFormat = compressFormat
        return this
    }

    fun setFileName(fileName: String): Compressor {
        this.fileName = fileName
        return this
    }

    fun setDestinationDirectoryPath(destinationDirectoryPath: String): Compressor {
        this.destinationDirectoryPath = destinationDirectoryPath
        return this
    }

    fun setSourceFile(sourceFile: File): Compressor {
        this.sourceFile = sourceFile
        return this
    }

    /**
     * Null when there is no source or it is not a readable image.
     */
    fun build(): File? {
        val source = sourceFile ?: return null
        val bitmap = source.inputStream().use { BitmapFactory.decodeStream(it) } ?: return null
        val scaled = if (bitmap.width > maxWidth) {
            val height = (bitmap.height.toLong() * maxWidth / bitmap.width).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(bitmap, maxWidth, height, true)
        } else bitmap
        val extension = when (compressFormat) {
            Bitmap.CompressFormat.JPEG -> ".jpg"
            Bitmap.CompressFormat.PNG -> ".png"
            else -> ".webp"
        }
        val name = fileName ?: source.nameWithoutExtension
        val dir = File(destinationDirectoryPath)
        if (!dir.exists()) dir.mkdirs()
        val file = File(dir, if (name.endsWith(extension, true)) name else name + extension)
        FileOutputStream(file).use { scaled.compress(compressFormat, quality, it) }
        return file
    }
}
