/*
 * Holds an auth token, its type and a value; the Firebase token defaults from CPreferences at each
 * construction.
 */
package pt.norvatra.companyplus.ws

import pt.norvatra.companyplus.helpers.CPreferences

data class AuthUserRequest (val authToken: String, val authType: String, val value: String, val firebaseToken: String? = CPreferences.Companion.getFirebaseToken())
