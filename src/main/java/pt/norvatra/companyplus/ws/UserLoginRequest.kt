/*
 * Login credentials and options, all nullable and null when omitted.
 */
package pt.norvatra.companyplus.ws

data class UserLoginRequest(
    val email: String? = null,
    val password: String? = null,
    val firebaseToken: String? = null,
    val rememberMe: Boolean? = null
)
