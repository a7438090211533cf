/*
 * Login payload with a base URL, a token, an auth token and the raw auth type string, which is
 * mapped to an enum on each read.
 */
package pt.norvatra.companyplus.ws.model

import com.google.gson.annotations.SerializedName

data class LoginResult(
    @SerializedName("baseUrl")
    val baseUrl: String? = null,
    @SerializedName("token")
    val token: String? = null,
    @SerializedName("authToken")
    val authToken: String? = null,
    @SerializedName("authType")
    val authType: String? = null
) {
    /**
     * Recomputed on every access: "SMS" gives SMS, while null or "push" gives UNKNOWN.
     */
    val authTypeEnum: AuthType
        get() = AuthType.toEnum(authType)

    enum class AuthType {
        // UNKNOWN covers any missing or unmatched type string.
        AUTHENTICATOR, EMAIL, SMS, UNKNOWN;

        companion object {
            // Case-insensitive match of the server's auth type name
            fun toEnum(type: String?): AuthType = when {
                type?.equals("authenticator", true) == true -> AUTHENTICATOR
                type?.equals("email", true) == true -> EMAIL
                type?.equals("sms", true) == true -> SMS
                else -> UNKNOWN
            }
        }
    }
}
