package pt.norvatra.companyplus.ws.model.chat;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ChatCreateResult {
    @SerializedName("chat_id")
    private final String chatId;

    /**
     * Mask 1 covers the only argument, so chatId starts null.
     */
    public ChatCreateResult() {
        this(null, 1, null);
    }

    public ChatCreateResult(String str) {
        this.chatId = str;
    }

    public ChatCreateResult(String str, int i, DefaultConstructorMarker defaultConstructorMarker) {
        this((i & 1) != 0 ? null : str);
    }

    public final String getChatId() {
        return this.chatId;
    }
}
