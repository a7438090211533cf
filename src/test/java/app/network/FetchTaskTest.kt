/*
 * Runs FetchTask against a throwaway local HttpServer and records what it reports through
 * FetchCallback. Result keeps the reported availability and whether the callback ran on the main
 * thread. await spins the Robolectric main looper so the callback posted there can run. Any HTTP
 * answer, even a 404, counts as available, a refused connection counts as unavailable, and a
 * cancelled task reports nothing.
 */
package app.network

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FetchTaskTest {

    /**
     * value stays null until the callback fires, which is how await and the cancel test tell "no
     * report" from a false one.
     */
    private class Result : FetchCallback {
        var value: Boolean? = null
        var onMainThread = false
        override fun onThrottledConnectionChange(isAvailable: Boolean) {
            value = isAvailable
            onMainThread = Looper.myLooper() == Looper.getMainLooper()
        }
    }

    /**
     * Robolectric's main looper only runs when idled, so the loop sleeps and idles in turn until a
     * value arrives or waitMs passes. On timeout it returns quietly and leaves the null for the
     * caller's assertion.
     */
    private fun await(result: Result, waitMs: Long = 5000) {
        val end = System.currentTimeMillis() + waitMs
        while (result.value == null && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun reportsWhetherTheUrlAnswers() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A 404 with no body (length -1), so the true result means the host answered, not that the
        // page exists.
        server.createContext("/") { it.sendResponseHeaders(404, -1); it.close() }
        server.start()
        try {
            val answered = Result()
            FetchTask(answered).execute("http://127.0.0.1:${server.address.port}/")
            await(answered)
            assertEquals(true, answered.value)
            assertTrue(answered.onMainThread)
        } finally {
            server.stop(0)
        }

        // Binding port 0 and closing the socket at once leaves a port nothing listens on, so the
        // connection is refused.
        val closedPort = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val refused = Result()
        FetchTask(refused).execute("http://127.0.0.1:$closedPort/")
        await(refused)
        assertEquals(false, refused.value)
    }

    @Test
    fun cancelledTaskReportsNothing() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { it.sendResponseHeaders(200, -1); it.close() }
        server.start()
        try {
            val result = Result()
            val task = FetchTask(result)
            task.execute("http://127.0.0.1:${server.address.port}/")
            // The first cancel succeeds; the second sees the task already cancelled and returns
            // false.
            assertTrue(task.cancel(true))
            assertTrue(task.isCancelled)
            assertFalse(task.cancel(true))
            // The server answers at once, so a callback that cancellation failed to stop would
            // land well inside this second.
            await(result, 1000)
            assertNull(result.value)
        } finally {
            server.stop(0)
        }
    }
}
