/*
 * Wraps the list of routes for one car, read from the JSON key "route".
 */
package pt.norvatra.companyplus.ws.model.route

import com.google.gson.annotations.SerializedName

data class AllRoutesByCarIdData(
    @SerializedName("route")
    val route: ArrayList<Route>? = null
)
