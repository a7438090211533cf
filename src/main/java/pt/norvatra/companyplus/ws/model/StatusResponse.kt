package pt.norvatra.companyplus.ws.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The body of calls that answer with a status only; error bodies parse into it too.
 */
data class StatusResponse(
    @SerializedName("status")
    @Expose
    val status: Status? = null
)
