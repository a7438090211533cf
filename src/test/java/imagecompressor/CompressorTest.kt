/*
 * Checks utils.resizerImg on blank ARGB images written as PNG into the app's files folder. size
 * reads only the bounds, with inJustDecodeBounds, so no pixels are decoded. NATIVE graphics mode
 * makes compress and decode produce real image bytes.
 */
package imagecompressor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.FileOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import pt.norvatra.companyplus.helpers.utils

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CompressorTest {

    private fun image(width: Int, height: Int, name: String): File {
        val context = RuntimeEnvironment.getApplication()
        val file = File(context.filesDir, name)
        FileOutputStream(file).use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    private fun size(file: File): Pair<Int, Int> {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        file.inputStream().use { BitmapFactory.decodeStream(it, null, options) }
        return options.outWidth to options.outHeight
    }

    @Test
    fun resizerScalesWideImagesToMaxWidthAsJpeg() {
        val context = RuntimeEnvironment.getApplication()

        // The name passed in, not the source file's, becomes the output's base name, with a .jpg
        // extension.
        val wide = utils.resizerImg(context, image(2160, 1440, "wide.png"), "wide")!!
        assertEquals("wide.jpg", wide.name)
        // The width halves from 2160 to 1080, and the height keeps the ratio: 1440 × 1080 / 2160 =
        // 720.
        assertEquals(1080 to 720, size(wide))
        // A JPEG stream starts with the bytes FF D8, so this checks the encoding itself and not
        // just the extension.
        assertEquals(0xFF.toByte() to 0xD8.toByte(), wide.readBytes().let { it[0] to it[1] })

        val narrow = utils.resizerImg(context, image(600, 900, "narrow.png"), "narrow")!!
        // 600 is already under 1080, so the image keeps its size.
        assertEquals(600 to 900, size(narrow))
    }
}
