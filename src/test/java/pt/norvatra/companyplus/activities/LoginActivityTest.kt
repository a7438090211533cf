/*
 * Drives the login screen under Robolectric against the stubbed portal, reaching it the way a user
 * does: the harness is reset, Splash is started, the test waits for its demo layout and clicks
 * through, and LoginActivity is built from the intent Splash started. Helpers fill the area, email
 * and password inputs, click a view and read the toast it produced, or wait for the intent to Main
 * and check its target. The tests check the stored session, request headers and menu after a
 * login, the field checks in their order, a two-factor dialog and password recovery.
 */
package pt.norvatra.companyplus.activities

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import pt.norvatra.companyplus.CompanyPlus
import pt.norvatra.companyplus.R
import pt.norvatra.companyplus.StubHarness
import pt.norvatra.companyplus.helpers.CPreferences
import pt.norvatra.companyplus.helpers.views.CInputView
import pt.norvatra.companyplus.stub.PortalStub
import pt.norvatra.companyplus.ws.ApiUtils

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    /**
     * Set only by openLogin, so each test must call it before touching any view.
     */
    private lateinit var login: LoginActivity

    /** From the start: Splash loads the channels and its demo button opens Login. */
    private fun openLogin() {
        // Reset before Splash is built, because Splash starts loading the channels as soon as it
        // is set up.
        StubHarness.reset()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        StubHarness.waitFor { splash.findViewById<View>(R.id.demoLayout).visibility == View.VISIBLE }
        splash.findViewById<View>(R.id.floatingButton).performClick()
        // Login is built from the exact intent Splash started, so any extras Splash put on it
        // reach the activity.
        login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
    }

    private fun fill(area: String, email: String, password: String) {
        login.findViewById<CInputView>(R.id.etArea).etInput.setText(area)
        login.findViewById<CInputView>(R.id.etEmail).etInput.setText(email)
        login.findViewById<CInputView>(R.id.etPassword).etInput.setText(password)
    }

    /**
     * The shadow toast is reset first so that a toast left over from an earlier check cannot end
     * the wait.
     */
    private fun toastAfter(click: Int): String? {
        ShadowToast.reset()
        login.findViewById<View>(click).performClick()
        StubHarness.waitFor { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    private fun waitForMain(): android.content.Intent {
        // Peeking does not consume the intent; nextStartedActivity then takes it off the queue, so
        // a later call sees the one after it.
        StubHarness.waitFor { shadowOf(login).peekNextStartedActivity() != null }
        return shadowOf(login).nextStartedActivity.also {
            assertEquals(MainActivity::class.java.name, it.component?.className)
        }
    }

    /** Area (matched to a channel ignoring case), email, password and "remember me": session stored, menu, Main. */
    @Test
    fun loginOpensMain() {
        openLogin()
        // The area is written with a leading "# " and in lower case, and must still match the
        // channel whose environment key is checked below.
        fill("# norvatra", "ana@norvatra.pt", "ana12345")
        login.findViewById<SwitchCompat>(R.id.rememberMe).isChecked = true
        login.findViewById<View>(R.id.loginButton).performClick()

        assertEquals("Bem-vindo(a), Ana Silva!", waitForMain().getStringExtra("main_activity_key"))
        val app = CompanyPlus.instance
        // The app's API base becomes the stub's base plus PortalStub.API, so the matched channel
        // sets the endpoint for later calls.
        assertEquals(StubHarness.stub.base() + PortalStub.API, app.getApiBaseUrl())
        assertEquals("NRV", CPreferences.Companion.getEnvironmentKey())
        assertTrue(CPreferences.Companion.rememberMe(app))
        // Headers built for an authenticated call must carry the stored session token under
        // "Token".
        assertEquals(CPreferences.Companion.getSessionToken(), ApiUtils.getHeaders(true, false, false)["Token"])
        assertEquals(7, app.mMenu.size)
    }

    /** Each field check shows its message before any call; a wrong password shows the server's message. */
    @Test
    fun fieldChecksAndServerError() {
        openLogin()
        fill("# Norvatra", "", "")
        // The checks fire in this order: empty fields, email format, an empty channel name after
        // "# ", then an unknown channel; each fill fixes just enough to pass the checks before it.
        assertEquals(login.getString(R.string.invalid_input_fields), toastAfter(R.id.loginButton))
        fill("# Norvatra", "ana@", "x")
        assertEquals(login.getString(R.string.invalid_email_input), toastAfter(R.id.loginButton))
        fill("# ", "ana@norvatra.pt", "x")
        assertEquals(login.getString(R.string.channel_empty_input_message_text), toastAfter(R.id.loginButton))
        fill("# Lisboa", "ana@norvatra.pt", "x")
        assertEquals(login.getString(R.string.channel_input_error_message_text), toastAfter(R.id.loginButton))
        fill("# Norvatra", "ana@norvatra.pt", "errada")
        assertEquals("Email ou palavra-passe inválidos.", toastAfter(R.id.loginButton))
        // A login the server rejects leaves no session token stored.
        assertEquals("", CPreferences.Companion.getSessionToken())
        // After a menu request lost to the network, the button signs in again.
        fill("# Norvatra", "ana@norvatra.pt", "ana12345")
        // Inside this block only the app/menu request fails, so the login call succeeds but the
        // menu does not; the hidden spinner marks the end of that attempt.
        StubHarness.networkErrorOn("app/menu") {
            login.findViewById<View>(R.id.loginButton).performClick()
            StubHarness.waitFor { login.spinnerView?.visibility == View.GONE }
        }
        // The same fields clicked again must reach Main, so the failed menu call does not leave
        // the screen stuck.
        login.findViewById<View>(R.id.loginButton).performClick()
        waitForMain()
    }

    /** A two-factor account gets the dialog for its auth type; the code sent to users/login/auth/ signs in. */
    @Test
    fun twoFactorLogin() {
        openLogin()
        fill("# Norvatra", "bruno@norvatra.pt", "bruno12345")
        login.findViewById<View>(R.id.loginButton).performClick()
        StubHarness.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(login.getString(R.string.email_auth_dialog_message),
            dialog.findViewById<TextView>(android.R.id.message).text.toString())

        // The code is typed into the dialog's own input view before the positive button sends it.
        dialog.findViewById<EditText>(R.id.etInput).setText("246810")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("Bem-vindo(a), Bruno Costa!", waitForMain().getStringExtra("main_activity_key"))
    }

    /** Password recovery shows the server's answer. */
    @Test
    fun passwordRecovery() {
        openLogin()
        fill("# Norvatra", "ana@norvatra.pt", "")
        // The toast is the server's reply, which names the entered email; an empty password does
        // not stop recovery.
        assertEquals("Enviámos as instruções de recuperação para ana@norvatra.pt.", toastAfter(R.id.forgotPasswordText))
    }
}
