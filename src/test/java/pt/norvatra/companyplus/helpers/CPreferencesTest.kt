/*
 * Round-trips a sign-in through CPreferences: the setters store the login, user details and
 * notification topics, the getters read them back, and removeAllData clears them. The setters take
 * the application context while the getters take none, so this single test both fills and empties
 * the same stored state.
 */
package pt.norvatra.companyplus.helpers

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.norvatra.companyplus.CompanyPlus
import pt.norvatra.companyplus.ws.model.UserDetails

@RunWith(RobolectricTestRunner::class)
class CPreferencesTest {

    /** What a sign-in stores is what the next launch reads to resume the session; removeAllData ends it. */
    @Test
    fun loginDataRoundTrip() {
        val app = CompanyPlus.instance
        val prefs = CPreferences.Companion
        // The environment key is stored apart from the login URL: getEnvironment returns the URL
        // and getEnvironmentKey returns the key.
        prefs.setEnvironment(app, "LX")
        prefs.setLoginData(app, "ana@example.pt", "hash", "token-1", "https://127.0.0.1/app/api/v1/", "Bem-vinda", true)
        prefs.setUserDetails(app, UserDetails(id = "7", name = "Ana", user_type = "store"))
        prefs.setNotificationTopics(app, listOf("cplus", "loja"))

        assertTrue(prefs.rememberMe(app))
        assertEquals("token-1", prefs.getSessionToken())
        assertEquals("https://127.0.0.1/app/api/v1/", prefs.getEnvironment())
        assertEquals("LX", prefs.getEnvironmentKey())
        assertEquals("Bem-vinda", prefs.getLoginMSg())
        assertEquals("ana@example.pt" to "hash", prefs.getUsername() to prefs.getPass())
        assertEquals("Ana", prefs.getUserDetails()?.name)
        // A user_type of "store" makes isStore true.
        assertTrue(prefs.getUserDetails()!!.isStore())
        assertEquals(listOf("cplus", "loja"), prefs.getNotificationTopics())

        prefs.removeAllData(app)
        // After removeAllData the string getters return empty strings rather than null,
        // getUserDetails returns null, and the topics come back as an empty list.
        assertEquals(listOf("", "", "", ""),
            listOf(prefs.getSessionToken(), prefs.getEnvironment(), prefs.getEnvironmentKey(), prefs.getLoginMSg()))
        assertNull(prefs.getUserDetails())
        assertEquals(emptyList<String>(), prefs.getNotificationTopics())
    }
}
