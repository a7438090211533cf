/*
 * Two button actions, one for showing active chats and one for showing archived chats.
 */
package pt.norvatra.companyplus.helpers.enums;

public enum ButtonActions {
    DISPLAY_ACTIVE_CHATS,
    DISPLAY_ARCHIVE_CHATS
}
