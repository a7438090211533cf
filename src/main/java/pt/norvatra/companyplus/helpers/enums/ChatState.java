/*
 * Two chat states with lowercase JSON names. A lenient parser turns any string into one of them
 * and uses ARCHIVED as the default.
 */
package pt.norvatra.companyplus.helpers.enums;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

import kotlin.text.StringsKt;

public enum  ChatState {
    @SerializedName("active")
    ACTIVE("active"),
    @SerializedName("archived")
    ARCHIVED("archived");

    public static final Companion Companion = new Companion();

    ChatState(String state) {
    }

    public static final class Companion {
        private Companion() { }

        public static ChatState valueToEnum(String value) {
            // Null, empty or whitespace-only input gives ARCHIVED. Otherwise the value is
            // lowercased in the root locale, so "Active" gives ACTIVE, while "archived" or
            // "closed" give ARCHIVED.
            return !(value == null || StringsKt.isBlank(value) || value.length() == 0)
                    ? "active".equals(value.toLowerCase(Locale.ROOT)) ? ChatState.ACTIVE : "archived".equals(value.toLowerCase(Locale.ROOT)) ? ChatState.ARCHIVED : ChatState.ARCHIVED
                    : ChatState.ARCHIVED;
        }
    }
}
