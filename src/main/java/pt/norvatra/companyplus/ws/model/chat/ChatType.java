/*
 * Maps chat kinds to and from strings through the nested Companion. getValue writes "personal",
 * "group" or "", and toEnum accepts several spellings. Each string getValue produces maps back to
 * the same constant.
 */
package pt.norvatra.companyplus.ws.model.chat;

import java.util.Locale;

import kotlin.NoWhenBranchMatchedException;

public enum ChatType {
    DIRECT_CHAT,
    GROUP_CHAT,
    UNKNOWN;

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public final String getValue(ChatType chatType) {
            // A null chatType throws NullPointerException here, because switching on a null enum
            // does.
            switch (chatType) {
                case DIRECT_CHAT:
                    return "personal";
                case GROUP_CHAT:
                    return "group";
                case UNKNOWN:
                    return "";
                // Reached only if a constant is added to the enum without a matching case above.
                default:
                    throw new NoWhenBranchMatchedException();
            }
        }

        public final ChatType toEnum(String value) {
            // Null and empty both give UNKNOWN, which matches getValue(UNKNOWN) returning "".
            if (value == null || value.length() == 0) {
                return ChatType.UNKNOWN;
            }
            // Locale.ROOT keeps the lowering the same whatever the default locale is; for example,
            // "Direct_Chat" becomes "direct_chat" and gives DIRECT_CHAT.
            String lowerCase = value.toLowerCase(Locale.ROOT);
            if (lowerCase.equals("direct")) {
                return ChatType.DIRECT_CHAT;
            }
            if (lowerCase.equals("direct_chat")) {
                return ChatType.DIRECT_CHAT;
            }
            if (lowerCase.equals("group")) {
                return ChatType.GROUP_CHAT;
            }
            if (lowerCase.equals("group_chat")) {
                return ChatType.GROUP_CHAT;
            }
            // "personal" is the form getValue writes for DIRECT_CHAT, so it must stay accepted
            // here.
            if (lowerCase.equals("personal")) {
                return ChatType.DIRECT_CHAT;
            }
            return ChatType.UNKNOWN;
        }
    }
}
