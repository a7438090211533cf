package pt.norvatra.companyplus.ws.model.car

import com.google.gson.annotations.SerializedName
import pt.norvatra.companyplus.ws.model.Status

/**
 * Only the status of the cars list is read.
 */
data class AllAvailableCarsResponse(
    @SerializedName("status")
    val status: Status? = null
)
