/*
 * Gson model wrapping the list of endpoints read from the JSON "endpoints" key.
 */
package pt.norvatra.companyplus.ws.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ChannelsResponse(
    @SerializedName("endpoints")
    @Expose
    val endpoints: ArrayList<Endpoint>? = null
)
