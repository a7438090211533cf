/*
 * Checks ApiUtils's request headers, how it builds and reuses a service for a base URL, the path
 * and headers of a real call, and cache clearing. The signIn helper stores the language, login
 * data, worker session token and Firebase token in CPreferences, where getHeaders reads them. Each
 * test therefore sets them before the calls that depend on them.
 */
package pt.norvatra.companyplus.ws

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.norvatra.companyplus.CompanyPlus
import pt.norvatra.companyplus.helpers.CPreferences

@RunWith(RobolectricTestRunner::class)
class ApiUtilsTest {

    private val app get() = CompanyPlus.instance

    private fun signIn(session: String, worker: String, firebase: String) {
        CPreferences.Companion.setAppLanguage(app, "pt")
        CPreferences.Companion.setLoginData(app, "u@example.com", "hash", session, "", "", true)
        CPreferences.Companion.setWorkerSessionToken(app, worker)
        CPreferences.Companion.setFirebaseToken(app, firebase)
    }

    @Test
    fun headersPerFlag() {
        signIn("session-1", "", "fcm-1")
        // DeviceOS and Language appear under every flag combination traced below.
        val base = mapOf("DeviceOS" to app.getSystem(), "Language" to "pt")
        // The first flag adds Token (the session token) and the second adds FirebaseToken.
        assertEquals(base, ApiUtils.getHeaders(false, false, false))
        assertEquals(base + ("Token" to "session-1"), ApiUtils.getHeaders(true, false, false))
        assertEquals(base + ("FirebaseToken" to "fcm-1"), ApiUtils.getHeaders(false, true, false))

        signIn("session-1", "worker-1", "")
        // With a worker token stored and the first two flags set, Token carries the worker token
        // and no FirebaseToken is sent.
        assertEquals(base + ("Token" to "worker-1"), ApiUtils.getHeaders(true, true, false))
        // The third flag adds FirebaseToken even when it is empty, as signIn stored "".
        assertEquals(base + ("Token" to "worker-1") + ("FirebaseToken" to ""), ApiUtils.getHeaders(true, true, true))
    }

    @Test
    fun serviceNeedsAUsableBaseUrl() {
        // With an empty mApiUrl, get() gives null.
        app.mApiUrl = ""
        assertNull(ApiUtils.get())
        // A base without a scheme, or without the trailing slash, gives null; a full one gives a
        // service, and the same instance is returned for the same URL.
        assertNull(ApiUtils.get("service.example/app/api/v1/"))
        assertNull(ApiUtils.get("https://service.example/app/api/v1"))
        val service = ApiUtils.get("https://service.example/app/api/v1/")
        assertNotNull(service)
        assertSame(service, ApiUtils.get("https://service.example/app/api/v1/"))
    }

    @Test
    fun callsGoUnderTheApiUrlWithTheirHeaders() {
        signIn("session-2", "", "fcm-2")
        var path = ""
        var headers = Headers()
        // Port 0 takes a free port; the handler records the request path and headers and answers
        // with a minimal success status.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            path = exchange.requestURI.path
            headers = exchange.requestHeaders
            val body = """{"status":{"success":true,"message":"ok"}}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            // get() with no argument builds on app.mApiUrl, so the call goes to this local server.
            app.mApiUrl = "http://127.0.0.1:${server.address.port}/app/api/v1/"
            val response = ApiUtils.get()!!.deleteNote("7").execute()
            assertEquals("ok", response.body()?.status?.message)
            // deleteNote("7") goes to notes/7/delete/ under the base path, with the trailing slash
            // kept.
            assertEquals("/app/api/v1/notes/7/delete/", path)
            // Both Token and FirebaseToken reach the server, so this call sends the session and
            // Firebase headers.
            assertEquals("session-2", headers.getFirst("Token"))
            assertEquals("fcm-2", headers.getFirst("FirebaseToken"))
            assertEquals("pt", headers.getFirst("Language"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun clearCacheEmptiesTheCacheFolder() {
        ApiUtils.get("https://service.example/app/api/v1/")
        val picked = File(app.cacheDir, "picked/photo.jpg")
        picked.parentFile!!.mkdirs()
        picked.writeText("x")
        // Removes files in nested folders under app.cacheDir, not only top-level ones.
        ApiUtils.clearCache()
        assertFalse(picked.exists())
    }
}
