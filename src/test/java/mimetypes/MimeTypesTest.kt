/*
 * Checks the File.getMimeType extension and the data URI from utils.convertFileToBase64. The
 * extension decides the type whatever its case and whatever folders precede it, and a name with no
 * extension gives null.
 */
package mimetypes

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.norvatra.companyplus.helpers.utils

@RunWith(RobolectricTestRunner::class)
class MimeTypesTest {

    @Test
    fun mimeTypeFollowsTheExtension() {
        assertEquals("image/jpeg", File("photo.JPG").getMimeType())
        assertEquals("image/png", File("a/b.png").getMimeType())
        assertEquals("application/pdf", File("doc.pdf").getMimeType())
        assertNull(File("README").getMimeType())
    }

    @Test
    fun attachmentDataUriCarriesTheMimeType() {
        val file = File.createTempFile("note", ".pdf")
        // Only the prefix is asserted, so a short text body under the .pdf name is enough.
        file.writeText("%PDF-1.4")
        assertTrue(utils.convertFileToBase64(file).startsWith("data:@file/application/pdf;base64,"))
    }
}
