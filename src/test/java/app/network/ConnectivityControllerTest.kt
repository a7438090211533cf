package app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import pt.norvatra.companyplus.StubHarness
import pt.norvatra.companyplus.activities.AboutActivity
import pt.norvatra.companyplus.activities.SplashActivity
import pt.norvatra.companyplus.fragments.ConnectionFragment

@RunWith(RobolectricTestRunner::class)
class ConnectivityControllerTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val network get() = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)

    private fun wifi() = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)

    /**
     * Network lost: the connection dialog shows at the next check. Back: the server is fetched, and the dialog goes
     * at the first check after the controller's 10 s window (results inside the window are dropped).
     */
    @Test
    fun connectionDialogFollowsTheNetwork() {
        StubHarness.reset()
        network.setActiveNetworkInfo(null)
        val before = System.currentTimeMillis()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val made = System.currentTimeMillis()
        val dialog = { splash.supportFragmentManager.findFragmentByTag(ConnectionFragment.Companion.getTag()) as? ConnectionFragment }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, dialog()?.isVisible)

        network.setActiveNetworkInfo(wifi())
        val checked = checkAgain()
        assertEquals(true, dialog()?.isVisible)
        assertTrue(checked < before + 10000)

        Thread.sleep(maxOf(0, made + 10000 - System.currentTimeMillis()))
        checkAgain()
        assertEquals(null, dialog())
    }

    /** A pause (as a permission dialog gives) stops the check and the network receiver; resuming starts both again. */
    @Test
    fun checkRestartsOnResume() {
        StubHarness.reset() // the connection watch's probe goes to the stub, no outside host
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().pause()
        network.setActiveNetworkInfo(null)
        about.resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, about.get().supportFragmentManager.findFragmentByTag(ConnectionFragment.Companion.getTag())?.isVisible)
        assertEquals(1, shadowOf(app).registeredReceivers.count { it.broadcastReceiver is ConnectivityReceiver })
    }

    /** Lets the 5 s check run and its fetch of the server answer on the main thread; returns when that was. */
    private fun checkAgain(): Long {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val answered = System.currentTimeMillis() + 2000
        StubHarness.waitFor { System.currentTimeMillis() > answered }
        return answered
    }
}
