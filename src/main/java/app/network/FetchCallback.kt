package app.network

/**
 * Receives FetchTask's result on the main thread.
 */
interface FetchCallback {
    fun onThrottledConnectionChange(isAvailable: Boolean)
}
