package pt.norvatra.companyplus.ws.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelEnumsTest {

    /** The server's names map to the enums ignoring case; anything else is UNKNOWN. */
    @Test
    fun serverNamesToEnums() {
        assertEquals(LoginResult.AuthType.AUTHENTICATOR, LoginResult.AuthType.toEnum("Authenticator"))
        assertEquals(LoginResult.AuthType.EMAIL, LoginResult(authType = "email").authTypeEnum)
        assertEquals(LoginResult.AuthType.SMS, LoginResult.AuthType.toEnum("SMS"))
        assertEquals(LoginResult.AuthType.UNKNOWN, LoginResult.AuthType.toEnum(null))
        assertEquals(LoginResult.AuthType.UNKNOWN, LoginResult.AuthType.toEnum("totp"))

        assertEquals(UserDetails.UserType.WORKER, UserDetails.UserType.toEnum("worker"))
        assertEquals(UserDetails.UserType.UNKNOWN, UserDetails.UserType.toEnum(""))
        assertTrue(UserDetails(user_type = "Store").isStore())
        assertFalse(UserDetails(user_type = "admin").isStore())
        assertFalse(UserDetails().isStore())
    }
}
