package pt.norvatra.companyplus.ws.model.route

import com.google.gson.annotations.SerializedName as c_2
import pt.norvatra.companyplus.ws.model.Status

/**
 * Its properties are vals, so they can't be reassigned after construction, unlike the notes and
 * PDF models.
 */
data class AllRoutesByCarIdResponse(
    @c_2("data")
    val data: AllRoutesByCarIdData? = null,

    @c_2("status")
    val status: Status? = null
)
