package pt.norvatra.companyplus.ws.model.route

import com.google.gson.annotations.SerializedName as c_2

/**
 * The route list may be null as well as empty; callers should handle both.
 */
data class AllRoutesByCarIdData(
    @c_2("route")
    val route: ArrayList<Route>? = null
)
