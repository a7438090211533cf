/*
 * Reports the outcome of a call; success defaults to false, so a reply without that key reads as a
 * failure.
 */
package pt.norvatra.companyplus.ws.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Status(
    @Expose
    @SerializedName("success")
    val success: Boolean = false,

    @Expose
    @SerializedName("message")
    val message: String? = null

)
