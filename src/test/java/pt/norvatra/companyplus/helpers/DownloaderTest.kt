/*
 * Runs Downloader against a local HTTP server. A successful download must write the exact bytes
 * under the given folder and name, report strictly rising progress ending at 100, and pass back
 * the file's absolute path. A missing file must be reported as error text with no path. The
 * callbacks are awaited by polling while idling the main looper, so anything queued on it can run.
 */
package pt.norvatra.companyplus.helpers

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloaderTest {

    private class Events : DownloadTaskListener {
        val progress = mutableListOf<Int>()
        var path: String? = null
        var error: String? = null
        override fun onDownloadCompleted(filePath: String) { path = filePath }
        override fun onDownloadProgressUpdate(progress: Int) { this.progress.add(progress) }
        override fun onError(error: String) { this.error = error }
        /**
         * Waits at most five seconds. On timeout it returns quietly and the assertions that follow
         * fail instead.
         */
        fun await() {
            val end = System.currentTimeMillis() + 5000
            while (path == null && error == null && System.currentTimeMillis() < end) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
    }

    @Test
    fun writesTheFileReportingProgressOrTheError() {
        // 200 KiB in a pattern that repeats every 251 bytes, so a dropped or misplaced chunk
        // changes the bytes compared below.
        val content = ByteArray(200 * 1024) { (it % 251).toByte() }
        // Port 0 lets the system pick a free port, which is read back from server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Only this path is served; requests for any other path get HttpServer's 404.
        server.createContext("/files/report.pdf") { exchange ->
            exchange.sendResponseHeaders(200, content.size.toLong())
            exchange.responseBody.use { it.write(content) }
        }
        server.start()
        val dir = Files.createTempDirectory("downloads").toFile()
        try {
            val events = Events()
            Downloader(dir.path, "report.pdf", events).execute("http://127.0.0.1:${server.address.port}/files/report.pdf")
            events.await()
            assertNull(events.error)
            assertEquals(File(dir, "report.pdf").absolutePath, events.path)
            assertArrayEquals(content, File(dir, "report.pdf").readBytes())
            assertEquals(100, events.progress.last())
            // Each update must be strictly higher than the one before it, so a repeated percentage
            // fails.
            assertTrue(events.progress.zipWithNext().all { (a, b) -> a < b })

            val missing = Events()
            Downloader(dir.path, "other.pdf", missing).execute("http://127.0.0.1:${server.address.port}/files/other.pdf")
            missing.await()
            assertEquals("HTTP 404", missing.error)
            assertNull(missing.path)
        } finally {
            // Stopped in finally so a failed assertion does not leave the server bound.
            server.stop(0)
        }
    }
}
