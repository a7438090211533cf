/*
 * Models a reply that carries only a status object and no data payload.
 */
package pt.norvatra.companyplus.ws.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class RecoverResponse(
    @Expose
    @SerializedName("status")
    val status: Status? = null
)
