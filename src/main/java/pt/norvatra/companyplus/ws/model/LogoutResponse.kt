/*
 * Gson model of the logout reply, reading only a Status from "status".
 */
package pt.norvatra.companyplus.ws.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class LogoutResponse(
    @SerializedName("status")
    @Expose
    val status: Status? = null
)
