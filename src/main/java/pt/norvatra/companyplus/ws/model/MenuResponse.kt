/*
 * Wraps a menu reply: the payload under "data" and the outcome under "status", each null when
 * absent.
 */
package pt.norvatra.companyplus.ws.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class MenuResponse(
    @Expose
    @SerializedName("data")
    val data: MenuData? = null,

    @Expose
    @SerializedName("status")
    val status: Status? = null
)
