package app.network

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches a URL on a background thread and tells the callback, on the main thread, whether an
 * answer came back: any HTTP response counts as reachable, a failure to connect or read does not.
 * Like an AsyncTask it runs once; a cancelled task reports nothing.
 */
class FetchTask(private val callback: FetchCallback) {

    @Volatile
    private var cancelled = false

    @Volatile
    private var connection: HttpURLConnection? = null

    private var thread: Thread? = null

    private val handler = Handler(Looper.getMainLooper())

    val isCancelled: Boolean
        get() = cancelled

    fun execute(url: String?) {
        thread = Thread {
            val isAvailable = fetch(url)
            if (!cancelled) {
                handler.post {
                    if (!cancelled) callback.onThrottledConnectionChange(isAvailable)
                }
            }
        }.also { it.start() }
    }

    /**
     * With mayInterruptIfRunning the running fetch is also aborted. Returns false if the task was
     * already cancelled.
     */
    fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        if (cancelled) return false
        cancelled = true
        if (mayInterruptIfRunning) {
            thread?.interrupt()
            connection?.disconnect()
        }
        return true
    }

    private fun fetch(url: String?): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(url).openConnection() as HttpURLConnection
            connection = conn
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.useCaches = false
            conn.responseCode != -1
        } catch (e: Exception) {
            false
        } finally {
            conn?.disconnect()
            connection = null
        }
    }

    companion object {
        private const val TIMEOUT_MS = 10000
    }
}
