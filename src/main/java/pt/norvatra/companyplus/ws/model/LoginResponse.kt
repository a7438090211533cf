/*
 * Login reply, with a LoginResult under "data" and a Status under "status".
 */
package pt.norvatra.companyplus.ws.model

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("data")
    val data: LoginResult? = null,
    @SerializedName("status")
    val status: Status? = null
)
