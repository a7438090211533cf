/*
 * Holds one top-level menu item as read from JSON by Gson, with each property bound to the
 * snake_case key named in its @SerializedName. Every value is a nullable string that defaults to
 * null, so a key missing from the payload just stays null.
 */
package pt.norvatra.companyplus.ws.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Child items arrive in the submenu list, each wrapped in a SubMenuEntry. Their data type has the
 * same keys but no list of its own, so nesting stops at one level.
 */
data class MenuEntry (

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
    val visibleByStores: String? = null,

    @Expose
    @SerializedName("submenu")
    val subMenu: ArrayList<SubMenuEntry>? = null
)
