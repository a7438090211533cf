/*
 * Reports whether the device has a usable network to a ConnectionListener. Construction normalizes
 * the target URL. start() reads the active network once, and registerReceiver() keeps a
 * ConnectivityReceiver feeding later changes into connectionCallback. A gain starts a FetchTask
 * for the URL with this object as its callback, while a loss goes straight to the listener.
 */
package app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.webkit.URLUtil
import pt.norvatra.companyplus.hostSetting

class ConnectivityController(
    private val context: Context,
    private var url: String?,
    private var listener: ConnectionListener
) : ConnectionListener, FetchCallback {
    private var receiver: ConnectivityReceiver? = null
    private var isInitialized = false

    private var isWifiConnected = false
    private var isMobileConnected = true
    private var isEthernetConnected = false
    private var fetchTask: FetchTask? = null
    private var fetchCallback: FetchCallback? = null
    private var lastNotifyTime = System.currentTimeMillis()

    private val connectionCallback: ConnectionListener = object : ConnectionListener {
        override fun onConnectionAvailabilityChanges(available: Boolean) {
            if (available) startFetch() else listener.onConnectionAvailabilityChanges(false)
        }
    }


    fun start() {
        // isInitialized is cleared again at the end of updateNetworkState, so only a start() made
        // while another is still running reaches this throw.
        if (isInitialized) {
            throw AssertionError("Controller not initialized")
        }

        isInitialized = true
        updateNetworkState()
    }

    private fun updateNetworkState() {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = cm.activeNetworkInfo
        // A missing or disconnected active network reports unavailable, and so does a connected
        // network whose type is not wifi, mobile or ethernet.
        if (networkInfo == null || !networkInfo.isConnected) {
            isWifiConnected = false
            isMobileConnected = false
            isEthernetConnected = false
            connectionCallback.onConnectionAvailabilityChanges(false)
        } else {
            isWifiConnected = networkInfo.type == ConnectivityManager.TYPE_WIFI
            isMobileConnected = networkInfo.type == ConnectivityManager.TYPE_MOBILE
            isEthernetConnected = networkInfo.type == ConnectivityManager.TYPE_ETHERNET

            if (isWifiConnected || isMobileConnected || isEthernetConnected) {
                connectionCallback.onConnectionAvailabilityChanges(true)
            } else {
                connectionCallback.onConnectionAvailabilityChanges(false)
            }
        }
        isInitialized = false
    }

    private fun normalizeUrl() {
        if (url.isNullOrEmpty())  url = hostSetting("https://www.google.com/")
        if (!url.isNullOrEmpty()) {
            val u = Uri.parse(url)
            if (u.scheme.equals("http", ignoreCase = true)) {
                url = "https://" + u.host
            }
        }

        if (!URLUtil.isValidUrl(url)) {
        url = hostSetting("https://www.google.com/")
        }
    }

    fun registerReceiver() {
        // A receiver is only built when none exists, so repeated calls do not register twice; the
        // receiver registers itself when constructed.
        if (receiver == null) receiver = ConnectivityReceiver(context, connectionCallback)
    }

    fun unregisterReceiver() {
        receiver?.let { context.unregisterReceiver(it) }
        receiver = null
    }

    override fun onConnectionAvailabilityChanges(isAvailable: Boolean) {
        if (isAvailable) {
            startFetch()
        } else {
            listener.onConnectionAvailabilityChanges(isAvailable)
        }
    }

    private fun startFetch() {
        if (fetchCallback == null)  fetchCallback = this

        // An earlier task not yet cancelled is cancelled with interruption before the field is
        // replaced.
        if (fetchTask != null && !fetchTask!!.isCancelled) fetchTask!!.cancel(true)

        fetchTask = FetchTask(fetchCallback!!)
        fetchTask!!.execute(url)
    }

    /**
     * Forwards the result to the listener at most once every 10 seconds.
     */
    override fun onThrottledConnectionChange(isAvailable: Boolean) {
        // lastNotifyTime starts at construction. With construction at t=0, a result at 4000 ms is
        // dropped, while one at 12000 ms is forwarded and moves the window, so the next must come
        // after 22000 ms.
        if (System.currentTimeMillis() - lastNotifyTime > 10000) {
            lastNotifyTime = System.currentTimeMillis()
            listener.onConnectionAvailabilityChanges(isAvailable)
        }
    }

    init {
        normalizeUrl()
    }

    companion object
}
