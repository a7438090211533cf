/*
 * Gson model of one endpoint entry, mapping the JSON keys name, areaCode, environment, versions
 * and colors onto nullable fields.
 */
package pt.norvatra.companyplus.ws.model

import com.google.gson.annotations.SerializedName

data class Endpoint(
    @SerializedName("name")
    val name: String? = "",
    @SerializedName("areaCode")
    val areaCode: String? = "",
    @SerializedName("environment")
    val environment: String? = "",
    @SerializedName("versions")
    val versions: List<String>? = null,
    @SerializedName("colors")
    val colors: CPColors? = null
)
