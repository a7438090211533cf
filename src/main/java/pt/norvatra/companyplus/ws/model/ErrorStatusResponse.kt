/*
 * Gson model that reads only a Status object from the JSON "status" key.
 */
package pt.norvatra.companyplus.ws.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ErrorStatusResponse(
    @SerializedName("status")
    @Expose
    val status: Status? = null
)
