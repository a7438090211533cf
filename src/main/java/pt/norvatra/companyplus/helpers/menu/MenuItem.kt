package pt.norvatra.companyplus.helpers.menu

/**
 * One entry of the side menu and of the web pages stack. Values come from the server menu
 * (MenuEntry) or are built by the screens; url is replaced with the full address when the entry
 * is opened.
 */
class MenuItem(
    var anchor: String?,
    var title: String?,
    var imgIcon: String?,
    var url: String?
)
