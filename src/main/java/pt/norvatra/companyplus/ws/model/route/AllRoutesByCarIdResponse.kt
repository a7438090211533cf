/*
 * Routes-by-car reply; the SerializedName keys fix the JSON names, so renaming the properties
 * leaves parsing unchanged.
 */
package pt.norvatra.companyplus.ws.model.route

import com.google.gson.annotations.SerializedName
import pt.norvatra.companyplus.ws.model.Status

data class AllRoutesByCarIdResponse(
    @SerializedName("data")
    val data: AllRoutesByCarIdData? = null,

    @SerializedName("status")
    val status: Status? = null
)
