package pt.norvatra.companyplus.activities

import android.content.Intent
import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pt.norvatra.companyplus.CompanyPlus
import pt.norvatra.companyplus.R
import pt.norvatra.companyplus.StubHarness
import pt.norvatra.companyplus.helpers.CPreferences

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private val app get() = CompanyPlus.instance

    /** Launches SplashActivity and waits until it starts the next screen or shows the demo page. */
    private fun launch(intent: Intent? = null): SplashActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        StubHarness.waitFor {
            shadowOf(splash).peekNextStartedActivity() != null || splash.findViewById<View>(R.id.demoLayout).visibility == View.VISIBLE
        }
        return splash
    }

    /** A seeded user signed in on area NRV, as LoginActivity leaves it, with "remember me" as given. */
    private fun remembered(remember: Boolean) {
        StubHarness.signIn("1")
        val prefs = CPreferences.Companion
        prefs.setEnvironment(app, "NRV")
        prefs.setLoginData(app, prefs.getUsername(), prefs.getPass(), prefs.getSessionToken(), app.mApiUrl, "", remember)
    }

    /** No session: the channels load, the demo page shows, and its button opens Login. */
    @Test
    fun launchShowsDemoWhoseButtonOpensLogin() {
        StubHarness.reset()
        val splash = launch()
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.demoLayout).visibility)
        assertEquals(StubHarness.stub.base(), shadowOf(splash.findViewById<WebView>(R.id.demoWebView)).lastLoadedUrl)
        assertEquals(listOf("Norvatra"), app.mChannels.map { it.name })

        splash.findViewById<View>(R.id.floatingButton).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }

    /** A remembered session is renewed, takes its area's brand colours and opens Main with the stored message. */
    @Test
    fun rememberedSessionOpensMain() {
        remembered(true)
        val oldToken = CPreferences.Companion.getSessionToken()
        val main = shadowOf(launch()).nextStartedActivity

        assertEquals(MainActivity::class.java.name, main.component?.className)
        assertEquals("Sessão renovada.", main.getStringExtra("main_activity_key"))
        assertNotEquals(oldToken, CPreferences.Companion.getSessionToken())
        assertEquals(listOf("Início", "Avaliações"), app.mMenu.take(2).map { it.title })
        assertEquals(0xFF1565C0.toInt() to 0xFF00897B.toInt(), app.primaryColor to app.secondaryColor)
    }

    /** Without "remember me" the stored session is dropped at launch and the demo page shows. */
    @Test
    fun sessionNotRememberedIsCleared() {
        remembered(false)
        val splash = launch()
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.demoLayout).visibility)
        assertEquals("", CPreferences.Companion.getSessionToken())
        assertNull(CPreferences.Companion.getUserDetails())
    }

    /** A remembered session whose menu request meets a network error is dropped, and the demo page shows. */
    @Test
    fun menuNetworkErrorShowsTheDemo() {
        remembered(true)
        val splash = StubHarness.networkErrorOn("app/menu") { launch() }
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.demoLayout).visibility)
        assertNull(shadowOf(splash).peekNextStartedActivity())
        assertEquals("", CPreferences.Companion.getSessionToken())
    }

    /** An app shortcut's extra is kept for MainActivity, which the resumed session opens. */
    @Test
    fun shortcutKeptForMain() {
        remembered(true)
        val splash = launch(Intent(Intent.ACTION_VIEW).putExtra("shortcut", "notes"))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertEquals("notes", app.shortcut?.value)
    }
}
