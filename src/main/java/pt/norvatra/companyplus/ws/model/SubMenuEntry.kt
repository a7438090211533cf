/*
 * Pairs a child menu's key with its data, read from the camelCase JSON keys submenuKey and
 * submenuData.
 */
package pt.norvatra.companyplus.ws.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class SubMenuEntry (

    @Expose
    @SerializedName("submenuKey")
    val submenuKey: String? = null,

    @Expose
    @SerializedName("submenuData")
    val submenuData: SubMenuData? = null
)
