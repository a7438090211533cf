/*
 * Immutable value of seven non-null strings describing one submenu entry.
 */
package pt.norvatra.companyplus.ws.model

data class SubMenuItemEntry(
    val anchor: String,
    val description: String,
    val hexColor: String,
    val icon: String,
    val permission: String,
    val title: String,
    val url: String
)
