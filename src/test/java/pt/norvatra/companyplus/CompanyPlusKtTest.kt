package pt.norvatra.companyplus

import org.junit.Assert.assertEquals
import org.junit.Test

class CompanyPlusKtTest {

    /** The login hash: SHA-256 of the text plus the app's constant, as 64 lowercase hex digits (zero-padded bytes). */
    @Test
    fun passwordHash() {
        assertEquals(
            "0d6c601ef8604d2eb271dc65ddcc88ca89239bed95afa983fbbf1494dd2515c1",
            ("ana@example.pt" + "segredo3").getEncrypt()
        )
    }

    /** Base and service path are joined by exactly one slash; a missing side counts as empty. */
    @Test
    fun urlJoin() {
        assertEquals("https://portal.example/users/alerts", getUrlWith("https://portal.example/", "/users/alerts"))
        assertEquals("https://portal.example/users/alerts", getUrlWith(" https://portal.example ", "users/alerts "))
        assertEquals("/users/alerts", getUrlWith(null, "/users/alerts"))
        assertEquals("https://portal.example/", getUrlWith("https://portal.example", null))
    }

    /** The host setting replaces scheme, host and port only; unset, the code's own URL stands. */
    @Test
    fun hostSettingReplacesOnlyTheOrigin() {
        val saved = System.getProperty("companyplus.host")
        try {
            System.clearProperty("companyplus.host")
            assertEquals("https://service.example/app/api/v1/", hostSetting("https://service.example/app/api/v1/"))

            System.setProperty("companyplus.host", "https://127.0.0.1:8443/")
            assertEquals("https://127.0.0.1:8443/app/api/v1/", hostSetting("https://service.example/app/api/v1/"))
            assertEquals("https://127.0.0.1:8443", hostSetting("https://demo.example"))
            assertEquals("https://127.0.0.1:8443/a?b=1&c=%20", hostSetting("http://www.google.com:80/a?b=1&c=%20"))
        } finally {
            if (saved == null) System.clearProperty("companyplus.host") else System.setProperty("companyplus.host", saved)
        }
    }
}
