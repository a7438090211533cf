/*
 * Runs the CompanyPlus application object under Robolectric and checks three parts of its state.
 * It covers the API base URL built from a channel Endpoint, the primary and secondary colours as a
 * channel arrives and the user signs out, and the session that onCreate reads back from
 * CPreferences.
 */
package pt.norvatra.companyplus

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.norvatra.companyplus.helpers.CPreferences
import pt.norvatra.companyplus.ws.model.CPColors
import pt.norvatra.companyplus.ws.model.Endpoint
import pt.norvatra.companyplus.ws.model.UserDetails

@RunWith(RobolectricTestRunner::class)
class CompanyPlusTest {

    private val app get() = CompanyPlus.instance

    /** The API base URL is the channel's environment plus its first version; a channel lacking either keeps the URL. */
    @Test
    fun apiBaseUrlFromChannel() {
        app.setupApiBaseUrl(Endpoint("Norvatra", "NRV", "https://127.0.0.1/app/api/", listOf("v2", "v1")))
        assertEquals("https://127.0.0.1/app/api/v2/", app.getApiBaseUrl())
        app.setupApiBaseUrl(Endpoint("Norvatra", "NRV", "https://127.0.0.1/app/api/", emptyList()))
        // This is still the v2 URL from the previous call, which shows the empty list left it
        // alone.
        assertEquals("https://127.0.0.1/app/api/v2/", app.getApiBaseUrl())
    }

    /** Theme colours until a channel brings its own; signing out goes back to the theme. */
    @Test
    fun brandColours() {
        val theme = app.getColor(R.color.colorPrimary) to app.getColor(R.color.colorPrimaryDark)
        app.handleBaseColors(app)
        assertEquals(theme, app.primaryColor to app.secondaryColor)

        // The empty secondary keeps the theme's dark colour, while #1565C0 parses to 0xFF1565C0,
        // with opaque alpha added.
        app.mChannel = Endpoint(colors = CPColors("#1565C0", ""))
        app.handleBaseColors(app)
        assertEquals(0xFF1565C0.toInt() to theme.second, app.primaryColor to app.secondaryColor)

        // Signing out sets the secondary to the accent colour, not the dark primary it held at the
        // start.
        app.releaseLoggedVarsData()
        assertEquals(app.getColor(R.color.colorAccent), app.secondaryColor)
        assertEquals(theme.first, app.primaryColor)
    }

    /** At start the stored environment and user come back only with "remember me". */
    @Test
    fun sessionRestoredOnlyWhenRemembered() {
        // Both passes share one app object, so the fields are cleared before each onCreate. What
        // the assertions see was set by that call alone.
        for (remember in listOf(true, false)) {
            CPreferences.Companion.setLoginData(app, "ana@norvatra.pt", "h", "t", "https://127.0.0.1/app/api/v1/", "", remember)
            CPreferences.Companion.setUserDetails(app, UserDetails(id = "1", name = "Ana"))
            app.mApiUrl = ""
            app.mBaseUrl = null
            app.baseUserDetails = null
            app.onCreate()
            if (remember) {
                assertEquals("https://127.0.0.1/app/api/v1/", app.getApiBaseUrl())
                // The stored API URL cut to scheme and host, with the path dropped.
                assertEquals("https://127.0.0.1", app.mBaseUrl)
                assertEquals("Ana", app.baseUserDetails?.name)
            } else {
                // Without remember, nothing is restored: the URL stays the empty string set above
                // and the base URL stays null.
                assertEquals("" to null, app.getApiBaseUrl() to app.mBaseUrl)
                assertNull(app.baseUserDetails)
            }
        }
    }
}
