/*
 * Carries the fields of one child menu item, using the same JSON keys as MenuEntry except submenu,
 * which it lacks, so a child cannot hold further children. Values such as hexcolor, parent_menu
 * and visible_by_stores stay raw nullable strings that are not parsed here, and any key left out
 * of the JSON stays null.
 */
package pt.norvatra.companyplus.ws.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class SubMenuData (

    @Expose
    @SerializedName("id")
    val id: String? = null,

    @Expose
    @SerializedName("menu_key")
    val menuKey: String? = null,

    @Expose
    @SerializedName("title")
    val title: String? = null,

    @Expose
    @SerializedName("url")
    val url: String? = null,

    @Expose
    @SerializedName("anchor")
    val anchor: String? = null,

    @Expose
    @SerializedName("permission")
    val permission: String? = null,

    @Expose
    @SerializedName("description")
    val description: String? = null,

    @Expose
    @SerializedName("hexcolor")
    val hexColor: String? = null,

    @Expose
    @SerializedName("fa_icon")
    val faIcon: String? = null,

    @Expose
    @SerializedName("img_icon")
    val imgIcon: String? = null,

    @Expose
    @SerializedName("parent_menu")
    val parentMenu: String? = null,

    @Expose
    @SerializedName("visible_by_stores")
    val visibleByStores: String? = null
)
