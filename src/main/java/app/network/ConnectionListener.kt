package app.network

/**
 * Told whether the network is available.
 */
interface ConnectionListener {
    fun onConnectionAvailabilityChanges(available: Boolean)
}
