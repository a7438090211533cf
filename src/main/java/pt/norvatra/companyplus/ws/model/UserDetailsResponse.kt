/*
 * Wraps a decoded reply, pairing the UserDetailsResult payload with its Status; each stays null
 * when absent.
 */
package pt.norvatra.companyplus.ws.model

import com.google.gson.annotations.SerializedName

data class UserDetailsResponse(
    @SerializedName("data") val data: UserDetailsResult? = null,
    @SerializedName("status") val status: Status? = null
)
