/*
 * Turns each connectivity broadcast into a true or false availability report for its listener, and
 * registers itself with the given context as soon as it is constructed.
 */
package app.network

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.util.Log

@SuppressLint("LongLogTag", "StaticFieldLeak")
class ConnectivityReceiver(private val context: Context?, private val listener: ConnectionListener?) : BroadcastReceiver() {


    override fun onReceive(context: Context?, intent: Intent?) {
        var message="User isn't connected"
        var connected = false
        try {
            // A null context makes this cast throw; the exception is printed and the listener is
            // not called for that broadcast.
            val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = cm.activeNetworkInfo
            // Only CONNECTIVITY_ACTION broadcasts are classified, and any non-null active network
            // counts as connected without checking isConnected; other actions report false.
            if (intent?.action == ConnectivityManager.CONNECTIVITY_ACTION) {
                if (networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_WIFI) {
                    connected = true
                    message="User is connected by wi-fi"
                } else  if (networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_ETHERNET) {
                    connected = true
                    message="User is connected by ethernet"
                }else   if (networkInfo != null) {
                    connected = true
                    message="User is connected by mobile"
                }
            }
            Log.i(ConnectivityReceiver::class.java.name, message)
            listener?.onConnectionAvailabilityChanges(connected)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    init{

        registerReceiver()
    }

    private fun registerReceiver() {
        // A registration failure is printed rather than thrown, leaving the receiver constructed
        // but unregistered.
        try {
            context?.registerReceiver(this, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }



}
