package decoder

import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.norvatra.companyplus.helpers.utils

@RunWith(RobolectricTestRunner::class)
class MessageDecoderTest {

    @Test
    fun decodesNonLossyAscii() {
        assertEquals("Olá 😀", MessageDecoder.decode("Ol\\u00e1 \\ud83d\\ude00"))
        // Octal 351 is 233, which is U+00E9, é.
        assertEquals("café", MessageDecoder.decode("caf\\351"))
        assertEquals("a\\b", MessageDecoder.decode("a\\\\b"))
        assertEquals("plain text", MessageDecoder.decode("plain text"))
    }

    @Test
    fun malformedTextThrowsAndTheFallbackKeepsWhatItCan() {
        for (text in listOf("C:\\x \\u00e1", "cut \\u00e", "end \\")) {
            try {
                MessageDecoder.decode(text)
                fail("no exception for $text")
            } catch (e: IllegalArgumentException) {
            }
        }
        assertEquals("C:\\x á", utils.decodeFromNonLossyAscii("C:\\x \\u00e1"))
    }
}
